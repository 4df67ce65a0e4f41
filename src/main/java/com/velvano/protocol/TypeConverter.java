/*
 * Each castTo method checks the runtime class of the value in a fixed order and takes the first
 * branch that matches. The integer and decimal paths go through toDecimal, and the date-time ones
 * parse text with the java.sql valueOf methods or LocalTime.parse. Every refusal ends in fail,
 * including a parse error caught along the way, and fail names the value's class and the JDBCType
 * name of the target.
 */
package com.velvano.protocol;

import com.velvano.jdbc.exception.SQLError;
import com.velvano.util.YasTime;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Converts a Java value to the Java form of a SQL type, as setObject and the getters of the value
 * accessors need it. A value that can't be converted throws SQLError.transformException; sqlType
 * (a java.sql.Types code) names the target in that error.
 */
public final class TypeConverter {
    /**
     * The accepted boolean words, compared after trimming and lowercasing in Locale.ROOT; a string
     * in neither list is refused.
     */
    private static final List<String> TRUE = Arrays.asList("1", "true", "t", "yes", "y", "on");
    private static final List<String> FALSE = Arrays.asList("0", "false", "f", "no", "n", "off");

    private TypeConverter() {
    }

    /** Text of any value but binary data, streams and LOBs; a BigDecimal without exponent. */
    public static String castToString(Object value, int sqlType) throws SQLException {
        // Null is returned as null only here; the numeric, boolean and date-time casts refuse it.
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        // Binary and streaming values have no text form here, so they are refused rather than
        // falling back to their toString.
        if (value instanceof byte[] || value instanceof InputStream || value instanceof Reader
                || value instanceof Blob || value instanceof Clob) {
            throw fail(value, sqlType);
        }
        return value.toString();
    }

    /** Fractions are cut toward zero; a value out of the int range is refused. */
    public static int castToInt(Object value, int sqlType) throws SQLException {
        // Goes through castToLong, so 3.9 gives 3 and -3.9 gives -3; 3000000000 passes castToLong
        // but fails the range check.
        long v = castToLong(value, sqlType);
        if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) {
            throw fail(value, sqlType);
        }
        return (int) v;
    }

    public static long castToLong(Object value, int sqlType) throws SQLException {
        // The integral boxes convert directly. Other values, Double and text included, are cut by
        // toDecimal and setScale(0, DOWN), so "12.7" gives 12.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        try {
            // longValueExact throws for a value beyond the long range, such as 1E+19, and that
            // becomes the conversion error.
            return toDecimal(value, sqlType).setScale(0, RoundingMode.DOWN).longValueExact();
        } catch (ArithmeticException e) {
            throw fail(value, sqlType);
        }
    }

    public static float castToFloat(Object value, int sqlType) throws SQLException {
        // Narrowed from double by a cast, so precision is rounded and a magnitude beyond the float
        // range becomes infinity.
        return (float) castToDouble(value, sqlType);
    }

    public static double castToDouble(Object value, int sqlType) throws SQLException {
        // Any Number, BigDecimal included, uses doubleValue, so large or very precise decimals
        // round to the nearest double.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                // parseDouble also accepts text such as NaN, Infinity and 1e3; toDecimal would
                // refuse the first two.
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                throw fail(value, sqlType);
            }
        }
        // Only a Boolean leaves toDecimal with a result here (1.0 or 0.0); any other class fails
        // inside it.
        return toDecimal(value, sqlType).doubleValue();
    }

    /**
     * @param scale the scale to round to (half up), or -1 to keep the value's own
     */
    public static BigDecimal castToBigDecimal(Object value, int scale, int sqlType) throws SQLException {
        BigDecimal d = toDecimal(value, sqlType);
        // Rounds half up, away from zero: 2.345 at scale 2 gives 2.35, and -2.345 gives -2.35.
        return scale < 0 ? d : d.setScale(scale, RoundingMode.HALF_UP);
    }

    /** A number is true unless 0; text takes 1/0, true/false, t/f, yes/no, y/n, on/off. */
    public static boolean castToBoolean(Object value) throws SQLException {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Routed through toDecimal so that 0.0, 0L and a BigDecimal of 0.00 all count as zero
            // by signum; a Float or Double NaN fails there.
            return toDecimal(value, Types.BOOLEAN).signum() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim().toLowerCase(Locale.ROOT);
            // Once the word is known to be in one of the lists, membership in TRUE decides the
            // result.
            if (TRUE.contains(s) || FALSE.contains(s)) {
                return TRUE.contains(s);
            }
        }
        // Reached by unknown words, by null and by any other class.
        throw fail(value, Types.BOOLEAN);
    }

    /** A timestamp (or text with a time) gives its date in the default time zone. */
    public static Date castToDate(Object value) throws SQLException {
        try {
            if (value instanceof Date) {
                return (Date) value;
            }
            // Timestamp is a java.util.Date subclass, so it is tested before the generic branch,
            // which would keep the time of day in the millisecond value.
            if (value instanceof Timestamp) {
                return Date.valueOf(((Timestamp) value).toLocalDateTime().toLocalDate());
            }
            if (value instanceof java.util.Date) {
                // A plain java.util.Date keeps its whole millisecond value, time of day included.
                return new Date(((java.util.Date) value).getTime());
            }
            if (value instanceof LocalDate) {
                return Date.valueOf((LocalDate) value);
            }
            if (value instanceof LocalDateTime) {
                return Date.valueOf(((LocalDateTime) value).toLocalDate());
            }
            if (value instanceof String) {
                String s = ((String) value).trim();
                // Text longer than ten characters, such as yyyy-mm-dd hh:mm:ss, is taken as a
                // timestamp and cut to its date by the Timestamp branch; shorter text must suit
                // Date.valueOf.
                return s.length() > 10 ? castToDate(Timestamp.valueOf(s)) : Date.valueOf(s);
            }
        } catch (IllegalArgumentException e) {
            // falls through to the conversion error
        }
        // Both parse failures and classes that match no branch, null included, end here.
        throw fail(value, Types.DATE);
    }

    /** Keeps the nanoseconds of a timestamp, a LocalTime or text in a YasTime. */
    public static Time castToTime(Object value) throws SQLException {
        try {
            if (value instanceof Time) {
                return (Time) value;
            }
            if (value instanceof Timestamp) {
                // Tested before java.util.Date so that the nanoseconds of a Timestamp survive
                // through toTime.
                return toTime(((Timestamp) value).toLocalDateTime().toLocalTime());
            }
            if (value instanceof java.util.Date) {
                // Gives millisecond precision only, and the date part stays in the Time's
                // millisecond value.
                return new Time(((java.util.Date) value).getTime());
            }
            if (value instanceof LocalTime) {
                return toTime((LocalTime) value);
            }
            if (value instanceof LocalDateTime) {
                return toTime(((LocalDateTime) value).toLocalTime());
            }
            if (value instanceof String) {
                // LocalTime.parse takes ISO text such as 10:15 or 10:15:30.123456789; its parse
                // exception is a DateTimeException and is caught below.
                return toTime(LocalTime.parse(((String) value).trim()));
            }
        } catch (DateTimeException e) {
            // falls through to the conversion error
        }
        throw fail(value, Types.TIME);
    }

    public static Timestamp castToTimeStamp(Object value) throws SQLException {
        try {
            if (value instanceof Timestamp) {
                return (Timestamp) value;
            }
            if (value instanceof java.util.Date) {
                return new Timestamp(((java.util.Date) value).getTime());
            }
            if (value instanceof LocalDateTime) {
                return Timestamp.valueOf((LocalDateTime) value);
            }
            if (value instanceof LocalDate) {
                return Timestamp.valueOf(((LocalDate) value).atStartOfDay());
            }
            if (value instanceof OffsetDateTime) {
                // Keeps the instant, so the resulting Timestamp shows that moment in the default
                // zone, whatever the offset was.
                return Timestamp.from(((OffsetDateTime) value).toInstant());
            }
            if (value instanceof String) {
                String s = ((String) value).trim();
                // Short text is a date alone and becomes midnight in the default zone; longer text
                // must match Timestamp.valueOf's yyyy-mm-dd hh:mm:ss[.f...].
                return s.length() > 10 ? Timestamp.valueOf(s) : new Timestamp(Date.valueOf(s).getTime());
            }
        } catch (IllegalArgumentException e) {
            // falls through to the conversion error
        }
        throw fail(value, Types.TIMESTAMP);
    }

    private static Time toTime(LocalTime t) {
        // Time.valueOf drops the fraction, so the milliseconds are added back and the full
        // nanosecond count goes to YasTime: for 10:00:00.123456789, 123 ms are added and 123456789
        // is passed.
        return new YasTime(Time.valueOf(t).getTime() + t.getNano() / 1000000, t.getNano());
    }

    private static BigDecimal toDecimal(Object value, int sqlType) throws SQLException {
        try {
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            if (value instanceof BigInteger) {
                return new BigDecimal((BigInteger) value);
            }
            // the shortest decimal text, so 1.1f gives 1.1; NaN and infinities are refused
            if (value instanceof Float || value instanceof Double) {
                return new BigDecimal(value.toString());
            }
            if (value instanceof Number) {
                // Other Number classes go through longValue, which drops any fraction such a class
                // holds.
                return BigDecimal.valueOf(((Number) value).longValue());
            }
            if (value instanceof String) {
                // Parses plain and exponent text after trimming, so " 1.5E3 " gives 1.5E+3; empty
                // or malformed text throws NumberFormatException, which is caught below.
                return new BigDecimal(((String) value).trim());
            }
            if (value instanceof Boolean) {
                return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
            }
        } catch (NumberFormatException e) {
            // falls through to the conversion error
        }
        throw fail(value, sqlType);
    }

    private static SQLException fail(Object value, int sqlType) {
        String to;
        try {
            // JDBCType.valueOf rejects a code that has no JDBCType constant, so the raw number is
            // printed instead.
            to = JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException e) {
            to = String.valueOf(sqlType);
        }
        // The source named is the value's runtime class, or the word null.
        return SQLError.transformException(value == null ? "null" : value.getClass().getName(), to);
    }
}
