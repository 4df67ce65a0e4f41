/*
 * Makes a Logger named with the fully qualified name of the given class.
 */
package com.velvano.log;

public final class LoggerFactory {

    public static Logger getLogger(Class clazz) {
        return new Logger(clazz.getName());
    }
}
