/*
 * Checked, because it extends SdkCheckedException, so code calling the key management methods must
 * catch or declare it for when those methods are switched off.
 */
package cn.com.brivotia.neteds.sdk.core.exception;

/**
 * The key management methods are switched off (sdk.method.enabled=false).
 */
public class MethodDeprecatedException extends SdkCheckedException {

    private static final long serialVersionUID = 1L;

    public MethodDeprecatedException(String message) {
        super(message);
    }

    public MethodDeprecatedException(String message, Throwable cause) {
        super(message, cause);
    }
}
