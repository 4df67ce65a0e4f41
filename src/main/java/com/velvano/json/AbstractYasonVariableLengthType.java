/*
 * Reads and writes the little-endian base-128 lengths that prefix variable-length values, and
 * builds the type byte, length, payload layout used for encoding.
 */
package com.velvano.json;

public abstract class AbstractYasonVariableLengthType extends AbstractYasonValue {

    // Decodes a little-endian base-128 length spread over size bytes.
    protected static int getLen(byte[] data, int offset, int size) {
        int len = 0;
        for (int i = 0; i < size; i++) {
            // Only the low seven bits of each byte count, so bytes 0xAC 0x02 give 44 + (2 << 7) =
            // 300.
            len += ((data[offset + i]) & 127) << (i * 7);
        }
        return len;
    }



    protected static int getLenByteSize(byte[] data, int offset) {
        // Counts bytes up to and including the first one with a clear high bit, capped at 4.
        for (int i = 0; i < 4; i++) {
            if ((data[offset + i] & 0x80) == 0) {
                return i + 1;
            }
        }
        return 4;
    }


    // Encodes len as little-endian base-128 into buf and returns the number of bytes written.
    protected static int convertStrLen(int len, byte[] buf) {
        if (len < 128) {
            buf[0] = (byte) len;
            return 1;
        }
        int writeLen = 0;
        int index = 0;
        while (true) {
            // 300 is written as 0xAC (low bits 44 plus the continue bit) and then 0x02, returning
            // 2.
            byte b = (byte) (len & 127);
            len = len >> 7;
            if (len != 0) {
                b |= 0x80;
            }
            buf[index] = b;
            writeLen++;
            if (len == 0) {
                break;
            }
            index++;
        }
        return writeLen;
    }


    protected byte[] getBinaryData(byte[] binary) {
        int binaryLen = binary.length;
        byte[] lenBuf = new byte[4];
        int lenByteSize = convertStrLen(binaryLen, lenBuf);
        // One type byte, then the length bytes, then the payload.
        byte[] data = new byte[1 + lenByteSize + binaryLen];
        data[0] = (byte) getType().getValue();
        System.arraycopy(lenBuf, 0, data, 1, lenByteSize);
        System.arraycopy(binary, 0, data, 1 + lenByteSize, binaryLen);
        return data;
    }
}
