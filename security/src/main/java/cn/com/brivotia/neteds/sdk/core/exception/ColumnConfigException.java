package cn.com.brivotia.neteds.sdk.core.exception;

/**
 * A column's encryption rule cannot be applied to the SQL (unchecked: thrown from parser visitors).
 */
public class ColumnConfigException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * ColumnNotFoundException extends this, so a handler for this type also catches it.
     */
    public ColumnConfigException(String message) {
        super(message);
    }

    public ColumnConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
