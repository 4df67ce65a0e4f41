package com.velvano.protocol.accessor;

import com.velvano.Session;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * CHAR, NCHAR, VARCHAR and NVARCHAR: text in the session's charset.
 */
class CharAccessor extends Accessor {
    private final Charset charset;

    CharAccessor(int typeCode, Session session) {
        super(typeCode);
        this.charset = session == null ? StandardCharsets.UTF_8 : session.getCharset();
    }

    @Override
    public Object getValue(byte[] b, int off, int size) {
        return new String(b, off, size, charset);
    }
}
