package cn.com.brivotia.neteds.sdk.parser.v4;

import cn.com.brivotia.neteds.sdk.parser.v4.ast.SqlObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.SqlStatement;
import lombok.Builder;
import lombok.Getter;

import java.util.List;
import java.util.Map;

/**
 * What SqlEncryptVisitor made of one statement: the SQL as given and as rewritten (literals
 * encrypted), the statement tree, one entry per placeholder in walk order, and the resolver that
 * knows the statement's tables.
 */
@Getter
@Builder
public class SqlParseResult {

    private final String sql;

    private final String normalizedSql;

    private final SqlStatement rootStatement;

    /**
     * In walk order, one listing per placeholder; V4SqlParser turns it into bind order.
     */
    private final List<SqlObj> encryptObjects;

    private final Map<Integer, Integer> variantIndexMap;

    /**
     * Its WITH-name map is never cleared, so it belongs to this one statement.
     */
    private final ColumnResolver columnResolver;
}
