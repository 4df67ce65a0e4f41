/*
 * Holds a 16-bit integer JSON number in a fixed three-byte form. buildYasonValue reads the two
 * bytes after the type byte, and internalGetBinaryData writes the same layout with ByteConverter,
 * so a written value reads back unchanged.
 */
package com.velvano.json;

import com.velvano.util.ByteConverter;

/**
 * Fixed three-byte encoding, type byte then the value, stored inline in arrays.
 */
public class YasonShort extends YasonNumber {
    private final short value;

    public static YasonShort buildYasonValue(byte[] binaryData, int offset) {
        // The offset points at the type byte, so the value starts one byte later.
        return new YasonShort(ByteConverter.int2(binaryData, offset + 1));
    }

    public YasonShort(short value) {
        this.value = value;
    }

    @Override
    public YasonType getType() {
        return YasonType.YASON_SHORT;
    }

    @Override
    public Short getValue() {
        return value;
    }

    @Override
    public String getString() {
        return String.valueOf(value);
    }

    @Override
    protected byte[] internalGetBinaryData() {
        byte[] b = new byte[3];
        b[0] = (byte) getType().getValue();
        ByteConverter.int2(b, 1, value);
        return b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality needs the exact class, so a YasonInt holding the same number is not equal to
        // this value.
        return value == ((YasonShort) o).value;
    }

    @Override
    public int hashCode() {
        return Short.hashCode(value);
    }
}
