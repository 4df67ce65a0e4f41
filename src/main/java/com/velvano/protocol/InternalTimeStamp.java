package com.velvano.protocol;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;

/**
 * A wall-clock date-time with microseconds, and its 8-byte wire value: DATE and TIMESTAMP are
 * microseconds since 0001-01-01T00:00:00 (proleptic Gregorian, no zone), TIME is microseconds
 * since midnight. A time set by setTime lies on 0001-01-01, where both values are the same.
 * <p>
 * Milliseconds are split into fields in the JVM default zone as java.sql.Timestamp does, so a
 * java.sql value written here and read back through toLocalDateTime keeps its fields.
 */
public class InternalTimeStamp {
    private static final long MICROS_PER_DAY = 86_400_000_000L;
    private static final LocalDate DAY_ONE = LocalDate.of(1, 1, 1);
    /**
     * Subtracted from an epoch day so that days count from 0001-01-01.
     */
    private static final long DAY_ONE_EPOCH_DAY = DAY_ONE.toEpochDay();

    private LocalDateTime dateTime = DAY_ONE.atStartOfDay();

    public void setDateAndTime(long millis) {
        dateTime = new Timestamp(millis).toLocalDateTime();
    }

    /**
     * Keeps only the time of day of millis.
     */
    public void setTime(long millis) {
        dateTime = DAY_ONE.atTime(new Timestamp(millis).toLocalDateTime().toLocalTime());
    }

    /**
     * Replaces the fraction of the second.
     */
    public void setFraction(int micros) {
        // micros must be 0 to 999,999; more gives a nano value withNano refuses.
        dateTime = dateTime.withNano(micros * 1000);
    }

    public int getYear() {
        return dateTime.getYear();
    }

    public LocalDateTime toLocalDateTime() {
        return dateTime;
    }

    /**
     * Sets the calendar's fields, in its own zone, to this date-time (to the millisecond).
     */
    public void setValueForCalendar(Calendar calendar) {
        calendar.clear();
        calendar.set(dateTime.getYear(), dateTime.getMonthValue() - 1, dateTime.getDayOfMonth(),
                dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond());
        // Only milliseconds reach the calendar: 123,456 microseconds become 123 ms.
        calendar.set(Calendar.MILLISECOND, dateTime.getNano() / 1_000_000);
    }

    public static long transTimeStampToValue(InternalTimeStamp timestamp) {
        long days = timestamp.dateTime.toLocalDate().toEpochDay() - DAY_ONE_EPOCH_DAY;
        // 0001-01-02T00:00:00.000001 gives 1 * 86,400,000,000 + 1 = 86,400,000,001.
        return days * MICROS_PER_DAY + transTimeToValue(timestamp);
    }

    public static long transTimeToValue(InternalTimeStamp timestamp) {
        return timestamp.dateTime.toLocalTime().toNanoOfDay() / 1000;
    }

    /**
     * Reads a DATE, TIMESTAMP or TIME value.
     */
    public static InternalTimeStamp transValueToTimeStamp(long value) {
        InternalTimeStamp timestamp = new InternalTimeStamp();
        // floorDiv and floorMod keep the time of day in 0..one day for a negative value: -1 gives
        // 0000-12-31T23:59:59.999999. A TIME value, under one day, lands on 0001-01-01.
        LocalDate date = LocalDate.ofEpochDay(Math.floorDiv(value, MICROS_PER_DAY) + DAY_ONE_EPOCH_DAY);
        timestamp.dateTime = date.atStartOfDay().plusNanos(Math.floorMod(value, MICROS_PER_DAY) * 1000);
        return timestamp;
    }
}
