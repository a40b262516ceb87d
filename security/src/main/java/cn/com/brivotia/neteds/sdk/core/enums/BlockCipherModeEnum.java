package cn.com.brivotia.neteds.sdk.core.enums;

/**
 * Block cipher mode of symmetric encrypt/decrypt. getValue is the name the key management server
 * receives and the JCE mode name ("SM4/" + mode + "/" + padding).
 */
public enum BlockCipherModeEnum {
    ECB("ECB"),
    CBC("CBC"),
    CTR("CTR"),
    CFB("CFB"),
    OFB("OFB"),
    GCM("GCM");

    /**
     * Editing a value changes both the server request and the JCE transformation name built from
     * it.
     */
    private final String value;

    BlockCipherModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
