package cn.com.brivotia.neteds.sdk.core.exception;

/**
 * Unchecked error of an SDK operation (bad argument, unsupported call, failed step).
 */
public class SdkException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked and unrelated to SdkCheckedException, so a catch of one does not take the other.
     */
    public SdkException(String message) {
        super(message);
    }

    public SdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
