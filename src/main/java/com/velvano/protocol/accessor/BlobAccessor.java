package com.velvano.protocol.accessor;

import com.velvano.Session;
import com.velvano.jdbc.YasBlob;

import java.sql.Blob;
import java.sql.SQLException;

/**
 * BLOB (30): getBlob gives the YasBlob of the locator, getBytes its content and getString that in
 * hexadecimal, as for the binary types.
 */
public class BlobAccessor extends LobAccessor {

    BlobAccessor(int typeCode, Session session) {
        super(typeCode, session);
    }

    @Override
    public Object getValue(byte[] b, int off, int size) throws SQLException {
        // size is not used; the locator is read from off.
        return getBlob(b, off, session);
    }

    /** The BLOB whose locator is at offset inside a larger buffer (a value in a UDT's data). */
    public Blob getBlob(byte[] bytes, int offset, Session session) {
        // A new YasBlob on each call.
        return new YasBlob(session, locator(bytes, offset));
    }

    @Override
    public Blob getBlob(byte[] bytes, Session session) {
        return getBlob(bytes, 0, session);
    }

    @Override
    public byte[] getBytes(byte[] bytes) throws SQLException {
        return content(bytes);
    }

    @Override
    public String getString(byte[] bytes) throws SQLException {
        // The same hex form as BinaryAccessor, over the whole content.
        return BinaryAccessor.hex(getBytes(bytes));
    }
}
