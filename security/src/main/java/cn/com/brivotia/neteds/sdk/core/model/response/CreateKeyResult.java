/*
 * Holds the id, alias and algorithm of a newly created key.
 */
package cn.com.brivotia.neteds.sdk.core.model.response;

import lombok.Data;

/**
 * 创建密钥结果
 */
@Data
public class CreateKeyResult {

    private String keyId;

    private String alias;

    private String keyAlgorithm;
}
