/*
 * Keeps a struct's attribute values in one ordered list with a read cursor: SQLData.readSQL takes
 * values from the front through the typed reads, while writeSQL appends to the end and toArray
 * hands the list on, as YasStruct.toYasStruct does when it passes the list to createStruct. Each
 * read records whether the value was null for wasNull, and reads must come in the struct's
 * attribute order because the cursor only moves forward.
 */
package com.velvano.udt;

import com.velvano.exception.YasState;
import com.velvano.jdbc.exception.SQLError;
import com.velvano.protocol.TypeConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.sql.SQLXML;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The attribute values of a struct, in order: SQLData.readSQL reads them (the typed reads convert
 * through TypeConverter, SQL NULL gives null, 0 or false), writeSQL appends them (the serializer
 * converts them to the attribute types).
 */
final class YasSQLDataStream implements SQLInput, SQLOutput {
    private final List<Object> values;
    /**
     * Index of the next value to read; it only moves forward, so each value is read at most once.
     */
    private int next;
    /**
     * Whether the last value read was null; false before any read.
     */
    private boolean wasNull;

    YasSQLDataStream(Object... values) {
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list and the write
        // methods add to it; with no arguments the list starts empty, ready for writeSQL.
        this.values = new ArrayList<Object>(Arrays.asList(values));
    }

    Object[] toArray() {
        return values.toArray();
    }

    private Object read() throws SQLException {
        // Reading past the last attribute raises NO_DATA; a readSQL that asks for more attributes
        // than the type has fails here.
        if (next >= values.size()) {
            throw SQLError.createSQLException("No more attributes to read", YasState.NO_DATA);
        }
        Object v = values.get(next++);
        // Set from the raw value before any conversion, so after readInt returns 0 for SQL NULL,
        // wasNull still tells it apart from a stored 0.
        wasNull = v == null;
        return v;
    }

    private <T> T read(Class<T> type) throws SQLException {
        Object v = read();
        // A null passes through, since type.cast(null) gives null; any other value of the wrong
        // class, such as a String met by readBlob, raises a conversion error naming both classes.
        if (v != null && !type.isInstance(v)) {
            throw SQLError.transformException(v.getClass().getName(), type.getSimpleName());
        }
        return type.cast(v);
    }

    private SQLException unsupported(String method) {
        return SQLError.createSQLFeatureNotSupportedException(getClass(), method);
    }

    // ---- SQLInput
    public String readString() throws SQLException { return TypeConverter.castToString(read(), Types.VARCHAR); }
    public boolean readBoolean() throws SQLException { Object v = read(); return v != null && TypeConverter.castToBoolean(v); }
    /**
     * Narrows the long without a range check: 300 read as a byte gives 44, its low eight bits.
     */
    public byte readByte() throws SQLException { return (byte) readLong(); }
    public short readShort() throws SQLException { return (short) readLong(); }
    public int readInt() throws SQLException { Object v = read(); return v == null ? 0 : TypeConverter.castToInt(v, Types.INTEGER); }
    public long readLong() throws SQLException { Object v = read(); return v == null ? 0 : TypeConverter.castToLong(v, Types.BIGINT); }
    /**
     * Narrows the double to float, so precision beyond float's is lost.
     */
    public float readFloat() throws SQLException { return (float) readDouble(); }
    public double readDouble() throws SQLException { Object v = read(); return v == null ? 0 : TypeConverter.castToDouble(v, Types.DOUBLE); }
    public BigDecimal readBigDecimal() throws SQLException { Object v = read(); return v == null ? null : TypeConverter.castToBigDecimal(v, -1, Types.NUMERIC); }
    public byte[] readBytes() throws SQLException { return read(byte[].class); }
    public Date readDate() throws SQLException { Object v = read(); return v == null ? null : TypeConverter.castToDate(v); }
    public Time readTime() throws SQLException { Object v = read(); return v == null ? null : TypeConverter.castToTime(v); }
    public Timestamp readTimestamp() throws SQLException { Object v = read(); return v == null ? null : TypeConverter.castToTimeStamp(v); }
    public Reader readCharacterStream() throws SQLException { String s = readString(); return s == null ? null : new StringReader(s); }
    /**
     * Encodes with US-ASCII, so each character outside ASCII becomes '?'.
     */
    public InputStream readAsciiStream() throws SQLException { String s = readString(); return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII)); }
    public InputStream readBinaryStream() throws SQLException { byte[] b = readBytes(); return b == null ? null : new ByteArrayInputStream(b); }
    /**
     * Gives the stored value as it is, with no conversion.
     */
    public Object readObject() throws SQLException { return read(); }
    public Ref readRef() throws SQLException { throw unsupported("readRef()"); }
    public Blob readBlob() throws SQLException { return read(Blob.class); }
    public Clob readClob() throws SQLException { return read(Clob.class); }
    public Array readArray() throws SQLException { return read(Array.class); }
    public boolean wasNull() { return wasNull; }
    public URL readURL() throws SQLException { throw unsupported("readURL()"); }
    public NClob readNClob() throws SQLException { return read(NClob.class); }
    public String readNString() throws SQLException { return readString(); }
    public SQLXML readSQLXML() throws SQLException { return read(SQLXML.class); }
    public RowId readRowId() throws SQLException { return read(RowId.class); }

    // ---- SQLOutput
    public void writeString(String x) { values.add(x); }
    public void writeBoolean(boolean x) { values.add(x); }
    public void writeByte(byte x) { values.add(x); }
    public void writeShort(short x) { values.add(x); }
    public void writeInt(int x) { values.add(x); }
    public void writeLong(long x) { values.add(x); }
    public void writeFloat(float x) { values.add(x); }
    public void writeDouble(double x) { values.add(x); }
    public void writeBigDecimal(BigDecimal x) { values.add(x); }
    public void writeBytes(byte[] x) { values.add(x); }
    public void writeDate(Date x) { values.add(x); }
    public void writeTime(Time x) { values.add(x); }
    public void writeTimestamp(Timestamp x) { values.add(x); }
    /**
     * Not supported, unlike the ASCII and binary streams, which are stored as the stream objects
     * without being read.
     */
    public void writeCharacterStream(Reader x) throws SQLException { throw unsupported("writeCharacterStream(Reader)"); }
    public void writeAsciiStream(InputStream x) { values.add(x); }
    public void writeBinaryStream(InputStream x) { values.add(x); }
    public void writeObject(SQLData x) { values.add(x); }
    public void writeRef(Ref x) throws SQLException { throw unsupported("writeRef(Ref)"); }
    public void writeBlob(Blob x) { values.add(x); }
    public void writeClob(Clob x) { values.add(x); }
    public void writeStruct(Struct x) { values.add(x); }
    public void writeArray(Array x) { values.add(x); }
    public void writeURL(URL x) throws SQLException { throw unsupported("writeURL(URL)"); }
    public void writeNString(String x) { values.add(x); }
    public void writeNClob(NClob x) { values.add(x); }
    public void writeRowId(RowId x) { values.add(x); }
    public void writeSQLXML(SQLXML x) { values.add(x); }
}
