package com.velvano.jdbc;

/**
 * The rows of a result, read by position (from 0).
 */
public interface RowData {

    /**
     * A row added goes after the rows already held.
     */
    void addRow(Row row);

    int size();

    /**
     * Position counts from 0, up to size() minus 1.
     */
    Row get(int index);
}
