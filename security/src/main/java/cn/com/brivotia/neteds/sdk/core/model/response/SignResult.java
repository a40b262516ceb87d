/*
 * Holds the signature value and the id of the signing key.
 */
package cn.com.brivotia.neteds.sdk.core.model.response;

import lombok.Data;

/**
 * 签名结果：签名值为十六进制
 */
@Data
public class SignResult {

    private String keyId;

    private String signature;
}
