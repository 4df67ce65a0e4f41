/*
 * Represents a JSON true/false with a two-byte encoding whose second byte is 1 or 0; decoding and
 * getInstance return the two shared constants.
 */
package com.velvano.json;

import java.util.Objects;

public class YasonBoolean extends AbstractYasonValue {

    public static final YasonBoolean YASON_TRUE = new YasonBoolean(true);
    public static final YasonBoolean YASON_FALSE = new YasonBoolean(false);

    private final static byte[] TRUE_VALUE = new byte[]{5,1};
    private final static byte[] FALSE_VALUE = new byte[]{5,0};

    private final boolean value;

    public static YasonBoolean buildYasonValue(byte[] binaryData, int offset){
        // Only the byte 1 means true; any other byte decodes as false.
        boolean value = binaryData[offset + 1] == 1;
        return value ? YASON_TRUE : YASON_FALSE;
    }

    public YasonBoolean(boolean value){
        this.value = value;
    }

    @Override
    public YasonType getType() {
        return YasonType.YASON_BOOLEAN;
    }

    @Override
    public Boolean getValue(){
        return value;
    }

    public static YasonBoolean getInstance(boolean b){
        return b ? YASON_TRUE : YASON_FALSE;
    }

    @Override
    public String getString(){
        return String.valueOf(this.value);
    }

    @Override
    protected byte[] internalGetBinaryData() {
        // Returns the shared static arrays, so every call yields the same array object, and a
        // caller writing into it would alter all later encodings.
        return value ? TRUE_VALUE : FALSE_VALUE;
    }

    @Override
    public boolean equals(Object o){
        // Compares by value, so a separately constructed instance equals the matching constant.
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        YasonBoolean that = (YasonBoolean) o;
        return (this.value == that.value);
    }

    @Override
    public int hashCode(){
        return Objects.hash(value);
    }
}
