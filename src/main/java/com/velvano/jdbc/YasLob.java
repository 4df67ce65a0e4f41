package com.velvano.jdbc;

import com.velvano.Session;
import com.velvano.exception.YasState;
import com.velvano.jdbc.exception.SQLError;
import com.velvano.util.Messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Base of YasBlob and YasClob: a server-side value behind its locator, read, written, measured,
 * truncated and freed through the session. Positions count from 1, in bytes for a BLOB and in
 * characters for a CLOB.
 */
abstract class YasLob {
    /** A locator is a fixed-size value (int32 LOB id; see SessionImpl). */
    public static final int LOCATOR_SIZE = 4;

    protected final Session session;
    /**
     * Not final: free sets it to null, and locator() then refuses every further use.
     */
    private byte[] locator;

    YasLob(Session session, byte[] locator) {
        this.session = session;
        this.locator = locator;
    }

    /** The locator; null once freed. */
    public byte[] getLobLocator() {
        return locator;
    }

    byte[] locator() throws SQLException {
        // Every read, write, length or truncate after free fails here with OBJECT_NOT_IN_STATE.
        if (locator == null) {
            throw SQLError.createSQLException(Messages.get("The LOB has been freed."), YasState.OBJECT_NOT_IN_STATE);
        }
        return locator;
    }

    private static void checkPosition(long pos) throws SQLException {
        // Positions count from 1, so 0 or a negative position is refused before the session is
        // asked.
        if (pos < 1) {
            throw SQLError.createSQLException(Messages.get("Invalid LOB position: {0}", pos), YasState.INVALID_PARAMETER_VALUE);
        }
    }

    /** At most length units from pos (fewer at the end), as the session's read answers them. */
    byte[] read(long pos, long length) throws SQLException {
        checkPosition(pos);
        if (length < 0) {
            throw SQLError.createSQLException(Messages.get("Invalid LOB length: {0}", length), YasState.INVALID_PARAMETER_VALUE);
        }
        // The session takes an int length, so larger lengths are clamped, e.g. 5,000,000,000
        // becomes 2,147,483,647.
        return session.readLob(locator(), pos, (int) Math.min(length, Integer.MAX_VALUE));
    }

    /** The whole content. */
    byte[] readAll() throws SQLException {
        // Asks for the largest int length from position 1, and the read answers fewer units at the
        // end.
        return read(1, Integer.MAX_VALUE);
    }

    /** Writes at pos; answers the units written. */
    int write(long pos, byte[] data) throws SQLException {
        checkPosition(pos);
        return session.writeLob(locator(), pos, data);
    }

    /**
     * An output stream whose bytes are written at pos when it is closed (a CLOB takes them as text
     * in the session's charset).
     */
    OutputStream output(final long pos) throws SQLException {
        checkPosition(pos);
        // Checked now so a freed LOB fails when the stream is asked for, not only at close.
        locator();
        return new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                try {
                    // All bytes are sent in one write at close. Each further call to close writes
                    // them again.
                    YasLob.this.write(pos, toByteArray());
                } catch (SQLException e) {
                    // close may only throw IOException, so the SQL failure travels as its cause.
                    throw new IOException(e);
                }
            }
        };
    }

    /** The position (from 1) of pattern in content from start, -1 if not found. */
    static long position(String content, String pattern, long start) throws SQLException {
        checkPosition(start);
        // Example: content "abcabc", pattern "c", start 4 searches from index 3, finds 5 and
        // answers 6. A start past the content's end answers -1.
        int i = start > content.length() ? -1 : content.indexOf(pattern, (int) start - 1);
        return i < 0 ? -1 : i + 1;
    }

    public long length() throws SQLException {
        return session.lobLength(locator());
    }

    public void truncate(long len) throws SQLException {
        session.truncateLob(locator(), len);
    }

    /** Releases the server value; a second call does nothing. */
    public void free() throws SQLException {
        if (locator != null) {
            // The locator is cleared only after freeLob returns, so if freeLob throws the LOB
            // stays usable and free can be called again.
            session.freeLob(locator);
            locator = null;
        }
    }
}
