package cn.com.brivotia.neteds.sdk.core.exception;

/**
 * Checked SDK error: thrown by the Client methods that declare it.
 */
public class SdkCheckedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers must catch or declare it, unlike SdkException.
     */
    public SdkCheckedException(String message) {
        super(message);
    }

    public SdkCheckedException(String message, Throwable cause) {
        super(message, cause);
    }
}
