package cn.com.brivotia.neteds.sdk.parser.v4.ast;

/**
 * A statement or query scope of the tree: the root statement, a subquery or a union part.
 */
public interface SqlStatement extends ParentObj {

    /**
     * The visitor sets each root statement as its own parent.
     */
    void setParent(ParentObj parent);
}
