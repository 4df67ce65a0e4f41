package com.velvano.protocol;

import com.velvano.util.ByteConverter;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A packet of the wire protocol (see SessionImpl): written as a BaseBuffer, read from position
 * 0 of its payload with the get methods.
 */
public class Packet extends BaseBuffer {
    public Packet(int size, Charset charset) {
        super(size, charset);
    }

    /**
     * A packet to read: the whole of data is its payload.
     */
    public Packet(byte[] data, Charset charset) {
        // The array is taken as it is, not copied, so later changes to data show in the packet.
        super(0, charset);
        this.buffer = data;
    }

    public byte getByte() {
        // Reading past the end of the payload throws ArrayIndexOutOfBoundsException.
        return buffer[position++];
    }

    public short getShort() {
        short value = ByteConverter.int2(buffer, position);
        position += 2;
        return value;
    }

    public int getInt() {
        int value = ByteConverter.int4(buffer, position);
        position += 4;
        return value;
    }

    public long getLong() {
        long value = ByteConverter.int8(buffer, position);
        position += 8;
        return value;
    }

    public byte[] getBytes(int length) {
        byte[] value = Arrays.copyOfRange(buffer, position, position + length);
        position += length;
        return value;
    }

    public String getString(int length) {
        String value = new String(buffer, position, length, charset);
        position += length;
        return value;
    }

    /**
     * Reads a string written by writeString; -1 gives null.
     */
    public String getString() {
        int length = getInt();
        return length < 0 ? null : getString(length);
    }

    /**
     * Reads the one-byte length tag of the row format: 0xFF is null (0), 0xFD and 0xFE are
     * followed by a 2-byte length, any other value is the length itself.
     */
    public int getRowSize() {
        // Masked so tags 0x80 to 0xFF are not read as negative.
        int size = getByte() & 0xFF;
        if (size == 0xFF) {
            // Null reports length 0, the same as an empty value.
            return 0;
        }
        // The 2-byte length is read unsigned, so it reaches 65535; 0xFD and 0xFE are handled
        // alike.
        return size >= 0xFD ? getShort() & 0xFFFF : size;
    }

    /**
     * When reading, only the position moves: nothing grows, and it may pass the end.
     */
    @Override
    public void skip(int count) {
        position += count;
    }

    public boolean hasReadToEnd() {
        // >= so a skip past the end also counts as read to the end.
        return position >= buffer.length;
    }
}
