package com.velvano.jdbc;

import java.io.InputStream;

/**
 * A stream over the value of one column of the current row.
 */
public abstract class YasInputStream extends InputStream {

    /** The column, counted from 0. */
    public abstract int getColumnIndex();
}
