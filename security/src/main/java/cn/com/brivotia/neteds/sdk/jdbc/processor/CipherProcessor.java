package cn.com.brivotia.neteds.sdk.jdbc.processor;

import cn.com.brivotia.neteds.sdk.core.config.ClientConfiguration;
import cn.com.brivotia.neteds.sdk.core.model.response.AoeConfig;

/**
 * Encrypts and decrypts column values by their column rule. A value of a column without rule or
 * without key comes back unchanged.
 */
public interface CipherProcessor {

    /**
     * @param mode "trapdoor_encrypt" (LIKE search form) or any other for normal encryption
     */
    String encrypt(AoeConfig config, String mode, String text);

    /**
     * A null array gives null. The bytes are decoded with the client charset, and the result is
     * encoded back with the same charset.
     */
    byte[] encrypt(AoeConfig config, String mode, byte[] data);

    /**
     * Returns the text unchanged when the column has no rule or no key.
     */
    String decrypt(AoeConfig config, String text);

    byte[] decrypt(AoeConfig config, byte[] data);

    ClientConfiguration getClientConfig();
}
