/*
 * Holds a key's id and its state after an operation.
 */
package cn.com.brivotia.neteds.sdk.core.model.response;

import lombok.Data;

/**
 * 密钥操作结果
 */
@Data
public class KeyOperationResult {

    private String keyId;

    private String keyState;
}
