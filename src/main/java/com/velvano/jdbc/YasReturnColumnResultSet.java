package com.velvano.jdbc;

import java.sql.SQLException;

/**
 * The generated keys of an INSERT: the OUT values of its returning clause, one row per insert.
 */
public class YasReturnColumnResultSet extends ResultSetImpl {

    /** No keys: no columns, no rows. */
    public YasReturnColumnResultSet(YasStatement stmt) throws SQLException {
        // A capacity of 0, yet addRow can still grow the list.
        this(stmt, new Field[0], new RowDataImpl(null, 0));
    }

    public YasReturnColumnResultSet(YasStatement stmt, Field[] fields, RowData rows) throws SQLException {
        // Always forward-only, read-only and held over commit.
        super(stmt, stmt.getSession(), fields, rows, 0, 0, TYPE_FORWARD_ONLY, CONCUR_READ_ONLY, HOLD_CURSORS_OVER_COMMIT);
    }

    /** The keys of one more inserted row (a batch insert). */
    public void addRow(Row row) {
        // Appends after the rows already held, in insert order.
        rowData.addRow(row);
    }
}
