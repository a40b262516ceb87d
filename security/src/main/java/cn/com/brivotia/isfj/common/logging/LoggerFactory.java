package cn.com.brivotia.isfj.common.logging;

/**
 * Gives the logger of a class.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    /**
     * Makes a new wrapper on each call, but the JUL logger behind it is shared per class name.
     */
    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getName());
    }
}
