/*
 * Holds what a signature check needs: the key id, the plaintext, the signature blob and the
 * algorithm name.
 */
package cn.com.brivotia.neteds.sdk.core.model.request;

import cn.com.brivotia.neteds.sdk.core.model.MapBackedVO;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 验签请求
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VerifyRequest extends MapBackedVO {

    private String keyId;

    private String plaintext;

    private String signTextBlob;

    private String algorithm;
}
