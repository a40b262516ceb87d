/*
 * Computes an HmacSHA256 tag of the data under a raw key, creating a new Mac on every call so that
 * no Mac instance is shared between threads.
 */
package cn.com.brivotia.neteds.sdk.core.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求参数签名：HmacSHA256
 */
public class HmacUtil {

    private static final String ALGORITHM = "HmacSHA256";

    private HmacUtil() {
    }

    public static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key, ALGORITHM));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Checked JCA errors are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
