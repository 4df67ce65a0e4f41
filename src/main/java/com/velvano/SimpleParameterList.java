/*
 * Holds the bound values and OUT registrations of a statement's parameters, indexed from 1, and
 * writes them to the protocol buffer in index order. set and registerOutParameter only OR bits
 * into a parameter's mode, and clear resets every slot.
 */
package com.velvano;

import com.velvano.protocol.BaseBuffer;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Per parameter: its mode, type code and encoded value (null: SQL NULL). The mode's bits: IN once a
 * value is bound (NULL too), OUT once registered; 0 (nothing yet) is sent as IN.
 */
public class SimpleParameterList implements ParameterList {
    private static final byte IN = 1;
    private static final byte OUT = 2;

    /**
     * modes[i], types[i] and values[i] describe parameter i + 1; all three arrays have the length
     * given to the constructor.
     */
    private final byte[] modes;
    private final int[] types;
    private final byte[][] values;

    public SimpleParameterList(int count) {
        modes = new byte[count];
        types = new int[count];
        values = new byte[count][];
        clear();
    }

    @Override
    public int getParameterCount() {
        return modes.length;
    }

    /** Values come encoded. */
    @Override
    public void setCharset(Charset charset) {
    }

    @Override
    public void registerOutParameter(int index, int typeCode) {
        // Binding and registering, in either order, give mode IN | OUT, that is 3. An index of 0
        // or above the count throws ArrayIndexOutOfBoundsException.
        modes[index - 1] |= OUT;
        types[index - 1] = typeCode;
    }

    @Override
    public void set(int index, int typeCode, byte[] value) {
        types[index - 1] = typeCode;
        values[index - 1] = value;
        modes[index - 1] |= IN;
    }

    @Override
    public ParameterList copy() {
        // The new list has its own arrays, but it shares each value's byte array with this list,
        // because System.arraycopy copies references.
        SimpleParameterList list = new SimpleParameterList(modes.length);
        System.arraycopy(modes, 0, list.modes, 0, modes.length);
        System.arraycopy(types, 0, list.types, 0, types.length);
        System.arraycopy(values, 0, list.values, 0, values.length);
        return list;
    }

    @Override
    public void clear() {
        Arrays.fill(modes, (byte) 0);
        Arrays.fill(types, 0);
        Arrays.fill(values, null);
    }

    @Override
    public void write(BaseBuffer buffer) {
        for (int i = 0; i < modes.length; i++) {
            // Each parameter is written as a mode byte, the type code as an int, then the length
            // and the bytes, or -1 and no bytes for NULL.
            buffer.writeByte(modes[i] == 0 ? IN : modes[i]);
            buffer.writeInt(types[i]);
            if (values[i] == null) {
                buffer.writeInt(-1);
            } else {
                buffer.writeInt(values[i].length);
                buffer.writeBytes(values[i]);
            }
        }
    }
}
