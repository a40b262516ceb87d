/*
 * Holds the key id and the boxed outcome of a signature check, which may be null.
 */
package cn.com.brivotia.neteds.sdk.core.model.response;

import lombok.Data;

/**
 * 验签结果
 */
@Data
public class VerifyResult {

    private String keyId;

    private Boolean verifyResult;
}
