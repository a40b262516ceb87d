package cn.com.brivotia.neteds.sdk.parser.v4;

import cn.com.brivotia.neteds.sdk.druid.DbType;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSelectQueryBlock;
import cn.com.brivotia.neteds.sdk.parser.SqlParser;
import cn.com.brivotia.neteds.sdk.parser.VisitResultContainer;
import cn.com.brivotia.neteds.sdk.parser.rule.ColumnRuleProvider;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.AllColumnsObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.ColumnObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.ConditionObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.EncryptableValueObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.ExprObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.InsertObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.QueryObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.SqlEncryptable;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.SqlObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.SqlStatement;
import cn.com.brivotia.neteds.sdk.parser.v4.visitor.SqlEncryptVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The v4 parser: SqlEncryptVisitor encrypts the literals of configured columns in the statement
 * and tells, per placeholder, the column and operation (normal or trapdoor) for its bound value;
 * the result columns of a query get the column they read, for decryption.
 */
public class V4SqlParser implements SqlParser {

    @Override
    public VisitResultContainer parse(String sql, DbType dbType, ColumnRuleProvider ruleProvider) {
        // the visitor's constructor is protected and does the whole walk
        SqlParseResult result = new SqlEncryptVisitor(sql, dbType, ruleProvider) {
        }.getResult();

        List<String> variantRefPaths = new ArrayList<>();
        List<String> variantRefModes = new ArrayList<>();
        for (EncryptableValueObj ref : bindOrder(result)) {
            // A placeholder with no known column still takes a slot: a null path and
            // "normal_encrypt". This keeps both lists at one entry per placeholder.
            variantRefPaths.add(ref == null ? null : ref.getColumnPath());
            variantRefModes.add(ref == null || ref.getEncryptMode() == null ? "normal_encrypt" : ref.getEncryptMode());
        }

        List<String> labels = new ArrayList<>();
        List<String> selectPaths = new ArrayList<>();
        SqlStatement root = result.getRootStatement();
        if (root instanceof QueryObj) {
            ColumnResolver resolver = result.getColumnResolver();
            // Only the left-most block of a union drives the * expansion.
            SQLSelectQueryBlock block = ColumnResolver.firstBlock(((QueryObj) root).getExpr());
            for (SqlObj item : ((QueryObj) root).getSelectItems()) {
                if (item instanceof AllColumnsObj) {
                    // Without a block a * adds no labels or paths.
                    if (block != null) {
                        resolver.expandAllColumns(block.getFrom(), ((AllColumnsObj) item).getOwner(), labels, selectPaths);
                    }
                    continue;
                }
                String label = item.getAlias();
                if (label == null) {
                    // An unaliased expression is labelled by its toString form.
                    label = item instanceof ColumnObj ? ((ColumnObj) item).getName() : item.toString();
                }
                labels.add(label);
                // Items that are not expressions get a null path, so labels and selectPaths stay
                // parallel.
                selectPaths.add(item instanceof ExprObj && ((ExprObj) item).getExpr() instanceof SQLExpr
                        ? resolver.resolveExpr((SQLExpr) ((ExprObj) item).getExpr()) : null);
            }
        }
        return new VisitResultContainer(result.getNormalizedSql(), variantRefPaths, variantRefModes, selectPaths, labels);
    }

    /**
     * One entry per placeholder in bind order. The visitor lists an object once per placeholder it
     * carries, so the k-th time an object comes up stands for its k-th placeholder; an insert's rows
     * are taken from the insert itself, row by row, as they are bound.
     */
    private static List<EncryptableValueObj> bindOrder(SqlParseResult result) {
        List<EncryptableValueObj> binds = new ArrayList<>();
        // An insert's row placeholders come first, then all others in walk order.
        List<ConditionObj> rows = result.getRootStatement() instanceof InsertObj
                ? ((InsertObj) result.getRootStatement()).getValueConditions() : Collections.<ConditionObj>emptyList();
        for (ConditionObj row : rows) {
            binds.addAll(((SqlEncryptable) row.getRight()).getVariantRefs());
        }
        Map<SqlObj, Integer> seen = new IdentityHashMap<>();
        for (SqlObj entry : result.getEncryptObjects()) {
            // Rows are skipped here because their refs were added whole above.
            if (rows.contains(entry)) {
                continue;
            }
            // Counted by identity, so the n-th listing of one object takes its n-th ref. For
            // example, a condition carrying three placeholders is listed three times and gets refs
            // 0, 1 and 2.
            int occurrence = seen.merge(entry, 1, Integer::sum) - 1;
            List<EncryptableValueObj> refs = new ArrayList<>();
            if (entry instanceof ConditionObj) {
                // Refs on the left are counted before those on the right.
                addRefs(((ConditionObj) entry).getLeft(), refs);
                addRefs(((ConditionObj) entry).getRight(), refs);
            } else {
                addRefs(entry, refs);
            }
            // Listings beyond the object's refs get null, which keeps later placeholders in place.
            binds.add(occurrence < refs.size() ? refs.get(occurrence) : null);
        }
        return binds;
    }

    private static void addRefs(SqlObj obj, List<EncryptableValueObj> refs) {
        if (obj instanceof SqlEncryptable) {
            refs.addAll(((SqlEncryptable) obj).getVariantRefs());
        }
    }
}
