package com.velvano.util;

import java.text.MessageFormat;

/**
 * Formats the driver's messages; a pattern takes MessageFormat placeholders ({0}, {1}...).
 */
public final class Messages {

    public static String get(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }
}
