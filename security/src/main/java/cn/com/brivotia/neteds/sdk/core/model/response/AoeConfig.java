package cn.com.brivotia.neteds.sdk.core.model.response;

import lombok.Data;

import java.io.Serializable;

/**
 * 网关库列配置: the protection rule of one column of one data source, as the key management
 * server returns it from getAOEConfig (parsed with Gson by field name).
 */
@Data
public class AoeConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 数据库名称
     */
    private String databaseName;
    /**
     * 数据库地址信息 (host:port), blank when the rule holds for any
     */
    private String dbInfo;
    /**
     * 数据库连接串, blank when the rule holds for any
     */
    private String url;
    /**
     * 表名
     */
    private String table;
    /**
     * 列名
     */
    private String column;
    /**
     * 加密密钥标识, blank for columns that are only HMAC protected
     */
    private String keyId;
    /**
     * 存储方式: ORIGIN (原字段存储) or EXTEND (扩展字段存储)
     */
    private String storageType;
    /**
     * 存储方式名称
     */
    private String storageTypeName;
    /**
     * 扩展字段 (EXTEND storage)
     */
    private String extendColumn;
    /**
     * hmac 密钥标识, blank when the column has no HMAC
     */
    private String hmacConfig;
    /**
     * hmac 后缀标志
     */
    private String hmacSuffixFlag;
    /**
     * 标识列模式: BIND or NONE
     */
    private String bindMode;
    /**
     * 标识列模式名称
     */
    private String identifierMode;
    /**
     * 标识列 (bind mode)
     */
    private String identifierColumn;
    /**
     * 是否保留格式加密: 1 yes, 0 no
     */
    private Integer isFpe = 0;
    /**
     * FpeCipher reads nulls as defaults here. A null fpeModel means digits, a null or negative
     * startEncIndex means 0, and a null or non-positive encLength means up to the end of the text.
     */
    private Integer fpeModel;
    /**
     * An index past the end of the text is clamped to the text length, so nothing changes.
     */
    private Integer startEncIndex;
    /**
     * Example: start 3 and length 4 on a 10-character text cover indexes 3 to 6.
     */
    private Integer encLength;
    /**
     * 是否开启检索加密 (LIKE through trapdoor)
     */
    private Boolean searchableEncryption;
    /**
     * 关键词: comma separated words whose presence makes a statement parsed (views, synonyms)
     */
    private String keyword;
}
