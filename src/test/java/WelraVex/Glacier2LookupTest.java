/*
 * Runs lookups through a Glacier2 router placed in front of the registry and services, using the
 * config that the ice.envPath property names. The tests expect proxies to carry the router and
 * classes to share one session's communicator. When the router is gone the next lookup throws, and
 * once the router restarts a lookup opens a new session.
 */
package WelraVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import Ice.ObjectPrx;
import Ice.ProcessPrx;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sessions on the Glacier2 router, from the file example/glacier2.properties.
 */
public class Glacier2LookupTest {
    private static Process router;

    @BeforeClass
    public static void startHosts() throws Exception {
        // Set before the hosts start and before the first lookup, so that the lookups take this
        // config instead of the classpath bundle.
        System.setProperty("ice.envPath", "file:example/glacier2.properties");
        Hosts.services();
        Hosts.registry();
        // Only the router is kept, so one test can stop and restart it; the services and registry
        // are ended by stopAll.
        router = Hosts.router();
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        Hosts.stopAll();
    }

    /**
     * The timeout fails the test if a session attempt hangs, rather than blocking the build.
     */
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

    @Test(timeout = 30000)
    public void aFailedSessionThrowsAndTheNextLookupOpensANewOne() throws Exception {
        IceClientUtil.getServicePrxByClass(ObjectPrx.class).ice_ping();
        Hosts.stop(router);
        try {
            // The test only checks that a lookup without a router throws, so any RuntimeException
            // is accepted.
            IceClientUtil.getServicePrxByClass(ObjectPrx.class);
            fail("no router, yet a proxy");
        } catch (RuntimeException expected) {
        }
        // The stopped process stays in Hosts' list; stopAll destroying and waiting on it again
        // returns at once.
        router = Hosts.router();
        IceClientUtil.getServicePrxByClass(ObjectPrx.class).ice_ping();
    }
}
