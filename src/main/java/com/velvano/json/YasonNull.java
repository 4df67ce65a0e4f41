/*
 * Represents JSON null through the single shared INSTANCE; the private constructor prevents any
 * other instance, so buildYasonValue and the factory's createNull return the same object.
 */
package com.velvano.json;

/**
 * null对象，用于表示JSON中的null。
 * <br/>JSON格式中表示为：null
 */
public class YasonNull extends AbstractYasonValue {
    /**
     * 预定义的NULL，直接使用这个实例
     */
    public static final YasonNull INSTANCE = new YasonNull();

    /**
     * 返回预定义的 YasonNull 实例
     */
    public static YasonNull buildYasonValue() {
        return INSTANCE;
    }

    /**
     * 构造方法
     */
    private YasonNull() {}

    /**
     * 返回Yason对象类型
     */
    @Override
    public YasonType getType() {
        return YasonType.YASON_NULL;
    }

    /**
     * 返回Java对象：null
     */
    @Override
    public Object getValue() {
        // getValue gives Java null, while getString gives the unquoted JSON literal.
        return null;
    }

    /**
     * 返回null
     */
    @Override
    public String getString() {
        return "null";
    }

    /**
     * 返回二进制YASON值
     */
    @Override
    protected byte[] internalGetBinaryData() {
        // The binary form is only the type tag, because null carries no payload.
        byte[] b = new byte[1];
        b[0] = (byte) getType().getValue();
        return b;
    }
}
