/*
 * Holds the ciphertext blob and the id of the key that produced it.
 */
package cn.com.brivotia.neteds.sdk.core.model.response;

import lombok.Data;

/**
 * 加密结果：密文为Base64
 */
@Data
public class EncryptResult {

    private String keyId;

    private String cipherTextBlob;
}
