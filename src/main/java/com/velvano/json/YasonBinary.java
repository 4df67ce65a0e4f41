/*
 * Wraps a raw byte array as a JSON binary value. buildYasonValue reads a variable-length size
 * prefix after the type byte and copies that many bytes, internalGetBinaryData hands the array to
 * the inherited length-prefixed encoder, and getString renders it as uppercase hex.
 */
package com.velvano.json;

import java.util.Arrays;

public class YasonBinary extends AbstractYasonVariableLengthType {
    private final byte[] value;

    protected static final char[] HEX_UPPER = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static YasonBinary buildYasonValue(byte[] binaryData, int offset){
        int lenByteSize = getLenByteSize(binaryData, offset + 1);
        int length = getLen(binaryData, offset + 1, lenByteSize);
        byte[] value = new byte[length];
        System.arraycopy(binaryData, offset + 1 + lenByteSize, value, 0, length);
        return new YasonBinary(value);
    }

    public YasonBinary(byte[] value) {
        // Keeps the caller's array itself, so later changes to that array change this value.
        this.value = value;
    }

    @Override
    public YasonType getType() {
        return YasonType.YASON_BINARY;
    }

    @Override
    public byte[] getValue() {
        return this.value;
    }

    public byte[] getBytes(){
        return this.value;
    }

    public byte[] bytesValue(){
        return this.value;
    }

    @Override
    public String getString() {
        return new String(encodeHex(this.value, HEX_UPPER));
    }

    /**
     * Each byte becomes two digits, high nibble first, and the masks handle negative bytes: -1
     * yields "FF" and 60 yields "3C".
     */
    private static char[] encodeHex(byte[] data, char[] toDigits) {
        char[] out = new char[data.length << 1];

        for(int i = 0; i < data.length; ++i) {
            out[i << 1] = toDigits[(240 & data[i]) >> 4 & 15];
            out[i << 1 | 1] = toDigits[15 & data[i]];
        }
        return out;
    }

    @Override
    protected byte[] internalGetBinaryData() {
        return getBinaryData(this.value);
    }

    /**
     * Compares array contents, not array identity, matching the Arrays.hashCode below.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        YasonBinary that = (YasonBinary) o;
        return Arrays.equals(this.value, that.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString(){
        return "\""+getString()+"\"";
    }
}
