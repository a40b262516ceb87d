package cn.com.brivotia.neteds.sdk.parser;

import cn.com.brivotia.neteds.sdk.druid.DbType;
import cn.com.brivotia.neteds.sdk.parser.rule.ColumnRuleProvider;

/**
 * A SQL parser of the ODBC handler: rewrites the statement for the column rules of a data source
 * and tells which rule each placeholder and each result column falls under.
 */
public interface SqlParser {

    /**
     * The dbType picks the SQL dialect for parsing, and ruleProvider supplies the column
     * configurations that decide the rewriting.
     */
    VisitResultContainer parse(String sql, DbType dbType, ColumnRuleProvider ruleProvider);
}
