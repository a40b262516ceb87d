/*
 * Pairs the token string with when it was fetched; fetchTime stays 0 until it is set.
 */
package cn.com.brivotia.neteds.sdk.core.model.response;

import lombok.Data;

/**
 * 应用token，fetchTime 为本地获取时间（毫秒）
 */
@Data
public class AppToken {

    private String token;

    private long fetchTime;
}
