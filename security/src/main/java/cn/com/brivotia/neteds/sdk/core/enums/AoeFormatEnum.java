package cn.com.brivotia.neteds.sdk.core.enums;

/**
 * Format of a gateway (aoe) crypt: format-preserving or plain SM4. getValue is what the server
 * receives ("fpe" or "sm4").
 */
public enum AoeFormatEnum {
    /**
     * The server receives the value strings; renaming a constant leaves them unchanged.
     */
    FPE("fpe"),
    SM4("sm4");

    private final String value;

    AoeFormatEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
