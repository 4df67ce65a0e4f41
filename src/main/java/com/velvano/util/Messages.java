package com.velvano.util;

import java.text.MessageFormat;

/**
 * Formats the driver's messages; a pattern takes MessageFormat placeholders ({0}, {1}...).
 */
public final class Messages {

    public static String get(String pattern, Object... args) {
        // Cloned so the caller's array is left unchanged.
        Object[] values = args.clone();
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Number) {
                values[i] = String.valueOf(values[i]); // plain digits, with no locale's grouping
            }
        }
        // A literal single quote in a pattern must be written ''.
        return MessageFormat.format(pattern, values);
    }
}
