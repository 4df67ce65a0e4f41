package com.velvano.util;

import java.sql.Time;
import java.time.LocalTime;

/**
 * A time of day that keeps the fraction of its second to the nanosecond.
 */
public class YasTime extends Time {
    private final int nanos;

    /**
     * @param millis as for java.sql.Time
     * @param nanos  the fraction of the second, 0 to 999999999
     */
    public YasTime(long millis, int nanos) {
        super(millis);
        this.nanos = nanos;
    }

    public int getNanos() {
        return nanos;
    }

    @Override
    public LocalTime toLocalTime() {
        // Time.toLocalTime takes only hours, minutes and seconds, so the fraction is put back
        // here. withNano throws DateTimeException for nanos outside 0 to 999999999.
        return super.toLocalTime().withNano(nanos);
    }
}
