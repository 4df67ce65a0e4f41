package com.velvano.json;

import java.sql.SQLException;

/**
 * A value of the binary JSON library: an object, an array or a scalar.
 */
public interface YasonValue {

    YasonType getType();

    /**
     * The Java form of the value: a Map for an object, a List for an array, null for JSON null,
     * a java.util.Date for the date-time types.
     */
    Object getValue();

    String getString();

    /**
     * The binary form starts with the tag byte of getType.
     */
    byte[] getBinaryData() throws SQLException;

    /**
     * The nesting depth below this value; a scalar has 0.
     */
    int getDepth() throws SQLException;
}
