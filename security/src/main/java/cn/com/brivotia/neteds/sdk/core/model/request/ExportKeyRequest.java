/*
 * Describes the export of one key version: the key and version ids, the public key and key
 * formats, and the wrapping key type and algorithm for the exported data.
 */
package cn.com.brivotia.neteds.sdk.core.model.request;

import cn.com.brivotia.neteds.sdk.core.model.MapBackedVO;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 导出密钥请求
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ExportKeyRequest extends MapBackedVO {

    private String keyId;

    private String keyVersionId;

    private String publicKeyFormat;

    private String keyFormat;

    private String wrappingKeyType;

    private String wrappingAlgorithm;
}
