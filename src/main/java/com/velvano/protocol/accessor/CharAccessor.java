package com.velvano.protocol.accessor;

import com.velvano.Session;
import com.velvano.jdbc.YasRowID;
import com.velvano.jdbc.YasSQLXML;

import java.nio.charset.Charset;
import java.sql.RowId;
import java.sql.SQLXML;

/**
 * CHAR, NCHAR, VARCHAR and NVARCHAR, ROWID and XML: text in the session's charset. getObject gives
 * a ROWID as a YasRowID, an XML value as a YasSQLXML.
 */
class CharAccessor extends Accessor {
    private final Charset charset;

    CharAccessor(int typeCode, Session session) {
        super(typeCode);
        // The charset is fixed when the accessor is made.
        this.charset = session.getCharset();
    }

    @Override
    public Object getValue(byte[] b, int off, int size) {
        return new String(b, off, size, charset);
    }

    @Override
    public String getString(byte[] bytes) {
        return new String(bytes, charset);
    }

    @Override
    public Object getObject(byte[] bytes) {
        // getValue always gives a String. Only getObject turns a ROWID into a YasRowID and an XML
        // value into a YasSQLXML.
        return typeCode == 32 ? getRowId(bytes) : typeCode == 35 ? getSQLXML(bytes) : getString(bytes);
    }

    @Override
    public RowId getRowId(byte[] bytes) {
        return new YasRowID(bytes, charset);
    }

    @Override
    public SQLXML getSQLXML(byte[] bytes) {
        return new YasSQLXML(getString(bytes));
    }
}
