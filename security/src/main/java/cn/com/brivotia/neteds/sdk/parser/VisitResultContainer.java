package cn.com.brivotia.neteds.sdk.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a parser found in one statement: the SQL to send, the column path and encrypt mode of each
 * placeholder, and the column path and label of each result column. Indexes are 1-based, as in
 * JDBC. Paths are upper-case "TABLE.COLUMN", null where no table column stands behind.
 */
public class VisitResultContainer {

    private final String preparedSql;
    private final List<String> variantRefPaths;
    private final List<String> variantRefEncryptModes;
    private final List<String> selectColumnPaths;
    private final List<String> selectLabels;

    /**
     * @param variantRefPaths        path per placeholder, in placeholder order
     * @param variantRefEncryptModes "normal_encrypt" or "trapdoor_encrypt" per placeholder
     * @param selectColumnPaths      path per result column
     * @param selectLabels           label per result column
     */
    public VisitResultContainer(String preparedSql, List<String> variantRefPaths, List<String> variantRefEncryptModes,
                                List<String> selectColumnPaths, List<String> selectLabels) {
        this.preparedSql = preparedSql;
        // The lists are copied, so changes the caller makes afterwards do not reach this
        // container.
        this.variantRefPaths = new ArrayList<>(variantRefPaths);
        this.variantRefEncryptModes = new ArrayList<>(variantRefEncryptModes);
        this.selectColumnPaths = new ArrayList<>(selectColumnPaths);
        this.selectLabels = new ArrayList<>(selectLabels);
    }

    public String getPreparedSql() {
        return preparedSql;
    }

    public int getVariantRefCount() {
        return variantRefPaths.size();
    }

    public String getVariantRefPath(int index) {
        return index >= 1 && index <= variantRefPaths.size() ? variantRefPaths.get(index - 1) : null;
    }

    public String getVariantRefEncryptMode(int index) {
        // An index with no mode falls back to normal_encrypt, whereas the path getters return
        // null.
        return index >= 1 && index <= variantRefEncryptModes.size() ? variantRefEncryptModes.get(index - 1) : "normal_encrypt";
    }

    public String getSelectColumnPath(int index) {
        return index >= 1 && index <= selectColumnPaths.size() ? selectColumnPaths.get(index - 1) : null;
    }

    /**
     * The path of the first result column whose label equals columnLabel, ignoring case.
     */
    public String getSelectColumnPath(String columnLabel) {
        for (int i = 0; i < selectLabels.size(); i++) {
            // When labels repeat, only the first match counts. The path is read at the same
            // position, so the path list must be at least as long as the label list.
            if (selectLabels.get(i) != null && selectLabels.get(i).equalsIgnoreCase(columnLabel)) {
                return selectColumnPaths.get(i);
            }
        }
        return null;
    }

    /**
     * Both lists are read-only views of this container's own copies.
     */
    public List<String> getSelectColumnPathList() {
        return Collections.unmodifiableList(selectColumnPaths);
    }

    public List<String> getSelectLabelList() {
        return Collections.unmodifiableList(selectLabels);
    }

    /**
     * @return the 1-based index of the placeholder bound to the column, null when none is
     */
    public Integer findIdentifierIndex(String fullColumn) {
        return indexOf(variantRefPaths, fullColumn);
    }

    /**
     * @return the 1-based index of the result column that reads the column, null when none does
     */
    public Integer findIndexByColumnPath(String fullColumn) {
        return indexOf(selectColumnPaths, fullColumn);
    }

    /**
     * The first match wins, so a column bound by several placeholders yields its lowest index.
     * Example: paths [null, "T.A", "T.A"] and "t.a" give 2.
     */
    private static Integer indexOf(List<String> paths, String fullColumn) {
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i) != null && paths.get(i).equalsIgnoreCase(fullColumn)) {
                return i + 1;
            }
        }
        return null;
    }
}
