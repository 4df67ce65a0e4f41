package com.velvano.protocol.accessor;

import com.velvano.protocol.InternalTimeStamp;
import com.velvano.util.ByteConverter;
import com.velvano.util.YasTime;
import com.velvano.util.YasTimestamp;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * DATE and TIMESTAMP (the InternalTimeStamp value of the wall-clock date-time), TIME (microseconds
 * since midnight), TIMESTAMP WITH TIME ZONE (the value of the UTC date-time, then int16 offset
 * minutes) and TIMESTAMP WITH LOCAL TIME ZONE (the value of the UTC date-time). Wall-clock values
 * are placed in the calendar's time zone; the zoned ones are instants.
 */
class DateTimeAccessor extends Accessor {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    DateTimeAccessor(int typeCode) {
        super(typeCode);
    }

    /** java.sql.Date for DATE, YasTime for TIME, YasTimestamp for the timestamps. */
    @Override
    public Object getValue(byte[] b, int off, int size) throws SQLException {
        // The getters read from position 0, so a value inside a larger buffer is copied out first.
        byte[] value = off == 0 ? b : Arrays.copyOfRange(b, off, off + size);
        return typeCode == 13 ? getDate(value, null) : typeCode == 15 ? getTime(value, null) : getTimestamp(value, null);
    }

    @Override
    public Date getDate(byte[] bytes, Calendar cal) throws SQLException {
        // A TIME value has no date.
        if (typeCode == 15) {
            throw fail("Date");
        }
        Calendar c = calendar(bytes, cal);
        // Clears the time of day in the calendar's zone, so the Date is midnight there.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return new Date(c.getTimeInMillis());
    }

    /** The time of day on 1970-01-01. */
    @Override
    public Time getTime(byte[] bytes, Calendar cal) {
        Calendar c = calendar(bytes, cal);
        // Keeps the hour, minute and second in the calendar's zone; a timestamp's date is dropped.
        c.set(1970, Calendar.JANUARY, 1);
        // The full microseconds are passed on as nanoseconds.
        return new YasTime(c.getTimeInMillis(), nanos(bytes));
    }

    @Override
    public Timestamp getTimestamp(byte[] bytes, Calendar cal) {
        return new YasTimestamp(calendar(bytes, cal).getTimeInMillis(), nanos(bytes));
    }

    /** TIMESTAMP WITH TIME ZONE shows the date-time at its own offset, e.g. "... 10:00:00.0 +08:00". */
    @Override
    public String getString(byte[] bytes) throws SQLException {
        if (typeCode != 17) {
            return super.getString(bytes);
        }
        // Goes through the override below, which places the value at its stored offset.
        OffsetDateTime t = (OffsetDateTime) getObject(bytes, OffsetDateTime.class, null);
        // The offset prints as "+08:00" for 480 minutes, after the timestamp text.
        return Timestamp.valueOf(t.toLocalDateTime()) + " " + t.format(DateTimeFormatter.ofPattern("xxx"));
    }

    /** LocalDate, LocalDateTime and OffsetDateTime are decoded straight from the value. */
    @Override
    public Object getObject(byte[] bytes, Class<?> type, Connection connection) throws SQLException {
        // Every call needs at least 8 bytes, whatever the requested type.
        LocalDateTime t = InternalTimeStamp.transValueToTimeStamp(ByteConverter.int8(bytes, 0)).toLocalDateTime();
        // Both zoned types are stored as UTC date-times. 17 moves to its stored offset; 18 stays
        // at offset 0.
        if (typeCode >= 17 && type == OffsetDateTime.class) {
            // Bytes 8 and 9 hold the offset in minutes: 480 gives +08:00.
            int minutes = typeCode == 17 ? ByteConverter.int2(bytes, 8) : 0;
            return t.atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(minutes * 60));
        }
        // Only DATE and TIMESTAMP are decoded straight; other types go through the java.sql values
        // in the default zone.
        if ((typeCode == 13 || typeCode == 16) && (type == LocalDateTime.class || type == LocalDate.class)) {
            return type == LocalDate.class ? t.toLocalDate() : t;
        }
        return super.getObject(bytes, type, connection);
    }

    /** A calendar (a copy of cal, or of the default zone) set to the value, to the millisecond. */
    private Calendar calendar(byte[] bytes, Calendar cal) {
        long v = ByteConverter.int8(bytes, 0);
        // Cloned so the caller's calendar is left unchanged.
        Calendar c = cal == null ? Calendar.getInstance() : (Calendar) cal.clone();
        // Zoned types set their fields in a UTC calendar, and their instant is then moved into c.
        // Wall-clock types set their fields in c's own zone.
        Calendar wall = typeCode >= 17 ? Calendar.getInstance(UTC) : c;
        wall.clear();
        if (typeCode == 15) {
            // v is microseconds since midnight: 3,723,000,000 gives 01:02:03.
            wall.set(1970, Calendar.JANUARY, 1, (int) (v / 3600000000L), (int) (v / 60000000 % 60), (int) (v / 1000000 % 60));
        } else {
            InternalTimeStamp.transValueToTimeStamp(v).setValueForCalendar(wall);
        }
        // Set again from v so TIME gets its milliseconds too: 123,456 microseconds give 123 ms.
        wall.set(Calendar.MILLISECOND, (int) (v % 1000000 / 1000));
        if (wall != c) {
            c.setTimeInMillis(wall.getTimeInMillis());
        }
        return c;
    }

    private static int nanos(byte[] bytes) {
        // The microseconds below the second, as nanoseconds: 123,456 gives 123,456,000.
        return (int) (ByteConverter.int8(bytes, 0) % 1000000) * 1000;
    }
}
