package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLObject;
import lombok.Getter;
import lombok.Setter;

/**
 * A union: it holds the first query's items itself and chains the following queries through
 * getChildQuery (a UnionObj again while more follow).
 */
@Getter
@Setter
public class UnionObj extends QueryObj {

    /**
     * The name of the union operator, recorded at the innermost union of a left-nested chain.
     */
    private String operator;

    /**
     * Null until endVisit(SQLUnionQuery) sets it on the deepest union of the chain.
     */
    private QueryObj lastQuery;

    public UnionObj(SQLObject expr) {
        super(expr);
    }

    public QueryObj getChildQuery() {
        return lastQuery;
    }
}
