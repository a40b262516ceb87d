package cn.com.brivotia.neteds.sdk.parser.sql.model;

import cn.com.brivotia.neteds.sdk.druid.DbType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One select block: its table scope, the columns it mentions and its select list.
 */
public class SelectScope {

    private final TableScope tableScope;
    private final Map<String, ColumnRef> columns = new LinkedHashMap<>();
    private final List<SelectColumn> selectColumns = new ArrayList<>();

    public SelectScope(TableScope tableScope) {
        this.tableScope = tableScope;
    }

    public TableScope getTableScope() {
        return tableScope;
    }

    public ColumnRef findColumn(String key) {
        return columns.get(key);
    }

    public ColumnRef addColumn(ColumnRef column, DbType dbType) {
        // A second column with the same owner and name, in any case, replaces the first.
        // findColumn needs the key in this same upper-case form.
        columns.put(column.toKey(dbType), column);
        return column;
    }

    public void addSelectColumn(SelectColumn selectColumn) {
        selectColumns.add(selectColumn);
    }

    public List<SelectColumn> getSelectColumns() {
        // The live list, not a copy.
        return selectColumns;
    }

    /**
     * The select item whose label is the column's name, null when there is none.
     */
    public SelectColumn findSelectColumn(ColumnRef column) {
        for (SelectColumn selectColumn : selectColumns) {
            // The first match in select order wins. The owner is ignored, so "t.id" and "s.id"
            // both match an item labelled ID.
            if (selectColumn.getSimpleName() != null && selectColumn.getSimpleName().equalsIgnoreCase(column.getSimpleName())) {
                return selectColumn;
            }
        }
        return null;
    }
}
