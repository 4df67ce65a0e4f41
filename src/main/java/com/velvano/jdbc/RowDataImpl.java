package com.velvano.jdbc;

import com.velvano.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows held in memory.
 */
public class RowDataImpl implements RowData {
    private final List<Row> rows;

    /**
     * The session is the one the rows come from; rows held in memory do not need it.
     */
    public RowDataImpl(Session session, int initialCapacity) {
        // A negative capacity would make ArrayList throw, so it is raised to 0. The session is not
        // kept.
        rows = new ArrayList<>(Math.max(initialCapacity, 0));
    }

    @Override
    public void addRow(Row row) {
        // Rows keep the order they were added in, and a null row is held as given.
        rows.add(row);
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public Row get(int index) {
        return rows.get(index);
    }
}
