package com.velvano.json;

import com.velvano.util.Messages;

import java.util.function.Function;

/**
 * Messages of the library's unchecked exceptions; create formats one and hands it to a factory.
 */
public enum YasonExceptions {
    BAD_YEAR("Year {0} is out of range, a year must be from 1 to 9999");

    public static final Function<String, YasonException> EXCEPTION_FACTORY = YasonException::new;

    private final String pattern;

    YasonExceptions(String pattern) {
        this.pattern = pattern;
    }

    /**
     * Formats the pattern with args through Messages and lets the factory choose the exception
     * class, e.g. BAD_YEAR with 0 fills {0} with 0.
     */
    public YasonException create(Function<String, ? extends YasonException> factory, Object... args) {
        return factory.apply(Messages.get(pattern, args));
    }
}
