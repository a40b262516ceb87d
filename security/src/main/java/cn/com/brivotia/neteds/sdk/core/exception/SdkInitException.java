package cn.com.brivotia.neteds.sdk.core.exception;

/**
 * A client could not be set up from its settings (missing address or credentials, bad certificate path).
 */
public class SdkInitException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Extends Exception directly, so a catch of SdkCheckedException does not take it.
     */
    public SdkInitException(String message) {
        super(message);
    }

    public SdkInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
