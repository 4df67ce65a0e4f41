package com.velvano.jdbc;

import java.io.ByteArrayInputStream;

/**
 * A stream over the value of one column of the current row.
 */
public class YasInputStream extends ByteArrayInputStream {
    private final int columnIndex;

    public YasInputStream(byte[] value, int columnIndex) {
        super(value);
        this.columnIndex = columnIndex;
    }

    /** The column, counted from 0. */
    public int getColumnIndex() {
        return columnIndex;
    }
}
