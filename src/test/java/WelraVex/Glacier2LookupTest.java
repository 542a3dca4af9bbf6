package WelraVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import Ice.ObjectPrx;
import Ice.ProcessPrx;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sessions on the Glacier2 router, from the file example/glacier2.properties. A failed session
 * makes the lookup wait for ever, hence the timeouts.
 */
public class Glacier2LookupTest {
    @BeforeClass
    public static void startHosts() throws Exception {
        System.setProperty("ice.envPath", "file:example/glacier2.properties");
        Hosts.services();
        Hosts.registry();
        Hosts.router();
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        Hosts.stopAll();
    }

    @Test(timeout = 30000)
    public void classesThroughOneRouterShareItsSession() {
        ObjectPrx object = IceClientUtil.getServicePrxByClass(ObjectPrx.class);
        object.ice_ping();
        assertNotNull(object.ice_getRouter());
        ObjectPrx process = IceClientUtil.getServicePrxByClass(ProcessPrx.class);
        process.ice_ping();
        assertSame(object.ice_getCommunicator(), process.ice_getCommunicator());
    }

    @Test(timeout = 30000)
    public void byServiceName() {
        ObjectPrx proxy = IceClientUtil.getServicePrxByClass("Ice.Object");
        proxy.ice_ping();
        assertEquals("Ice.ObjectV1", proxy.ice_getIdentity().name);
        assertNotNull(proxy.ice_getRouter());
    }
}
