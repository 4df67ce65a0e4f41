/*
 * Base for the numeric YASON values. Every primitive getter builds a BigDecimal from the
 * subclass's getValue().toString() and narrows it by BigDecimal's rules, unless a subclass
 * overrides it. The xxxValue methods forward to the matching getters.
 */
package com.velvano.json;

import java.math.BigDecimal;

/**
 * 数字类型对象。
 */
public abstract class YasonNumber extends AbstractYasonValue {
    /**
     * Integer 类型表示的JSON数字。
     */
    public int getInt() {
        // BigDecimal.intValue drops any fraction and keeps only the low 32 bits, so 0.823 gives 0.
        return getBigDecimal().intValue();
    }

    /**
     * Byte 类型表示的JSON数字。
     */
    public byte getByte() {
        return getBigDecimal().byteValue();
    }

    /**
     * Short 类型表示的JSON数字。
     */
    public short getShort() {
        return getBigDecimal().shortValue();
    }

    /**
     * Double 类型表示的JSON数字。
     */
    public double getDouble() {
        return getBigDecimal().doubleValue();
    }

    /**
     * Float 类型表示的JSON数字。
     */
    public float getFloat() {
        return getBigDecimal().floatValue();
    }

    /**
     * Long 类型表示的JSON数字。
     */
    public long getLong() {
        return getBigDecimal().longValue();
    }

    /**
     * BigDecimal 类型表示的JSON数字。
     */
    public BigDecimal getBigDecimal() {
        // Requires getValue() to print as a decimal numeral; BigDecimal's String constructor
        // throws NumberFormatException otherwise.
        return new BigDecimal(getValue().toString());
    }

    /**
     * Integer 类型表示的JSON数字。
     */
    public int intValue() {
        return getInt();
    }

    /**
     * Byte 类型表示的JSON数字。
     */
    public byte byteValue() {
        return getByte();
    }

    /**
     * Short 类型表示的JSON数字。
     */
    public short shortValue() {
        return getShort();
    }

    /**
     * Double 类型表示的JSON数字。
     */
    public double doubleValue() {
        return getDouble();
    }

    /**
     * Float 类型表示的JSON数字。
     */
    public float floatValue() {
        return getFloat();
    }

    /**
     * Long 类型表示的JSON数字。
     */
    public long longValue() {
        return getLong();
    }

    /**
     * BigDecimal 类型表示的JSON数字。
     */
    public BigDecimal bigDecimalValue() {
        return getBigDecimal();
    }

    /**
     * The escaped quotes are part of the values, so the text emitted for infinities and NaN is a
     * JSON string rather than a bare token.
     */
    public static final String NEGATIVE_INF = "\"-Inf\"";
    public static final String POSITIVE_INF = "\"Inf\"";
    public static final String NAN = "\"Nan\"";
}
