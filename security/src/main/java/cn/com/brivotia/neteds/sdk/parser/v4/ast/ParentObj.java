package cn.com.brivotia.neteds.sdk.parser.v4.ast;

/**
 * A node that other nodes hang on, each under the location it was met in (select, from, where,
 * update_set, ...).
 */
public interface ParentObj {

    /**
     * Children under one location are grouped together in the order they are met.
     */
    void setChild(SqlObj child, String location);
}
