package com.velvano;

import com.velvano.protocol.BaseBuffer;

import java.nio.charset.Charset;

/**
 * The values bound to the parameters of one execution (one parameter set).
 */
public interface ParameterList {
    /**
     * Sent once per request as paramCount, taken from the first set sent; every set of one request
     * is written with that count.
     */
    int getParameterCount();

    void setCharset(Charset charset);

    /** Marks the parameter at index (from 1) as OUT (INOUT when a value is bound) of the type code. */
    void registerOutParameter(int index, int typeCode);

    /**
     * Binds the value at index (from 1), encoded for the type code (null: SQL NULL); an OUT
     * parameter given a value, NULL too, becomes INOUT.
     */
    void set(int index, int typeCode, byte[] value);

    /** A list with the same modes, types and values (a parameter set of a batch). */
    ParameterList copy();

    void clear();

    /** Writes the set: per parameter its mode, type code and value (see SessionImpl). */
    void write(BaseBuffer buffer);
}
