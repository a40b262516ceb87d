/*
 * Holds the hash algorithm name and the plaintext of a digest request, with Lombok-generated
 * accessors and equality that includes the superclass.
 */
package cn.com.brivotia.neteds.sdk.core.model.request;

import cn.com.brivotia.neteds.sdk.core.model.MapBackedVO;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 摘要请求
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DigestRequest extends MapBackedVO {

    private String hashAlg;

    private String plaintext;
}
