package com.velvano.json;

/**
 * Value types; the tag byte of a binary value is the constant's ordinal plus one.
 */
public enum YasonType {
    /**
     * The constant order fixes the tag bytes; reordering or inserting one changes the binary
     * format, so new types go at the end.
     */
    YASON_OBJECT,
    YASON_ARRAY,
    YASON_STRING,
    YASON_NUMBER,
    YASON_BOOLEAN,
    YASON_NULL,
    YASON_BYTE,
    YASON_SHORT,
    YASON_INT,
    YASON_BIGINT,
    YASON_FLOAT,
    YASON_DOUBLE,
    YASON_BINARY,
    YASON_TIMESTAMP,
    YASON_DATE,
    YASON_TIME;

    public int getValue() {
        return ordinal() + 1;
    }

    public static YasonType getYasonType(byte tag) {
        // Tag 1 gives YASON_OBJECT; tag 0, a tag above 16 or a negative byte throws
        // ArrayIndexOutOfBoundsException.
        return values()[tag - 1];
    }
}
