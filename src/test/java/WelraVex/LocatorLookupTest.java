/*
 * Checks that lookups under the locator config go through the IceGrid registry. Each test asserts
 * that the proxy's communicator carries the Ice.Default.Locator value expected for that class, and
 * the same value for its string name. The services host and registry start once per class, before
 * any lookup, and stopAll ends both.
 */
package WelraVex;

import static org.junit.Assert.assertEquals;

import Ice.LocatorPrx;
import Ice.ObjectPrx;
import Ice.ProcessPrx;
import Ice.RouterPrx;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The IceGrid registry as locator, from the file example/locator.properties.
 */
public class LocatorLookupTest {
    @BeforeClass
    public static void startHosts() throws Exception {
        System.setProperty("ice.envPath", "file:example/locator.properties");
        Hosts.services();
        Hosts.registry();
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        Hosts.stopAll();
    }

    @Test
    public void globalLocator() {
        // Without a -t option this is the plain locator that ObjectPrx and its name are expected
        // to use.
        String locator = "IceGrid/Locator:tcp -h 127.0.0.1 -p 4061";
        pingThrough(IceClientUtil.getServicePrxByClass(ObjectPrx.class), locator);
        pingThrough(IceClientUtil.getServicePrxByClass("Ice.Object"), locator);
    }

    @Test
    public void locatorValueOfTheClass() {
        // The -t 5000 makes this value differ from the others, so the assert shows that the
        // Process lookup picked its own setting.
        String locator = "IceGrid/Locator:tcp -h 127.0.0.1 -p 4061 -t 5000";
        pingThrough(IceClientUtil.getServicePrxByClass(ProcessPrx.class), locator);
        pingThrough(IceClientUtil.getServicePrxByClass("Ice.Process"), locator);
    }

    @Test
    public void locatorNamedByTheClass() {
        String locator = "IceGrid/Locator:tcp -h 127.0.0.1 -p 4061 -t 6000";
        pingThrough(IceClientUtil.getServicePrxByClass(LocatorPrx.class), locator);
        pingThrough(IceClientUtil.getServicePrxByClass("Ice.Locator"), locator);
    }

    @Test
    public void ownVersionWinsAndNullMeansNone() {
        // Neither proxy is pinged: the host serves only the V1 identities, so these asserts cover
        // only the identity names the lookup builds.
        assertEquals("Ice.RouterV2", IceClientUtil.getServicePrxByClass(RouterPrx.class).ice_getIdentity().name);
        ObjectPrx unversioned = IceClientUtil.getServicePrxByClass("Ice.LocatorRegistry");
        assertEquals("Ice.LocatorRegistry", unversioned.ice_getIdentity().name);
    }

    private static void pingThrough(ObjectPrx proxy, String locator) {
        proxy.ice_ping();
        // The proxy's own communicator is read, so the locator must be set on the communicator the
        // lookup chose for that class or name.
        assertEquals(locator, proxy.ice_getCommunicator().getProperties().getProperty("Ice.Default.Locator"));
    }
}
