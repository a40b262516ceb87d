/*
 * Turns what the legacy rewrite found into a VisitResultContainer. SqlRewriteVisitor supplies the
 * SQL to send, the path and label of each result column, and the conditions whose value is a
 * placeholder. The rewritten SQL is then parsed once more only to count its placeholders, which
 * sets the size of the per-placeholder lists. Each placeholder starts with no path and
 * "normal_encrypt" and takes the column and mode of any variable condition that names it.
 */
package cn.com.brivotia.neteds.sdk.parser.legacy;

import cn.com.brivotia.neteds.sdk.druid.DbType;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLMethodInvokeExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLVariantRefExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.visitor.SQLASTVisitorAdapter;
import cn.com.brivotia.neteds.sdk.parser.SqlParser;
import cn.com.brivotia.neteds.sdk.parser.VisitResultContainer;
import cn.com.brivotia.neteds.sdk.parser.rewrite.SqlRewriteVisitor;
import cn.com.brivotia.neteds.sdk.parser.rule.ColumnRuleProvider;
import cn.com.brivotia.neteds.sdk.parser.sql.model.Condition;
import cn.com.brivotia.neteds.sdk.parser.sql.model.ParseResult;
import cn.com.brivotia.neteds.sdk.util.SqlHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The legacy parser (parser version other than v4): SqlRewriteVisitor encrypts the literals, the
 * placeholders take their column from its variable conditions.
 */
public class LegacySqlParser implements SqlParser {

    @Override
    public VisitResultContainer parse(String sql, DbType dbType, ColumnRuleProvider ruleProvider) {
        ParseResult result = new SqlRewriteVisitor(sql, dbType, ruleProvider).getParseResult();
        String preparedSql = result.getRewrittenSql();

        // The lists are sized by the placeholders of the SQL that is actually sent, so every
        // placeholder index the handler can ask about has a slot.
        int count = countVariantRefs(preparedSql, dbType);
        List<String> paths = new ArrayList<>(Collections.nCopies(count, (String) null));
        List<String> modes = new ArrayList<>(Collections.nCopies(count, "normal_encrypt"));
        for (Condition condition : result.getVariableConditions()) {
            // Only pattern matches get the trapdoor mode: "NAME LIKE ?" gives "trapdoor_encrypt",
            // while "NAME = ?" or "NAME IN (?)" gives "normal_encrypt".
            String mode = "LIKE".equalsIgnoreCase(condition.getOperator())
                    || "NOT LIKE".equalsIgnoreCase(condition.getOperator()) ? "trapdoor_encrypt" : "normal_encrypt";
            // For a function call such as f(?, ?), every placeholder among its arguments takes the
            // condition's column. Arguments that are not placeholders are skipped by the type
            // check below.
            List<SQLExpr> refs = condition.getExpr() instanceof SQLMethodInvokeExpr
                    ? ((SQLMethodInvokeExpr) condition.getExpr()).getArguments()
                    : Collections.singletonList(condition.getExpr());
            for (SQLExpr ref : refs) {
                if (ref instanceof SQLVariantRefExpr) {
                    int index = ((SQLVariantRefExpr) ref).getIndex();
                    // The index is used as a 0-based list position here. Indexes outside the
                    // counted range are dropped, so that placeholder keeps no path and normal
                    // mode.
                    if (index >= 0 && index < count) {
                        paths.set(index, condition.getColumn().getFullName());
                        modes.set(index, mode);
                    }
                }
            }
        }
        // getTables holds the full column name of each result column and getColumns holds its
        // label; they become the container's select paths and labels, in result order.
        return new VisitResultContainer(preparedSql, paths, modes, result.getTables(), result.getColumns());
    }

    private static int countVariantRefs(String sql, DbType dbType) {
        final int[] count = {0};
        // The parser's tree is walked only for this count. The visitor returns true so that
        // placeholders nested inside other placeholder nodes are also counted.
        SqlHelper.createParser(dbType, sql).parseStatement().accept(new SQLASTVisitorAdapter() {
            @Override
            public boolean visit(SQLVariantRefExpr x) {
                count[0]++;
                return true;
            }
        });
        return count[0];
    }
}
