package com.velvano.protocol.accessor;

import com.velvano.Session;
import com.velvano.jdbc.YasBlob;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Base of the accessors of LOB values (BLOB, CLOB): a value is a locator whose content is read
 * through the session. getString and getBytes read the content, at most maxLength units of it
 * (bytes of a BLOB, characters of a CLOB) when a result's maxFieldSize sets one.
 */
public abstract class LobAccessor extends Accessor {
    protected final Session session;
    /**
     * 0 until setMaxLength is called, so content reads everything by default.
     */
    private int maxLength;

    protected LobAccessor(int typeCode, Session session) {
        super(typeCode);
        this.session = session;
    }

    /** The most units getString and getBytes read; 0 reads all. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /** The locator at off (a locator has a fixed size, so it delimits itself). */
    protected static byte[] locator(byte[] bytes, int off) {
        // Always LOCATOR_SIZE bytes; copyOfRange pads with zeros where off + LOCATOR_SIZE runs
        // past the end of bytes.
        return Arrays.copyOfRange(bytes, off, off + YasBlob.LOCATOR_SIZE);
    }

    /** The content of the LOB whose locator is bytes, cut to maxLength. */
    protected byte[] content(byte[] bytes) throws SQLException {
        // Position 1 is the first unit. A maxLength of 0 or below asks for up to Integer.MAX_VALUE
        // units, which is all of the content.
        return session.readLob(bytes, 1, maxLength > 0 ? maxLength : Integer.MAX_VALUE);
    }
}
