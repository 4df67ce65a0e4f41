package com.velvano.protocol.accessor;

import com.velvano.Session;
import com.velvano.json.AbstractYasonValue;

import java.sql.SQLException;

/**
 * JSON (40): a BLOB whose content is binary Yason; getObject gives the YasonValue, getString its
 * JSON text.
 */
class JsonAccessor extends BlobAccessor {

    JsonAccessor(int typeCode, Session session) {
        super(typeCode, session);
    }

    @Override
    public Object getValue(byte[] b, int off, int size) throws SQLException {
        // Reads the whole content from position 1 rather than through content(), so maxLength
        // never cuts the binary value before it is decoded.
        return AbstractYasonValue.buildYasonValue(session.readLob(locator(b, off), 1, Integer.MAX_VALUE), 0);
    }

    @Override
    public String getString(byte[] bytes) throws SQLException {
        return getObject(bytes).toString();
    }
}
