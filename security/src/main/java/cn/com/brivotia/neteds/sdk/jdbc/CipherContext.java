/*
 * Caches one ColumnRuleProvider per database name, data source info and url, built the first time
 * that combination is requested. Building one fetches every column rule from the key service and
 * keeps those whose database name matches ignoring case and whose address and url match or are
 * blank on either side. It also attaches a lazy lookup of each table's column names. A failed rule
 * fetch throws and caches nothing, so a later call retries; a failed column fetch is only logged.
 */
package cn.com.brivotia.neteds.sdk.jdbc;

import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.client.service.KeyServiceClient;
import cn.com.brivotia.neteds.sdk.core.model.response.AoeConfig;
import cn.com.brivotia.neteds.sdk.flogger.FLogger;
import cn.com.brivotia.neteds.sdk.flogger.utils.StringUtil;
import cn.com.brivotia.neteds.sdk.jdbc.processor.CipherProcessorImpl;
import cn.com.brivotia.neteds.sdk.parser.rule.ColumnRuleProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The column rules of the data sources, from the key management server's column configs
 * (getAOEConfig), one rule provider per data source.
 */
public class CipherContext {

    private static final FLogger log = FLogger.getInstance();
    private final Map<String, ColumnRuleProvider> dataSources = new ConcurrentHashMap<>();

    public ColumnRuleProvider getAoeDataSourceConfigByName(String dbName, String dbInfo) {
        return getAoeDataSourceConfigByName(dbName, dbInfo, null);
    }

    /**
     * @param dbName database name, as the rules name it (case ignored)
     * @param dbInfo data source info (host:port), null for any
     * @param url    connection url, null for any
     */
    public ColumnRuleProvider getAoeDataSourceConfigByName(String dbName, String dbInfo, String url) {
        String key = dbName + "|" + dbInfo + "|" + url;
        return dataSources.computeIfAbsent(key, k -> load(k, dbName, dbInfo, url));
    }

    private ColumnRuleProvider load(String key, String dbName, String dbInfo, String url) {
        // the configured client sets up the server connection
        BeanFactory.getBean(CipherProcessorImpl.class).getClient();
        List<AoeConfig> all;
        try {
            all = KeyServiceClient.getInstance().getAoeConfig();
        } catch (Exception e) {
            log.error("get aoe config error", e);
            throw new IllegalStateException("can not get column rules of " + dbName, e);
        }
        List<AoeConfig> configs = new ArrayList<>();
        if (all != null) {
            for (AoeConfig config : all) {
                if (dbName.equalsIgnoreCase(config.getDatabaseName()) && matches(dbInfo, config.getDbInfo())
                        && matches(url, config.getUrl())) {
                    configs.add(config);
                }
            }
        }
        log.info("column rules of [" + key + "]: " + configs.size());
        Map<String, List<String>> tableColumns = new ConcurrentHashMap<>();
        // The column map is filled on the first table lookup; if the load fails or returns nothing
        // it stays empty, and the next lookup tries again. Keys are upper-case, so a lower-case
        // table name finds nothing.
        return new ColumnRuleProvider(key, configs, table -> {
            if (tableColumns.isEmpty()) {
                tableColumns.putAll(loadTableColumns(dbName));
            }
            return tableColumns.get(table);
        });
    }

    private static boolean matches(String wanted, String configured) {
        // A blank value on either side means no constraint: wanted null matches any configured
        // value, and configured "" matches any wanted value; otherwise the match is exact and
        // case-sensitive.
        return StringUtil.isBlank(wanted) || StringUtil.isBlank(configured) || wanted.equals(configured);
    }

    /**
     * All column names of the database's tables (getTableColumns), keyed by upper-case table.
     */
    private static Map<String, List<String>> loadTableColumns(String dbName) {
        Map<String, List<String>> ret = new HashMap<>();
        try {
            Map<String, Object> query = new HashMap<>();
            query.put("databaseName", dbName);
            Map<String, List<String>> columns = KeyServiceClient.getInstance().getTableColumns(query);
            if (columns != null) {
                for (Map.Entry<String, List<String>> entry : columns.entrySet()) {
                    // Locale.ROOT keeps the upper-casing independent of the default locale.
                    ret.put(entry.getKey().toUpperCase(Locale.ROOT), entry.getValue());
                }
            }
        } catch (Exception e) {
            // The error is only logged and an empty map is returned, so the rules still load but
            // the column lists stay unknown.
            log.error("get aoe table columns error", e);
        }
        return ret;
    }
}
