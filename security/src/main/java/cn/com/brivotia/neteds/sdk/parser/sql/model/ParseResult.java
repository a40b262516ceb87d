package cn.com.brivotia.neteds.sdk.parser.sql.model;

import lombok.Builder;
import lombok.Getter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * What the legacy rewrite found in one statement.
 */
@Getter
@Builder
public class ParseResult {
    /**
     * Built only through the builder; any field not set there is null.
     */
    private final String originalSql;
    /**
     * the statement with its literals encrypted
     */
    private final String rewrittenSql;
    /**
     * full "TABLE.COLUMN" name of each result column, in order
     */
    private final List<String> tables;
    /**
     * label of each result column, in order
     */
    private final List<String> columns;
    /**
     * A LinkedHashMap, so its entries keep the order they were put in.
     */
    private final LinkedHashMap<String, String> selectItems;
    private final List<Condition> encryptedConditions;
    private final HashMap<String, HashMap<String, Object>> extendColumnMap;
    /**
     * conditions whose value is bound later (placeholders)
     */
    private final List<Condition> variableConditions;
    private final List<Condition> plainConditions;
    /**
     * A wrapper type, so it is null rather than false when the builder never set it.
     */
    private final Boolean hasUpdate;
}
