/*
 * Prepares Ice properties for a Glacier2 router session and passes proxy creation to
 * SessionCallback. The class name's entry in the properties names a router. Router and IceSSL
 * settings stored under keys suffixed with that name are copied onto the plain keys Ice reads. The
 * router name and the service version are stored as glacier2Route and glacier2Version, which
 * SessionCallback uses to find a cached session and to build the identity. The Class overload
 * retries once after evicting the cached session communicator.
 */
package WelraVex;

import Ice.ObjectPrx;
import Ice.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Glacier2 代理生成工具类，可以根据type拿到 代理
 */
public class Glacier2Util {
    private static final Logger logger = LoggerFactory.getLogger(Glacier2Util.class);
    private static final String GLACIER2ROUTER = "Ice.Default";
    private static final String DEFAULTDIR = "IceSSL.DefaultDir";
    private static final String KEYSTORETYPE = "IceSSL.KeystoreType";
    private static final String KEYSTORE = "IceSSL.Keystore.Glacier2Router";
    private static final String PASSWORD = "IceSSL.Password.Glacier2Router";


    /**
     * Writes into the given object and returns that same object. A blank or missing entry for
     * className leaves it unchanged.
     */
    private static Properties getProperties(Properties properties, String className){
        /**
         * 连接glacier2Router这个代理，其中glacier2Route这个配置需要放在外部配
         */
        String glacier2Router = properties.getProperty(className);
        if (StringUtils.isNotBlank(glacier2Router)){
            // For example, an entry demo.HelloPrx=R1 sets Ice.Default.Router from --Ice.Default.R1
            // and sets IceSSL.DefaultDir from IceSSL.DefaultDir.R1.
            properties.setProperty(Glacier2Util.GLACIER2ROUTER + ".Router", properties.getProperty("--Ice.Default."+glacier2Router));
            properties.setProperty(DEFAULTDIR, properties.getProperty(DEFAULTDIR+"."+glacier2Router));
            properties.setProperty(KEYSTORETYPE, properties.getProperty(KEYSTORETYPE+"."+glacier2Router));
            properties.setProperty(KEYSTORE, properties.getProperty(KEYSTORE+"."+glacier2Router));
            properties.setProperty(PASSWORD, properties.getProperty(PASSWORD+"."+glacier2Router));
            properties.setProperty("glacier2Route", glacier2Router);

            // The version comes from the entry for the name without its last Prx, so demo.HelloPrx
            // reads demo.Hello. When that entry is blank, app.version is used instead.
            int pos = className.lastIndexOf("Prx");
            String realSvName = className.substring(0, pos);
            if (StringUtils.isNotBlank(realSvName)){
                String property = properties.getProperty(realSvName);
                if (StringUtils.isBlank(property)){
                    property = properties.getProperty("app.version");
                }
                properties.setProperty("glacier2Version", property);
            }else{
                properties.setProperty("glacier2Version", properties.getProperty("app.version"));
            }
        }
        return properties;
    }

    /**
     * get Glacier2 proxy instance
     */
    public static ObjectPrx getServicePrxByClass(Properties properties, Class serviceCls) {
        ObjectPrx servicePrxByClass = null;
        try{
            servicePrxByClass = getServicePrxByClass(properties, serviceCls.getName());
        }catch (Exception e){
            /**
             * TODO 完善以下调用位置，目前采用如下方法来规避代理失效的问题
             */
            logger.error("获取代理异常", e);
            // Evicting the session communicator keyed by the router name makes the second attempt
            // open a new Glacier2 session. Any exception from that retry reaches the caller.
            SessionCallback.communicatorMap.remove(properties.getProperty("glacier2Route"));
            logger.error("通信者对象：{}",properties.getProperty("glacier2Route"));
            logger.error("缓存代理：{}",serviceCls.getName());
            servicePrxByClass = getServicePrxByClass(properties, serviceCls.getName());
        }
        return servicePrxByClass;
    }

    /**
     * Unlike the Class overload, this one has no retry, so failures propagate directly.
     */
    public static ObjectPrx getServicePrxByClass(Properties properties, String className){
        logger.info("本次获取glacier2代理的类为：{}", className);
        return SessionCallback.createIceProxy(getProperties(properties, className), className);
    }
}
