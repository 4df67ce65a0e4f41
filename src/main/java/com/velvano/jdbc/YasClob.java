/*
 * Presents a server CLOB or NCLOB through java.sql.NClob. Bytes read through YasLob become text in
 * the session's charset, and text to be written becomes bytes in that same charset. Whole-content
 * reads and searches happen in memory after readAll. Writers and ASCII streams wrap YasLob's
 * buffered output, so nothing reaches the server until the stream is closed.
 */
package com.velvano.jdbc;

import com.velvano.Session;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLException;

/**
 * A CLOB (also an NCLOB): text on the server behind a locator; it travels in the session's
 * charset and positions count characters.
 */
public class YasClob extends YasLob implements NClob {

    public YasClob(Session session, byte[] locator) {
        super(session, locator);
    }

    private String text(byte[] bytes) {
        // Decoding uses the same session charset that setString and setCharacterStream use for
        // encoding, so text written and read back matches.
        return new String(bytes, session.getCharset());
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        return text(read(pos, length));
    }

    /** The whole text. */
    String getString() throws SQLException {
        return text(readAll());
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        return new StringReader(getString());
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(text(read(pos, length)));
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {
        // The text is decoded whole, then encoded as US-ASCII; String.getBytes puts '?' in place
        // of any non-ASCII character.
        return new ByteArrayInputStream(getString().getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public long position(String searchstr, long start) throws SQLException {
        return position(getString(), searchstr, start);
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException {
        // The search CLOB is read whole from position 1, and its length is cast to int.
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        return write(pos, str.getBytes(session.getCharset()));
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        // The substring covers characters offset to offset+len-1: "abcdef" with offset 1 and len 3
        // writes "bcd".
        return setString(pos, str.substring(offset, offset + len));
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        // The bytes are written as given, with no charset conversion.
        return output(pos);
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        // Closing the writer flushes its encoder and closes the buffered stream underneath, and
        // that close sends the text to pos.
        return new OutputStreamWriter(output(pos), session.getCharset());
    }
}
