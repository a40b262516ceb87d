/*
 * Key id and alias name; MapBackedVO.toMap turns both fields into a parameter map.
 */
package cn.com.brivotia.neteds.sdk.core.model.request;

import cn.com.brivotia.neteds.sdk.core.model.MapBackedVO;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 创建别名请求
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CreateAliasRequest extends MapBackedVO {

    private String keyId;

    private String aliasName;
}
