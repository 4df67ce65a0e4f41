/*
 * Narrows an array of long counts to int element by element, in a static helper class that can't
 * be instantiated.
 */
package com.velvano.util;

public final class Utils {

    private Utils() {
    }

    /** Counts above Integer.MAX_VALUE become Integer.MAX_VALUE. */
    public static int[] toIntArray(long[] values) {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (int) Math.min(values[i], Integer.MAX_VALUE);
        }
        return result;
    }
}
