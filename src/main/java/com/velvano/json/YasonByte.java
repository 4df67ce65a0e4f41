/*
 * Stores a single signed byte as a JSON number, encoded as the type byte followed by that byte. At
 * two bytes, it is small enough to sit inline in an array header slot.
 */
package com.velvano.json;

import java.util.Objects;

public class YasonByte extends YasonNumber {
    private final byte value;

    public static YasonByte buildYasonValue(byte[] binaryData, int offset){
        return new YasonByte(binaryData[offset + 1]);
    }

    public YasonByte(byte value){
        this.value = value;
    }

    /**
     * The int and short constructors keep only the low 8 bits: 200 becomes -56 and 300 becomes 44.
     */
    public YasonByte(int value){
        this.value = (byte)value;
    }

    public YasonByte(short value){
        this.value = (byte)value;
    }

    @Override
    public YasonType getType() {
        return YasonType.YASON_BYTE;
    }

    @Override
    public Byte getValue(){
        return value;
    }

    @Override
    public String getString(){
        return String.valueOf(this.value);
    }

    @Override
    protected byte[] internalGetBinaryData() {
        byte[] yasonBinary = new byte[2];
        yasonBinary[0] = (byte)this.getType().getValue();
        yasonBinary[1] = this.value;
        return yasonBinary;
    }

    @Override
    public boolean equals(Object o){
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        YasonByte that = (YasonByte) o;
        // Compares the raw byte; because the classes must match, a YasonInt holding the same
        // number is never equal.
        return this.value == that.value;
    }


    @Override
    public int hashCode(){
        return Objects.hash(value);
    }
}
