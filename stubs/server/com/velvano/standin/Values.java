/*
 * Part of the stand-in database server (see StandInServer, whose header lists the type mapping):
 * field descriptions and the encodings of values by type code, to and from pgjdbc.
 */
package com.velvano.standin;

import com.velvano.json.AbstractYasonValue;
import com.velvano.json.YasonArray;
import com.velvano.json.YasonFactory;
import com.velvano.json.YasonValue;
import com.velvano.protocol.BaseBuffer;
import com.velvano.util.ByteConverter;
import org.postgresql.core.Field;
import org.postgresql.jdbc.PgResultSetMetaData;
import org.postgresql.util.PGInterval;
import org.postgresql.util.PGobject;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

final class Values {
    /** Date-time values count microseconds from here (proleptic Gregorian, no zone). */
    private static final LocalDateTime ORIGIN = LocalDateTime.of(1, 1, 1, 0, 0);

    private Values() {
    }

    static int codeOf(String pgType) {
        switch (pgType == null ? "" : pgType) {
            case "bool": return 1;
            case "int2": case "smallserial": return 3;
            case "int4": case "serial": return 4;
            case "int8": case "bigserial": return 5;
            case "float4": return 10;
            case "float8": return 11;
            case "numeric": return 12;
            case "date": return 13;
            case "time": return 15;
            case "timestamp": return 16;
            case "timestamptz": return 17;
            case "interval": return 20;
            case "bpchar": return 24;
            case "text": return 29;
            case "bytea": return 30;
            case "tid": return 32;
            case "xml": return 35;
            case "json": case "jsonb": return 40;
            default: return 26;
        }
    }

    /**
     * The code of column i: a composite type is 36, an array 37 (of a pseudo-type, as record[],
     * 26); an interval declared YEAR, MONTH or YEAR TO MONTH (the fields its typmod holds) is 19,
     * any other 20.
     */
    static int codeOf(ResultSetMetaData md, int i) throws SQLException {
        String type = md.getColumnTypeName(i);
        if (md.getColumnType(i) == Types.STRUCT || md.getColumnType(i) == Types.ARRAY) {
            return Udts.code((Connection) pg(md, "connection"), oid(md, i));
        }
        if (!"interval".equals(type)) {
            return codeOf(type);
        }
        int mod = ((Field[]) pg(md, "fields"))[i - 1].getMod();
        return mod != -1 && (mod >>> 16 & ~6) == 0 ? 19 : 20; // fields YEAR 1 << 2, MONTH 1 << 1
    }

    /** What pgjdbc's metadata keeps to itself: its "fields" (type oid, typmod) or "connection". */
    private static Object pg(ResultSetMetaData md, String member) throws SQLException {
        try {
            java.lang.reflect.Field f = PgResultSetMetaData.class.getDeclaredField(member);
            f.setAccessible(true);
            return f.get(md.unwrap(PgResultSetMetaData.class));
        } catch (ReflectiveOperationException e) {
            throw new SQLException(e);
        }
    }

    /** The type oid of column i. */
    private static long oid(ResultSetMetaData md, int i) throws SQLException {
        return Integer.toUnsignedLong(((Field[]) pg(md, "fields"))[i - 1].getOID());
    }

    static void field(BaseBuffer out, String name, String table, String typeName, int code, int precision,
                      int scale, int nullable, boolean autoIncrement) {
        out.writeString(name);
        out.writeString(table);
        out.writeString(typeName);
        out.writeInt(code);
        out.writeInt(precision);
        out.writeInt(scale);
        out.writeByte((byte) nullable); // ResultSetMetaData's columnNoNulls 0, columnNullable 1, unknown 2
        out.writeByte((byte) (autoIncrement ? 1 : 0));
    }

    static int field(BaseBuffer out, ResultSetMetaData md, int i) throws SQLException {
        String type = md.getColumnTypeName(i);
        String table = md.getTableName(i);
        int code = codeOf(md, i);
        if (code == 36 || code == 37) {
            type = Udts.name((Connection) pg(md, "connection"), oid(md, i));
        }
        field(out, md.getColumnLabel(i), table == null || table.isEmpty() ? null : table, type, code,
                md.getPrecision(i), md.getScale(i), md.isNullable(i), md.isAutoIncrement(i));
        return code;
    }

    /** int16 count and the fields of the columns (none for null); returns their type codes. */
    static int[] columns(BaseBuffer out, ResultSetMetaData md) throws SQLException {
        int[] codes = new int[md == null ? 0 : md.getColumnCount()];
        out.writeShort(codes.length);
        for (int i = 0; i < codes.length; i++) {
            codes[i] = field(out, md, i + 1);
        }
        return codes;
    }

    /** A value item: its length and bytes, -1 for SQL NULL. */
    static void write(BaseBuffer out, byte[] value) {
        out.writeInt(value == null ? -1 : value.length);
        if (value != null) {
            out.writeBytes(value);
        }
    }

    /**
     * Column i of the current row encoded as the type code says; null for SQL NULL. A CLOB, BLOB
     * or JSON value is a new LOB of the session.
     */
    static byte[] encode(ResultSet rs, int i, int code, Lobs lobs) throws SQLException {
        Object v;
        switch (code) {
            case 13: v = rs.getObject(i, LocalDate.class); break;
            case 15: v = rs.getObject(i, LocalTime.class); break;
            case 16: v = rs.getObject(i, LocalDateTime.class); break;
            case 17: v = rs.getObject(i, OffsetDateTime.class); break;
            case 24: case 26: case 32: case 35: v = rs.getString(i); break;
            case 36: case 37:
                return Udts.encode((Connection) pg(rs.getMetaData(), "connection"), oid(rs.getMetaData(), i), rs.getString(i), lobs);
            default: v = rs.getObject(i); // numbers, intervals, text, bytea, json
        }
        return encode(v, code, lobs);
    }

    /**
     * A value encoded as the type code says (dates and times as java.time values); null for SQL
     * NULL.
     */
    static byte[] encode(Object v, int code, Lobs lobs) throws SQLException {
        if (v == null) {
            return null;
        }
        BaseBuffer b = new BaseBuffer(16, StandInServer.UTF8);
        switch (code) {
            case 1: b.writeByte((byte) ((Boolean) v ? 1 : 0)); break;
            case 2: b.writeByte(((Number) v).byteValue()); break;
            case 3: b.writeShort(((Number) v).shortValue()); break;
            case 4: b.writeInt(((Number) v).intValue()); break;
            case 5: b.writeLong(((Number) v).longValue()); break;
            case 10: b.writeInt(Float.floatToIntBits(((Number) v).floatValue())); break;
            case 11: b.writeLong(Double.doubleToLongBits(((Number) v).doubleValue())); break;
            case 12:
                byte[] n = new byte[ByteConverter.MAX_DECIMAL_BYTES];
                b.writeBytes(n, 0, ByteConverter.bigDecimalToBytes(n, 0, (BigDecimal) v));
                break;
            case 13: b.writeLong(micros(((LocalDate) v).atStartOfDay())); break;
            case 15: b.writeLong(((LocalTime) v).toNanoOfDay() / 1000); break;
            case 16: b.writeLong(micros((LocalDateTime) v)); break;
            case 17:
                OffsetDateTime tz = (OffsetDateTime) v;
                b.writeLong(micros(tz.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime()));
                b.writeShort(tz.getOffset().getTotalSeconds() / 60);
                break;
            case 19: b.writeInt(((PGInterval) v).getYears() * 12 + ((PGInterval) v).getMonths()); break;
            case 20: b.writeLong(micros((PGInterval) v)); break;
            case 28: case 31: b.writeBytes((byte[]) v); break;
            case 29: return lobs.create(false, v.toString().getBytes(StandInServer.UTF8));
            case 30: return lobs.create(true, (byte[]) v);
            case 40: // PostgreSQL's JSON text as binary Yason; the parser takes arrays, so a scalar goes in one
                YasonValue json = new YasonFactory().createJsonTextValue(new StringReader("[" + v + "]"));
                return lobs.create(true, ((YasonArray) json).get(0).getBinaryData());
            default: b.writeBytes((v instanceof SQLXML ? ((SQLXML) v).getString() : v.toString()).getBytes(StandInServer.UTF8));
        }
        return Arrays.copyOf(b.getBuffer(), b.getPostion());
    }

    /**
     * Binds parameter i from the value the driver sent with the type code (null: SQL NULL): a LOB
     * by its content, JSON as the text of its binary Yason, intervals, XML and UDTs typed.
     */
    static void bind(PreparedStatement ps, int i, int code, byte[] v, Lobs lobs) throws SQLException {
        if (v == null) {
            ps.setNull(i, sqlType(code));
        } else {
            ps.setObject(i, code >= 36 && code <= 38 ? Udts.bind(ps.getConnection(), v, lobs) : value(code, v, lobs));
        }
    }

    /** The value of a type code as bind gives it to pgjdbc. */
    static Object value(int code, byte[] v, Lobs lobs) throws SQLException {
        switch (code) {
            case 1: return v[0] != 0;
            case 2: return v[0];
            case 3: return ByteConverter.int2(v, 0);
            case 4: return ByteConverter.int4(v, 0);
            case 5: return ByteConverter.int8(v, 0);
            case 10: return ByteConverter.float4(v, 0);
            case 11: return ByteConverter.float8(v, 0);
            case 12: return ByteConverter.toBigDecimal(v, 0);
            case 13: return dateTime(v).toLocalDate();
            case 15: return LocalTime.ofNanoOfDay(ByteConverter.int8(v, 0) * 1000);
            case 16: return dateTime(v);
            case 19: return typed("interval", ByteConverter.int4(v, 0) + " months");
            case 20: return typed("interval", ByteConverter.int8(v, 0) + " microseconds");
            case 28: return v;
            case 29: return new String(lobs.content(v), StandInServer.UTF8);
            case 30: return lobs.content(v);
            case 32: return typed("tid", new String(v, StandInServer.UTF8)); // a ROWID, as "?::tid"
            case 35: return typed("xml", new String(v, StandInServer.UTF8));
            case 40: return typed("jsonb", AbstractYasonValue.buildYasonValue(lobs.content(v), 0).toString());
            default: return new String(v, StandInServer.UTF8); // 24 CHAR, 26 VARCHAR
        }
    }

    static int sqlType(int code) {
        switch (code) {
            case 1: return Types.BOOLEAN;
            case 2: return Types.TINYINT;
            case 3: return Types.SMALLINT;
            case 4: return Types.INTEGER;
            case 5: return Types.BIGINT;
            case 10: return Types.REAL;
            case 11: return Types.DOUBLE;
            case 12: return Types.NUMERIC;
            case 13: return Types.DATE;
            case 15: return Types.TIME;
            case 16: return Types.TIMESTAMP;
            case 17: return Types.TIMESTAMP_WITH_TIMEZONE;
            case 24: return Types.CHAR;
            case 19: case 20: case 40: return Types.OTHER;
            case 28: case 30: case 31: return Types.VARBINARY;
            case 35: return Types.SQLXML;
            case 39: return Types.REF_CURSOR;
            default: return Types.VARCHAR; // untyped with stringtype=unspecified
        }
    }

    /** A value of the PostgreSQL type given as text ("?::type"). */
    static PGobject typed(String type, String text) throws SQLException {
        PGobject o = new PGobject();
        o.setType(type);
        o.setValue(text);
        return o;
    }

    /** An interval's microseconds, a month counted as 30 days (as justify_days does). */
    private static long micros(PGInterval p) {
        long days = (p.getYears() * 12L + p.getMonths()) * 30 + p.getDays();
        return ((days * 24 + p.getHours()) * 60 + p.getMinutes()) * 60000000L + p.getWholeSeconds() * 1000000L
                + p.getMicroSeconds();
    }

    private static long micros(LocalDateTime t) {
        return ChronoUnit.MICROS.between(ORIGIN, t);
    }

    private static LocalDateTime dateTime(byte[] v) {
        return ORIGIN.plus(ByteConverter.int8(v, 0), ChronoUnit.MICROS);
    }
}
