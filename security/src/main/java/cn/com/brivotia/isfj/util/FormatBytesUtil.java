package cn.com.brivotia.isfj.util;

import cn.com.brivotia.isfj.util.encoders.Hex;

/**
 * 十六进制字符串与字节数组转换.
 */
public class FormatBytesUtil {

    /** Hex text (either case; white space such as a trailing line break is skipped) to bytes. */
    public static byte[] hexStringToBytes(String hex) {
        // All parsing rules, including those in the doc comment, are those of Hex.decode.
        return Hex.decode(hex);
    }
}
