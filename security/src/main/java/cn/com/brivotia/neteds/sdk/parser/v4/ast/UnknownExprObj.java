package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLVariantRefExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSelect;
import cn.com.brivotia.neteds.sdk.druid.sql.visitor.SQLASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An expression the visitor does not map (arithmetic, a lone placeholder outside any condition...).
 * Nothing in it is encrypted: its placeholders are counted here, once, and bound unchanged. They
 * are marked visited so that the walk does not count them again; subqueries are left to the walk.
 */
public class UnknownExprObj extends ExprObj implements SqlEncryptable {

    private final List<EncryptableValueObj> variantRefs = new ArrayList<>();

    public UnknownExprObj(SQLExpr expr) {
        super(expr);
        // Counting happens once, here, so it sees the placeholders as the expression stands when
        // this node is made.
        expr.accept(new SQLASTVisitorAdapter() {
            @Override
            public boolean visit(SQLSelect x) {
                // Subquery placeholders are left to the main walk, which counts them in their own
                // scope.
                return false;
            }

            @Override
            public boolean visit(SQLVariantRefExpr x) {
                // A placeholder already marked is skipped, so one taken up by a condition or value
                // is not counted twice.
                if (!"visited".equals(x.getAttribute("visited"))) {
                    x.putAttribute("visited", "visited");
                    // This temporary object has no rule provider. It is used only to count the '?'
                    // in the name and is never encrypted.
                    variantRefs.addAll(new EncryptableValueObj(x, null).getVariantRefs());
                }
                return false;
            }
        });
    }

    @Override
    public List<EncryptableValueObj> getVariantRefs() {
        return variantRefs;
    }

    @Override
    public void encrypt(String columnName, String operation) {
    }

    @Override
    public void hmac(String columnName, SqlObj identifier) {
    }
}
