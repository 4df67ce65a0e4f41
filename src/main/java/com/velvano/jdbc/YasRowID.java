/*
 * Wraps the bytes of a ROWID and copies them both on the way in and on the way out, so the stored
 * value cannot be changed through any array a caller holds. Equality and hashing use only the
 * bytes; the charset matters only for toString.
 */
package com.velvano.jdbc;

import java.nio.charset.Charset;
import java.sql.RowId;
import java.util.Arrays;

/**
 * A ROWID value: the server's bytes, which are its text in the session's charset.
 */
public class YasRowID implements RowId {
    private final byte[] bytes;
    private final Charset charset;

    public YasRowID(byte[] bytes, Charset charset) {
        this.bytes = bytes.clone();
        this.charset = charset;
    }

    public byte[] getRowIdBytes() {
        return bytes.clone();
    }

    @Override
    public byte[] getBytes() {
        return getRowIdBytes();
    }

    @Override
    public String toString() {
        return new String(bytes, charset);
    }

    @Override
    public boolean equals(Object o) {
        // Two ids with the same bytes but different charsets are equal, which agrees with
        // hashCode.
        return o instanceof YasRowID && Arrays.equals(bytes, ((YasRowID) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
