package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import lombok.Getter;
import lombok.Setter;

/**
 * A node of the statement tree the v4 visitor builds: a table, a column, a value, a condition or
 * a statement. The alias is the one written after it, the parent the statement it hangs on.
 */
@Getter
@Setter
public abstract class SqlObj {

    private String alias;

    /**
     * Typed as ParentObj so that a root statement can be set as its own parent.
     */
    private ParentObj parent;
}
