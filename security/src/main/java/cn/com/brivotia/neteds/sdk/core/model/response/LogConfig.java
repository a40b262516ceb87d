/*
 * Holds a log name together with its key id, hash algorithm and charset.
 */
package cn.com.brivotia.neteds.sdk.core.model.response;

import lombok.Data;

/**
 * 网关日志库配置
 */
@Data
public class LogConfig {

    private String logName;

    private String keyId;

    private String hashAlg;

    private String charset;
}
