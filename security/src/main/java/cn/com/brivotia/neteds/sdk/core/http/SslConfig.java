package cn.com.brivotia.neteds.sdk.core.http;

import lombok.Data;

/**
 * HTTPS settings of a client: trust certificates (Base64 DER, as ClientConfig loads them from its
 * cert folder) and an optional client key store for mutual TLS.
 */
@Data
public class SslConfig {

    /**
     * 信任域证书内容，为空时使用JVM默认信任库
     */
    private String[] trustCerts;
    /**
     * 客户端keyStore路径，可为空
     */
    private String keyStorePath;
    /**
     * keyStore 密码
     */
    private String keyPassword;

    public SslConfig(String[] trustCerts, String keyStorePath, String keyPassword) {
        this.trustCerts = trustCerts;
        this.keyStorePath = keyStorePath;
        this.keyPassword = keyPassword;
    }
}
