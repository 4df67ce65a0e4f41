package com.velvano.jdbc;

import com.velvano.YasResultSet;

import java.sql.SQLException;

/**
 * Makes the results of an execution.
 */
public final class ResultSetFactory {

    /**
     * Only static factories; never instantiated.
     */
    private ResultSetFactory() {
    }

    /** A result of rows; the accessors come from the fields and the statement's session. */
    public static YasResultSet createResultSet(YasStatement stmt, Field[] fields, RowData rows, long maxRows,
                                               int maxFieldSize, int type, int concurrency, int holdability)
            throws SQLException {
        // The session comes from stmt, so stmt can't be null here.
        return new ResultSetImpl(stmt, stmt.getSession(), fields, rows, maxRows, maxFieldSize, type, concurrency,
                holdability);
    }

    /** The result of an update: reallyResult() false, getUpdateCount() the count. */
    public static YasResultSet createUpdateResult(YasStatement stmt, long count) {
        // Holds no rows, so next() returns false at once.
        return new ResultSetImpl(stmt, count);
    }
}
