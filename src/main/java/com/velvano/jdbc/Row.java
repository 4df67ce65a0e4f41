package com.velvano.jdbc;

/**
 * One row: the encoded value of each column (index from 0), null for SQL NULL.
 */
public class Row {
    private final byte[][] values;

    public Row(byte[][] values) {
        this.values = values;
    }

    public byte[] get(int index) {
        return values[index];
    }
}
