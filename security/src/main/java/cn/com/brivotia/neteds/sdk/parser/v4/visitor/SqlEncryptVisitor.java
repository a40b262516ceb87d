/*
 * Walks the parse tree of one SQL statement to build a model of its queries, unions, tables,
 * columns, values and conditions, then encrypts the placeholder-bound values that belong to
 * configured columns. The constructor parses, visits and encrypts, in that order. During the walk,
 * visit methods tag parser nodes with location and visited attributes, open statement models on a
 * stack and hang child objects on the innermost one, and endVisit methods close those models. Each
 * condition goes into a conditions list, and encryptObjects gets one entry per placeholder that a
 * condition or value carries. After the walk, every condition with an encryptable right side has
 * its column resolved, its value encrypted and an HMAC applied, and the outcome is packed into a
 * SqlParseResult; WITH entries are handled by separate nested visitors whose conditions and
 * entries are merged in.
 */
package cn.com.brivotia.neteds.sdk.parser.v4.visitor;

import cn.com.brivotia.neteds.sdk.constant.ConfigConstants;
import cn.com.brivotia.neteds.sdk.util.NumericLiteralUtil;
import cn.com.brivotia.neteds.sdk.util.SqlHelper;
import cn.com.brivotia.neteds.sdk.core.exception.ColumnConfigException;
import cn.com.brivotia.neteds.sdk.core.exception.ColumnNotFoundException;
import cn.com.brivotia.neteds.sdk.core.model.response.AoeConfig;
import cn.com.brivotia.neteds.sdk.druid.DbType;
import cn.com.brivotia.neteds.sdk.druid.sql.SQLUtils;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLObject;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLOrderBy;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLStatement;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLAllColumnExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLAllExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLAnyExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLBinaryOpExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLBinaryOperator;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLCaseExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLCharExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLExistsExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLIdentifierExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLInListExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLInSubQueryExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLMethodInvokeExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLNumericLiteralExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLPropertyExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLQueryExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLSomeExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLValuableExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLVariantRefExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLDeleteStatement;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLExprTableSource;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLInsertStatement;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLJoinTableSource;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSelectGroupByClause;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSelectItem;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSelectOrderByItem;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSelectQuery;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSelectQueryBlock;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSelectStatement;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSubqueryTableSource;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLTableSource;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLUnionQuery;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLUnionQueryTableSource;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLUpdateSetItem;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLUpdateStatement;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLWithSubqueryClause;
import cn.com.brivotia.neteds.sdk.druid.sql.visitor.SQLASTVisitorAdapter;
import cn.com.brivotia.neteds.sdk.flogger.FLogger;
import cn.com.brivotia.neteds.sdk.flogger.utils.StringUtil;
import cn.com.brivotia.neteds.sdk.parser.rule.ColumnRuleProvider;
import cn.com.brivotia.neteds.sdk.parser.v4.ColumnResolver;
import cn.com.brivotia.neteds.sdk.parser.v4.SqlParseResult;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.AllColumnsObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.CaseExprObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.ColumnObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.ConcatExprObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.ConcatFunctionObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.ConditionObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.DeleteObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.EncryptableValueObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.ExprObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.FunctionObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.InsertObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.ParentObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.QueryObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.SqlEncryptable;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.SqlObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.SqlStatement;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.TableObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.UnionObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.UnknownExprObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.UpdateObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.ValueListObj;
import cn.com.brivotia.neteds.sdk.parser.v4.ast.ValueObj;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All work happens in the protected constructor, so an instance is complete once built. Subclasses
 * take part through createSubVisitor, registerCondition and the protected getters, which nested
 * visitors use to hand their state back.
 */
public class SqlEncryptVisitor extends SQLASTVisitorAdapter {

    private static final FLogger log = FLogger.getInstance();
    /**
     * Open statements, with the innermost at the tail. A visit that creates a query, union,
     * insert, update or delete model pushes it, and attachToParent hangs new children on the tail.
     * Pops happen in endVisit of query blocks, unions, inserts, updates and deletes, so each push
     * needs a matching pop there.
     */
    protected final ArrayDeque<SqlStatement> statementStack = new ArrayDeque<>();
    /**
     * Every condition built during the walk, in visit order, plus those merged in from WITH
     * sub-visitors. encryptConditions processes them in this order, and applyHmac searches them
     * for identifier-column values.
     */
    private final List<ConditionObj> conditions = new ArrayList<>();
    /**
     * One entry per placeholder. A condition or value that reports n placeholders is appended n
     * times (see registerCondition), and an INSERT row is appended once per value position that
     * holds any placeholder. Entries are appended as the walk reaches them.
     */
    private final List<SqlObj> encryptObjects = new ArrayList<>();
    private final Map<Integer, Integer> variantIndexMap = new LinkedHashMap<>();
    private final SqlParseResult result;
    private final DbType dbType;
    protected final ColumnRuleProvider ruleProvider;
    protected final ColumnResolver columnResolver;
    /**
     * Model of the top-level statement, set by the SELECT, INSERT, UPDATE and DELETE visits. It
     * stays null for INSERT ... SELECT, whose visit returns early.
     */
    protected SqlStatement rootStatement;
    /**
     * CASE model currently receiving branches. It is set before the CASE node itself is visited,
     * either by toSqlObj or by visit(SQLOrderBy); the CASE visits and endVisits then add branches
     * to it, and a newer CASE replaces it.
     */
    private CaseExprObj caseObj;
    /**
     * Conditions of the searched-CASE WHEN currently being walked. The list is reset per WHEN,
     * filled by visit(SQLBinaryOpExpr) and consumed in endVisit(SQLCaseExpr.Item).
     */
    private List<ConditionObj> caseConditions;
    /**
     * Right-hand query of the most recently entered union side. endVisit(SQLUnionQuery) records it
     * as the last query of the innermost union, which works because the right side is visited and
     * ended before its union ends.
     */
    private QueryObj lastRightQuery;

    /**
     * The full walk must finish before encryptConditions runs, because applyHmac looks up
     * identifier-column values across the complete conditions list. The result is assembled last.
     */
    protected SqlEncryptVisitor(String sql, DbType dbType, ColumnRuleProvider ruleProvider) {
        this.dbType = dbType;
        this.ruleProvider = ruleProvider;
        this.columnResolver = new ColumnResolver(this.ruleProvider, this.dbType);
        SQLStatement sqlStatement = SqlHelper.createParser(this.dbType, sql).parseStatement();
        // Accepting the visitor runs every visit and endVisit below; the model tree, the
        // conditions and the placeholder entries are all filled during this call.
        sqlStatement.accept(this);
        // A non-empty stack means some push had no matching pop. This is only logged, and
        // construction continues.
        if (!statementStack.isEmpty()) {
            log.debug("call stack is not cleared");
            log.warn("call stack is not cleared");
        }
        // Any failure while encrypting is rethrown and aborts construction.
        encryptConditions();
        this.result = SqlParseResult.builder()
                .sql(sql)
                .normalizedSql(sqlStatement.toString())
                .rootStatement(rootStatement)
                .encryptObjects(encryptObjects)
                .variantIndexMap(variantIndexMap)
                .columnResolver(columnResolver)
                .build();
    }

    public final SqlParseResult getResult() {
        return result;
    }

    protected final SqlStatement getRootStatement() {
        return rootStatement;
    }

    protected final List<ConditionObj> getConditions() {
        return conditions;
    }

    protected final List<SqlObj> getEncryptObjects() {
        return encryptObjects;
    }

    @Override
    public boolean visit(SQLSelectStatement x) {
        // A top-level UNION gets a UnionObj root and anything else gets a QueryObj. Marking the
        // query visited tells visit(SQLSelectQueryBlock) that its model already exists, so it
        // neither pushes a second one nor logs the block as unexpected.
        SQLSelectQuery query = x.getSelect().getQuery();
        if (query instanceof SQLUnionQuery) {
            rootStatement = new UnionObj(query);
        } else {
            rootStatement = new QueryObj(query);
        }
        markVisited(query);

        // the root statement is its own parent
        rootStatement.setParent(rootStatement);
        // Pushed here and popped by endVisit of the top query block, or of the union when the
        // query is a union.
        statementStack.addLast(rootStatement);

        return true;
    }

    @Override
    public boolean visit(SQLWithSubqueryClause.Entry x) {
        // The CTE body is printed back to SQL and run through a complete, separate visitor, which
        // does its own walk and encryption.
        SqlEncryptVisitor subVisitor = createSubVisitor(
                SQLUtils.toSQLString(x.getSubQuery(), this.dbType),
                this.dbType,
                this.ruleProvider
        );
        // The upper-cased alias is registered with the resolver, so later references to the CTE
        // name resolve against the sub-visitor's root model. The cast also holds for a UNION body,
        // because UnionObj is a QueryObj.
        columnResolver.registerAlias(SqlHelper.normalizeName(x.getAlias2()).toUpperCase(Locale.ROOT),
                ((QueryObj) subVisitor.getRootStatement()));

        // Merging the sub-visitor's conditions and placeholder entries places the CTE's
        // placeholders in this visitor's encryptObjects at the point where the WITH entry is
        // reached.
        conditions.addAll(subVisitor.getConditions());
        encryptObjects.addAll(subVisitor.getEncryptObjects());

        // Returning false keeps this visitor out of the CTE body, which the sub-visitor has
        // already handled; descending into it would register its placeholders a second time.
        return false;
    }

    /**
     * Hook for subclasses to build a nested visitor of their own type. The dbType argument is not
     * read; the nested visitor gets this visitor's dbType.
     */
    protected SqlEncryptVisitor createSubVisitor(String sql, DbType dbType, ColumnRuleProvider ruleProvider) {
        return new SqlEncryptVisitor(sql, this.dbType, ruleProvider);
    }

    @Override
    public boolean visit(SQLUnionQuery x) {
        // Each side is tagged below so that visit and endVisit of SQLSelectQueryBlock can tell a
        // union's left block, which shares the enclosing UnionObj, from its right block, which
        // gets its own model.
        SQLSelectQuery left = x.getLeft();
        SQLSelectQuery right = x.getRight();

        // 设置union左右两侧
        left.putAttribute("union_location", "union_left");
        right.putAttribute("union_location", "union_right");

        // union出在insert中
        if (x.getAttribute("multi_insert_subquery") != null) {
            // A union carrying multi_insert_subquery gets its own model, attached to the current
            // statement under that location and pushed; endVisit pops it.
            UnionObj unionObj = new UnionObj(x);
            ((ParentObj) statementStack.peekLast()).setChild(unionObj, "multi_insert_subquery");
            statementStack.addLast(unionObj);
        }


        // For a left-nested chain such as (A UNION B) UNION C, the outer visit only descends. The
        // operator is recorded when the walk reaches the innermost union, whose left side is a
        // plain block.
        if (left instanceof SQLUnionQuery) {
            // 递归访问左子树
            return true;
        } else {
            // 此时left一定为SQLSelectQueryBlock
            UnionObj unionObj = (UnionObj) statementStack.peekLast();
            unionObj.setOperator(x.getOperator().name);
            markVisited(left);
        }
        return true;
    }

    @Override
    public boolean visit(SQLSelectGroupByClause x) {
        // The attribute goes on the GROUP BY clause itself. When HAVING exists, every comparison
        // below the clause, grouping items included, therefore resolves to the where location and
        // becomes a condition of the current statement.
        if (x.getHaving() != null) {
            x.putAttribute("location", "where");
        }
        return true;
    }

    @Override
    public boolean visit(SQLSelectQueryBlock x) {

        // union右
        if ("union_right".equals(x.getAttribute("union_location"))) {
            // A union's right block gets its own model, which is pushed so its items attach to it
            // and is remembered in lastRightQuery. It becomes a UnionObj when the block's
            // grandparent is itself a union node, that is, when it is the right side of a union
            // nested inside another union.
            QueryObj queryObj;
            if (x.getParent().getParent() instanceof SQLUnionQuery) {
                // union里套union
                queryObj = new UnionObj(x);
            } else {
                queryObj = new QueryObj(x);
            }
            statementStack.addLast(queryObj);
            lastRightQuery = queryObj;
            markVisited(x);
        }

        // union作为insert子查询的情况
        if (x.getAttribute("multi_insert_subquery") != null) {
            // A block carrying multi_insert_subquery is attached to the current statement under
            // that location and pushed.
            QueryObj queryObj = new QueryObj(x);
            ((ParentObj) statementStack.peekLast()).setChild(queryObj, "multi_insert_subquery");
            statementStack.addLast(queryObj);
            markVisited(x);
        }

        // A block not claimed by any other handler still gets a pushed model, so the pop in
        // endVisit stays balanced; reaching this branch is logged as unexpected.
        if (!isVisited(x)) {
            QueryObj queryObj = new QueryObj(x);
            statementStack.addLast(queryObj);
            String msg = "Unexpected SQLSelectQueryBlock: [" + SQLUtils.toSQLString(x, this.dbType) + "]";
            log.debug(msg);
            log.warn(msg);
        }
        // Tagging the clauses lets getLocation classify every node below them by walking parents.
        // Comparisons under where become conditions, while those under select are skipped unless
        // they sit inside a CASE.
        for (SQLSelectItem selectItem : x.getSelectList()) {
            selectItem.putAttribute("location", "select");
        }
        SQLTableSource from = x.getFrom();
        if (from != null) {
            from.putAttribute("location", "from");
        }
        SQLExpr where = x.getWhere();
        if (where != null) {
            where.putAttribute("location", "where");
        }

        return true;
    }

    @Override
    public void endVisit(SQLSelectQueryBlock x) {
        // Left blocks of a union were never pushed, since they share the enclosing UnionObj, so
        // popping here would remove the union itself.
        if ("union_left".equals(x.getAttribute("union_location"))) {
            return;
        }

        statementStack.removeLast();
    }

    @Override
    public void endVisit(SQLUnionQuery x) {
        UnionObj currentUnion;
        // A union nested in another union shares the outer union's stack entry, so only the
        // outermost union pops.
        if (x.getParent() instanceof SQLUnionQuery) {
            // union里套union,不出stack
            currentUnion = (UnionObj) statementStack.peekLast();
        } else {
            currentUnion = (UnionObj) statementStack.removeLast();
        }

        // Walks down the chain of nested union models to the innermost one and records there the
        // right block that was seen last.
        QueryObj childQuery = currentUnion.getChildQuery();
        while (childQuery instanceof UnionObj) {
            currentUnion = (UnionObj) childQuery;
            childQuery = currentUnion.getChildQuery();
        }
        currentUnion.setLastQuery(lastRightQuery);
    }

    @Override
    public boolean visit(SQLSelectItem x) {
        // Both * and t.* become AllColumnsObj, with the owner taken from the expression. Every
        // other expression goes through toSqlObj and adds one encryptObjects entry per placeholder
        // it reports.
        SQLExpr expr = x.getExpr();
        SqlObj sqlObj;
        if (expr instanceof SQLAllColumnExpr) {
            // select *
            sqlObj = new AllColumnsObj();
            ((AllColumnsObj) sqlObj).setOwner(SqlHelper.getOwner(expr));
        } else if (expr instanceof SQLPropertyExpr && "*".equals(((SQLPropertyExpr) expr).getName())) {
            // select A.*
            sqlObj = new AllColumnsObj();
            ((AllColumnsObj) sqlObj).setOwner(SqlHelper.getOwner(expr));
        } else {
            sqlObj = toSqlObj(expr);
            addEncryptVariants(sqlObj);
        }
        // The alias is normalised like table and CTE aliases, then the item is hung on the
        // innermost open statement under the select location.
        sqlObj.setAlias(SqlHelper.normalizeName(x.getAlias2()));
        attachToParent(sqlObj, x);

        // A scalar subquery is pushed so its own select items attach to it. toSqlObj returns a
        // QueryObj only for SQLQueryExpr, which is why the cast holds. Marking the inner query
        // visited stops its block visit from pushing a second model, and that block's endVisit
        // pops this one.
        if (sqlObj instanceof QueryObj) {
            statementStack.addLast(((QueryObj) sqlObj));
            SQLQueryExpr queryExpr = (SQLQueryExpr) x.getExpr();
            markVisited(queryExpr.getSubQuery().getQuery());
        } else if (sqlObj instanceof UnknownExprObj) {
            // Returning false skips the children of an unrecognised expression, so placeholders
            // inside it are never seen by visit(SQLVariantRefExpr).
            return false;
        }

        return true;
    }

    @Override
    public boolean visit(SQLOrderBy x) {
        // The tag makes visit(SQLBinaryOpExpr) skip the comparisons beneath this clause. A CASE
        // item gets a fresh CaseExprObj in caseObj before the walk reaches it, because the CASE
        // visits add their branches to caseObj.
        x.putAttribute("location", "order_by");
        List<SQLSelectOrderByItem> items = x.getItems();
        for (SQLSelectOrderByItem item : items) {
            SQLExpr orderByItem = item.getExpr();
            if (orderByItem instanceof SQLCaseExpr) {
                caseObj = new CaseExprObj(orderByItem);
            }
        }
        return true;
    }

    @Override
    public boolean visit(SQLCaseExpr x) {
        // The case tag is what isInCaseClause looks for.
        x.putAttribute("location", "case");
        SQLExpr valueExpr = x.getValueExpr();
        // Simple CASE (CASE v WHEN a THEN r): each WHEN becomes the condition v = a and is
        // registered, so a placeholder in a is encrypted for v's column, and r becomes the branch
        // result. Example: CASE status WHEN ? THEN 'a' ELSE 'b' END yields the condition status =
        // ? and the branches [status = ?] -> 'a' and null -> 'b'.
        if (valueExpr != null) {
            List<SQLCaseExpr.Item> items = x.getItems();
            for (SQLCaseExpr.Item item : items) {
                ConditionObj conditionObj = new ConditionObj(
                        toSqlObj(valueExpr), toSqlObj(item.getConditionExpr()), "="
                );
                List<ConditionObj> conditions = Collections.singletonList(conditionObj);
                registerCondition(conditionObj);
                SqlObj sqlObj = toSqlObj(item.getValueExpr());
                caseObj.addBranch(conditions, sqlObj);
                addEncryptVariants(sqlObj);
            }
            if (x.getElseExpr() != null) {
                SqlObj sqlObj = toSqlObj(x.getElseExpr());
                caseObj.addBranch(null, sqlObj);
                addEncryptVariants(sqlObj);
            }
            // Returning false stops the walk here, since the items and the ELSE were handled
            // above. A searched CASE returns true and is built by the Item visits and endVisit
            // instead.
            return false;
        } else {
            return true;
        }

    }

    @Override
    public boolean visit(SQLCaseExpr.Item x) {
        // A fresh list per WHEN collects the comparisons that visit(SQLBinaryOpExpr) finds below
        // it. endVisit runs after those comparisons, so the branch receives the full list.
        caseConditions = new ArrayList<>();
        return true;
    }

    @Override
    public void endVisit(SQLCaseExpr.Item x) {
        caseObj.addBranch(caseConditions, toSqlObj(x.getValueExpr()));
    }

    @Override
    public void endVisit(SQLCaseExpr x) {
        // The ELSE branch is added here only for a searched CASE. A simple CASE already added it
        // in visit, which is why valueExpr is checked.
        if (x.getElseExpr() != null && x.getValueExpr() == null) {
            caseObj.addBranch(null, toSqlObj(x.getElseExpr()));
        }
    }

    @Override
    public boolean visit(SQLExprTableSource x) {
        // The name comes from the expression, the alias is normalised, and the owner is set only
        // for schema-qualified names such as s.t. The table attaches under the nearest location,
        // which is from for tables in FROM and for UPDATE, DELETE and INSERT targets.
        TableObj tableObj = new TableObj(x);
        tableObj.setAlias(SqlHelper.normalizeName(x.getAlias2()));
        tableObj.setName(SqlHelper.getName(x.getExpr()));
        if (x.getExpr() instanceof SQLPropertyExpr) {
            tableObj.setOwner(SqlHelper.normalizeName(((SQLPropertyExpr) x.getExpr()).getOwnerName()));
        }
        attachToParent(tableObj, x);
        return true;
    }

    @Override
    public boolean visit(SQLJoinTableSource x) {
        // ON is tagged where so that its comparisons become conditions of the current statement;
        // this nearer tag wins over the join's from tag.
        SQLExpr on = x.getCondition();
        if (on != null) {
            on.putAttribute("location", "where");
        }
        return true;
    }

    @Override
    public boolean visit(SQLSubqueryTableSource x) {
        // A FROM subquery gets a UnionObj for a union body and a QueryObj otherwise, is aliased
        // and attached under from, then pushed; the inner block's or union's endVisit pops it.
        // Marking the query visited prevents a second model for it.
        SQLSelectQuery query = x.getSelect().getQuery();

        QueryObj sqlObj = query instanceof SQLUnionQuery ? new UnionObj(query) : new QueryObj(x);
        markVisited(query);
        sqlObj.setAlias(SqlHelper.normalizeName(x.getAlias2()));
        attachToParent(sqlObj, x);
        statementStack.addLast(sqlObj);

        return true;
    }

    @Override
    public boolean visit(SQLUnionQueryTableSource x) {
        // Same pattern for a union used as a table source: the union node is marked, modelled,
        // attached under from and pushed.
        SQLUnionQuery unionQuery = x.getUnion();
        markVisited(unionQuery);
        UnionObj unionObj = new UnionObj(unionQuery);
        unionObj.setAlias(SqlHelper.normalizeName(x.getAlias2()));
        attachToParent(unionObj, x);
        statementStack.addLast(unionObj);
        return true;
    }

    @Override
    public boolean visit(SQLBinaryOpExpr x) {
        // Comparisons in the select list count only inside a CASE, and comparisons in ORDER BY
        // never count. Both cases return true, so nested subqueries are still walked.
        if ("select".equals(this.getLocation(x)) && !isInCaseClause(x)) {
            return true;
        }
        if ("order_by".equals(this.getLocation(x)) ){
          return true;
        }
        SQLBinaryOperator operator = x.getOperator();
        // Only relational operators form conditions. AND, OR and similar operators return true and
        // let the walk reach the comparisons they join.
        if (operator.isRelational()) {
            SqlObj left = toSqlObj(x.getLeft());
            SqlObj right = toSqlObj(x.getRight());

            // A value on the left is swapped to the right, so ? = name is stored as name = ?.
            // encryptConditions only looks at the right side, so the swap keeps the placeholder
            // encryptable.
            if (left instanceof ValueObj) {
                SqlObj tmp = left;
                left = right;
                right = tmp;
            }
            ConditionObj conditionObj = new ConditionObj(left, right, operator.getName());
            registerCondition(conditionObj);
            // Under where, the condition joins the current statement; otherwise, inside a CASE, it
            // joins the current WHEN's list. A CASE located in WHERE therefore puts its
            // comparisons on the statement.
            if ("where".equals(this.getLocation(x))) {
                attachToParent(conditionObj, x);
            } else if (isInCaseClause(x)) {
                caseConditions.add(conditionObj);
            }

            // A scalar subquery on a side is pushed, and its query is marked so its block does not
            // push again; the block's endVisit pops it.
            if (left instanceof QueryObj) {
                markVisited(((SQLQueryExpr) ((QueryObj) left).getExpr()).getSubQuery().getQuery());
                statementStack.addLast(((QueryObj) left));
            } else if (right instanceof QueryObj) {
                markVisited(((SQLQueryExpr) x.getRight()).getSubQuery().getQuery());
                statementStack.addLast(((QueryObj) right));
            }




        }
        return true;
    }

    @Override
    public boolean visit(SQLExistsExpr x) {
        // EXISTS gives a condition with no left side and the subquery on the right. It is attached
        // but not registered, so it adds no encryptObjects entry and encryptConditions skips it.
        // The pushed model is popped by the subquery block's endVisit.
        QueryObj queryObj = new QueryObj(x.getSubQuery());
        String operator = x.isNot() ? "NOT EXISTS" : "EXISTS";
        ConditionObj conditionObj = new ConditionObj(null, queryObj, operator);
        attachToParent(conditionObj, x);
        markVisited(x.getSubQuery().getQuery());
        statementStack.addLast(queryObj);
        return true;
    }

    @Override
    public boolean visit(SQLInSubQueryExpr x) {
        // IN (subquery) is attached but not registered, so it contributes no placeholder entries.
        // The subquery model is pushed and is popped by the inner block's or union's endVisit.
        String operator = x.isNot() ? "NOT IN" : "IN";
        // 如果是union
        if (x.getSubQuery().getQuery() instanceof SQLUnionQuery) {
            UnionObj unionObj = new UnionObj(x.getSubQuery());
            ConditionObj inCondition = new ConditionObj(toSqlObj(x.getExpr()), unionObj, operator);
            markVisited(x.getSubQuery());
            attachToParent(inCondition, x);
            statementStack.addLast(unionObj);
        } else {
            // 构造in条件
            QueryObj queryObj = new QueryObj(x.getSubQuery());
            ConditionObj inCondition = new ConditionObj(toSqlObj(x.getExpr()), queryObj, operator);
            attachToParent(inCondition, x);
            markVisited(x.getSubQuery().getQuery());
            statementStack.addLast(queryObj);
        }
        return true;
    }

    @Override
    public boolean visit(SQLInListExpr x) {
        String operator = x.isNot() ? "NOT IN" : "IN";
        List<ValueObj> valueObjs = new ArrayList<>();
        // Each placeholder-like target becomes an EncryptableValueObj and is marked visited, so
        // visit(SQLVariantRefExpr) does not add a second entry for it. Other targets stay plain
        // values.
        for (SQLExpr target : x.getTargetList()) {
            if (SqlHelper.isEncryptableValue(target)) {
                valueObjs.add(new EncryptableValueObj(target, ruleProvider));
                markVisited(target);
            } else {
                valueObjs.add(new ValueObj(target));
            }
        }
        ValueListObj right = new ValueListObj(valueObjs);
        ConditionObj conditionObj = new ConditionObj(toSqlObj(x.getExpr()), right, operator);
        // Registering adds one encryptObjects entry per placeholder the list reports. For example,
        // name IN (?, ?) adds the condition twice when the list counts two, and encryptConditions
        // encrypts the list for name's column.
        registerCondition(conditionObj);
        attachToParent(conditionObj, x);
        return true;
    }

    @Override
    public boolean visit(SQLAllExpr x) {
        // ALL here, and SOME and ANY below, follow the EXISTS pattern: a condition with no left
        // side, attached but not registered, with its subquery pushed.
        QueryObj queryObj = new QueryObj(x.getSubQuery());
        attachToParent(new ConditionObj(null, queryObj, "ALL"), x);
        markVisited(x.getSubQuery().getQuery());
        statementStack.addLast(queryObj);
        return true;
    }

    @Override
    public boolean visit(SQLSomeExpr x) {
        QueryObj queryObj = new QueryObj(x.getSubQuery());
        attachToParent(new ConditionObj(null, queryObj, "SOME"), x);
        markVisited(x.getSubQuery().getQuery());
        statementStack.addLast(queryObj);
        return true;
    }

    @Override
    public boolean visit(SQLAnyExpr x) {
        QueryObj queryObj = new QueryObj(x.getSubQuery());
        attachToParent(new ConditionObj(null, queryObj, "ANY"), x);
        markVisited(x.getSubQuery().getQuery());
        statementStack.addLast(queryObj);
        return true;
    }

    @Override
    public boolean visit(SQLVariantRefExpr x) {
        // placeholders not already taken up by a condition or value
        if (!isVisited(x)) {
            // A placeholder not claimed elsewhere still takes a slot in encryptObjects, as an
            // UnknownExprObj, in walk order.
            UnknownExprObj unknownExprObj = new UnknownExprObj(x);
            encryptObjects.add(unknownExprObj);
        }
        return true;
    }

    @Override
    public boolean visit(SQLDeleteStatement x) {
        // Tags where and from before the children are walked, then makes the DeleteObj the root
        // and opens it on the stack; endVisit pops it.
        SQLExpr where = x.getWhere();
        if (where != null) {
            where.putAttribute("location", "where");
        }
        SQLTableSource tableSource = x.getTableSource();
        if (tableSource != null) {
            tableSource.putAttribute("location", "from");
        }
        rootStatement = new DeleteObj(x);
        rootStatement.setParent(rootStatement);
        statementStack.addLast(rootStatement);
        return true;
    }

    @Override
    public void endVisit(SQLDeleteStatement x) {
        statementStack.removeLast();
    }

    @Override
    public boolean visit(SQLUpdateStatement x) {

        // Same as DELETE, except that each SET item is tagged update_set, so its parts are
        // classified there rather than as where.
        SQLTableSource tableSource = x.getTableSource();
        if (tableSource != null) {
            tableSource.putAttribute("location", "from");
        }
        List<SQLUpdateSetItem> items = x.getItems();
        for (SQLUpdateSetItem item : items) {
            item.putAttribute("location", "update_set");
        }
        SQLExpr where = x.getWhere();
        if (where != null) {
            where.putAttribute("location", "where");
        }
        rootStatement = new UpdateObj(x);
        rootStatement.setParent(rootStatement);
        statementStack.addLast(rootStatement);
        return true;
    }

    @Override
    public void endVisit(SQLUpdateStatement x) {
        statementStack.removeLast();
    }

    @Override
    public boolean visit(SQLUpdateSetItem x) {

        // Each SET item becomes column = value, attached under update_set and registered, so a
        // placeholder value is encrypted for its column just like a WHERE comparison.
        ConditionObj conditionObj = new ConditionObj(toSqlObj(x.getColumn()), toSqlObj(x.getValue()), "=");

        attachToParent(conditionObj, x);

        registerCondition(conditionObj);
        return true;
    }

    @Override
    public boolean visit(SQLInsertStatement x) {
        // INSERT ... SELECT is not modelled: no root is set, nothing is pushed and no children are
        // walked. endVisit repeats the same test so it does not pop a statement that was never
        // pushed.
        if (x.getQuery() != null) {
            return false;
        }
        InsertObj insertObj = new InsertObj(x);

        SQLTableSource tableSource = x.getTableSource();
        if (tableSource != null) {
            tableSource.putAttribute("location", "from");
        }
        // Only unqualified column names are recorded. If none are, endVisit resolves the table's
        // columns instead.
        for (SQLExpr column : x.getColumns()) {

            if (column instanceof SQLIdentifierExpr) {
                ColumnObj columnObj = new ColumnObj(column);
                columnObj.setName(SqlHelper.getName(column));
                insertObj.addColumn(columnObj);
            }
        }

        // The InsertObj becomes the root and is pushed before the walk enters the target table and
        // VALUES, which reach it through the stack.
        rootStatement = insertObj;
        rootStatement.setParent(rootStatement);
        statementStack.addLast(rootStatement);
        return true;
    }

    @Override
    public void endVisit(SQLInsertStatement x) {
        if (x.getQuery() != null) {
            return;
        }
        InsertObj insertObj = (InsertObj) statementStack.removeLast();
        // With no explicit column list, the columns come from the resolver for the first table
        // attached to the insert.
        if (insertObj.getColumns().isEmpty()) {
            insertObj.setColumns(
                    columnResolver.resolveColumns(((TableObj) insertObj.getFromTables().get(0)))
            );
        }
        List<ConditionObj> rows = insertObj.getValueConditions();
        // register every condition whose value at an index carries placeholders

        ValueListObj firstRow = (ValueListObj) rows.get(0).getRight();

        // The loop runs row by row, as placeholders are bound. For each row, its condition is added
        // once per value position that holds placeholders. For example, with 2 rows of (?, ?), the
        // result is row1, row1, row2, row2.
        for (ConditionObj row : rows) {
            // Rows were added to conditions directly rather than through registerCondition, so
            // these per-position entries are the only encryptObjects entries for the insert. The
            // first row's width bounds every row, and a position counts once even if its value
            // reports several placeholders.
            for (int valueIndex = 0; valueIndex < firstRow.size(); valueIndex++) {
                ValueObj valueObj = ((ValueListObj) row.getRight()).get(valueIndex);
                if (valueObj instanceof SqlEncryptable && ((SqlEncryptable) valueObj).getVariantRefCount() > 0) {
                    encryptObjects.add(row);
                }
            }

        }
        // Rows join conditions only here, after their values are set, so encryptConditions sees
        // each insert row once.
        this.conditions.addAll(rows);
    }

    @Override
    public boolean visit(SQLInsertStatement.ValuesClause x) {

        // The InsertObj pushed by visit(SQLInsertStatement) is on top of the stack, and each value
        // is stored at its position i.
        InsertObj insertObj = (InsertObj) statementStack.peekLast();
        List<SQLExpr> values = x.getValues();
        SqlObj valueObj;
        for (int i = 0; i < values.size(); i++) {
            SQLExpr value = values.get(i);
            // A bare placeholder becomes an encryptable value and is marked visited, so it gets no
            // second entry.
            if (SqlHelper.isEncryptableValue(value)) {
                insertObj.setValue(new EncryptableValueObj(value, this.ruleProvider), i);
                markVisited(value);
            } else {
                valueObj = toSqlObj(value);
                // An expression holding placeholders, such as CONCAT(?, ?), is replaced by a
                // synthetic placeholder named with the expression's text and stored as one
                // encryptable value, so the slot is encrypted as a whole.
                if (valueObj instanceof SqlEncryptable && ((SqlEncryptable) valueObj).getVariantRefCount() > 0) {
                    // for multi-index placeholder encryption
                    SQLVariantRefExpr qMark = new SQLVariantRefExpr();
                    qMark.setName(valueObj.toString());
                    insertObj.setValue(new EncryptableValueObj(qMark, ruleProvider), i);
                } else {
                    // Any other value is kept as a plain value built from the original expression,
                    // not from the converted model.
                    insertObj.setValue(new ValueObj(value), i);
                }

            }
        }
        return true;
    }

    private SQLExpr normalizeExpr(SQLExpr expr) {
        if (expr == null) {
            return null;
        }
        if (NumericLiteralUtil.isNumericLiteral(expr)) {
            String normalized = NumericLiteralUtil.formatNumber(((SQLNumericLiteralExpr) expr).getNumber());
            return new SQLCharExpr(normalized);
        }
        return expr.clone();
    }

    /**
     * Branches are tried in order, so an encryptable value is caught before the general
     * SQLValuableExpr case. Two branches have side effects: an encryptable value is marked
     * visited, and a CASE replaces caseObj so the later CASE visits fill this model. Subqueries
     * are only modelled here; pushing them is left to the caller.
     */
    private SqlObj toSqlObj(SQLExpr expr) {
        ExprObj exprObj;
        if (expr instanceof SQLPropertyExpr) {
            exprObj = new ColumnObj(expr);
            ((ColumnObj) exprObj).setName(SqlHelper.getName(expr));
            ((ColumnObj) exprObj).setOwner(SqlHelper.getOwner(expr));
        } else if (expr instanceof SQLIdentifierExpr) {
            exprObj = new ColumnObj(expr);
            ((ColumnObj) exprObj).setName(SqlHelper.getName(expr));
        } else if (SqlHelper.isEncryptableValue(expr)) {
            // ? 占位符符合条件,需要加密
            exprObj = new EncryptableValueObj(expr, this.ruleProvider);
            markVisited(expr);
        } else if (expr instanceof SQLValuableExpr) {
            // 其他值
            exprObj = new ValueObj(expr);
        } else if (expr instanceof SQLMethodInvokeExpr && "CONCAT".equalsIgnoreCase(((SQLMethodInvokeExpr) expr).getMethodName())) {
            ConcatFunctionObj concatFunctionObj = new ConcatFunctionObj((SQLMethodInvokeExpr) expr);
            concatFunctionObj.setName(((SQLMethodInvokeExpr) expr).getMethodName());
            List<SqlObj> arguments = new ArrayList<>();
            // Arguments are converted recursively, so a placeholder argument is also claimed and
            // marked visited.
            for (SQLExpr argument : ((SQLMethodInvokeExpr) expr).getArguments()) {
                arguments.add(toSqlObj(argument));
            }
            concatFunctionObj.setArguments(arguments);
            exprObj = concatFunctionObj;
        } else if (expr instanceof SQLMethodInvokeExpr) {
            FunctionObj functionObj = new FunctionObj((SQLMethodInvokeExpr) expr);
            functionObj.setName(((SQLMethodInvokeExpr) expr).getMethodName());
            List<SqlObj> arguments = new ArrayList<>();
            for (SQLExpr argument : ((SQLMethodInvokeExpr) expr).getArguments()) {
                arguments.add(toSqlObj(argument));
            }
            functionObj.setArguments(arguments);
            exprObj = functionObj;
        } else if (expr instanceof SQLQueryExpr) {
            if (((SQLQueryExpr) expr).getSubQuery().getQuery() instanceof SQLUnionQuery) {
                exprObj = new UnionObj(expr);
            } else {
                exprObj = new QueryObj(expr);
            }
        } else if (expr instanceof SQLCaseExpr) {
            caseObj = new CaseExprObj(expr);
            exprObj = caseObj;
        } else if (expr instanceof SQLBinaryOpExpr && SQLBinaryOperator.Concat.equals(((SQLBinaryOpExpr) expr).getOperator())) {
            List<SqlObj> parts = new ArrayList<>();
            collectConcatOperands((SQLBinaryOpExpr) expr, parts);
            ConcatExprObj concatExprObj = new ConcatExprObj(expr);
            concatExprObj.setParts(parts);
            exprObj = concatExprObj;
        } else {
            // Anything unrecognised is wrapped as unknown; visit(SQLSelectItem) stops descending
            // into these.
            exprObj = new UnknownExprObj(expr);
        }
        return exprObj;
    }

    /**
     * Flattens nested || nodes on either side into parts in left-to-right order, converting each
     * operand with toSqlObj. Example: ((a || ?) || b) gives [a, ?, b].
     */
    private void collectConcatOperands(SQLBinaryOpExpr binaryOpExpr, List<SqlObj> parts) {
        SQLExpr left = binaryOpExpr.getLeft();
        SQLExpr right = binaryOpExpr.getRight();
        if (left instanceof SQLBinaryOpExpr && SQLBinaryOperator.Concat.equals(((SQLBinaryOpExpr) left).getOperator())) {
            collectConcatOperands((SQLBinaryOpExpr) left, parts);
        } else {
            parts.add(toSqlObj(left));
        }
        if (right instanceof SQLBinaryOpExpr && SQLBinaryOperator.Concat.equals(((SQLBinaryOpExpr) right).getOperator())) {
            collectConcatOperands((SQLBinaryOpExpr) right, parts);
        } else {
            parts.add(toSqlObj(right));
        }
    }

    /**
     * Adds the condition to encryptObjects once per placeholder on each side, then once to
     * conditions. For example, name = ? with one placeholder on the right adds one entry, and a
     * condition whose sides report 1 and 2 placeholders adds three. Subclasses may override it.
     */
    protected void registerCondition(ConditionObj conditionObj) {
        SqlObj left = conditionObj.getLeft();
        SqlObj right = conditionObj.getRight();
        if (left instanceof SqlEncryptable) {
            for (int i = 0; i < ((SqlEncryptable) left).getVariantRefCount(); i++) {
                encryptObjects.add(conditionObj);
            }
        }
        if (right instanceof SqlEncryptable) {
            for (int i = 0; i < ((SqlEncryptable) right).getVariantRefCount(); i++) {
                encryptObjects.add(conditionObj);
            }
        }
        conditions.add(conditionObj);
    }

    /**
     * Same counting for a lone object such as a select item or a CASE branch: n placeholders give
     * n entries, and a non-encryptable object adds nothing.
     */
    private void addEncryptVariants(SqlObj sqlObj) {
        if (sqlObj instanceof SqlEncryptable) {
            for (int i = 0; i < ((SqlEncryptable) sqlObj).getVariantRefCount(); i++) {
                encryptObjects.add(sqlObj);
            }
        }
    }

    /**
     * The node itself or its nearest ancestor carrying one of the five recognised tags decides;
     * other tags, such as case, are passed over. Example: a comparison in a JOIN's ON reaches the
     * where tag on the ON expression before the join's from tag. If no tag is found up to the
     * root, the result is UNKNOWN.
     */
    private String getLocation(SQLObject sqlObject) {
        SQLObject current = sqlObject;
        while (current != null) {
            String location = (String) current.getAttribute("location");
            if (location != null) {
                if ("select".equals(location)) {
                    return "select";
                }
                if ("from".equals(location)) {
                    return "from";
                }
                if ("where".equals(location)) {
                    return "where";
                }
                if ("update_set".equals(location)) {
                    return "update_set";
                }
                if ("order_by".equals(location)) {
                    return "order_by";
                }
            }
            current = current.getParent();
        }
        return "UNKNOWN";
    }

    /**
     * True only when a case tag is met before any select, from or where tag; update_set and
     * order_by tags are passed over. Example: WHEN a = ? inside a select item reaches the CASE
     * node before the select item, so it counts as inside the CASE.
     */
    private boolean isInCaseClause(SQLBinaryOpExpr expr) {
        SQLObject current = expr;
        while (current != null) {
            String location = (String) current.getAttribute("location");
            if (location != null) {
                if ("select".equals(location) || "from".equals(location) || "where".equals(location)) {
                    return false;
                }
                if ("case".equals(location)) {
                    return true;
                }
            }
            current = current.getParent();
        }
        return false;
    }

    /**
     * The visited attribute records that a handler already built the model for this node, so
     * visit(SQLSelectQueryBlock) does not push another one and visit(SQLVariantRefExpr) does not
     * add an extra placeholder entry.
     */
    private void markVisited(SQLObject sqlObject) {
        sqlObject.putAttribute("visited", "visited");
    }

    private boolean isVisited(SQLObject sqlObject) {
        return "visited".equals(sqlObject.getAttribute("visited"));
    }

    /**
     * Hangs the child on the innermost open statement, under the location derived from the given
     * node; a statement must be on the stack.
     */
    private void attachToParent(SqlObj child, SQLObject sqlObject) {

        SqlStatement parent = statementStack.peekLast();
        parent.setChild(child, getLocation(sqlObject));
    }

    private void encryptConditions() {
        // Only conditions whose right side is encryptable are processed; EXISTS-style conditions,
        // column-to-column comparisons and plain values are skipped. For each one, the column name
        // comes from the resolver, then the value is encrypted and its HMAC applied, in that
        // order.
        for (ConditionObj conditionObj : conditions) {
            SqlObj right = conditionObj.getRight();
            if (right instanceof SqlEncryptable) {
                try {
                    SqlEncryptable target = (SqlEncryptable) right;
                    String columnName = columnResolver.resolve(conditionObj);
                    encryptValue(target, columnName, conditionObj.getOperator());
                    applyHmac(target, columnName);
                } catch (Exception e) {
                    // Any exception, including a missing identifier column, is rethrown with the
                    // condition's text, so the first failing condition aborts the whole parse.
                    String errorMessage = "Exception occurred while handing condition: " + conditionObj;
                    log.error(errorMessage);
                    throw new RuntimeException(errorMessage, e);
                }
            }
        }
    }

    private void encryptValue(SqlEncryptable target, String columnName, String operator) {
        String operation;
        // LIKE and NOT LIKE, matched without regard to case, take trapdoor encryption; every other
        // operator, including IN and =, takes normal encryption.
        if ("LIKE".equalsIgnoreCase(operator) || "not like".equalsIgnoreCase(operator)) {
            operation = "trapdoor_encrypt";
        } else {
            operation = "normal_encrypt";
        }

        target.encrypt(columnName, operation);
    }

    private void applyHmac(SqlEncryptable target, String columnName) throws ColumnConfigException {
        // A value list whose resolved name is a comma-joined list, as for an insert row, is
        // handled column by column. Splitting with -1 keeps empty trailing entries, so names stay
        // aligned with value positions.
        if (target instanceof ValueListObj && columnName.contains(",")) {
            applyRowHmac((ValueListObj) target, columnName.split(",", -1));
            return;
        }
        // No HMAC is applied when the column has no config, has a key id, or is stored in an
        // extension field, whether marked by type code or by type name.
        AoeConfig config = ruleProvider.getColumnConfig(columnName);
        if (config == null || !StringUtil.isBlank(config.getKeyId())
                || "EXTEND".equals(config.getStorageType())
                || "扩展字段存储".equals(config.getStorageTypeName())) {
            return;
        }

        String bindColumn = config.getIdentifierColumn();
        // In bind mode (either flag) with an identifier column set, the HMAC takes the right side
        // of the first condition whose resolved column equals the identifier column or ends with a
        // dot plus it, such as t.user_id for user_id. If none is found it throws. Bind mode with a
        // blank identifier column falls through to the plain HMAC below.
        if ("BIND".equals(config.getBindMode()) || ConfigConstants.IDENTIFIER_MODE_BIND.equals(config.getIdentifierMode())) {
            if (!StringUtil.isBlank(bindColumn)) {
                boolean hit = false;
                for (ConditionObj condition : conditions) {
                    if (bindColumn.equals(columnResolver.resolve(condition)) || columnResolver.resolve(condition).endsWith("." + bindColumn)) {
                        target.hmac(columnName, condition.getRight());
                        hit = true;
                        break;
                    }
                }
                if (!hit) {
                    throw new ColumnNotFoundException("identifier column value not found");
                }
                return;
            }
        }

        // Plain case: the HMAC is applied with no identifier value.
        target.hmac(columnName, null);
    }

    /**
     * An insert row: each value gets the HMAC of its own column, under the same rules as above, and
     * a bound column takes its identifier from the value of the identifier column in the same row.
     */
    private void applyRowHmac(ValueListObj row, String[] columns) throws ColumnConfigException {
        // Walks positions up to the shorter of the name list and the row. Values that are not
        // encryptable, and columns with no config, a key id or extension storage, are skipped
        // under the same rules as applyHmac.
        for (int i = 0; i < columns.length && i < row.size(); i++) {
            AoeConfig config = ruleProvider.getColumnConfig(columns[i]);
            if (!(row.get(i) instanceof SqlEncryptable) || config == null || !StringUtil.isBlank(config.getKeyId())
                    || "EXTEND".equals(config.getStorageType()) || "扩展字段存储".equals(config.getStorageTypeName())) {
                continue;
            }
            // A bound column takes the first value in the same row whose column name equals the
            // identifier column or ends with a dot plus it. For example, columns [t.id, t.name]
            // with name bound to id give name's HMAC the value at position 0. If there is no
            // match, it throws.
            String bindColumn = config.getIdentifierColumn();
            SqlObj identifier = null;
            if (("BIND".equals(config.getBindMode()) || ConfigConstants.IDENTIFIER_MODE_BIND.equals(config.getIdentifierMode()))
                    && !StringUtil.isBlank(bindColumn)) {
                for (int j = 0; j < columns.length && j < row.size() && identifier == null; j++) {
                    if (bindColumn.equals(columns[j]) || columns[j].endsWith("." + bindColumn)) {
                        identifier = row.get(j);
                    }
                }
                if (identifier == null) {
                    throw new ColumnNotFoundException("identifier column value not found");
                }
            }
            ((SqlEncryptable) row.get(i)).hmac(columns[i], identifier);
        }
    }
}
