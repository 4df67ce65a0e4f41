package com.velvano.jdbc;

import com.velvano.jdbc.exception.SQLError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * An XML value held as its text (an XML value travels as text; see SessionImpl). The text is what
 * was set last: a string, or what a stream from setBinaryStream (UTF-8) or setCharacterStream has
 * taken.
 */
public class YasSQLXML implements SQLXML {
    /** A String, a StringWriter or a ByteArrayOutputStream; null when none is set. */
    private Object content;

    public YasSQLXML() {
    }

    public YasSQLXML(String text) {
        this.content = text;
    }

    @Override
    public void free() {
        // After free, every getter answers null until content is set again.
        content = null;
    }

    @Override
    public String getString() {
        // The bytes are decoded as UTF-8 at every read, so bytes written after one read show up in
        // the next.
        if (content instanceof ByteArrayOutputStream) {
            return new String(((ByteArrayOutputStream) content).toByteArray(), StandardCharsets.UTF_8);
        }
        // A StringWriter answers the text it has taken so far.
        return content == null ? null : content.toString();
    }

    @Override
    public void setString(String value) {
        content = value;
    }

    @Override
    public InputStream getBinaryStream() {
        String s = getString();
        // No content gives a null stream, not an empty one.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public OutputStream setBinaryStream() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Replaces any earlier content at once, even before a byte is written.
        content = out;
        return out;
    }

    @Override
    public Reader getCharacterStream() {
        String s = getString();
        // No content gives a null reader.
        return s == null ? null : new StringReader(s);
    }

    @Override
    public Writer setCharacterStream() {
        StringWriter out = new StringWriter();
        // Replaces any earlier content at once, even before a char is written.
        content = out;
        return out;
    }

    /** A StreamSource over the text (sourceClass null or StreamSource). */
    @Override
    public <T extends Source> T getSource(Class<T> sourceClass) throws SQLException {
        if (sourceClass != null && sourceClass != StreamSource.class) {
            // Only StreamSource is offered; a null sourceClass gets one too.
            throw SQLError.createSQLFeatureNotSupportedException(getClass(), "getSource(" + sourceClass.getName() + ")");
        }
        @SuppressWarnings("unchecked")
        T source = (T) new StreamSource(getCharacterStream());
        return source;
    }

    @Override
    public <T extends Result> T setResult(Class<T> resultClass) throws SQLException {
        throw SQLError.createSQLFeatureNotSupportedException(getClass(), "setResult(Class)");
    }
}
