/*
 * Parses one SQL statement, walks its syntax tree once, and rewrites it in place. The walk works
 * out which table column each WHERE value, SET value, INSERT value and select item belongs to.
 * Literal values on configured columns are encrypted and may get an HMAC appended. INSERT and
 * UPDATE statements gain extra columns that mirror configured ones. Entry callbacks push table and
 * select scopes onto shared stacks, and the exits of subqueries, IN, EXISTS, ANY, ALL, SOME and
 * unions pop them, so pushes and pops must stay paired for owners to resolve. All of this runs in
 * the constructor, and the result is read through getParseResult.
 */
package cn.com.brivotia.neteds.sdk.parser.rewrite;

import cn.com.brivotia.neteds.sdk.constant.ConfigConstants;
import cn.com.brivotia.neteds.sdk.util.NumericLiteralUtil;
import cn.com.brivotia.neteds.sdk.util.SqlHelper;
import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.exception.ColumnConfigException;
import cn.com.brivotia.neteds.sdk.core.exception.ColumnNotFoundException;
import cn.com.brivotia.neteds.sdk.core.model.response.AoeConfig;
import cn.com.brivotia.neteds.sdk.druid.DbType;
import cn.com.brivotia.neteds.sdk.druid.sql.SQLUtils;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLObject;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLStatement;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLAggregateExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLAllColumnExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLAllExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLAnyExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLBinaryOpExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLBinaryOperator;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLBooleanExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLCharExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLExistsExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLIdentifierExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLInListExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLInSubQueryExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLIntegerExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLMethodInvokeExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLNullExpr;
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
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSelect;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSelectItem;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSelectOrderByItem;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSelectQueryBlock;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSelectStatement;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLSubqueryTableSource;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLTableSource;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLUnionQuery;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLUnionQueryTableSource;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLUpdateSetItem;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.statement.SQLUpdateStatement;
import cn.com.brivotia.neteds.sdk.druid.sql.visitor.SQLASTVisitorAdapter;
import cn.com.brivotia.neteds.sdk.flogger.FLogger;
import cn.com.brivotia.neteds.sdk.flogger.utils.StringUtil;
import cn.com.brivotia.neteds.sdk.jdbc.processor.CipherProcessor;
import cn.com.brivotia.neteds.sdk.jdbc.processor.CipherProcessorImpl;
import cn.com.brivotia.neteds.sdk.jdbc.processor.HmacProcessor;
import cn.com.brivotia.neteds.sdk.jdbc.processor.HmacProcessorImpl;
import cn.com.brivotia.neteds.sdk.parser.rule.ColumnRuleProvider;
import cn.com.brivotia.neteds.sdk.parser.sql.ScopeQueue;
import cn.com.brivotia.neteds.sdk.parser.sql.model.ColumnRef;
import cn.com.brivotia.neteds.sdk.parser.sql.model.Condition;
import cn.com.brivotia.neteds.sdk.parser.sql.model.ParseResult;
import cn.com.brivotia.neteds.sdk.parser.sql.model.SelectColumn;
import cn.com.brivotia.neteds.sdk.parser.sql.model.SelectScope;
import cn.com.brivotia.neteds.sdk.parser.sql.model.TableScope;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * @ClassName SqlRewriteVisitor
 * @Description sql语句改写
 */
public class SqlRewriteVisitor extends SQLASTVisitorAdapter {
    /**
     * 日志
     */
    private final FLogger log = FLogger.getInstance();
    /**
     * 正在处理的表
     */
    private final Deque<TableScope> tableSourceStack;
    /**
     * 当前扫描到的字段
     */
    private ColumnRef currentColumn;
    /**
     * 上一个查询字段
     */
    private SelectColumn lastSelectItem;
    /**
     * 正在处理的Select
     */
    private final Deque<SelectScope> selectScopeStack;
    /**
     * 子查询正在解析的表
     */
    private final Deque<TableScope> subqueryTableStack;
    /**
     * 是否有更新
     */
    private Boolean hasUpdate = false;
    /**
     * select 栈
     */
    private final Deque<ScopeQueue<SelectScope>> scopeGroupStack;
    /**
     * 明文查询条件
     */
    private final Deque<Condition> plainConditions;
    /**
     * 加密后查询条件
     */
    private final Deque<Condition> encryptedConditions;
    /**
     * 可变参数查询条件
     */
    private final Deque<Condition> variableConditions;
    /**
     * 明文字段的字面值条件，拼接时需要处理%问题
     */
    private final Deque<Condition> concatConditions;

    /**
     * 加密字段的字面值条件
     */
    private final Deque<Condition> concatEncryptedConditions;
    /**
     * 所有的字面值查询条件
     */
    private final Deque<Condition> allConditions;
    /**
     * 单次查询解析
     */
    private ScopeQueue<SelectScope> currentScope;
    /**
     * 密钥处理器
     */
    protected final CipherProcessor cipherProcessor = BeanFactory.getBean(CipherProcessorImpl.class);
    /**
     * hmac处理器
     */
    protected final HmacProcessor hmacProcessor = BeanFactory.getBean(HmacProcessorImpl.class);
    /**
     * 当前扫描到的扩展字段
     */
    protected ArrayList<String> extendColumns;
    /**
     * 解析到的扩展字段和明文、密文对应关系
     */
    protected HashMap<String, HashMap<String, Object>> extendColumnMap;
    /**
     * 处理结果
     */
    private final ParseResult parseResult;
    /**
     * 字段元数据提供方
     */
    protected final ColumnRuleProvider metaProvider;
    /**
     * 表列情况
     */
    protected Map<String, List<String>> tableColumns;
    /**
     * 待处理的原始sql
     */
    private String pendingSql;
    /**
     * 数据库类型
     */
    private final DbType dbType;

    /**
     * Does all the work in a fixed order: parse, visit, collect select items, encrypt, link extend
     * columns, build the result. Select items can only be collected after the visit, because
     * currentScope is set only when the top-level SELECT ends. Encryption also waits for the full
     * visit, because HMAC binding looks up identifier values across every literal condition. For
     * UPDATE, INSERT and DELETE, currentScope stays null, so the select-item lists stay empty.
     */
    public SqlRewriteVisitor(String sql, DbType dbType, ColumnRuleProvider metaProvider) {
        this.dbType = dbType;
        SQLStatement statement = SqlHelper.createParser(dbType, sql).parseStatement();
        tableSourceStack = new LinkedList<>();
        selectScopeStack = new ArrayDeque<>();
        subqueryTableStack = new LinkedList<>();
        plainConditions = new LinkedList<>();
        concatConditions = new LinkedList<>();
        scopeGroupStack = new LinkedList<>();
        concatEncryptedConditions = new LinkedList<>();
        this.metaProvider = metaProvider;
        tableColumns = new HashMap<>();
        encryptedConditions = new LinkedList<>();
        extendColumns = new ArrayList<>();

        variableConditions = new LinkedList<>();
        allConditions = new LinkedList<>();
        extendColumnMap = new HashMap<>();
        // The visit fills the condition deques, mutates the statement (extra INSERT and UPDATE
        // columns), and sets hasUpdate and currentScope.
        statement.accept(this);
        LinkedHashMap<String, String> selectItems = new LinkedHashMap<>();
        List<String> tables = new ArrayList<>(20);
        List<String> columns = new ArrayList<>(20);
        collectSelectItems(tables, selectItems,columns);
        // Only literal-valued conditions are encrypted; their SQLCharExpr or numeric nodes are
        // changed in place inside the statement.
        encryptConditions(allConditions,true);
        // Parameter conditions have no literal to encrypt; this pass only fills in full column
        // names that were still unresolved.
        encryptConditions(variableConditions,false);
        // Plain parameter conditions are paired with parameter conditions on extend columns; both
        // deques hold only placeholder-valued conditions.
        linkExtendColumns(plainConditions, encryptedConditions);
        // The rewritten text is rendered only now, so it includes the encrypted literals and any
        // appended extend columns or SET items.
        parseResult = ParseResult.builder().originalSql(sql)
                .rewrittenSql(statement.toString())
                .tables(tables)
                .selectItems(selectItems)
                .encryptedConditions(new ArrayList<>(encryptedConditions))
                .extendColumnMap(extendColumnMap)
                .variableConditions(new ArrayList<>(variableConditions))
                .plainConditions(new ArrayList<>(plainConditions))
                .columns(columns)
                .hasUpdate(hasUpdate)
                .build();
    }

    /**
     * 关联扩展字段
     */
    private void linkExtendColumns(Deque<Condition> normalConditions, Deque<Condition> extendConditions) {
        // Both deques are copied into lists so that indexOf gives a position in the same iteration
        // order as the plainConditions list given to ParseResult. For example, a plain condition
        // at position 0 on T.NAME, whose config names extend column NAME_EXT, pairs with a
        // condition on T.NAME_EXT. This produces the entry "T.NAME_EXT" holding both conditions
        // and indexOfColumns 0. A later match for the same key overwrites an earlier one.
        ArrayList<Condition> extendList = new ArrayList<>(extendConditions);
        ArrayList<Condition> normalList = new ArrayList<>(normalConditions);
        //扩展字段 关联
        for (Condition extendCondition : extendList) {
            String extendName = extendCondition.getColumn().getSimpleName();
            String extendPath = extendCondition.getColumn().getFullName();
            for (Condition plain : normalList) {
                String plainPath = plain.getColumn().getFullName();
                AoeConfig config = metaProvider.getColumnConfig(plainPath);
                // The plain column's config must exist and name the extend column; names are
                // compared case-insensitively.
                if (config != null && extendName.equalsIgnoreCase(config.getExtendColumn())) {
                    HashMap<String, Object> value = new HashMap<>();
                    value.put("column", plain);
                    value.put("extendColumn", extendCondition);
                    value.put("indexOfColumns", normalList.indexOf(plain));
                    extendColumnMap.put(extendPath, value);
                }
            }
        }
    }


    /**
     * Creates a column reference for an expression and ties it to the innermost table scope when
     * ownership fits. It then stores the reference as currentColumn and registers it in the
     * innermost select scope, where it is deduplicated by key. currentColumn always holds the new
     * object, while the return value may be an existing one with the same key.
     */
    private ColumnRef buildColumnRef(SQLExpr sqlExpr) {
        String columnName = SqlHelper.getColumnName(sqlExpr);
        ColumnRef column = new ColumnRef(sqlExpr, isExtendColumn(columnName));
        TableScope tableScope = tableSourceStack.peek();
        if (tableScope != null) {
            SQLTableSource tableSource = tableScope.getTableSource();
            String tableAlias = tableScope.getAlias();
            String tableName = tableScope.getName();

            String columnTableName = column.getOwner();
            // A join cannot be checked side by side here, so any column inside a join takes the
            // join scope. Later name resolution follows the join's alias attributes down to a
            // physical table. A qualifier that matches the alias or table name also attaches, as
            // does a bare star.
            if (tableSource instanceof SQLJoinTableSource
                    || tableAlias != null && StringUtil.equals(tableAlias, columnTableName, true)
                    || tableName != null && StringUtil.equals(tableName, columnTableName, true)
                    || columnTableName == null && StringUtil.equals("*", column.getSimpleName(), true)) {
                column.setTableScope(tableScope);
            }
            // In a single-table FROM, an unqualified column can only belong to that table.
            if (tableSource instanceof SQLExprTableSource && columnTableName == null) {
                column.setTableScope(tableScope);
            }
            if (tableSource instanceof SQLExprTableSource && columnTableName != null &&
                    (columnTableName.equalsIgnoreCase(tableAlias) || columnTableName.equalsIgnoreCase(tableName))) {
                column.setTableScope(tableScope);
            }
        }
        currentColumn = column;
        SelectScope selectScope = selectScopeStack.peek();
        if (selectScope == null) {
            return column;
        }
        // If the same key is already known in this scope, the existing reference is reused, so
        // repeated mentions share one object and one full name.
        ColumnRef known = selectScope.findColumn(column.toKey(dbType));
        if (known == null) {
            return selectScope.addColumn(column, dbType);
        }
        return known;
    }

    /**
     * Runs after the item's expression has been visited, so currentColumn is the last column
     * reference built inside it. This may be a literal, a star or a scalar subquery.
     */
    @Override
    public void endVisit(SQLSelectItem x) {
        super.endVisit(x);
        ColumnRef columnRef = currentColumn;
        if (columnRef == null) {
            return;
        }
        SelectScope selectScope = selectScopeStack.peek();
        if (selectScope == null) {
            return;
        }
        SelectColumn sourceColumn = null;
        //子查询 返回结果
        if (x.getExpr() instanceof SQLQueryExpr) {
            sourceColumn = lastSelectItem;
        }
        //聚集函数 返回结果
        if (x.getExpr() instanceof SQLAggregateExpr) {
            selectScope.addSelectColumn(new SelectColumn(new ColumnRef(SQLUtils.toSQLString(x.getExpr(), dbType),
                    selectScope.getTableScope(), isExtendColumn(columnRef.getSimpleName())), x.getAlias2()));
            return;
        }
        SelectColumn selectColumn = new SelectColumn(columnRef, x.getAlias2());
        if (sourceColumn != null) {
            selectColumn.setSourceColumn(sourceColumn);
        }
        lastSelectItem = selectColumn;
        selectScope.addSelectColumn(selectColumn);
    }

    @Override
    public boolean visit(SQLBinaryOpExpr x) {
        // Arithmetic or comparison inside a select list is not a filter, so no condition is made.
        if (x.getParent() instanceof SQLSelectItem) {
            return super.visit(x);
        }

        SQLBinaryOperator operator = x.getOperator();
        SQLExpr left = x.getLeft();
        SQLExpr right = x.getRight();
        // A literal or placeholder on the left with a column on the right is swapped, so "1 = a"
        // is handled as "a = 1". This keeps the column on the left for buildColumnRef.
        if ((x.getRight() instanceof SQLIdentifierExpr || x.getRight() instanceof SQLPropertyExpr) &&
                (x.getLeft() instanceof SQLValuableExpr || x.getLeft() instanceof SQLVariantRefExpr)) {
            right = x.getLeft();
            left = x.getRight();
        }
        // Relational operators (=, <, LIKE and so on) record a condition on the left column with
        // the right side as its value.
        if (operator.isRelational()) {
            addCondition(buildColumnRef(left), operator.name, right);
        } else if (operator == SQLBinaryOperator.Concat) {
            Condition lastCondition = concatConditions.peekLast();
            if (lastCondition != null && right instanceof SQLVariantRefExpr) {
                addCondition(lastCondition.getColumn(), lastCondition.getOperator(), right);
            }
        }
        return super.visit(x);
    }

    @Override
    public void endVisit(SQLBinaryOpExpr x) {
    }

    /**
     * Literals inside a select item build a column reference so that endVisit of the item has a
     * currentColumn for them.
     */
    @Override
    public void endVisit(SQLIntegerExpr x) {
        if (x.getParent() instanceof SQLSelectItem) {
            buildColumnRef(x);
        }
    }

    @Override
    public void endVisit(SQLCharExpr x) {
        if (x.getParent() instanceof SQLSelectItem) {
            buildColumnRef(x);
        }
    }

    @Override
    public void endVisit(SQLBooleanExpr x) {
        if (x.getParent() instanceof SQLSelectItem) {
            buildColumnRef(x);
        }
        buildColumnRef(x);
    }

    /**
     * A star builds a reference that attaches to the scope through the bare-star rule;
     * collectSelectItems later expands it into the table's columns.
     */
    @Override
    public void endVisit(SQLAllColumnExpr x) {
        buildColumnRef(x);
    }

    @Override
    public void endVisit(SQLIdentifierExpr x) {
        super.endVisit(x);
        // ORDER BY identifiers are skipped, so they neither register in the scope nor replace
        // currentColumn.
        if (x.getParent() instanceof SQLSelectOrderByItem) {
            return;
        }
        // An identifier that is the owner part of "a.b", or a table name, is not a column; the
        // enclosing property expression builds the reference.
        if (x.getParent() instanceof SQLPropertyExpr || x.getParent() instanceof SQLTableSource) {

        } else {
            buildColumnRef(x);
        }
    }

    @Override
    public void endVisit(SQLPropertyExpr x) {
        buildColumnRef(x);
    }

    /**
     * Each query block pushes a table scope for its FROM and a select scope bound to it. The table
     * scope is popped in endVisit of SQLSelect. The select scope is popped by mergeSubqueryScope
     * or by the exit of the enclosing subquery expression.
     */
    @Override
    public boolean visit(SQLSelectQueryBlock x) {
        SQLTableSource sqlTableSource = x.getFrom();
        TableScope tableScope = new TableScope(sqlTableSource);
        tableSourceStack.push(tableScope);
        selectScopeStack.push(new SelectScope(tableScope));
        return super.visit(x);
    }

    @Override
    public void endVisit(SQLSelectQueryBlock x) {
        super.endVisit(x);
    }

    @Override
    public void endVisit(SQLSelect x) {
        super.endVisit(x);
        SQLObject parent = x.getParent();
        // The block's table scope is dropped first, so columns seen afterwards resolve against the
        // enclosing query.
        popTableSource(parent);
        // At the top-level SELECT, the outermost select scope joins the scope group, and that
        // group becomes currentScope for collectSelectItems.
        if (parent instanceof SQLSelectStatement) {
            mergeSubqueryScope();
            currentScope = scopeGroupStack.poll();
        } else if (!(parent instanceof SQLSubqueryTableSource)) {
            scopeGroupStack.poll();
        }
    }

    /**
     * Marks the result as an update and pushes the target table, so SET and WHERE columns resolve
     * to it. Extra SET items are added before the children are visited, so they are visited too
     * and their values become conditions.
     */
    @Override
    public boolean visit(SQLUpdateStatement x) {
        hasUpdate = true;
        SQLTableSource tableSource = x.getTableSource();
        TableScope tableScope = new TableScope(tableSource);
        String tableName = SqlHelper.getTableName(x.getTableSource());
        tableSourceStack.push(tableScope);
        List<SQLUpdateSetItem> items = x.getItems();
        List<SQLExpr> columns = new ArrayList<>();
        List<SQLExpr> values = new ArrayList<>();
        for (SQLUpdateSetItem item : items) {
            columns.add(item.getColumn());
            values.add(item.getValue());
        }
        addExtendUpdateItems(columns, values, tableName, items);
        return super.visit(x);
    }

    /**
     * Pushes the target table so that WHERE columns of the DELETE resolve to it.
     */
    @Override
    public boolean visit(SQLDeleteStatement x) {
        SQLTableSource tableSource = x.getTableSource();
        TableScope tableScope = new TableScope(tableSource);
        tableSourceStack.push(tableScope);
        return super.visit(x);
    }

    @Override
    public void endVisit(SQLUpdateStatement x) {
        super.endVisit(x);
    }

    /**
     * Each "col = value" SET item becomes an equality condition, so a literal value is encrypted
     * just like a WHERE literal. For example, SET name = 'x' yields the condition NAME = 'x'.
     */
    @Override
    public void endVisit(SQLUpdateSetItem set) {
        super.endVisit(set);
        SQLExpr value = set.getValue();
        String columnName = SqlHelper.getColumnName(set.getColumn());
        addCondition(new ColumnRef(columnName, tableSourceStack.peek(), isExtendColumn(columnName)),
            SQLBinaryOperator.Equality.name, value);
    }

    /**
     * 检查是否是扩展字段
     */
    public boolean isExtendColumn(String simpleName) {

        // Compares case-sensitively against names recorded by addExtendColumns and
        // addExtendUpdateItems, which store them upper-cased. Within this class, the list is only
        // filled by INSERT and UPDATE handling.
        if (simpleName == null) {
            return false;
        }
        for (String item : extendColumns) {
            if (simpleName.equals(item)) {
                return true;
            }
        }
        return false;

    }


    /**
     * The full name is resolved now, while the column's scope is current, and upper-cased. The
     * condition is then routed by its value. A placeholder (name = ?) goes to the parameter lists.
     * A function other than CONCAT also goes to the parameter lists. Anything else (name = 'a', a
     * CONCAT call, a nested expression) goes to allConditions and a concat list. Within each
     * group, extend columns and plain columns use separate deques.
     */
    private void addCondition(ColumnRef column, String operator, SQLExpr expr) {
        String fullName = resolveFullName(column);
        column.setFullName(fullName == null ? null : fullName.toUpperCase());
        Condition condition = new Condition(column, operator, expr);
        if (expr instanceof SQLVariantRefExpr) {
             variableConditions.add(condition);
            if (column.isExtend()) {
                encryptedConditions.add(condition);
            } else {
                plainConditions.add(condition);
            }
        } else if (expr instanceof SQLMethodInvokeExpr
                && !((SQLMethodInvokeExpr) expr).getMethodName().equalsIgnoreCase("CONCAT")) {
            //无法直接解析出来的函数
            //如 to_char(测试字段)="xxxxx"
            for (SQLExpr sqlExpr : ((SQLMethodInvokeExpr) expr).getArguments()) {
                 variableConditions.add(condition);
                if (column.isExtend()) {
                    encryptedConditions.add(condition);
                } else {
                    plainConditions.add(condition);
                }
            }
        } else {
            allConditions.add(condition);
            if (column.isExtend()) {
                concatEncryptedConditions.add(condition);
            } else {
                concatConditions.add(condition);
            }
        }
    }

    /**
     * Join aliases are copied upward, so enclosing sources can find the physical table behind a
     * qualifier.
     */
    @Override
    public void endVisit(SQLJoinTableSource x) {
        super.endVisit(x);
        propagateAlias(x, x);
    }

    @Override
    public void endVisit(SQLUnionQuery x) {
        //解析union 下的右建字段 退出下层子查询
        super.endVisit(x);
        // A union with a right branch drops one select scope on exit.
        if (x.getRight() != null) {
            selectScopeStack.poll();
        }
    }

    @Override
    public boolean visit(SQLUnionQuery x) {
        return super.visit(x);
    }

    @Override
    public boolean visit(SQLJoinTableSource x) {
        return super.visit(x);
    }


    /**
     * A FROM subquery registers its alias first. Directly under a query block, its scope is merged
     * into the group, so the outer select columns can be traced to it. Under a join, its scope is
     * dropped.
     */
    @Override
    public void endVisit(SQLSubqueryTableSource x) {
        super.endVisit(x);
        propagateAlias(x, x);
        SQLObject parent = x.getParent();
        if (parent instanceof SQLSelectQueryBlock) {
            mergeSubqueryScope();
        }
        if (parent instanceof SQLJoinTableSource) {
            selectScopeStack.poll();
        }
    }

    @Override
    public void endVisit(SQLAnyExpr x) {
        // ANY, ALL and SOME subqueries drop their select scope on exit, so later columns resolve
        // against the outer query again.
        super.endVisit(x);
        if (x.subQuery != null) {
            selectScopeStack.poll();
        }
    }

    @Override
    public void endVisit(SQLAllExpr x) {
        super.endVisit(x);
        if (x.subQuery != null) {
            selectScopeStack.poll();
        }
    }

    @Override
    public void endVisit(SQLSomeExpr x) {
        super.endVisit(x);
        if (x.subQuery != null) {
            selectScopeStack.poll();
        }
    }

    /**
     * Pops the innermost select scope. If a group is open, each of the scope's columns is linked
     * to the same column in the group's first scope, and then the scope is appended. Otherwise a
     * new group is started with it. For SELECT a FROM (SELECT a FROM t) s, the inner scope starts
     * the group; then the outer "a" is linked to the inner "a" and the outer scope is appended.
     */
    private void mergeSubqueryScope() {
        SelectScope innermost = selectScopeStack.poll();
        if (innermost != null) {
            ScopeQueue<SelectScope> scopeGroup = scopeGroupStack.peek();
            if (scopeGroup != null) {
                SelectScope scope = scopeGroup.first();
                for (SelectColumn column : innermost.getSelectColumns()) {
                    SelectColumn selectColumn = scope.findSelectColumn(column.getColumn());
                    if (selectColumn != null) {
                        column.setSourceColumn(selectColumn);
                    }
                }
                scopeGroup.append(innermost);
            } else {
                scopeGroupStack.push(new ScopeQueue<>(innermost));
            }
        }
    }

    /**
     * Pops the current table scope. For a FROM subquery, the popped scope is kept on
     * subqueryTableStack as a new top or as a child of the top. Otherwise the top of that stack is
     * discarded.
     */
    private void popTableSource(SQLObject parent) {
        TableScope tableScope = tableSourceStack.poll();
        if (tableScope != null) {
            if (parent instanceof SQLSubqueryTableSource) {
                TableScope table = subqueryTableStack.peek();
                if (table != null) {
                    table.addChild(tableScope);
                } else {
                    subqueryTableStack.push(tableScope);
                }
            } else {
                subqueryTableStack.poll();
            }
        }
    }

    @Override
    public boolean visit(SQLInSubQueryExpr x) {
        return super.visit(x);
    }

    @Override
    public void endVisit(SQLInSubQueryExpr x) {
        // IN and EXISTS subqueries drop their select scope on exit.
        super.endVisit(x);
        selectScopeStack.poll();
    }

    @Override
    public void endVisit(SQLExistsExpr x) {
        super.endVisit(x);
        selectScopeStack.poll();
    }

    @Override
    public boolean visit(SQLQueryExpr x) {
        return super.visit(x);
    }

    @Override
    public void endVisit(SQLQueryExpr x) {
        super.endVisit(x);
        // The scalar subquery itself becomes currentColumn, so its enclosing select item has a
        // column. This runs before the inner select scope is popped.
        buildColumnRef(x);
        selectScopeStack.poll();
    }

    @Override
    public boolean visit(SQLSubqueryTableSource x) {
        return super.visit(x);
    }

    @Override
    public void endVisit(SQLUnionQueryTableSource x) {
        super.endVisit(x);
        // Union and plain table sources register their alias with a parent join.
        propagateAlias(x, x);
    }

    @Override
    public boolean visit(SQLUnionQueryTableSource x) {
        return super.visit(x);
    }

    @Override
    public void endVisit(SQLExprTableSource x) {
        super.endVisit(x);
        propagateAlias(x, x);
    }

    /**
     * Finds the target column names, appends extend columns and values to the statement, and
     * stores the names and the table on every VALUES row. visit of ValuesClause reads them back,
     * and returning true makes the rows visit after the attributes are set.
     */
    @Override
    public boolean visit(SQLInsertStatement stmt) {
        SQLExprTableSource sqlTableSource = stmt.getTableSource();

        String tableName = SqlHelper.getTableName(sqlTableSource);
        List<String> columns;
        //未指定列时 通过meta获取列名称
        if (stmt.getColumns().isEmpty()) {
            // With no column list, the names come from metadata for the upper-cased table name, in
            // the order the provider returns them.
            columns = metaProvider.getTableColumns(tableName.toUpperCase());
        } else {
            columns = new ArrayList<>(stmt.getColumns().size());
            for (SQLExpr sqlExpr : stmt.getColumns()) {
                String columnName = SqlHelper.getColumnName(sqlExpr);
                if (null != columnName) {
                    columns.add(columnName);
                }
            }
        }

        List<SQLExpr> plainColumns = new ArrayList<>(stmt.getColumns());
        for (SQLInsertStatement.ValuesClause valuesClause : stmt.getValuesList()) {
            // This adds extend columns and values to the statement itself. With an empty column
            // list nothing is added, because the loop runs over stmt.getColumns(). Only the first
            // row adds the columns; later rows add their values alone.
            boolean firstRow = valuesClause == stmt.getValuesList().get(0);
            addExtendColumns(firstRow ? stmt.getColumns() : new ArrayList<>(plainColumns), valuesClause.getValues(), tableName, firstRow ? columns : null);

            // One shared list object serves every row. On the first row, extend names are appended
            // to it, so index i of each row's values matches a column. For example, INSERT INTO
            // t(name, age) VALUES('a', 1), with name configured to NAME_EXT, becomes columns name,
            // age, NAME_EXT and values 'a', 1, 'a'.
            valuesClause.putAttribute("attr_own_columns", columns);
            valuesClause.putAttribute("attr_source_table", stmt.getTableSource());
        }
        return true;
    }

    /**
     * 为insert语句添加扩展字段
     */
    private void addExtendColumns(List<SQLExpr> columns, List<SQLExpr> values, String tableName, Collection<String> own) {
        // For each column whose config uses extend storage with a non-blank extend name, the name
        // is queued and recorded for isExtendColumn. A copy of the row's value is appended: a
        // numeric literal becomes a character literal of its plain text, and any other value is
        // cloned. Encrypting the original therefore leaves the copy unchanged.
        List<SQLIdentifierExpr> insertExtendColumns = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            String columnName = SqlHelper.getColumnName(columns.get(i));
            // Config keys take the form TABLE.COLUMN in upper case, the same form used by every
            // getColumnConfig call here.
            String key = (tableName + "." + columnName).toUpperCase();
            AoeConfig config = metaProvider.getColumnConfig(key);
            if (config != null
                    && ("EXTEND".equals(config.getStorageType())
                    || "扩展字段存储".equals(config.getStorageTypeName()))
                    && !StringUtil.isBlank(config.getExtendColumn())) {

                String extendColumn = config.getExtendColumn().toUpperCase(Locale.ROOT);
                insertExtendColumns.add(new SQLIdentifierExpr(extendColumn));
                this.extendColumns.add(extendColumn);
                SQLExpr plainText = values.get(i);

                if (plainText != null) {
                    if (NumericLiteralUtil.isNumeric(plainText)) {
                        SQLNumericLiteralExpr sqlNumber = (SQLNumericLiteralExpr) plainText;
                        String numberText = NumericLiteralUtil.toPlainString(sqlNumber.getNumber());
                        values.add(new SQLCharExpr(numberText));
                    } else {
                        values.add(values.get(i).clone());
                    }
                }
                if (own != null) {
                    own.add(extendColumn);
                }
            }
        }
        // Columns are appended only after the loop, so the loop bound stays the original column
        // count while values grow at the end.
        columns.addAll(insertExtendColumns);

    }

    /**
     * 为update语句添加扩展字段
     */
    private void addExtendUpdateItems(List<SQLExpr> columns, List<SQLExpr> values, String tableName, List<SQLUpdateSetItem> updateItems) {
        // Same rule as addExtendColumns, for UPDATE. Each matching SET column adds a SET item for
        // its extend column with a copied value. The loop runs over the local snapshot lists, so
        // the items appended here are not examined again.
        for (int i = 0; i < columns.size(); i++) {
            String columnName = SqlHelper.getColumnName(columns.get(i));
            String key = (tableName + "." + columnName).toUpperCase();
            AoeConfig config = metaProvider.getColumnConfig(key);
            if (config != null
                    && ("EXTEND".equals(config.getStorageType())
                    || "扩展字段存储".equals(config.getStorageTypeName()))
                    && !StringUtil.isBlank(config.getExtendColumn())) {

                String extendColumn = config.getExtendColumn().toUpperCase(Locale.ROOT);
                SQLUpdateSetItem item = new SQLUpdateSetItem();
                item.setColumn(new SQLIdentifierExpr(extendColumn));
                SQLExpr plainText = values.get(i);
                if (plainText != null) {
                    if (NumericLiteralUtil.isNumeric(plainText)) {
                        SQLNumericLiteralExpr sqlNumber = (SQLNumericLiteralExpr) plainText;
                        String numberText = NumericLiteralUtil.toPlainString(sqlNumber.getNumber());
                        item.setValue(new SQLCharExpr(numberText));
                    } else {
                        item.setValue(values.get(i).clone());
                    }
                }
                updateItems.add(item);
                this.extendColumns.add(extendColumn);
            }
        }

    }

    /**
     * Pairs each value with the column name at the same index and records an equality condition
     * under a scope wrapping the insert table, so the value resolves to TABLE.COLUMN. The stored
     * column list must hold at least as many names as the row has values; otherwise get(i) throws.
     */
    @Override
    public boolean visit(SQLInsertStatement.ValuesClause x) {
        List<SQLExpr> values = x.getValues();
        List<String> ownColumns = (List) x.getAttribute("attr_own_columns");
        SQLTableSource table = (SQLTableSource) x.getAttribute("attr_source_table");
        for (int i = 0; i < values.size(); i++) {
            SQLExpr sqlExpr = values.get(i);
            String ownColumn = ownColumns.get(i);
            addCondition(new ColumnRef(ownColumn, new TableScope(table),
                            isExtendColumn(ownColumn)),
                    SQLBinaryOperator.Equality.name, sqlExpr);
        }
        return true;
    }

    /**
     * 追溯表的别名
     */
    private void propagateAlias(SQLObject x, SQLTableSource tableSource) {
        if (x.getParent() instanceof SQLTableSource) {
            Map<String, Object> attributes = x.getAttributes();
            SQLObject parent = x.getParent();
            if (parent != null) {
                parent.getAttributes().putAll(attributes);
                String name = null;
                if (tableSource instanceof SQLExprTableSource) {
                    name = ((SQLExprTableSource) tableSource).getAlias2();
                    if (name == null) {
                        name = ((SQLExprTableSource) tableSource).getTableName();
                    }
                } else if (tableSource instanceof SQLSubqueryTableSource) {
                    name = ((SQLSubqueryTableSource) tableSource).getAlias2();
                    if (name == null) {
                        name = tableSource.toString();
                    }
                } else if (tableSource instanceof SQLUnionQueryTableSource) {
                    name = ((SQLUnionQueryTableSource) tableSource).getAlias2();
                    if (name == null) {
                        name = tableSource.toString();
                    }
                } else if (tableSource instanceof SQLJoinTableSource) {
                    name = ((SQLJoinTableSource) tableSource).getAlias2();
                    if (name == null) {
                        name = tableSource.toString();
                    }
                }
                parent.putAttribute(name, tableSource);
            }
        }
    }

    /**
     * 获取列的全名 (所在表.列名)
     */
    private static String resolveFullName(ColumnRef column) {
        TableScope columnScope = column.getTableScope();
        if (columnScope == null) {
            return null;
        }
        String table = columnScope.getResolvedName();
        if (table != null) {
            return StringUtil.join(".", table, column.getSimpleName());
        }
        return resolveSourceFullName(column, columnScope.getTableSource());
    }

    /**
     * A physical table gives "table.column". Any other source looks up the column's qualifier in
     * the alias attributes set by propagateAlias and recurses. For "a.name" over "t1 a JOIN t2 b",
     * this gives "t1.name". A failed lookup ends in null.
     */
    private static String resolveSourceFullName(ColumnRef column, SQLTableSource tableSource) {
        if (tableSource == null) {
            return null;
        }
        if (tableSource instanceof SQLExprTableSource) {
            return StringUtil.join(".", ((SQLExprTableSource) tableSource).getTableName(), column.getSimpleName());
        }
        SQLTableSource sqlTableSource = (SQLTableSource) tableSource.getAttribute(column.getOwner());
        return resolveSourceFullName(column, sqlTableSource);
    }

    /**
     * currentColumn is still the IN's left column, since list literals build no reference. So
     * "name IN ('a','b')" yields NAME = 'a' and NAME = 'b', each value encrypted on its own.
     */
    @Override
    public void endVisit(SQLInListExpr x) {
        super.endVisit(x);
        ColumnRef column = currentColumn;
        for (SQLExpr sqlExpr : x.getTargetList()) {
            addCondition(column, SQLBinaryOperator.Equality.name, sqlExpr);
        }
    }

    /**
     * Assumes the last concat condition is the one whose value is this call. For "name LIKE
     * CONCAT('%', ?, '%')", each argument becomes a condition under the same column and operator,
     * except the bare '%' pieces under LIKE. So only "?" is recorded. Calls other than CONCAT add
     * nothing here.
     */
    @Override
    public void endVisit(SQLMethodInvokeExpr x) {
        super.endVisit(x);
        Condition lastConcat = concatConditions.peekLast();
        if (lastConcat == null) {
            log.error("Visit SQLMethodInvokeExpr, but parent condition is null");
            return;
        }
        ColumnRef concatColumn = lastConcat.getColumn();
        if (x.getMethodName().equalsIgnoreCase("CONCAT")) {
            for (SQLExpr sqlExpr : x.getArguments()) {
                if (SQLBinaryOperator.Like.name.equals(lastConcat.getOperator())) {
                    if (sqlExpr instanceof SQLCharExpr) {
                        String text = ((SQLCharExpr) sqlExpr).getText();
                        if ("%".equals(text)) {
                            continue;
                        }
                    }
                }
                addCondition(concatColumn, lastConcat.getOperator(), sqlExpr);
            }
        }
    }

    /**
     * 确定条件所在表并进行加密
     * @param conditions 条件列表
     * @param encrypt 是否执行加密
     */
    private void encryptConditions(Deque<Condition> conditions, boolean encrypt) {
        // Fills in full names that were still missing when the condition was collected. A
        // condition whose table cannot be found is logged and skipped, not encrypted.
        if (conditions.isEmpty()) {
            return;
        }
        for (Condition condition : conditions) {
            ColumnRef columnRef = condition.getColumn();
            if (columnRef.getFullName() == null) {
                String fullName = resolveFullName(condition.getColumn());
                columnRef.setFullName(fullName == null ? null : fullName.toUpperCase());
            }
            if (columnRef.getFullName() == null) {
                log.error("can not confirm table name of condition [", condition.toString(), "]");
                continue;
            }
            if (encrypt) {
                applyEncryption(columnRef.getFullName() , condition.getOperator(), condition.getExpr(),condition);
            }

        }
    }

    /**
     * 加密处理
     */
    private void applyEncryption(String fullName, String operator, SQLExpr expr, Condition condition) {
        // The cipher runs first and replaces the literal text. The HMAC step then reads that
        // already-encrypted text, hashes it, and appends the hash to it.
        applyCipher(fullName, operator, expr);
        applyHmac(fullName, operator, expr,condition);
    }

    /**
     * hmac 计算
     */
    private void applyHmac(String fullName, String operator, SQLExpr expr, Condition condition) {
        // Acts only when the column config has an HMAC setting. It returns early when a key id is
        // set, for extend storage, for a null value and for SQL NULL. Origin storage rejects
        // numeric literals. Every other value is cast to a character literal, and a failed cast is
        // caught below. The literal's text then becomes content plus hash.
        try {
            AoeConfig hmacConfig = metaProvider.getColumnConfig(fullName.toUpperCase());
            //判断是否有hmac配置
            if (hmacConfig != null && !StringUtil.isBlank(hmacConfig.getHmacConfig())) {
                if (!StringUtil.isBlank(hmacConfig.getKeyId())) {
                    return;
                }
                if ("EXTEND".equals(hmacConfig.getStorageType()) || "扩展字段存储".equals(hmacConfig.getStorageTypeName())) {
                    return;
                }
                if (null == expr) {
                    return;
                }
                if ("ORIGIN".equals(hmacConfig.getStorageType()) || "原字段存储".equals(hmacConfig.getStorageTypeName())) {
                    if (NumericLiteralUtil.isNumeric(expr)) {
                        throw new ColumnConfigException(fullName + "is a numeric field and does not support storing the original field");
                    }
                }

                if (expr instanceof SQLNullExpr) {
                    return;
                }
                String content = ((SQLCharExpr) expr).getText();
                //判断是否绑定字段
                String identifierValue = "";
                // In bind mode, the identifier value is the one literal condition on the
                // configured identifier column, matched case-insensitively by simple name. It may
                // be a character or numeric literal; any other kind of value leaves the identifier
                // empty.
                if ("BIND".equals(hmacConfig.getBindMode()) || ConfigConstants.IDENTIFIER_MODE_BIND.equals(hmacConfig.getIdentifierMode())) {
                    if (!StringUtil.isBlank(hmacConfig.getIdentifierColumn())) {
                        ArrayList<Condition> allCopy = new ArrayList<>(allConditions);

                        String identifierName = hmacConfig.getIdentifierColumn().toUpperCase(Locale.ROOT);
                        if (StringUtil.isBlank(identifierName)) {
                            throw new ColumnConfigException("identifier column not found");
                        }
                        List<Condition> list = new ArrayList<>();
                        for (Condition item : allCopy) {
                            if (item.getColumn().getSimpleName().equalsIgnoreCase(identifierName)) {
                                list.add(item);
                            }
                        }
                        // Both zero and several matches fail; for example, WHERE id = '1' OR id =
                        // '2' gives two matches and an exception.
                        if (list.size() != 1) {
                            throw new ColumnConfigException("identifier column value not found");
                        }
                        SQLExpr identifierValueExpr = list.get(0).getExpr();
                        if (identifierValueExpr == null || identifierValueExpr instanceof SQLNullExpr) {
                            throw new SQLException("identifier column value is null or empty");
                        }
                        if (identifierValueExpr instanceof SQLCharExpr) {
                            identifierValue = ((SQLCharExpr) identifierValueExpr).getText();
                        } else if (NumericLiteralUtil.isNumeric(identifierValueExpr)) {
                            identifierValue = ((SQLNumericLiteralExpr) identifierValueExpr).getNumber().toString();
                        }

                    }
                }
                StringBuilder builder = new StringBuilder(content);
                String hash = hmacProcessor.computeHmac(hmacConfig, content, identifierValue);
                if (hash == null) {
                    throw new SQLException("hmac value is null");
                }
                String hmacText = builder.append(hash).toString();
                ((SQLCharExpr) expr).setText(hmacText);
            }
        } catch (Exception e) {
            // Every failure, including the config and cast errors above, is logged and rethrown as
            // ColumnNotFoundException carrying the original message.
            log.error("hmac异常", e);
            throw new ColumnNotFoundException(e.getMessage());
        }
    }

    /**
     * 加密
     */
    private void applyCipher(String fullName, String operator, SQLExpr expr) {
        AoeConfig config = metaProvider.getColumnConfig(fullName.toUpperCase());
        try {
            // LIKE and NOT LIKE are passed to the cipher as the mode "trapdoor_encrypt"; every
            // other operator name is passed as-is.
            if ("LIKE".equalsIgnoreCase(operator)
                    || "not like".equalsIgnoreCase(operator)) {
                operator = "trapdoor_encrypt";
            }

            // A character literal's text is replaced by its ciphertext. A numeric literal is
            // turned into plain text, encrypted, and parsed back into the same Number class.
            // Placeholders, NULL and other expressions are left untouched.
            if (expr instanceof SQLCharExpr) {
                String text = ((SQLCharExpr) expr).getText();
                String encryptedText = cipherProcessor.encrypt(config, operator, text);
                ((SQLCharExpr) expr).setText(encryptedText);
            } else if (NumericLiteralUtil.isNumeric(expr)) {
                SQLNumericLiteralExpr numericLiteralExpr = (SQLNumericLiteralExpr) expr;
                numericLiteralExpr.setNumber(NumericLiteralUtil.parseNumber(cipherProcessor.encrypt(config, operator, NumericLiteralUtil.toPlainString(numericLiteralExpr.getNumber())), numericLiteralExpr.getNumber().getClass()));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 收集查询项
     */
    private void collectSelectItems(List<String> tables, Map<String, String> selectItems, List<String> columns) {
        // Consumes one scope from the group per call; collectColumnsOfSource calls back here for
        // subquery sources to consume the next one. Each label maps to a full name. For example,
        // SELECT name FROM t gives label NAME mapped to T.NAME, list entry T.NAME and column NAME.
        // A repeated label overwrites the map entry, while both lists keep every entry.
        if (currentScope == null || !currentScope.hasNext()) {
            return;
        }
        SelectScope selectScope = currentScope.next();
        for (SelectColumn selectColumn : selectScope.getSelectColumns()) {
            // A bare "*" or a qualified "x.*" is expanded from the scope's FROM source; the
            // qualifier limits which tables are expanded.
            if (selectColumn.getSimpleName() != null && ("*".equals(selectColumn.getSimpleName())
                || selectColumn.getSimpleName().contains(".*"))) {
                SQLTableSource tableSource = selectScope.getTableScope().getTableSource();
                String tableName = selectColumn.getColumn().getOwner();
                collectColumnsOfSource(tableName, tableSource, tables, selectItems, columns);
            } else {
                ColumnRef column = selectColumn.getColumn();
                String name = selectColumn.getSimpleName().toUpperCase(Locale.ROOT);
                if (column.getFullName() == null) {
                    String fullName = resolveFullName(column);
                    column.setFullName(fullName == null ? null : fullName.toUpperCase());
                }
                if (column.getFullName() != null) {
                    String fullName = column.getFullName().toUpperCase();
                    selectItems.put(name, fullName);
                    tables.add(fullName);  columns.add(name);
                } else {
                    selectItems.put(name, selectColumn.getSimpleName());
                    tables.add(selectColumn.getSimpleName());
                    columns.add(name);
                    log.error("can not confirm table name of selectItem ["+selectColumn.getSimpleName()+"], this selectItem may not be decrypted");
                }
            }
        }
    }

    /**
     * 展开*查询对应表的所有列
     *
     * @param tableAlias
     * @param source
     * @param tables
     * @param selectItems
     */
    private void collectColumnsOfSource(String tableAlias, SQLTableSource source, List<String> tables, Map<String, String> selectItems, List<String> columns) {
        // A physical table expands only when the star has no qualifier or the qualifier matches
        // the table name or alias. Its columns come from metadata first and then from
        // tableColumns. tableColumns entries must have the form "TABLE.COLUMN": the part after the
        // first dot becomes the label, and an entry without a dot throws.
        if (source instanceof SQLExprTableSource) {
            String tableName = SqlHelper.getTableName(source).toUpperCase(Locale.ROOT);
            String alias = ((SQLExprTableSource) source).getAlias2();
            if (tableAlias == null || tableAlias.equalsIgnoreCase(tableName) || tableAlias.equalsIgnoreCase(alias)) {
                List<String> columnNames = metaProvider.getTableColumns(tableName);
                if (columnNames != null) {
                    for (String column : columnNames) {
                        String name = (tableName + "." + column).toUpperCase(Locale.ROOT);
                        tables.add(name);
                        String label = column.toUpperCase(Locale.ROOT);
                        selectItems.put(label, name);
                        columns.add(label);
                    }
                } else {
                    columnNames = tableColumns.get(tableName);
                    if (columnNames != null) {
                        for (String column : columnNames) {
                            tables.add(column);
                            String label = column.split("\\.")[1].toUpperCase(Locale.ROOT);
                            selectItems.put(label, column);
                            columns.add(label);
                        }
                    } else {
                        log.error("can not get columns of table [" + tableName + "]");
                    }
                }
            }
        } else if (source instanceof SQLJoinTableSource) {
            // Both sides of a join are checked with the same qualifier, so "a.*" expands only the
            // side named a, while "*" expands both.
            SQLTableSource left = ((SQLJoinTableSource) source).getLeft();
            SQLTableSource right = ((SQLJoinTableSource) source).getRight();
            collectColumnsOfSource(tableAlias, left, tables, selectItems, columns);
            collectColumnsOfSource(tableAlias, right, tables, selectItems, columns);
        } else {
            // Any other source, such as a subquery, takes its columns from the next scope in the
            // group.
            collectSelectItems(tables, selectItems,columns);
        }
    }

    /**
     * Returns the deque itself, not a copy, so a caller sees and can change the visitor's state.
     */
    public Deque<Condition> getConcatConditions() {
        return this.concatConditions;
    }

    /**
     * Built once at the end of the constructor; later calls return the same object.
     */
    public ParseResult getParseResult() {
        return this.parseResult;
    }

}
