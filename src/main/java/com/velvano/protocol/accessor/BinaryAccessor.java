/*
 * getValue copies the requested slice and getBytes copies the whole value. hex, which BlobAccessor
 * also uses, renders bytes as lowercase hexadecimal.
 */
package com.velvano.protocol.accessor;

import java.util.Arrays;

/**
 * Binary types (28, 31): the bytes themselves; getString gives them in hexadecimal.
 */
class BinaryAccessor extends Accessor {

    BinaryAccessor(int typeCode) {
        super(typeCode);
    }

    @Override
    public Object getValue(byte[] b, int off, int size) {
        return Arrays.copyOfRange(b, off, off + size);
    }

    @Override
    public byte[] getBytes(byte[] bytes) {
        return bytes.clone();
    }

    @Override
    public String getString(byte[] bytes) {
        return hex(bytes);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two digits per byte, high nibble first; the & 0xF removes sign extension, so byte -1
            // gives ff.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
