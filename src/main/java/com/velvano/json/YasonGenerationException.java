/*
 * Subclass of YasonException, so a catch of YasonException also receives generation errors; both
 * constructors only pass their arguments up.
 */
package com.velvano.json;

/**
 * 生成 JSON 对象过程中出现的异常。
 */
public class YasonGenerationException extends YasonException {
    private static final long serialVersionUID = 1L;

    public YasonGenerationException(String msg) {
        super(msg);
    }

    public YasonGenerationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
