package com.velvano.protocol.accessor;

import com.velvano.util.ByteConverter;

import java.time.Duration;
import java.time.Period;
import java.time.temporal.ChronoUnit;

/**
 * BOOLEAN (1 byte 0/1), TINYINT, SMALLINT, INTEGER, BIGINT, FLOAT, DOUBLE and NUMBER, and the
 * intervals: YEAR TO MONTH (int32 months) a Period, DAY TO SECOND (int64 microseconds) a Duration.
 * getObject gives an interval as its ISO-8601 text (YasType's String), getObject(Period.class or
 * Duration.class) the value.
 */
class NumericAccessor extends Accessor {

    NumericAccessor(int typeCode) {
        super(typeCode);
    }

    @Override
    public Object getValue(byte[] b, int off, int size) {
        switch (typeCode) {
            case 1:
                // Any nonzero byte is true, not only 1.
                return b[off] != 0;
            case 2:
                return b[off];
            case 3:
                return ByteConverter.int2(b, off);
            case 4:
                return ByteConverter.int4(b, off);
            case 5:
                return ByteConverter.int8(b, off);
            case 10:
                return ByteConverter.float4(b, off);
            case 11:
                return ByteConverter.float8(b, off);
            case 19:
                // normalized() folds whole years out of the months: 14 gives P1Y2M, -14 gives
                // P-1Y-2M.
                return Period.ofMonths(ByteConverter.int4(b, off)).normalized();
            case 20:
                // The wire value counts microseconds: 1500000 gives PT1.5S.
                return Duration.of(ByteConverter.int8(b, off), ChronoUnit.MICROS);
            default:
                // NUMBER and every code not listed above decode as a NUMBER.
                return ByteConverter.toBigDecimal(b, off);
        }
    }

    /** TINYINT and SMALLINT come back as Integer, as JDBC maps them. */
    @Override
    public Object getObject(byte[] bytes) {
        Object v = getValue(bytes, 0, bytes.length);
        if (v instanceof Period || v instanceof Duration) {
            // An interval comes back as its ISO-8601 text, such as "P1Y2M" or "PT1.5S".
            return v.toString();
        }
        return v instanceof Byte || v instanceof Short ? ((Number) v).intValue() : v;
    }
}
