/*
 * Holds the sign value and the timestamp string sent when an application token is requested.
 */
package cn.com.brivotia.neteds.sdk.core.model.request;

import cn.com.brivotia.neteds.sdk.core.model.MapBackedVO;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 获取token请求
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TokenRequest extends MapBackedVO {

    private String sign;

    private String timestamp;
}
