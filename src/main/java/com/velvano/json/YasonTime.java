package com.velvano.json;

import com.velvano.protocol.InternalTimeStamp;
import com.velvano.util.ByteConverter;

import java.sql.Time;
import java.time.LocalTime;

/**
 * A time of day with microseconds: type byte then the 8-byte InternalTimeStamp TIME value.
 */
public class YasonTime extends AbstractYasonValue {
    private final LocalTime value;

    public static YasonTime buildYasonValue(byte[] binaryData, int offset) {
        long value = ByteConverter.int8(binaryData, offset + 1);
        return new YasonTime(InternalTimeStamp.transValueToTimeStamp(value).toLocalDateTime().toLocalTime());
    }

    /**
     * Takes the time of day of the value's milliseconds in the default zone.
     */
    public YasonTime(Time value) {
        InternalTimeStamp timestamp = new InternalTimeStamp();
        timestamp.setTime(value.getTime());
        this.value = timestamp.toLocalDateTime().toLocalTime();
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
        return new Time(Time.valueOf(value).getTime() + value.getNano() / 1_000_000);
    }

    public LocalTime getLocalTime() {
        return value;
    }

    @Override
    public String getString() {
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
        InternalTimeStamp timestamp = new InternalTimeStamp();
        timestamp.setTime(Time.valueOf(value).getTime());
        timestamp.setFraction(value.getNano() / 1000);
        byte[] b = new byte[9];
        b[0] = (byte) getType().getValue();
        ByteConverter.int8(b, 1, InternalTimeStamp.transTimeToValue(timestamp));
        return b;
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
