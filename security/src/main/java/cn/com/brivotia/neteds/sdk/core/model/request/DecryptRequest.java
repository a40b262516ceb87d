/*
 * Key id, cipher text, mode, padding and IV, held as plain strings, so nothing checks mode or
 * padding against the enums.
 */
package cn.com.brivotia.neteds.sdk.core.model.request;

import cn.com.brivotia.neteds.sdk.core.model.MapBackedVO;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 解密请求：iv为Base64
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DecryptRequest extends MapBackedVO {

    private String keyId;

    private String cipherTextBlob;

    private String blockCipherMode;

    private String paddingMethod;

    private String iv;
}
