package cn.com.brivotia.neteds.sdk.flogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SDK logger. The message parts given to debug/info/warn/error are joined in order into one line,
 * so callers may pass a message in pieces ("in:[", x, "]"). Output goes through java.util.logging
 * under the logger name "cn.com.brivotia.neteds.sdk"; debug is logged at FINE.
 */
public class FLogger {

    private static final FLogger INSTANCE = new FLogger();

    /**
     * Loggers are shared by name, so levels and handlers configured for this name apply here.
     */
    private final Logger logger = Logger.getLogger("cn.com.brivotia.neteds.sdk");

    private FLogger() {
    }

    public static FLogger getInstance() {
        return INSTANCE;
    }

    public void debug(Object... msgs) {
        // FINE is below the default INFO level of java.util.logging, so debug lines are dropped
        // unless the level is lowered.
        log(Level.FINE, null, msgs);
    }

    public void info(Object... msgs) {
        log(Level.INFO, null, msgs);
    }

    public void warn(Object... msgs) {
        log(Level.WARNING, null, msgs);
    }

    public void error(Object... msgs) {
        log(Level.SEVERE, null, msgs);
    }

    /**
     * Logs the message with the stack trace of the throwable.
     */
    public void error(String msg, Throwable t) {
        log(Level.SEVERE, t, msg);
    }

    private void log(Level level, Throwable t, Object... msgs) {
        // Checked before joining, so disabled levels skip the string building. The varargs array
        // is still created.
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (msgs != null) {
            for (Object msg : msgs) {
                // A null part is written as "null".
                sb.append(msg);
            }
        }
        // name the caller, not this class, as the source of the record
        String sourceClass = FLogger.class.getName();
        String sourceMethod = "log";
        // Creates a Throwable for every record that is logged. The first frame outside FLogger is
        // the caller.
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (!frame.getClassName().equals(FLogger.class.getName())) {
                sourceClass = frame.getClassName();
                sourceMethod = frame.getMethodName();
                break;
            }
        }
        // The explicit source stops handlers from reporting FLogger itself as the source.
        logger.logp(level, sourceClass, sourceMethod, sb.toString(), t);
    }
}
