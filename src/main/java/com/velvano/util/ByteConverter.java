package com.velvano.util;

import com.velvano.exception.YasState;
import com.velvano.jdbc.exception.SQLError;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

/**
 * Reads and writes numbers in byte arrays, little-endian, as the wire protocol and the binary
 * JSON form store them.
 * <p>
 * A NUMBER takes at most {@link #MAX_DECIMAL_BYTES} bytes: one signed byte of scale, one byte
 * holding n, then the unscaled value in n bytes of little-endian two's complement (n at most 16).
 */
public final class ByteConverter {
    public static final int MAX_DECIMAL_BYTES = 18;

    public static short int2(byte[] b, int off) {
        // Little-endian: the bytes 0x34, 0x12 give 0x1234.
        return (short) ((b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8);
    }

    public static int uint2(byte[] b, int off) {
        // The bytes 0xFF, 0xFF give 65535 here but -1 from int2.
        return int2(b, off) & 0xFFFF;
    }

    public static int int4(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    public static long int8(byte[] b, int off) {
        // The mask keeps the low half's sign bit from filling the high 32 bits.
        return (int4(b, off) & 0xFFFFFFFFL) | (long) int4(b, off + 4) << 32;
    }

    public static float float4(byte[] b, int off) {
        return Float.intBitsToFloat(int4(b, off));
    }

    public static double float8(byte[] b, int off) {
        return Double.longBitsToDouble(int8(b, off));
    }

    public static void int2(byte[] b, int off, int value) {
        b[off] = (byte) value;
        // Only the low 16 bits of value are written.
        b[off + 1] = (byte) (value >> 8);
    }

    public static void int4(byte[] b, int off, int value) {
        int2(b, off, value);
        int2(b, off + 2, value >> 16);
    }

    public static void int8(byte[] b, int off, long value) {
        int4(b, off, (int) value);
        int4(b, off + 4, (int) (value >> 32));
    }

    public static void float4(byte[] b, int off, float value) {
        int4(b, off, Float.floatToIntBits(value));
    }

    public static void float8(byte[] b, int off, double value) {
        int8(b, off, Double.doubleToLongBits(value));
    }

    /**
     * Writes the value at off and returns the number of bytes written; a scale outside a signed
     * byte or an unscaled value of more than 16 bytes can't be held.
     */
    public static int bigDecimalToBytes(byte[] b, int off, BigDecimal value) throws SQLException {
        // toByteArray is big-endian minimal two's complement with a sign bit: 255 takes two bytes,
        // 00 FF.
        byte[] unscaled = value.unscaledValue().toByteArray();
        if (value.scale() < Byte.MIN_VALUE || value.scale() > Byte.MAX_VALUE
                || unscaled.length > MAX_DECIMAL_BYTES - 2) {
            throw SQLError.createSQLException(Messages.get("Numeric value out of range: {0}", value),
                    YasState.DATA_ERROR);
        }
        b[off] = (byte) value.scale();
        b[off + 1] = (byte) unscaled.length;
        for (int i = 0; i < unscaled.length; i++) {
            // Reversed into little-endian. For example, 1.23 (scale 2, unscaled 123) is written as
            // 02 01 7B, and 3 is returned.
            b[off + 2 + i] = unscaled[unscaled.length - 1 - i];
        }
        return unscaled.length + 2;
    }

    public static BigDecimal toBigDecimal(byte[] b, int off) {
        byte[] unscaled = new byte[b[off + 1]];
        for (int i = 0; i < unscaled.length; i++) {
            // Back to big-endian for BigInteger. bigDecimalToBytes always writes n of at least 1,
            // and BigInteger rejects an empty array.
            unscaled[i] = b[off + 1 + unscaled.length - i];
        }
        // The scale is a signed byte, -128 to 127.
        return new BigDecimal(new BigInteger(unscaled), b[off]);
    }
}
