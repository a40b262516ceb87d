/*
 * Alias, description, app id, algorithm and key source, which MapBackedVO.toMap turns into a
 * parameter map.
 */
package cn.com.brivotia.neteds.sdk.core.model.request;

import cn.com.brivotia.neteds.sdk.core.model.MapBackedVO;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 创建密钥请求
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CreateKeyRequest extends MapBackedVO {

    private String alias;

    private String description;

    private String appId;

    private String keyAlgorithm;

    private String keySource;
}
