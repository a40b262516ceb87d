package cn.com.brivotia.neteds.sdk.flogger.utils;

/**
 * String helpers.
 */
public final class StringUtil {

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
            // True only when both are null.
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
            // Tests the built length, not the part count, so join(",", "", "b") gives "b" while
            // join(",", "a", "", "b") gives "a,,b".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
