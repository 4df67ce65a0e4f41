package com.velvano.log;

import java.util.logging.Level;

/**
 * The driver's logger, written to java.util.logging under the class's name.
 */
public class Logger {
    private final java.util.logging.Logger logger;

    Logger(String name) {
        this.logger = java.util.logging.Logger.getLogger(name);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    /**
     * Each "{}" of the pattern takes the next argument, as text.
     */
    public void trace(String pattern, Object... args) {
        // Returns before formatting, so the arguments are not turned into text when FINEST is off.
        if (!logger.isLoggable(Level.FINEST)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = pattern.indexOf("{}", from);
            // Extra arguments are dropped; with too few, the remaining "{}" stay as written, e.g.
            // trace("a={} b={}", 1) logs "a=1 b={}".
            if (at < 0) {
                break;
            }
            // Appended as String.valueOf, so a null argument shows as "null".
            sb.append(pattern, from, at).append(arg);
            from = at + 2;
        }
        // Appends the text after the last placeholder used.
        logger.finest(sb.append(pattern.substring(from)).toString());
    }
}
