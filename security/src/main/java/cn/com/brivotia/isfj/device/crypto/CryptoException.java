package cn.com.brivotia.isfj.device.crypto;

/**
 * Error raised by a crypto device (IPP engine, IPP RSA, SM9, card) when a call fails or its input is refused.
 */
public class CryptoException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message. Code that wraps another exception passes e.getMessage(), so no cause
     * is attached.
     */
    public CryptoException(String message) {
        super(message);
    }
}
