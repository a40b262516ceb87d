package cn.com.brivotia.neteds.sdk.constant;

import java.util.regex.Pattern;

/**
 * Constants of the column rules and of the ODBC handler.
 */
public final class ConfigConstants {

    /**
     * The leading keyword of a statement (group 1).
     */
    public static final Pattern SQL_TYPE_PATTERN = Pattern.compile("^\\s*([A-Za-z]+)\\b");

    /**
     * 绑定标识列模式名称 (identifierMode of a rule whose bindMode is BIND)
     */
    public static final String IDENTIFIER_MODE_BIND = "绑定唯一标识";

    /**
     * Stored value layout: plaintext + HMAC suffix (HMAC_SUFFIX_LENGTH chars of the HMAC) + flag
     * (HMAC_SUFFIX_FLAG_LENGTH chars).
     */
    public static final int HMAC_SUFFIX_LENGTH = 8;
    /**
     * With these lengths a stored "abc" becomes 3 + 8 + 2 = 13 characters, so dropping the last 10
     * gives back the plaintext; the default flag "#H" is exactly 2 characters.
     */
    public static final int HMAC_SUFFIX_FLAG_LENGTH = 2;
    /**
     * The flag appended when a rule names none.
     */
    public static final String HMAC_DEFAULT_SUFFIX_FLAG = "#H";
    /**
     * The HMAC algorithm of the server.
     */
    public static final String HMAC_ALGORITHM = "SM3";

    private ConfigConstants() {
    }
}
