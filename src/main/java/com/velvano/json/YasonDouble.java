/*
 * Wraps one immutable double as a YASON number and converts it between a binary record (a type tag
 * byte, then the value), the JSON text from getString, and a boxed Double. buildYasonValue and
 * internalGetBinaryData are the two halves of the binary round trip.
 */
package com.velvano.json;

import com.velvano.util.ByteConverter;

import java.util.Objects;

/**
 * 双精度浮点类型(YasonDouble) 对象，用于表示JSON中的双精度浮点数（使用Double类型存储于内存对象，使用8字节存储）。
 * <br/>JSON格式中表示为非引号内的数字，例如：
 * <br/><br/>{"total":0.823}
 */
public class YasonDouble extends YasonNumber {
    /**
     * 读取二进制YASON值，返回对应此二进制数据的内存对象YasonDouble。
     *
     * @param b      存储有二进制数据的字节数组
     * @param offset 二进制数据在b中的位置索引
     * @return YasonDouble 对象
     */
    public static YasonDouble buildYasonValue(byte[] b, int offset) {
        // The byte at offset is the type tag, so the double is read starting one byte after it.
        return new YasonDouble(ByteConverter.float8(b, offset + 1));
    }

    /**
     * 构造方法
     *
     * @param value double值
     */
    public YasonDouble(double value) {
        this.value = value;
    }

    /**
     * 返回Yason对象类型
     */
    @Override
    public YasonType getType() {
        return YasonType.YASON_DOUBLE;
    }

    /**
     * 返回Java对象（Double）
     */
    @Override
    public Double getValue() {
        return value;
    }

    /**
     * 返回JSON值字符串，对应JSON中
     * <br/>非引号内的数字，例如：0.823
     */
    @Override
    public String getString() {
        // JSON has no number token for infinities or NaN, so these map to the quoted string
        // constants in YasonNumber.
        if (value == Double.POSITIVE_INFINITY) {
            return POSITIVE_INF;
        }
        if (value == Double.NEGATIVE_INFINITY) {
            return NEGATIVE_INF;
        }
        // NaN is tested with isNaN because NaN == NaN is false.
        if (Double.isNaN(value)) {
            return NAN;
        }
        return Double.toString(value);
    }

    /**
     * 返回二进制YASON值
     */
    @Override
    protected byte[] internalGetBinaryData() {
        // 1+8
        byte[] b = new byte[9];
        b[0] = (byte) getType().getValue();
        ByteConverter.float8(b, 1, value);
        return b;
    }

    @Override
    public double getDouble() {
        // Returns the stored double directly instead of taking the BigDecimal route in
        // YasonNumber.
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        YasonDouble cmp = (YasonDouble) o;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches the boxed-Double hash below.
        return Double.compare(cmp.value, value) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    // 内存对象数据
    private final double value;
}
