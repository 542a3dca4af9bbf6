/*
 * Runs lookups against one services host, started once for the class, through the bundle's direct
 * endpoints. They check that proxies are cached per class and per name, and replaced after a
 * failed ping or a destroyed communicator. A class that is not a proxy class is refused with
 * IllegalArgumentException.
 */
package WelraVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import Ice.ObjectPrx;
import Ice.ProcessPrx;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Direct endpoints from the classpath bundle iceclient, against the stand-in services.
 */
public class DirectLookupTest {
    private static Process services;

    @BeforeClass
    public static void startServices() throws Exception {
        services = Hosts.services();
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        Hosts.stopAll();
    }

    @Test
    public void byClassCachesTheProxyUntilItsPingFailsOrItsCommunicatorIsDestroyed() throws Exception {
        ObjectPrx proxy = IceClientUtil.getServicePrxByClass(ObjectPrx.class);
        assertEquals("Ice.ObjectV1", proxy.ice_getIdentity().name);
        proxy.ice_ping();
        assertSame(proxy, IceClientUtil.getServicePrxByClass(ObjectPrx.class));

        // With the host down, the lookup still returns a new proxy without throwing, because
        // direct endpoints need no connection to build one; the new proxy is only pinged after the
        // host is back.
        Hosts.stop(services);
        ObjectPrx fresh = IceClientUtil.getServicePrxByClass(ObjectPrx.class);
        assertNotSame(proxy, fresh);
        // The restarted host replaces the field, so stopHosts ends it through Hosts.stopAll, which
        // holds every started process.
        services = Hosts.services();
        fresh.ice_ping();

        // A proxy of a destroyed communicator can no longer be used, so the next lookup must give
        // one that still pings.
        fresh.ice_getCommunicator().destroy();
        IceClientUtil.getServicePrxByClass(ObjectPrx.class).ice_ping();
    }

    @Test
    public void getServicePrxAndByNameCacheTheirProxies() {
        ObjectPrx byClass = IceClientUtil.getServicePrx(ProcessPrx.class);
        assertSame(byClass, IceClientUtil.getServicePrx(ProcessPrx.class));
        // The lookup by string name is cached separately from the class lookup, and both must
        // return the same instance on repeat.
        ObjectPrx byName = IceClientUtil.getServicePrxByClass("Ice.Process");
        byName.ice_ping();
        assertSame(byName, IceClientUtil.getServicePrxByClass("Ice.Process"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAClassWithoutPrx() {
        IceClientUtil.getServicePrxByClass(String.class);
    }
}
