package com.velvano.json;

import java.io.Closeable;

/**
 * Reads JSON values one after the other from a source.
 */
public interface YasonParser extends Closeable {

    /**
     * Reads the next whole value (an object or an array) and returns its type.
     *
     * @throws YasonException if the text is malformed or ends before a value
     */
    YasonType next();

    /**
     * The value the last call of next read; null before the first.
     */
    YasonValue getValue();

    /**
     * Closes the source and gives the parser's buffer back to its pool.
     */
    @Override
    void close();
}
