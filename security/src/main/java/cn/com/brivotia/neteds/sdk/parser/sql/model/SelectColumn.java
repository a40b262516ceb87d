package cn.com.brivotia.neteds.sdk.parser.sql.model;

import cn.com.brivotia.neteds.sdk.util.SqlHelper;

/**
 * One item of a select list: the column it reads and its alias.
 */
public class SelectColumn {

    private final ColumnRef column;
    private final String alias;
    private SelectColumn sourceColumn;

    public SelectColumn(ColumnRef column, String alias) {
        this.column = column;
        // Normalized like the column names, so findSelectColumn compares like forms.
        this.alias = SqlHelper.normalizeName(alias);
    }

    public ColumnRef getColumn() {
        return column;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * The result column label: the alias, else the column name.
     */
    public String getSimpleName() {
        // Compared without case by SelectScope.findSelectColumn.
        return alias != null ? alias : column.getSimpleName();
    }

    public SelectColumn getSourceColumn() {
        return sourceColumn;
    }

    /**
     * Links this item to the item of a subquery it reads, so its column resolves to that one's
     * table.
     */
    public void setSourceColumn(SelectColumn sourceColumn) {
        this.sourceColumn = sourceColumn;
        // Null clears this link only; the column keeps any source it had.
        if (sourceColumn != null) {
            column.setSource(sourceColumn.getColumn());
        }
    }
}
