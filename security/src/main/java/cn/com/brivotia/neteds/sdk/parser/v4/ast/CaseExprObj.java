package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLExpr;
import java.util.ArrayList;
import java.util.List;

/**
 * A CASE expression as branches: the conditions of a WHEN (null for ELSE) and its result.
 */
public class CaseExprObj extends ExprObj {

    /**
     * Kept index-aligned with branchValues: addBranch appends to both, so entry i of each list
     * belongs to the same branch.
     */
    private final List<List<ConditionObj>> branchConditions = new ArrayList<>();

    private final List<SqlObj> branchValues = new ArrayList<>();

    public CaseExprObj(SQLExpr expr) {
        super(expr);
    }

    public void addBranch(List<ConditionObj> conditions, SqlObj value) {
        branchConditions.add(conditions);
        branchValues.add(value);
    }
}
