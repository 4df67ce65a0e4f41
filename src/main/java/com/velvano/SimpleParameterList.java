package com.velvano;

import com.velvano.exception.YasState;
import com.velvano.jdbc.exception.SQLError;
import com.velvano.protocol.BaseBuffer;
import com.velvano.util.Messages;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Per parameter: its mode (1 IN, 2 OUT, 3 INOUT), type code and encoded value (null: SQL NULL).
 */
public class SimpleParameterList implements ParameterList {
    private static final byte IN = 1;
    private static final byte OUT = 2;
    private static final byte INOUT = 3;

    private final byte[] modes;
    private final int[] types;
    private final byte[][] values;
    /** The charset the values of character types are encoded in. */
    private Charset charset;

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

    @Override
    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    @Override
    public void registerOutParameter(int index, int typeCode) throws SQLException {
        if (index < 1 || index > modes.length) {
            throw SQLError.createSQLException(Messages.get("The column index is out of range: {0}, number of columns: {1}.",
                    index, modes.length), YasState.INVALID_PARAMETER_VALUE);
        }
        modes[index - 1] = values[index - 1] == null ? OUT : INOUT;
        types[index - 1] = typeCode;
    }

    @Override
    public void set(int index, int typeCode, byte[] value) {
        types[index - 1] = typeCode;
        values[index - 1] = value;
        if (modes[index - 1] == OUT && value != null) {
            modes[index - 1] = INOUT;
        }
    }

    @Override
    public ParameterList copy() {
        SimpleParameterList list = new SimpleParameterList(modes.length);
        System.arraycopy(modes, 0, list.modes, 0, modes.length);
        System.arraycopy(types, 0, list.types, 0, types.length);
        System.arraycopy(values, 0, list.values, 0, values.length);
        list.charset = charset;
        return list;
    }

    @Override
    public void clear() {
        Arrays.fill(modes, IN);
        Arrays.fill(types, 0);
        Arrays.fill(values, null);
    }

    @Override
    public void write(BaseBuffer buffer) {
        for (int i = 0; i < modes.length; i++) {
            buffer.writeByte(modes[i]);
            buffer.writeInt(types[i]);
            if (values[i] == null || modes[i] == OUT) {
                buffer.writeInt(-1);
            } else {
                buffer.writeInt(values[i].length);
                buffer.writeBytes(values[i]);
            }
        }
    }
}
