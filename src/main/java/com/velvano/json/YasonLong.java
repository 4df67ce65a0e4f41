/*
 * Wraps an immutable long as a YASON number reported as YASON_BIGINT, stored in binary as a type
 * tag byte followed by the eight-byte value.
 */
package com.velvano.json;

import com.velvano.util.ByteConverter;

import java.util.Objects;

/**
 * 整型(YasonLong) 对象，用于表示JSON中的整数（使用Long类型存储于内存对象，使用8字节存储）。
 * <br/>JSON格式中表示为非引号内的数字，例如：
 * <br/><br/>{"num":12312312312}
 */
public class YasonLong extends YasonNumber {
    /**
     * 读取二进制YASON值，返回对应此二进制数据的内存对象YasonLong。
     *
     * @param b      存储有二进制数据的字节数组
     * @param offset 二进制数据在b中的位置索引
     * @return YasonLong对象
     */
    public static YasonLong buildYasonValue(byte[] b, int offset) {
        // Reads past the one-byte type tag at offset.
        return new YasonLong(ByteConverter.int8(b, offset + 1));
    }

    /**
     * 构造方法
     *
     * @param value long值
     */
    public YasonLong(long value) {
        this.value = value;
    }

    /**
     * 返回Yason对象类型
     */
    @Override
    public YasonType getType() {
        return YasonType.YASON_BIGINT;
    }

    /**
     * 返回Java对象（Long）
     */
    @Override
    public Long getValue() {
        // getInt in YasonNumber goes through BigDecimal.intValue, which keeps the low 32 bits:
        // 12312312312 minus 2·2^32 is 3722377720, which reads as the signed int -572589576.
        return value;
    }

    /**
     * 返回JSON值字符串，对应JSON中
     * <br/>非引号内的数字，例如：12312312312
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
        // 1+8
        byte[] b = new byte[9];
        b[0] = (byte) getType().getValue();
        ByteConverter.int8(b, 1, value);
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
        YasonLong cmp = (YasonLong) o;
        // Plain long equality; hashCode boxes the same value, so the two agree.
        return value == cmp.value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    // 内存对象数据
    private final long value;
}
