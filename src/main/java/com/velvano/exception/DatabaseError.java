package com.velvano.exception;

import java.sql.SQLWarning;

/**
 * The warnings the server reported for an execution, chained from the first.
 */
public class DatabaseError {
    private final SQLWarning firstWarning;

    public DatabaseError(SQLWarning firstWarning) {
        this.firstWarning = firstWarning;
    }

    public SQLWarning getFirstWarning() {
        return firstWarning;
    }
}
