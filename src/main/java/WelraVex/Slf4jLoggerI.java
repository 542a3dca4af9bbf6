/*
 * Routes Ice's log calls to one slf4j logger, chosen once in the constructor from the prefix:
 * print goes to info, warning to warn and error to error.
 */
package WelraVex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ICE 日志输出到 slf4j：Ice 的 Logger，写到以前缀命名的 slf4j logger。
 */
public class Slf4jLoggerI implements Ice.Logger {
    private final String prefix;
    private final Logger logger;

    public Slf4jLoggerI(String prefix){
        this.prefix = prefix;
        this.logger = LoggerFactory.getLogger(prefix);
    }

    @Override
    public void print(String message) {
        logger.info(message);
    }

    /**
     * Ice traces, switched on by the Ice.Trace.* properties, go out at debug level.
     */
    @Override
    public void trace(String category, String message) {
        // The slf4j placeholders join the category and message as "category: message", and the
        // text is only formatted when debug is enabled.
        logger.debug("{}: {}", category, message);
    }

    @Override
    public void warning(String message) {
        logger.warn(message);
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }

    @Override
    public String getPrefix() {
        return this.prefix;
    }

    @Override
    public Ice.Logger cloneWithPrefix(String prefix) {
        // Builds a new logger instead of changing this one, so the clone writes to the slf4j
        // logger named by the new prefix.
        return new Slf4jLoggerI(prefix);
    }
}
