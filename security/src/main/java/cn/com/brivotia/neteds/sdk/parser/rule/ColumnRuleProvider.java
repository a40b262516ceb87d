package cn.com.brivotia.neteds.sdk.parser.rule;

import cn.com.brivotia.neteds.sdk.core.model.response.AoeConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * The column rules of one data source, keyed by upper-case "TABLE.COLUMN" path, as both SQL
 * parsers and the ODBC handler look them up.
 */
public class ColumnRuleProvider {

    /**
     * Also the key of the parse cache; two providers with the same key are taken to hold the same
     * rules.
     */
    private final String cacheKey;
    private final Map<String, AoeConfig> tableConfigMap = new LinkedHashMap<>();
    private final Map<String, AoeConfig> extraTableConfigMap = new LinkedHashMap<>();
    private final Map<String, AoeConfig> keywordMap = new LinkedHashMap<>();
    private final Function<String, List<String>> tableColumnSource;

    /**
     * @param cacheKey          identity of the data source, keys the parse cache
     * @param configs           the column rules of this data source
     * @param tableColumnSource all column names of a table (upper-case name), null when unknown
     */
    public ColumnRuleProvider(String cacheKey, List<AoeConfig> configs, Function<String, List<String>> tableColumnSource) {
        this.cacheKey = cacheKey;
        this.tableColumnSource = tableColumnSource;
        for (AoeConfig config : configs) {
            // A rule without a table or a column is dropped whole, keywords included.
            if (config.getTable() == null || config.getColumn() == null) {
                continue;
            }
            // Locale.ROOT keeps keys the same under any default locale; lookups must be
            // upper-cased the same way, as getColumnConfig does not do it.
            String path = (config.getTable() + "." + config.getColumn()).toUpperCase(Locale.ROOT);
            // A later rule for the same path replaces the earlier one but keeps the earlier one's
            // place in iteration order.
            tableConfigMap.put(path, config);
            // the schema qualified form, for statements that name the database
            if (config.getDatabaseName() != null) {
                extraTableConfigMap.put(config.getDatabaseName().toUpperCase(Locale.ROOT) + "." + path, config);
            }
            if (config.getKeyword() != null) {
                // Keywords are comma-separated and trimmed, and blank entries are skipped; a word
                // two rules share maps to the later rule.
                for (String word : config.getKeyword().split(",")) {
                    if (!word.trim().isEmpty()) {
                        keywordMap.put(word.trim().toUpperCase(Locale.ROOT), config);
                    }
                }
            }
        }
    }

    /**
     * @param path "TABLE.COLUMN" or "SCHEMA.TABLE.COLUMN", keyed in upper case
     * @return the rule of the column, null when the column is not configured
     */
    public AoeConfig getColumnConfig(String path) {
        if (path == null) {
            return null;
        }
        // The plain path is tried before the schema-qualified one.
        AoeConfig config = tableConfigMap.get(path);
        return config != null ? config : extraTableConfigMap.get(path);
    }

    /**
     * @return all column names of the table, null when unknown
     */
    public List<String> getTableColumns(String tableName) {
        if (tableName == null || tableColumnSource == null) {
            return null;
        }
        return tableColumnSource.apply(tableName.toUpperCase(Locale.ROOT));
    }

    public Map<String, AoeConfig> getTableConfigMap() {
        // Read-only views, not copies, so they show later changes to the maps.
        return Collections.unmodifiableMap(tableConfigMap);
    }

    public Map<String, AoeConfig> getExtraTableConfigMap() {
        return Collections.unmodifiableMap(extraTableConfigMap);
    }

    public Map<String, AoeConfig> getKeywordMap() {
        return Collections.unmodifiableMap(keywordMap);
    }

    public String getCacheKey() {
        return cacheKey;
    }
}
