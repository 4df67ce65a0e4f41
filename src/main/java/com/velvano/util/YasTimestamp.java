package com.velvano.util;

import java.sql.Timestamp;

/**
 * The timestamp the driver decodes; the serializer takes it for TIMESTAMP WITH TIME ZONE values.
 */
public class YasTimestamp extends Timestamp {

    public YasTimestamp(long millis, int nanos) {
        super(millis);
        // This replaces the fraction of the second that super(millis) set. Timestamp.setNanos
        // throws IllegalArgumentException outside 0 to 999999999.
        setNanos(nanos);
    }
}
