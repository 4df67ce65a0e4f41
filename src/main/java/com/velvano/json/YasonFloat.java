/*
 * Wraps an immutable float the same way: the binary record is the type tag plus the four-byte
 * value, getString maps infinities and NaN to YasonNumber's quoted constants, and getFloat skips
 * the BigDecimal conversion.
 */
package com.velvano.json;

import com.velvano.util.ByteConverter;

import java.util.Objects;

/**
 * 浮点类型(YasonFloat) 对象，用于表示JSON中的浮点数（使用Float类型存储于内存对象，使用4字节存储）。
 * <br/>JSON格式中表示为非引号内的数字，例如：
 * <br/><br/>{"total":8.23}
 */
public class YasonFloat extends YasonNumber {
    /**
     * 读取二进制YASON值，返回对应此二进制数据的内存对象YasonFloat。
     *
     * @param b      存储有二进制数据的字节数组
     * @param offset 二进制数据在b中的位置索引
     * @return YasonFloat对象
     */
    public static YasonFloat buildYasonValue(byte[] b, int offset) {
        // Skips the type tag byte at offset before reading the float.
        return new YasonFloat(ByteConverter.float4(b, offset + 1));
    }

    /**
     * 构造方法
     *
     * @param value float值
     */
    public YasonFloat(float value) {
        this.value = value;
    }

    /**
     * 返回Yason对象类型
     */
    @Override
    public YasonType getType() {
        return YasonType.YASON_FLOAT;
    }

    /**
     * 返回Java对象（Float）
     */
    @Override
    public Float getValue() {
        return value;
    }

    /**
     * 返回JSON值字符串，对应JSON中
     * <br/>非引号内的数字，例如：8.23
     */
    @Override
    public String getString() {
        if (value == Float.POSITIVE_INFINITY) {
            return POSITIVE_INF;
        }
        if (value == Float.NEGATIVE_INFINITY) {
            return NEGATIVE_INF;
        }
        // isNaN is needed because NaN never compares equal to itself.
        if (Float.isNaN(value)) {
            return NAN;
        }
        return Float.toString(value);
    }

    /**
     * 返回二进制YASON值
     */
    @Override
    protected byte[] internalGetBinaryData() {
        // 1+4
        byte[] b = new byte[5];
        b[0] = (byte) getType().getValue();
        ByteConverter.float4(b, 1, value);
        return b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        YasonFloat cmp = (YasonFloat) o;
        // Float.compare makes NaN equal to NaN and separates 0.0f from -0.0f, which is consistent
        // with hashCode.
        return Float.compare(cmp.value, value) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    /**
     * Only getFloat is overridden, so getDouble still goes through YasonNumber: 8.23f prints as
     * "8.23" and comes back as the double 8.23, not the float's exact binary value.
     */
    @Override
    public float getFloat() {
        return value;
    }

    // 内存对象数据
    private final float value;
}
