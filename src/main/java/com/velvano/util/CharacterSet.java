package com.velvano.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character sets of the protocol's charset ids: 1 is UTF-8, the only one the server sends;
 * 0 is the default, UTF-8 too.
 */
public final class CharacterSet {

    private CharacterSet() {
    }

    public static Charset getCharSet(short id) {
        // Any id but 0 or 1 throws an IllegalArgumentException, not an SQLException.
        if (id != 0 && id != 1) {
            throw new IllegalArgumentException(Messages.get("Unknown character set id {0}.", id));
        }
        return StandardCharsets.UTF_8;
    }
}
