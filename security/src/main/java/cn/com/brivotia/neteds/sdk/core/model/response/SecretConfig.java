/*
 * Holds a secret's name, version id and description.
 */
package cn.com.brivotia.neteds.sdk.core.model.response;

import lombok.Data;

/**
 * 口令配置
 */
@Data
public class SecretConfig {

    private String secretName;

    private String secretVersionId;

    private String description;
}
