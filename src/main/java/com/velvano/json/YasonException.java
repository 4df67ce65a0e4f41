/*
 * Unchecked, so parser and generator methods can declare it without forcing callers to catch it.
 */
package com.velvano.json;

/**
 * Yason异常
 */
public class YasonException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public YasonException(String msg) {
        super(msg);
    }

    public YasonException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
