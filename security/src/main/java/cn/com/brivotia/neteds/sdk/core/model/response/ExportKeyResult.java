/*
 * Holds one exported key version: its ids, algorithm and state, the key data and public key, and
 * the wrapping algorithm that was applied.
 */
package cn.com.brivotia.neteds.sdk.core.model.response;

import lombok.Data;

/**
 * 导出的密钥：keyData 为密钥值（Base64，按请求以RSA包裹），publicKey 为公钥（Base64 X.509）
 */
@Data
public class ExportKeyResult {

    private String keyId;

    private String keyVersionId;

    private String keyAlgorithm;

    private String keyState;

    private String keyData;

    private String publicKey;

    private String wrappingAlgorithm;
}
