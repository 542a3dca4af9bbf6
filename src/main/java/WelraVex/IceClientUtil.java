/*
 * Builds and caches Ice client proxies from a properties-style configuration, read either from the
 * iceclient classpath bundle or from a file. initLocator loads that configuration once into static
 * state: the bundle, the default locator, the default version, the idle timeout and the config
 * path. getIceCommunictor creates one communicator per proxy class name and chooses its locator
 * from the class's own entry. The createIceProxy overloads build the identity
 * name+version[:endpoints] and cast it through the generated Helper's uncheckedCast. When the
 * class entry mentions Glacier2Router, they pass the work to Glacier2Util instead. The public
 * getters cache proxies by Class or by name, and the Class-keyed getServicePrxByClass also pings a
 * cached proxy before reusing it.
 */
package WelraVex;

import Ice.Communicator;
import Ice.InitializationData;
import Ice.ObjectPrx;
import Ice.Properties;
import Ice.Util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ICE连接生成工具类
 */
public class IceClientUtil {
    private static final Logger logger  = LoggerFactory.getLogger(IceClientUtil.class);
    /**
     * ICE连接器
     */
    private static volatile Map<String, Communicator> icMap = Collections.synchronizedMap(new HashMap<String, Communicator>());

    /**
     * 接口 -> 代理缓存。
     */
    private static Map<Class, ObjectPrx> cls2PrxMap  = Collections.synchronizedMap(new HashMap<Class, ObjectPrx>());


    /**
     * Cache for getServicePrxByClass(String), keyed by the service name without Prx. It is
     * separate from the Class-keyed cache, and its entries are never checked or evicted.
     */
    private static Map<String, ObjectPrx> str2PrxMap  = Collections.synchronizedMap(new HashMap<String, ObjectPrx>());


    /**
     * Proxy最后被访问的时间戳。
     */
    private static volatile long lastAccessTimestamp = 0;

    /**
     * 代理缓存的过期时间，单位为秒。
     */
    private static long idleTimeOutSeconds = 0;

    /**
     * Default locator read from --Ice.Default.Locator. It stays null when that key is absent.
     * Because getIceCommunictor calls initLocator whenever this is null, the configuration is then
     * reloaded for each new communicator.
     */
    private static String iceLocator = null;

    /**
     * 应该是文件名
     */
    private static final String bundleFilePath = "iceclient";
    /**
     * Used both as a bundle key and as the command-line-style argument passed to Util.initialize,
     * which sets Ice.Default.Locator.
     */
    private static final String locatorKey = "--Ice.Default.Locator";

    /**
     * Loaded by initLocator and read by every proxy builder. Its keys are proxy class names
     * (routing), service names (versions), app.version, idleTimeOutSeconds and --Ice.Default.*
     * locator names.
     */
    private static ResourceBundle resourceBundle;

    /**
     * Version suffix for services that have no entry of their own. It stays empty when app.version
     * is absent.
     */
    private static String DEFAULT_VERSION = "";

    /**
     * Resolved configuration path, with any file: prefix stripped; getProperties loads it as Ice
     * properties.
     */
    private static String iceConfigPath = null;

    /**
     * Resolves the configuration source in this order: system property ice.envPath, then
     * environment variable ice_envPath, then environment variable ice.envPath, then the bundle
     * name iceclient. A blank value falls through to the next source.
     */
    private static void initLocator(){
        logger.warn("进入初始化initLocator：{}===", iceLocator);
        if ( iceLocator == null){
            String fpath = System.getProperty("ice.envPath");
            if (fpath == null || "".equals(fpath.trim())){
                fpath =  System.getenv("ice_envPath");

                if (fpath == null || "".equals(fpath.trim()))
                {
                    fpath =  System.getenv("ice.envPath");
                }

                if (fpath == null || "".equals(fpath.trim()))
                {
                    fpath = bundleFilePath;
                }
            }
            logger.warn("获取ice配置文件路径:{}", fpath);
            if (fpath == null || "".equals(fpath.trim()))
            {

            }else {//配置在磁盘上
                // A value beginning with file is a disk path after its first colon, so
                // file:/opt/app/ice.properties becomes /opt/app/ice.properties. Any other value is
                // loaded as a classpath bundle name.
                if (fpath != null && fpath.startsWith("file")){
                    fpath = fpath.substring(fpath.indexOf(":")+1);
                    try (BufferedInputStream inputStream =
                                new BufferedInputStream(new FileInputStream(fpath))) {
                        resourceBundle = new PropertyResourceBundle(inputStream);
                    } catch(Exception e) {
                        e.printStackTrace();
                        logger.error("文件 解析失败，file:{}", fpath, e);
                    }
                }else {// 配置在jar包中
                    resourceBundle = ResourceBundle.getBundle(fpath,
                            Locale.ENGLISH);
                }
                logger.warn("获取ice resourceBundle:{}", resourceBundle);

                if (resourceBundle.containsKey("app.version"))
                {
                    DEFAULT_VERSION = resourceBundle.getString("app.version");
                }

                iceLocator = resourceBundle.containsKey(locatorKey) ? resourceBundle
                        .getString(locatorKey) : null;

                // idleTimeOutSeconds is a required key: getString throws when it is missing, and
                // parseInt throws when it is not an integer.
                idleTimeOutSeconds = Integer.parseInt(resourceBundle.getString("idleTimeOutSeconds"));

                logger.info("Ice client's locator is " + iceLocator + " proxy cache time out seconds: " + idleTimeOutSeconds);
            }
            iceConfigPath = fpath;
            logger.warn("获取ice配置文件路径:{}", fpath);
        }
        logger.warn("获取ice配置文件路径 IceClientUtil.iceConfigPath:{}", iceConfigPath);
    }

    /**
     * Returns Ice properties loaded from the configuration path. When the path equals the
     * iceclient bundle name it returns null, and communicators then get no properties beyond the
     * locator argument.
     */
    private static Properties getProperties() {
        if (iceConfigPath != null && !iceConfigPath.equals(bundleFilePath)){
            Properties properties = Util.createProperties();
            properties.load(iceConfigPath);
            return properties;
        }
        return null;
    }

    /**
     * Double-checked creation: the synchronized block rechecks icMap, so concurrent first calls
     * for one class name create a single communicator.
     */
    public static Communicator getIceCommunictor(String clsName){
        //ICE 连接初始化
        Communicator ic = icMap.get(clsName);
        if ( ic == null )
        {
            synchronized(IceClientUtil.class){

                ic = icMap.get(clsName);
                if ( ic == null )
                {
                    if ( iceLocator == null ){
                        initLocator();
                    }

                    // The class's own entry can override the default locator. A value containing
                    // Locator: is used as the locator itself. A value without spaces names one, so
                    // demo.HelloPrx=grid2 reads --Ice.Default.grid2. A value with spaces is an
                    // endpoint list and is left for createIceProxy.
                    String _iceLocator = iceLocator;


                    /**
                     * 如果需要在如下配置中配置 连接glacier2Router
                     */
                    if (resourceBundle.containsKey(clsName)){
                        String infPath = resourceBundle.getString(clsName);
                        if (infPath.contains("Locator:")){
                            _iceLocator = infPath;
                        }else if (!infPath.trim().contains(" ")){
                            _iceLocator = resourceBundle.getString("--Ice.Default."+infPath);
                        }
                    }

                    logger.info("=============> " + clsName + " Ice client's locator is " + _iceLocator + " proxy cache time out seconds: " + idleTimeOutSeconds);

                    InitializationData initData = new InitializationData();
                    initData.logger = new Slf4jLoggerI("system");

                    // Properties loaded from a file path are applied first; the locator argument
                    // in initParams then overrides Ice.Default.Locator.
                    Properties properties = getProperties();
                    if (properties != null){
                        initData.properties = properties;
                    }
                    /**
                     * 这块使用本地配置文件的locator
                     */
                    String[] initParams = null;
                    // With no locator at all, the communicator starts without one, so proxy names
                    // must carry their own endpoints.
                    if(_iceLocator == null) {
                        initParams = new String[]{};
                    }
                    else {
                        initParams = new String[]{locatorKey + "=" + _iceLocator};
                    }
                    ic = Util.initialize(initParams, initData);
                    icMap.put(clsName, ic);
                }
            }
        }

        lastAccessTimestamp = System.currentTimeMillis();
        return ic;
    }

    /**
     * ICE 代理生成
     * @param realSvName 服务名（不含 "Prx" 后缀）
     */
    private static ObjectPrx createIceProxy(String realSvName){
        // Takes the service name without Prx and rebuilds the class name from it, so
        // getServicePrxByClass("demo.Hello") looks up demo.HelloPrx.
        String clsName = realSvName + "Prx";

        if (null == resourceBundle){
            initLocator();
        }

        if (resourceBundle.containsKey(clsName)){
            String glacier2Router = resourceBundle.getString(clsName);
            // Entries mentioning Glacier2Router bypass the locator path and are served through a
            // Glacier2 session.
            if (glacier2Router.contains("Glacier2Router")){
                return Glacier2Util.getServicePrxByClass(getProperties(),clsName);
            }
        }

        Communicator communicator = getIceCommunictor(clsName);
        logger.debug("======createIceProxy ============================");


        ObjectPrx proxy = null;
        String version;
        // The version suffix is the service name's own entry, where NULL in any letter case means
        // no suffix; otherwise it is app.version. With demo.Hello=V2 the identity becomes
        // demo.HelloV2.
        if (resourceBundle.containsKey(realSvName)){
            version = resourceBundle.getString(realSvName);
            if ("NULL".equalsIgnoreCase(version)){
                version = "";
            }
        }else{
            version = DEFAULT_VERSION;
        }
        realSvName = realSvName + version;

        // Appended as endpoints, e.g. "demo.HelloV2:tcp -p 10000". Values naming a locator, or a
        // locator's name with no spaces, were used as the locator in getIceCommunictor instead.
        if (resourceBundle.containsKey(clsName) && resourceBundle.getString(clsName).trim().contains(" ")
                && !resourceBundle.getString(clsName).contains("Locator:")){
            realSvName = realSvName + ":" + resourceBundle.getString(clsName);
        }

        try {
            logger.debug("======createIceProxy ============================:"+realSvName);
            logger.debug("iceclientUtil createIceProxy realSvName:{}",realSvName);
            ObjectPrx base = communicator.stringToProxy(realSvName);

            // The generated Helper class, such as demo.HelloPrxHelper, is instantiated only to
            // reach its uncheckedCast. That call wraps the untyped proxy in the typed one without
            // a remote call.
            proxy = (ObjectPrx)Class.forName(clsName+"Helper").newInstance();

            Method uncheckedCast = proxy.getClass().getDeclaredMethod("uncheckedCast", ObjectPrx.class);

            proxy = (ObjectPrx) uncheckedCast.invoke(proxy, base);
            return proxy;
        } catch (Exception e)
        {
            logger.error("", e);
            // Every failure surfaces as an unchecked RuntimeException, including a missing Helper
            // class or a malformed proxy string.
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据 ObjectProx 对应的class 获取ICE Proxy
     * @param serviceCls  ICE Servant 对应的class ，名字是 . + "Prx"
     */
    private static ObjectPrx createIceProxy(Class serviceCls){
        // Follows the same steps as the String overload but starts from the proxy class itself.
        // Its Glacier2 hand-off passes the Class, so the Glacier2Util overload with one retry is
        // used.
        logger.debug("======createIceProxy:{} ============================",serviceCls.getName());
        ObjectPrx proxy = null;
        String clsName = serviceCls.getName();

        if (null == resourceBundle){
            initLocator();
        }
        logger.debug("======clsName:{} ============================",clsName);
        if (resourceBundle.containsKey(clsName)){
            String glacier2Router = resourceBundle.getString(clsName);
            if (glacier2Router != null && glacier2Router.contains("Glacier2Router")){
                return Glacier2Util.getServicePrxByClass(getProperties(), serviceCls);
            }
        }

        Communicator communicator = getIceCommunictor(clsName);


        int pos = clsName.lastIndexOf("Prx");
        // Rejects names with no Prx (pos -1) and a bare Prx (pos 0, which would leave an empty
        // service name).
        if (pos <= 0){
            throw new IllegalArgumentException("Invalid ObjectPrx class, class name must end with Prx");
        }
        String realSvName = clsName.substring(0, pos);
        String version;
        if (resourceBundle.containsKey(realSvName)){
            version = resourceBundle.getString(realSvName);
            if ("NULL".equalsIgnoreCase(version)){
                version = "";
            }
        }else{
            version = DEFAULT_VERSION;
        }
        realSvName = realSvName + version;

        if (resourceBundle.containsKey(clsName)){
            String infPath = resourceBundle.getString(clsName);
            // Values naming a locator, or a locator's name with no spaces, were already used as
            // the locator in getIceCommunictor and must not be appended as endpoints.
            if (infPath != null && infPath.trim().contains(" ") && !infPath.contains("Locator:")) {
                realSvName = realSvName + ":" + infPath;
            }
        }

        try {
            logger.debug("======createIceProxy releaSvName ============================:"+realSvName);
            logger.debug("iceclientUtil createIceProxy realSvName:{}",realSvName);
            ObjectPrx base = communicator.stringToProxy(realSvName);

            proxy = (ObjectPrx)Class.forName(clsName+"Helper").newInstance();
            System.out.println();
            Method uncheckedCast = proxy.getClass().getDeclaredMethod("uncheckedCast", ObjectPrx.class);
            // 自定返回值接口处理
            proxy = (ObjectPrx) uncheckedCast.invoke(proxy, base);
            return proxy;
        } catch (Exception e)
        {
            logger.error("", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据class获取代理，已缓存则直接返回缓存的代理
     */
    public static ObjectPrx getServicePrx(Class serviceCls){
        // Shares cls2PrxMap with getServicePrxByClass(Class) but returns a cached proxy without
        // checking it. A dead proxy therefore stays cached until that other method evicts it.
        ObjectPrx proxy = cls2PrxMap.get(serviceCls);

        if ( proxy != null){
            lastAccessTimestamp = System.currentTimeMillis();
            return proxy;
        }
        proxy = createIceProxy(serviceCls);
        cls2PrxMap.put(serviceCls, proxy);
        lastAccessTimestamp = System.currentTimeMillis();
        return proxy;
    }


    public static <T>  T getServicePrxByClass(Class<T> serviceCls){
        logger.info("获取代理：{}",serviceCls.getName());
        // A cached proxy is reused only if its communicator is running and ice_ping succeeds. A
        // shut-down communicator falls through to a rebuild; if it is a Glacier2 session's, which
        // SessionHelper shuts down as it destroys a lost session, it is dropped, so the rebuild
        // opens a new session. A failed ping also clears every Glacier2 session communicator. A
        // destroyed one is also dropped from icMap, so the rebuild creates a new communicator.
        ObjectPrx proxy =  cls2PrxMap.get(serviceCls);
        if ( proxy != null){
            logger.info("代理：{} ， 设置了本地缓存",serviceCls.getName());
            try{
                Communicator communicator = proxy.ice_getCommunicator();
                if (!communicator.isShutdown()){
                    logger.info("代理：{} ， 通信者正常",serviceCls.getName());
                    proxy.ice_ping();
                    logger.info("代理：{} ， 也能ping通",serviceCls.getName());
                    lastAccessTimestamp = System.currentTimeMillis();
                    return (T)proxy;
                }
                SessionCallback.communicatorMap.values().remove(communicator);
            }catch (Exception e){
                logger.warn("代理：{} ， 设置了本地缓存:{}",serviceCls.getName(), e);
                if (e instanceof Ice.CommunicatorDestroyedException){
                    // The two-argument remove drops the entry only if it still maps to this
                    // proxy's communicator, so a newer communicator stored by another thread is
                    // kept.
                    icMap.remove(serviceCls.getName(), proxy.ice_getCommunicator());
                }
                SessionCallback.communicatorMap.clear();
                cls2PrxMap.remove(serviceCls);
            }
        }

        logger.info("需要重新创建代理");

        // Rebuilding goes through createIceProxy(Class). Glacier2 classes therefore get a new
        // session once their communicator was evicted, and locator classes get a new communicator
        // once theirs was removed from icMap.
        proxy = createIceProxy(serviceCls);

        /**
         * 代理放到map中
         */
        cls2PrxMap.put(serviceCls, proxy);

        lastAccessTimestamp = System.currentTimeMillis();
        return (T)proxy;
    }


    /**
     * Expects the service name without Prx and passes it on unchanged. Cached proxies are returned
     * with no liveness check.
     */
    public static <T> T getServicePrxByClass(String serviceCls){
        ObjectPrx proxy =  str2PrxMap.get(serviceCls);
        if ( proxy != null){
            lastAccessTimestamp = System.currentTimeMillis();
            return (T)proxy;
        }
        proxy = createIceProxy(serviceCls);
        str2PrxMap.put(serviceCls, proxy);

        lastAccessTimestamp = System.currentTimeMillis();

        return (T)proxy;
    }
}
