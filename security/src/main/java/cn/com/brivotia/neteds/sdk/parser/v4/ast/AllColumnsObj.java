package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import lombok.Getter;
import lombok.Setter;

/**
 * A select item * (owner null) or t.* (owner t).
 */
@Getter
@Setter
public class AllColumnsObj extends SqlObj {

    /**
     * Null for a bare *, otherwise the qualifier text as SqlHelper.getOwner returned it.
     */
    private String owner;

    @Override
    public String toString() {
        return owner == null ? "*" : owner + ".*";
    }
}
