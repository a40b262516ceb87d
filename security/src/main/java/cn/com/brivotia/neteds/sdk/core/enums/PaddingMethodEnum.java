package cn.com.brivotia.neteds.sdk.core.enums;

/**
 * Padding of symmetric encrypt/decrypt. getValue is the name the key management server receives
 * and the JCE padding name.
 */
public enum PaddingMethodEnum {
    NO_PADDING("NoPadding"),
    PKCS5_PADDING("PKCS5Padding"),
    PKCS7_PADDING("PKCS7Padding");

    /**
     * Values go into the JCE transformation string, so each must be a padding name the provider
     * accepts.
     */
    private final String value;

    PaddingMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
