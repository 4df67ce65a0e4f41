package com.velvano.exception;

import java.sql.SQLWarning;

/**
 * The warnings of an execution, chained from the first; the server reports none.
 */
public class DatabaseError {

    /**
     * Always null: there are no warnings to chain.
     */
    public SQLWarning getFirstWarning() {
        return null;
    }
}
