package com.velvano.jdbc;

/**
 * One row: the encoded value of each column (index from 0), null for SQL NULL.
 */
public class Row {
    /**
     * Held as given, not copied, so set writes through to the array the caller passed in.
     */
    private final byte[][] values;

    public Row(byte[][] values) {
        this.values = values;
    }

    public byte[] get(int index) {
        return values[index];
    }

    /** Replaces a value: an updatable result keeps its rows in step with the table. */
    void set(int index, byte[] value) {
        values[index] = value;
    }
}
