package com.velvano.core;

/**
 * The kind of a statement as the server reports it when it prepares one; the code is the ordinal.
 */
public enum SqlKind {
    UNINITIALIZED, SELECT, INSERT, UPDATE, DELETE, DDL, CALL, OTHER;

    /**
     * values() returns a new array on every call, so it is taken once.
     */
    private static final SqlKind[] KINDS = values();

    /** An unknown code is OTHER. */
    public static SqlKind valueOf(byte code) {
        // Negative codes and codes past the last constant fall to OTHER.
        return code >= 0 && code < KINDS.length ? KINDS[code] : OTHER;
    }
}
