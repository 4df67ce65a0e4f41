/*
 * The locator bytes are wrapped in a YasClob for the object getters. getString reads the content
 * through content and decodes it in the session's charset.
 */
package com.velvano.protocol.accessor;

import com.velvano.Session;
import com.velvano.jdbc.YasClob;

import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLException;

/**
 * CLOB (29): getClob and getNClob give the YasClob of the locator, getString its text.
 */
class ClobAccessor extends LobAccessor {

    ClobAccessor(int typeCode, Session session) {
        super(typeCode, session);
    }

    @Override
    public Object getValue(byte[] b, int off, int size) {
        // Unlike getNClob, reads the locator at off, for a value inside a larger buffer.
        return new YasClob(session, locator(b, off));
    }

    @Override
    public Clob getClob(byte[] bytes, Session session) {
        // Returns the same YasClob as getNClob, which serves as both Clob and NClob.
        return getNClob(bytes, session);
    }

    @Override
    public NClob getNClob(byte[] bytes, Session session) {
        return new YasClob(session, locator(bytes, 0));
    }

    @Override
    public String getString(byte[] bytes) throws SQLException {
        return new String(content(bytes), session.getCharset());
    }
}
