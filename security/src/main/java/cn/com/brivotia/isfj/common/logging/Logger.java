/*
 * Sends each call to a java.util.logging logger of the same name, mapping debug to FINE, info to
 * INFO, warn to WARNING and error to SEVERE.
 */
package cn.com.brivotia.isfj.common.logging;

import java.util.logging.Level;

/**
 * Logger of the isfj classes, handing on to java.util.logging.
 */
public class Logger {

    private final java.util.logging.Logger logger;

    /**
     * Package-private, so only classes of this package, such as LoggerFactory, create one.
     */
    Logger(String name) {
        this.logger = java.util.logging.Logger.getLogger(name);
    }

    public void debug(String msg) {
        logger.log(Level.FINE, msg);
    }

    public void info(String msg) {
        logger.log(Level.INFO, msg);
    }

    public void warn(String msg) {
        logger.log(Level.WARNING, msg);
    }

    public void error(String msg) {
        logger.log(Level.SEVERE, msg);
    }

    public void error(String msg, Throwable t) {
        logger.log(Level.SEVERE, msg, t);
    }
}
