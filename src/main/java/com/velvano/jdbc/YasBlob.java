/*
 * Exposes a server BLOB through java.sql.Blob by handing every read, write and stream to the
 * YasLob base, which checks positions and the locator and calls the session. The reading streams
 * are built over bytes that have already been fetched. The writing stream buffers its bytes until
 * it is closed. Searches load the whole content and compare ISO-8859-1 strings, so string
 * positions equal byte positions.
 */
package com.velvano.jdbc;

import com.velvano.Session;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A BLOB: bytes on the server behind a locator.
 */
public class YasBlob extends YasLob implements Blob {

    public YasBlob(Session session, byte[] locator) {
        super(session, locator);
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        return read(pos, length);
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        // The whole content is fetched at once through readAll, and the stream then serves it from
        // memory.
        return new ByteArrayInputStream(readAll());
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return new ByteArrayInputStream(read(pos, length));
    }

    /** Searched in the content read whole, each byte as one ISO-8859-1 character. */
    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        // ISO-8859-1 turns each of the 256 byte values into one char, so a match at string index 4
        // comes back as byte position 5.
        return position(new String(readAll(), StandardCharsets.ISO_8859_1),
                new String(pattern, StandardCharsets.ISO_8859_1), start);
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        // The pattern BLOB is read whole, from position 1, and then searched as bytes.
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return write(pos, bytes);
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        // Only bytes offset to offset+len-1 are written: with offset 2 and len 3, bytes 2, 3 and 4
        // go to pos.
        return write(pos, Arrays.copyOfRange(bytes, offset, offset + len));
    }

    /** The bytes written go to the BLOB when the stream is closed. */
    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        return output(pos);
    }
}
