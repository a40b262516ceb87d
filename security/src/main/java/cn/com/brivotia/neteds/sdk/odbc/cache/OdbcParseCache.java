/*
 * Keeps parse results in an access-ordered LinkedHashMap. Both methods synchronize on the class,
 * so lookups, which reorder entries, never overlap with stores.
 */
package cn.com.brivotia.neteds.sdk.odbc.cache;

import cn.com.brivotia.neteds.sdk.parser.VisitResultContainer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parse results of the ODBC handler by data source and SQL text, the least recently used dropped
 * beyond MAX_ENTRIES.
 */
public final class OdbcParseCache {

    private static final int MAX_ENTRIES = 1024;

    private static final Map<String, VisitResultContainer> CACHE =
            new LinkedHashMap<String, VisitResultContainer>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, VisitResultContainer> eldest) {
                    return size() > MAX_ENTRIES;
                }
            };

    private OdbcParseCache() {
    }

    public static synchronized VisitResultContainer lookup(String cacheKey, String sql) {
        // The key joins the cache key and the SQL with a newline, so "ds1" and "SELECT 1" give
        // "ds1\nSELECT 1".
        return CACHE.get(cacheKey + "\n" + sql);
    }

    public static synchronized void store(String cacheKey, String sql, VisitResultContainer container) {
        CACHE.put(cacheKey + "\n" + sql, container);
    }
}
