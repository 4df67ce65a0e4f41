/*
 * Stores a BigDecimal as a JSON number, encoded as the type byte, a one-byte length, then the
 * decimal bytes produced by ByteConverter.
 */
package com.velvano.json;

import com.velvano.util.ByteConverter;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;

public class YasonDecimal extends YasonNumber {
    private final BigDecimal value;

    public static YasonDecimal buildYasonValue(byte[] binaryData, int offset){
        // The length is read unsigned, so a byte of 200 stays 200 instead of becoming -56.
        int valueLen = binaryData[offset + 1] & 0xFF ;
        byte[] bigDecimalData = Arrays.copyOfRange(binaryData, offset + 2, offset + 2 + valueLen);
        return new YasonDecimal(ByteConverter.toBigDecimal(bigDecimalData,0));
    }

    public YasonDecimal(BigDecimal value){
        this.value = value;
    }

    public YasonDecimal(Number value){
        // Goes through toString, so a Double 0.1 gives exactly 0.1 rather than the long binary
        // expansion that new BigDecimal(double) produces.
        this.value = new BigDecimal(value.toString());
    }

    @Override
    public YasonType getType() {
        return YasonType.YASON_NUMBER;
    }

    @Override
    public BigDecimal getValue(){
        return value;
    }

    @Override
    public String getString(){
        return this.value.toPlainString();
    }

    @Override
    protected byte[] internalGetBinaryData() {
        // ByteConverter writes into this 22-byte scratch buffer from index 2 and reports its size,
        // and only the first size + 2 bytes are kept. A conversion SQLException is rethrown as an
        // unchecked YasonException.
        byte[] yasonBinary = new byte[22];
        yasonBinary[0] = (byte) this.getType().getValue();
        try {
            int valueSize = ByteConverter.bigDecimalToBytes(yasonBinary, 2, this.value);
            yasonBinary[1] = (byte) valueSize;
            byte[] dest = new byte[valueSize + 2];
            System.arraycopy(yasonBinary, 0, dest, 0, dest.length);
            return dest;
        } catch (SQLException e) {
            throw new YasonException("scale of value Overflow."+"value:"+this.value);
        }
    }

    @Override
    public boolean equals(Object o){
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        YasonDecimal that = (YasonDecimal) o;
        // BigDecimal.equals is scale-sensitive, so 1.0 and 1.00 are unequal.
        return this.value.equals(that.value);
    }

    @Override
    public int hashCode(){
        return Objects.hash(value);
    }
}
