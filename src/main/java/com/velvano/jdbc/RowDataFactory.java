package com.velvano.jdbc;

/**
 * Row data for OUT values: a static one holds a single row, a dynamic one grows as later rows
 * arrive (the keys of a batch insert).
 */
public final class RowDataFactory {

    private RowDataFactory() {
    }

    public static RowData createStaticRow(Row row) {
        // Capacity 1, since this row is the only one it will hold.
        return withRow(1, row);
    }

    public static RowData createDynamicRow(Row row) {
        // Room for 10 rows up front, because more rows are added after this first one.
        return withRow(10, row);
    }

    private static RowData withRow(int capacity, Row row) {
        RowData data = new RowDataImpl(null, capacity);
        data.addRow(row);
        return data;
    }
}
