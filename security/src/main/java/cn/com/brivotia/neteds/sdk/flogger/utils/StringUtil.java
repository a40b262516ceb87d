package cn.com.brivotia.neteds.sdk.flogger.utils;

import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StringUtil {

    /**
     * Standard Base64 alphabet, length a multiple of 4, at most two '=' at the end
     */
    private static final Pattern BASE64 = Pattern.compile("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$");

    private StringUtil() {
    }

    /**
     * @return true for null, "" or whitespace only
     */
    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true for null or ""
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * @return true when both are null or both are equal (ignoring case when asked)
     */
    public static boolean equals(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            return a == b;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    /**
     * Joins the non-null parts with the separator.
     */
    public static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * @return true when the text is non-empty standard Base64 (padded, length a multiple of 4)
     */
    public static boolean isBase64Encoded(String str) {
        return !isEmpty(str) && BASE64.matcher(str).matches();
    }
}
