/*
 * Carries an encryption request: the key and key version, the Base64 plaintext and IV, and the
 * block mode and padding names, with Lombok accessors and superclass-aware equality.
 */
package cn.com.brivotia.neteds.sdk.core.model.request;

import cn.com.brivotia.neteds.sdk.core.model.MapBackedVO;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 加密请求：明文为Base64，iv为Base64
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class EncryptRequest extends MapBackedVO {

    private String keyId;

    private String keyVersionId;

    private String plaintext;

    private String blockCipherMode;

    private String paddingMethod;

    private String iv;
}
