/*
 * Holds the decrypted plaintext and the id of the key that was used.
 */
package cn.com.brivotia.neteds.sdk.core.model.response;

import lombok.Data;

/**
 * 解密结果
 */
@Data
public class DecryptResult {

    private String keyId;

    private String plaintext;
}
