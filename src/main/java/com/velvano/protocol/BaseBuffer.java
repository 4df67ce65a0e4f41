/*
 * Each write method first calls ensure for its byte count, then stores at position and moves
 * position past the bytes it wrote. getBuffer returns the backing array, whose valid bytes are
 * those before getPostion.
 */
package com.velvano.protocol;

import com.velvano.util.ByteConverter;

import java.nio.charset.Charset;

/**
 * A byte buffer written from position 0 in the wire byte order (little-endian); it grows when a
 * write passes its end.
 */
public class BaseBuffer {
    protected byte[] buffer;
    protected int position;
    protected final Charset charset;

    public BaseBuffer(int size, Charset charset) {
        this.buffer = new byte[size];
        this.charset = charset;
    }

    protected void ensure(int more) {
        if (position + more > buffer.length) {
            // Doubling keeps repeated small writes cheap, and the max covers one write larger than
            // the doubled size: 16 bytes with position 10 and 100 more gives 110. A size-0 buffer
            // grows straight to position + more.
            byte[] grown = new byte[Math.max(buffer.length * 2, position + more)];
            // Only bytes before position are copied, since nothing past it has been written.
            System.arraycopy(buffer, 0, grown, 0, position);
            buffer = grown;
        }
    }

    public void writeByte(byte value) {
        ensure(1);
        buffer[position++] = value;
    }

    public void writeShort(int value) {
        ensure(2);
        ByteConverter.int2(buffer, position, value);
        position += 2;
    }

    public void writeInt(int value) {
        ensure(4);
        ByteConverter.int4(buffer, position, value);
        position += 4;
    }

    public void writeLong(long value) {
        ensure(8);
        ByteConverter.int8(buffer, position, value);
        position += 8;
    }

    public void writeBytes(byte[] value) {
        writeBytes(value, 0, value.length);
    }

    public void writeBytes(byte[] value, int offset, int length) {
        ensure(length);
        System.arraycopy(value, offset, buffer, position, length);
        position += length;
    }

    /**
     * Writes an int length, then the bytes of the string in the buffer's charset; null is -1.
     */
    public void writeString(String value) {
        if (value == null) {
            writeInt(-1);
            return;
        }
        byte[] bytes = value.getBytes(charset);
        writeInt(bytes.length);
        writeBytes(bytes);
    }

    public void skip(int count) {
        // The skipped bytes are not written and keep whatever the array holds there.
        ensure(count);
        position += count;
    }

    /**
     * Returns the live array, which may be longer than the data and is replaced when the buffer
     * grows, so a reference kept across writes can go stale.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public int getPostion() {
        return position;
    }
}
