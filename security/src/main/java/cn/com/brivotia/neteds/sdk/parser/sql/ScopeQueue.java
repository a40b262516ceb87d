package cn.com.brivotia.neteds.sdk.parser.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * The select scopes of one top-level query, in the order their selects end: derived tables
 * first, the query that holds them last. first() is the innermost scope; next() walks from the
 * outermost scope inwards, as the select list is expanded.
 */
public class ScopeQueue<T> {

    private final List<T> scopes = new ArrayList<>();
    private int cursor;

    public ScopeQueue(T first) {
        scopes.add(first);
        cursor = 0;
    }

    public T first() {
        return scopes.get(0);
    }

    public void append(T scope) {
        scopes.add(scope);
        // Appending moves the cursor to the newest scope, so a walk begun earlier restarts from
        // the outermost one.
        cursor = scopes.size() - 1;
    }

    public boolean hasNext() {
        return cursor >= 0;
    }

    public T next() {
        // Returns the scope under the cursor, then steps inward; once first() has been returned,
        // hasNext() is false.
        return scopes.get(cursor--);
    }
}
