/*
 * Describes a batch key export: the key ids, whether key data is included, the public key and key
 * formats, and the wrapping key type and algorithm.
 */
package cn.com.brivotia.neteds.sdk.core.model.request;

import cn.com.brivotia.neteds.sdk.core.model.MapBackedVO;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 批量导出密钥请求：keyIds 以逗号分隔
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ExportKeyListRequest extends MapBackedVO {

    private String keyIds;

    /**
     * This is a boxed Boolean, so it can be left null, unlike a primitive flag.
     */
    private Boolean containKeyData;

    private String publicKeyFormat;

    private String keyFormat;

    private String wrappingKeyType;

    private String wrappingAlgorithm;
}
