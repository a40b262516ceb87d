package cn.com.brivotia.neteds.sdk.core.exception;

/**
 * Unchecked error of a key management server call (connection, non-200 reply or error code).
 */
public class KeyOperationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so server errors pass through methods that declare no throws clause.
     */
    public KeyOperationException(String message) {
        super(message);
    }

    public KeyOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
