/*
 * Key id, algorithm and Base64 key value; Serializable, so instances can be Java-serialized.
 */
package cn.com.brivotia.neteds.sdk.core.model;

import lombok.Data;

import java.io.Serializable;

/**
 * 网关加解密所用密钥的信息
 */
@Data
public class KeyInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String keyId;

    private String keyAlgorithm;

    /**
     * 密钥值，Base64
     */
    private String keyData;
}
