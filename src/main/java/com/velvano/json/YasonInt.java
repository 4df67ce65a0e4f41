/*
 * Wraps an immutable int as a YASON number whose binary record is a type tag byte followed by the
 * four-byte value; getString prints the plain decimal digits.
 */
package com.velvano.json;

import com.velvano.util.ByteConverter;

import java.util.Objects;

/**
 * 整型(YasonInt) 对象，用于表示JSON中的整数（使用Integer类型存储于内存对象，使用4字节存储）。
 * <br/>JSON格式中表示为非引号内的数字，例如：
 * <br/><br/>{"num":123}
 */
public class YasonInt extends YasonNumber {
    /**
     * 读取二进制YASON值，返回对应此二进制数据的内存对象YasonInt。
     *
     * @param b      存储有二进制数据的字节数组
     * @param offset 二进制数据在b中的位置索引
     * @return YasonInt 对象
     */
    public static YasonInt buildYasonValue(byte[] b, int offset) {
        // The byte at offset is the type tag, so the int starts at offset + 1.
        return new YasonInt(ByteConverter.int4(b, offset + 1));
    }

    /**
     * 构造方法
     *
     * @param value int值
     */
    public YasonInt(int value) {
        this.value = value;
    }

    /**
     * 返回Yason对象类型
     */
    @Override
    public YasonType getType() {
        return YasonType.YASON_INT;
    }

    /**
     * 返回Java对象（Integer）
     */
    @Override
    public Integer getValue() {
        // Auto-boxes into an Integer; YasonNumber.getBigDecimal parses this object's toString, so
        // every narrowing getter goes through it.
        return value;
    }

    /**
     * 返回JSON值字符串，对应JSON中
     * <br/>非引号内的数字，例如：123
     */
    @Override
    public String getString() {
        return String.valueOf(value);
    }

    /**
     * 返回二进制YASON值
     */
    @Override
    protected byte[] internalGetBinaryData() {
        // 1+4
        byte[] b = new byte[5];
        b[0] = (byte) getType().getValue();
        ByteConverter.int4(b, 1, value);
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
        YasonInt cmp = (YasonInt) o;
        // Exact int equality; Objects.hash boxes the same value, so equal objects always share a
        // hash.
        return value == cmp.value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    // 内存对象数据
    private final int value;
}
