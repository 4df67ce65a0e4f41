/*
 * Part of the stand-in database server (see StandInServer): the LOBs of one session, kept in
 * memory behind their locators (int32 id) until LOB_FREE or the session's end, and the LOB
 * commands 20 to 25 (see com.velvano.SessionImpl).
 */
package com.velvano.standin;

import com.velvano.protocol.BaseBuffer;
import com.velvano.protocol.Packet;
import com.velvano.util.ByteConverter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

final class Lobs {
    /** A CLOB's text; a BLOB's bytes as ISO-8859-1 text (a char a byte), so both share the code. */
    private static final class Lob {
        final Charset charset;
        final StringBuilder text = new StringBuilder();

        Lob(Charset charset) {
            this.charset = charset;
        }
    }

    private final Map<Integer, Lob> lobs = new HashMap<>();
    private int lastId;

    /** A new BLOB, or CLOB (content its UTF-8 text), holding content; answers its locator. */
    byte[] create(boolean blob, byte[] content) {
        Lob lob = new Lob(blob ? StandardCharsets.ISO_8859_1 : StandInServer.UTF8);
        lob.text.append(new String(content, lob.charset));
        lobs.put(++lastId, lob);
        byte[] locator = new byte[4];
        ByteConverter.int4(locator, 0, lastId);
        return locator;
    }

    /** The content of the LOB of the locator (a CLOB's as UTF-8). */
    byte[] content(byte[] locator) throws SQLException {
        Lob lob = lob(ByteConverter.int4(locator, 0));
        return lob.text.toString().getBytes(lob.charset);
    }

    private Lob lob(int id) throws SQLException {
        Lob lob = lobs.get(id);
        if (lob == null) {
            throw new SQLException("LOB locator " + id + " is not valid", "0F001");
        }
        return lob;
    }

    /** The index of a position from 1, which may be one past the end. */
    private static int index(long pos, StringBuilder text) throws SQLException {
        if (pos < 1 || pos > text.length() + 1) {
            throw new SQLException("LOB position " + pos + " is out of range", "22023");
        }
        return (int) pos - 1;
    }

    void handle(int code, Packet in, BaseBuffer out) throws SQLException {
        if (code == 20) { // LOB_CREATE
            out.writeBytes(create(in.getByte() == 30, new byte[0]));
            return;
        }
        int id = in.getInt();
        Lob lob = lob(id);
        StringBuilder text = lob.text;
        switch (code) {
            case 21: // LOB_READ
                int from = index(in.getLong(), text);
                byte[] b = text.substring(from, (int) Math.min(text.length(), (long) from + in.getInt())).getBytes(lob.charset);
                out.writeInt(b.length);
                out.writeBytes(b);
                break;
            case 22: // LOB_WRITE
                int at = index(in.getLong(), text);
                String s = new String(in.getBytes(in.getInt()), lob.charset);
                text.replace(at, Math.min(text.length(), at + s.length()), s);
                out.writeInt(s.length());
                break;
            case 23: // LOB_LENGTH
                out.writeLong(text.length());
                break;
            case 24: // LOB_TRUNCATE
                text.setLength(index(in.getLong() + 1, text));
                break;
            default: // 25 LOB_FREE
                lobs.remove(id);
        }
    }
}
