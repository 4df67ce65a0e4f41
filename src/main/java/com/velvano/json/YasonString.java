/*
 * Holds a JSON string. buildYasonValue decodes the length-prefixed UTF-8 bytes,
 * internalGetBinaryData encodes them through the parent's getBinaryData, and toString gives the
 * quoted, escaped JSON text.
 */
package com.velvano.json;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * A string: type byte, the variable-width length, then the UTF-8 bytes.
 */
public class YasonString extends AbstractYasonVariableLengthType {
    private final String value;

    public static YasonString buildYasonValue(byte[] binaryData, int offset) {
        // The width of the length field is read first, from the byte after the type byte; then the
        // length itself. The text starts after both, so with a one-byte length field it begins at
        // offset + 2.
        int lenByteSize = getLenByteSize(binaryData, offset + 1);
        int length = getLen(binaryData, offset + 1, lenByteSize);
        // The length counts UTF-8 bytes, not chars.
        return new YasonString(new String(binaryData, offset + 1 + lenByteSize, length, StandardCharsets.UTF_8));
    }

    public YasonString(String value) {
        this.value = value;
    }

    @Override
    public YasonType getType() {
        return YasonType.YASON_STRING;
    }

    @Override
    public String getValue() {
        return value;
    }

    /**
     * The string itself; toString gives it as JSON text, quoted and escaped.
     */
    @Override
    public String getString() {
        return value;
    }

    @Override
    public String toString() {
        return "\"" + replaceSpecialCharacters(value) + "\"";
    }

    @Override
    protected byte[] internalGetBinaryData() {
        // The length prefix is taken from the encoded bytes, so a character such as é adds two to
        // it.
        return getBinaryData(value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Objects.equals lets two values that both hold null compare equal.
        return Objects.equals(value, ((YasonString) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
