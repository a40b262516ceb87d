package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query scope: the root SELECT, a subquery or a derived table. The nodes met inside it hang on
 * it by location (select, from, where, ...). Statements (INSERT, UPDATE, DELETE) are scopes too.
 */
public class QueryObj extends ExprObj implements SqlStatement {

    /**
     * LinkedHashMap keeps locations in first-met order, and each list keeps its children in walk
     * order.
     */
    private final Map<String, List<SqlObj>> children = new LinkedHashMap<>();

    public QueryObj(SQLObject expr) {
        super(expr);
    }

    @Override
    public void setChild(SqlObj child, String location) {
        children.computeIfAbsent(location, k -> new ArrayList<>()).add(child);
        // Hanging a child here also makes this scope its parent.
        child.setParent(this);
    }

    public List<SqlObj> getChildren(String location) {
        List<SqlObj> list = children.get(location);
        // A known location returns the live list, and an unknown one an immutable empty list.
        return list == null ? Collections.<SqlObj>emptyList() : list;
    }

    public List<SqlObj> getSelectItems() {
        return getChildren("select");
    }

    public List<SqlObj> getFromTables() {
        return getChildren("from");
    }
}
