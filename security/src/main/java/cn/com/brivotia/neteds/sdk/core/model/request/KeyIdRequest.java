/*
 * Wraps the single key id that a per-key operation acts on, with Lombok accessors and equality.
 */
package cn.com.brivotia.neteds.sdk.core.model.request;

import cn.com.brivotia.neteds.sdk.core.model.MapBackedVO;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 按密钥id操作（启用、禁用）的请求
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class KeyIdRequest extends MapBackedVO {

    private String keyId;
}
