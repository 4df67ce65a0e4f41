/*
 * Holds a time of day as a LocalTime. It reuses YasonTimestamp's helpers for the nine-byte binary
 * form, writing the microseconds of the day. Conversions to and from java.sql.Time go through the
 * default zone and keep only milliseconds.
 */
package com.velvano.json;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalTime;

/**
 * A time of day with microseconds: type byte then the 8-byte InternalTimeStamp TIME value.
 */
public class YasonTime extends AbstractYasonValue {
    private final LocalTime value;

    public static YasonTime buildYasonValue(byte[] binaryData, int offset) {
        // Decodes through the shared timestamp reader and keeps only the time of day.
        return new YasonTime(YasonTimestamp.read(binaryData, offset).toLocalTime());
    }

    /**
     * Takes the time of day of the value's milliseconds in the default zone.
     */
    public YasonTime(Time value) {
        // Routed through Timestamp so the milliseconds of the Time are turned into a local
        // date-time and the date part can be dropped.
        this.value = new Timestamp(value.getTime()).toLocalDateTime().toLocalTime();
    }

    public YasonTime(LocalTime value) {
        this.value = value;
    }

    @Override
    public YasonType getType() {
        return YasonType.YASON_TIME;
    }

    /**
     * A java.sql.Time on 1970-01-01, to the millisecond.
     */
    @Override
    public Time getValue() {
        // Time.valueOf drops the fraction, so the milliseconds are added back: 10:00:00.123456
        // gains 123 ms, and the remaining 456 µs are lost.
        return new Time(Time.valueOf(value).getTime() + value.getNano() / 1_000_000);
    }

    public LocalTime getLocalTime() {
        return value;
    }

    @Override
    public String getString() {
        // The fraction comes from the parent's getNanoStr; when it is empty, no dot is written.
        String fraction = getNanoStr(value.getNano());
        return String.format("%02d:%02d:%02d", value.getHour(), value.getMinute(), value.getSecond())
                + (fraction.isEmpty() ? "" : "." + fraction);
    }

    @Override
    public String toString() {
        return "\"" + getString() + "\"";
    }

    @Override
    protected byte[] internalGetBinaryData() {
        // Writes microseconds of the day, dropping anything finer: 01:00:00.0000019 gives
        // 3600000001.
        return YasonTimestamp.binary(getType(), value.toNanoOfDay() / 1000);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return value.equals(((YasonTime) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
