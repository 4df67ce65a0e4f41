package com.velvano.protocol.accessor;

import com.velvano.Session;
import com.velvano.core.DataType;
import com.velvano.jdbc.YasConnection;
import com.velvano.jdbc.exception.SQLError;
import com.velvano.protocol.TypeConverter;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;

/**
 * Decodes the values of one type code (encodings in SessionImpl). The getters take a whole
 * non-null value; the conversions between types go through TypeConverter from the value getObject
 * gives, so a subclass decodes and the rest follows. A getter the type can't serve throws
 * SQLError.transformException.
 */
public abstract class Accessor {
    protected final int typeCode;

    protected Accessor(int typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * The value at off, size bytes long, as the natural Java class of the type (as array elements
     * hold it: Byte for TINYINT, Short for SMALLINT...).
     */
    public abstract Object getValue(byte[] bytes, int off, int size) throws SQLException;

    /** The value as ResultSet.getObject returns it. */
    public Object getObject(byte[] bytes) throws SQLException {
        // The whole array is one value.
        return getValue(bytes, 0, bytes.length);
    }

    public String getString(byte[] bytes) throws SQLException {
        return TypeConverter.castToString(getObject(bytes), Types.VARCHAR);
    }

    public boolean getBoolean(byte[] bytes) throws SQLException {
        return TypeConverter.castToBoolean(getObject(bytes));
    }

    public byte getByte(byte[] bytes) throws SQLException {
        // Goes through getInt, so the int range is checked first, then the byte range: 200 fails
        // naming byte.
        return (byte) narrow(getInt(bytes), Byte.MIN_VALUE, Byte.MAX_VALUE, "byte");
    }

    public short getShort(byte[] bytes) throws SQLException {
        return (short) narrow(getInt(bytes), Short.MIN_VALUE, Short.MAX_VALUE, "short");
    }

    public int getInt(byte[] bytes) throws SQLException {
        return TypeConverter.castToInt(getObject(bytes), Types.INTEGER);
    }

    public long getLong(byte[] bytes) throws SQLException {
        return TypeConverter.castToLong(getObject(bytes), Types.BIGINT);
    }

    public float getFloat(byte[] bytes) throws SQLException {
        return TypeConverter.castToFloat(getObject(bytes), Types.REAL);
    }

    public double getDouble(byte[] bytes) throws SQLException {
        return TypeConverter.castToDouble(getObject(bytes), Types.DOUBLE);
    }

    public BigDecimal getBigDecimal(byte[] bytes) throws SQLException {
        return TypeConverter.castToBigDecimal(getObject(bytes), -1, Types.NUMERIC);
    }

    public byte[] getBytes(byte[] bytes) throws SQLException {
        // No type has a default byte form; the binary and LOB accessors override this.
        throw fail("byte[]");
    }

    /** The calendar (null: the default time zone) places a value that has no zone of its own. */
    public Date getDate(byte[] bytes, Calendar cal) throws SQLException {
        // The base ignores cal; only DateTimeAccessor places values with it.
        return TypeConverter.castToDate(getObject(bytes));
    }

    public Time getTime(byte[] bytes, Calendar cal) throws SQLException {
        return TypeConverter.castToTime(getObject(bytes));
    }

    public Timestamp getTimestamp(byte[] bytes, Calendar cal) throws SQLException {
        return TypeConverter.castToTimeStamp(getObject(bytes));
    }

    public Blob getBlob(byte[] bytes, Session session) throws SQLException {
        throw fail("Blob");
    }

    public Clob getClob(byte[] bytes, Session session) throws SQLException {
        throw fail("Clob");
    }

    public NClob getNClob(byte[] bytes, Session session) throws SQLException {
        throw fail("NClob");
    }

    public ResultSet getCursor(byte[] bytes, YasConnection connection) throws SQLException {
        throw fail("ResultSet");
    }

    public RowId getRowId(byte[] bytes) throws SQLException {
        throw fail("RowId");
    }

    public SQLXML getSQLXML(byte[] bytes) throws SQLException {
        throw fail("SQLXML");
    }

    /**
     * getObject(int, Class): the getter matching the class, else getObject's value or the natural
     * one of getValue (a Period of an interval) if it is one.
     */
    public Object getObject(byte[] bytes, Class<?> type, Connection connection) throws SQLException {
        // Only exact classes match; any other class takes the generic path at the end.
        if (type == String.class) {
            return getString(bytes);
        } else if (type == Integer.class) {
            return getInt(bytes);
        } else if (type == Long.class) {
            return getLong(bytes);
        } else if (type == Short.class) {
            return getShort(bytes);
        } else if (type == Byte.class) {
            return getByte(bytes);
        } else if (type == Boolean.class) {
            return getBoolean(bytes);
        } else if (type == Float.class) {
            return getFloat(bytes);
        } else if (type == Double.class) {
            return getDouble(bytes);
        } else if (type == BigDecimal.class) {
            return getBigDecimal(bytes);
        } else if (type == byte[].class) {
            return getBytes(bytes);
        } else if (type == Date.class) {
            return getDate(bytes, null);
        } else if (type == Time.class) {
            return getTime(bytes, null);
        } else if (type == Timestamp.class) {
            return getTimestamp(bytes, null);
        } else if (type == LocalDate.class) {
            // These go through the java.sql value in the default time zone.
            return getDate(bytes, null).toLocalDate();
        } else if (type == LocalTime.class) {
            return getTime(bytes, null).toLocalTime();
        } else if (type == LocalDateTime.class) {
            return getTimestamp(bytes, null).toLocalDateTime();
        }
        // getObject and getValue can differ: for a ROWID, getObject gives a YasRowID and getValue
        // a String. Either is accepted if it is an instance of type.
        Object value = getObject(bytes);
        if (!type.isInstance(value)) {
            value = getValue(bytes, 0, bytes.length);
        }
        if (type.isInstance(value)) {
            return value;
        }
        throw fail(type.getName());
    }

    protected SQLException fail(String toType) {
        // The error names this accessor's SQL type as the source.
        return SQLError.transformException(DataType.getTypeName(typeCode), toType);
    }

    private int narrow(int value, int min, int max, String toType) throws SQLException {
        if (value < min || value > max) {
            throw fail(toType);
        }
        return value;
    }
}
