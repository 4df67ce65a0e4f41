/*
 * Each constant pairs a server type code with a java.sql.Types code and the Java class that
 * getObject returns; YasTypes and YasResultSetMetaData read these fields. Codes are unique but not
 * contiguous. Some JDBC codes are shared: TIMESTAMP and TIMESTAMP_WITH_LOCAL_TIME_ZONE both map to
 * Types.TIMESTAMP, and ARRAY and TABLE both map to Types.ARRAY. A reverse lookup by JDBC code
 * therefore finds the constant declared first.
 */
package com.velvano.jdbc;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * The database's types: the one table of type codes, with the java.sql.Types code each maps to
 * and the class getObject returns for it. The vendor type number is the type code.
 */
public enum YasType implements SQLType {
    BOOLEAN(1, Types.BOOLEAN, Boolean.class),
    TINYINT(2, Types.TINYINT, Integer.class),
    SMALLINT(3, Types.SMALLINT, Integer.class),
    INTEGER(4, Types.INTEGER, Integer.class),
    BIGINT(5, Types.BIGINT, Long.class),
    FLOAT(10, Types.REAL, Float.class),
    DOUBLE(11, Types.DOUBLE, Double.class),
    NUMBER(12, Types.NUMERIC, BigDecimal.class),
    DATE(13, Types.DATE, Date.class),
    TIME(15, Types.TIME, Time.class),
    TIMESTAMP(16, Types.TIMESTAMP, Timestamp.class),
    TIMESTAMP_WITH_TIME_ZONE(17, Types.TIMESTAMP_WITH_TIMEZONE, Timestamp.class),
    /**
     * Shares Types.TIMESTAMP with TIMESTAMP, so YasTypes.getYasType(Types.TIMESTAMP) returns 16,
     * never 18.
     */
    TIMESTAMP_WITH_LOCAL_TIME_ZONE(18, Types.TIMESTAMP, Timestamp.class),
    INTERVAL_YEAR_TO_MONTH(19, 3001, String.class),
    INTERVAL_DAY_TO_SECOND(20, 3002, String.class),
    CHAR(24, Types.CHAR, String.class),
    NCHAR(25, Types.NCHAR, String.class),
    VARCHAR(26, Types.VARCHAR, String.class),
    NVARCHAR(27, Types.NVARCHAR, String.class),
    BINARY(28, Types.BINARY, byte[].class),
    CLOB(29, Types.CLOB, Clob.class),
    BLOB(30, Types.BLOB, Blob.class),
    VARBINARY(31, Types.VARBINARY, byte[].class),
    ROWID(32, Types.ROWID, RowId.class),
    OBJECT(34, Types.JAVA_OBJECT, Object.class),
    XML(35, Types.SQLXML, SQLXML.class),
    STRUCT(36, Types.STRUCT, Struct.class),
    ARRAY(37, Types.ARRAY, Array.class),
    /**
     * Shares Types.ARRAY with ARRAY, so a reverse lookup of Types.ARRAY yields ARRAY's code 37.
     */
    TABLE(38, Types.ARRAY, Array.class),
    CURSOR(39, 3008, ResultSet.class),
    JSON(40, 3009, Object.class);

    /**
     * The server's number for the type, unique across the constants and also returned as the
     * vendor type number.
     */
    final int code;
    final int sqlType;
    final Class<?> javaClass;

    YasType(int code, int sqlType, Class<?> javaClass) {
        this.code = code;
        this.sqlType = sqlType;
        this.javaClass = javaClass;
    }

    /** The type of a code, null for an unknown code. */
    public static YasType of(int code) {
        // A linear scan over all 31 constants: of(12) returns NUMBER, while of(14) returns null
        // because no constant has code 14.
        for (YasType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String getName() {
        // Underscores become spaces, so TIMESTAMP_WITH_TIME_ZONE reads as "TIMESTAMP WITH TIME
        // ZONE".
        return name().replace('_', ' ');
    }

    @Override
    public String getVendor() {
        // The same vendor string for every constant.
        return "com.velvano";
    }

    @Override
    public Integer getVendorTypeNumber() {
        return code;
    }
}
