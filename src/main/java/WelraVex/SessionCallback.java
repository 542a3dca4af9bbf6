/*
 * Opens Glacier2 sessions and builds typed proxies on their communicators. communicatorMap holds
 * one session communicator per router name, taken from the glacier2Route property, and
 * Glacier2Util and IceClientUtil evict entries from it. createIceProxy(Properties, String) reuses
 * a cached communicator or calls connect. connect starts a SessionFactoryHelper under a lock and
 * polls ExtSessionCallback until connected or connectFailed has run. Identities get the
 * glacier2Version suffix, and proxies are built with connection caching off and random endpoint
 * selection.
 */
package WelraVex;

import Glacier2.SessionFactoryHelper;
import Glacier2.SessionHelper;
import Glacier2.SessionNotExistException;

import Ice.Communicator;
import Ice.EndpointSelectionType;
import Ice.InitializationData;
import Ice.ObjectPrx;
import Ice.Properties;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接glacier2Router这个代理，其中glacier2Route这个配置需要放在外部配置
 */
public class SessionCallback {

    private static final Logger logger  = LoggerFactory.getLogger(SessionCallback.class);

    /**
     * Entries are added only by createIceProxy(Communicator, String), after a proxy has been built
     * on the communicator.
     */
    public static final Map<String, Communicator> communicatorMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Serialises session creation, so only one session is opened at a time. The lock is held for
     * the whole wait for the connection.
     */
    private static final Lock lock = new ReentrantLock();

    /**
     * 通过glacier2连接，获取服务代理
     */
    public static class ExtSessionCallback implements Glacier2.SessionCallback {
        /**
         * Set by createdCommunicator; getCommunicator dereferences it, so it can only be called
         * after that callback.
         */
        private SessionHelper _sessionHelper;
        private String proxyClass ;
        /**
         * These fields are volatile because connect polls them on its own thread while the session
         * callbacks write them.
         */
        private volatile ObjectPrx objectPrx;
        /**
         * Set once connected or connectFailed has run, with the failure if any; connect stops
         * waiting then.
         */
        private volatile boolean finished;
        private volatile Throwable failure;
        public ExtSessionCallback(String proxyClass){
           this.proxyClass = proxyClass;
        }

        @Override
        public void createdCommunicator(SessionHelper sessionHelper) {
            this._sessionHelper = sessionHelper;
        }

        @Override
        public void connected(SessionHelper sessionHelper) throws SessionNotExistException {
            // Building the proxy on the session's communicator also stores that communicator in
            // communicatorMap. A null result still leads to finished being set, so connect then
            // returns null.
            if (this.proxyClass != null) {
                this.objectPrx = createIceProxy(sessionHelper.communicator(), this.proxyClass);
            }
            this.finished = true;
        }

        @Override
        public void disconnected(SessionHelper sessionHelper) {
            logger.info("create glacier2 proxy disconnected");
            System.out.println("disconnected");
        }

        public ObjectPrx getObjectPrx() {
            return this.objectPrx;
        }

        public Communicator getCommunicator() {
            return this._sessionHelper.communicator();
        }

        @Override
        public void connectFailed(SessionHelper sessionHelper, Throwable throwable) {
            // failure is set before finished, so connect sees it as soon as its wait ends.
            this.failure = throwable;
            this.finished = true;
            try{
                logger.info("create glacier2 proxy connectFailed");
                /**
                 * 连接失败后，清空communicatorMap，后续请求会重新创建session
                 */
                communicatorMap.clear();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * 基于glacier2获取一个可用代理
     * @param properties glacier2 连接配置
     * @param serviceCls 代理类名
     */
    private static ObjectPrx connect(Properties properties, String serviceCls){
        // A missing entry opens a new session under the lock, unless another thread has stored
        // one meanwhile. The communicator is stored only once a proxy has been built on it.
        Communicator communicator = communicatorMap.get(properties.getProperty("glacier2Route"));
        if (null == communicator){

            lock.lock();
            try{
                communicator = communicatorMap.get(properties.getProperty("glacier2Route"));
                if (null != communicator){
                    // Another thread opened the session while this one was waiting for the lock.
                    return serviceCls == null ? null : createIceProxy(communicator, serviceCls);
                }
                InitializationData initData = new InitializationData();
                if (properties != null){
                    initData.properties = properties;
                }

                ExtSessionCallback extSessionCallback = new ExtSessionCallback(serviceCls);
                SessionFactoryHelper sessionFactoryHelper = new SessionFactoryHelper(initData, extSessionCallback);
                // connect returns at once, and the outcome arrives later through the callback,
                // which is why the loop below polls.
                sessionFactoryHelper.connect();
                // 等待会话建立后回调生成代理
                while (null == extSessionCallback.getObjectPrx() && serviceCls != null
                        && !extSessionCallback.finished){
                    try {
                        // Polls every 100 ms until connected() or connectFailed() has run, or the
                        // thread is interrupted. A null serviceCls skips the wait.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // A failed session throws, so Glacier2Util's retry and the caller see the cause.
                if (extSessionCallback.failure != null){
                    throw new RuntimeException(extSessionCallback.failure);
                }

                return extSessionCallback.getObjectPrx();
            }finally {
                lock.unlock();
            }
        }else if(serviceCls == null){
            return null;
        }
        return createIceProxy(communicator, serviceCls);
    }


    /**
     * 基于glacier2服务器，生成ice代理
     */
    public static ObjectPrx createIceProxy(Properties properties, String serviceCls){
        // Reads the cached communicator without the lock; on a miss, connect rechecks under it.
        Communicator communicator = communicatorMap.get(properties.getProperty("glacier2Route"));
        if (null == communicator){
            return connect(properties, serviceCls);
        }
        return createIceProxy(communicator, serviceCls);
    }

    public static ObjectPrx createIceProxy(Communicator communicator, String serviceCls){
        ObjectPrx objectPrx = null;

        // For demo.HelloPrx, pos is 10 and the base name is demo.Hello. A name with no Prx, or a
        // bare Prx, is rejected.
        int pos = serviceCls.lastIndexOf("Prx");
        if (pos <= 0){
            throw new IllegalArgumentException("Invalid ObjectPrx class, class name must end with Prx");
        }
        Properties properties = communicator.getProperties();
        String realSvName = serviceCls.substring(0, pos);
        String version     = null;

        // Ice returns an empty string for an unset property, so a missing, empty or null-valued
        // glacier2Version adds no suffix, while V2 gives demo.HelloV2. The value is read from the
        // communicator's own properties, which Glacier2Util set before the session was opened.
        String tempVersion = properties.getProperty("glacier2Version");
        if ("".equals(tempVersion) || "null".equalsIgnoreCase(tempVersion)){
            version = "";
        }else{
            version = properties.getProperty("glacier2Version");
        }
        realSvName = realSvName + version;

        try {
            ObjectPrx base = communicator.stringToProxy(realSvName);
            // With connection caching off and endpoints picked at random, invocations can spread
            // over the router's endpoints instead of reusing one connection.
            base = base.ice_connectionCached(false);
            base = base.ice_endpointSelection(EndpointSelectionType.Random);
            objectPrx = (ObjectPrx)Class.forName(serviceCls+"Helper").newInstance();
            Method uncheckedCast = objectPrx.getClass().getDeclaredMethod("uncheckedCast", ObjectPrx.class);
            // 自定返回值接口处理
            objectPrx = (ObjectPrx) uncheckedCast.invoke(objectPrx, base);

            // Registers or refreshes the session communicator under its router name only once a
            // proxy has been built on it.
            communicatorMap.put(properties.getProperty("glacier2Route"), communicator);
            return objectPrx;
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are printed and yield null rather than an exception, so callers can receive
            // a null proxy.
            return null;
        }

    }
}
