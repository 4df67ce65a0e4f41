/*
 * Holds a date-time as a java.sql.Timestamp whose year is checked on construction. It supplies the
 * package helpers read and binary, which this class and YasonTime both use for the nine-byte form:
 * a type byte, then an eight-byte value converted by InternalTimeStamp.
 */
package com.velvano.json;

import com.velvano.protocol.InternalTimeStamp;
import com.velvano.util.ByteConverter;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * A date-time with microseconds: type byte then the 8-byte InternalTimeStamp TIMESTAMP value.
 */
public class YasonTimestamp extends AbstractYasonValue {
    private final Timestamp value;

    public static YasonTimestamp buildYasonValue(byte[] binaryData, int offset) {
        // Goes through the LocalDateTime constructor, so decoded values get the same year check as
        // new ones.
        return new YasonTimestamp(read(binaryData, offset));
    }

    /** The date-time (a TIME's on day one) of the 8-byte value after the type byte at offset. */
    static LocalDateTime read(byte[] binaryData, int offset) {
        return InternalTimeStamp.transValueToTimeStamp(ByteConverter.int8(binaryData, offset + 1)).toLocalDateTime();
    }

    static byte[] binary(YasonType type, long value) {
        // Nine bytes: one type byte plus the eight-byte value.
        byte[] b = new byte[9];
        b[0] = (byte) type.getValue();
        ByteConverter.int8(b, 1, value);
        return b;
    }

    public YasonTimestamp(LocalDateTime value) {
        checkYear(value.getYear());
        // Timestamp.valueOf keeps the nanoseconds and reads the fields in the default zone.
        this.value = Timestamp.valueOf(value);
    }

    public YasonTimestamp(Timestamp value) {
        checkYear(value);
        this.value = value;
    }

    @Override
    public YasonType getType() {
        return YasonType.YASON_TIMESTAMP;
    }

    @Override
    public Timestamp getValue() {
        return value;
    }

    @Override
    public String getString() {
        LocalDateTime dateTime = value.toLocalDateTime();
        // The date and the time are joined with 'T', and the time uses YasonTime's formatting,
        // including its rule for the fraction.
        return dateTime.toLocalDate() + "T" + new YasonTime(dateTime.toLocalTime()).getString();
    }

    @Override
    public String toString() {
        return "\"" + getString() + "\"";
    }

    @Override
    protected byte[] internalGetBinaryData() {
        InternalTimeStamp timestamp = new InternalTimeStamp();
        // Date and time are set from the milliseconds, and the fraction separately as
        // microseconds: nanos of 123456789 give a fraction of 123456, dropping the last three
        // digits.
        timestamp.setDateAndTime(value.getTime());
        timestamp.setFraction(value.getNanos() / 1000);
        return binary(getType(), InternalTimeStamp.transTimeStampToValue(timestamp));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Timestamp.equals also compares the nanoseconds, so two values that differ only below the
        // millisecond are not equal.
        return value.equals(((YasonTimestamp) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
