package com.velvano.util;

import java.text.MessageFormat;

/**
 * Formats the driver's messages; a pattern takes MessageFormat placeholders ({0}, {1}...).
 */
public final class Messages {

    private Messages() {
    }

    public static String get(String pattern, Object... args) {
        if (args == null || args.length == 0) {
            return pattern;
        }
        return MessageFormat.format(pattern, args);
    }
}
