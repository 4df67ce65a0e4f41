/*
 * Decodes a tagged binary value by its leading type byte into the matching Yason value class, and
 * supplies shared helpers for subclasses: JSON string escaping, text output through
 * YasonTextGenerator, a depth walk run before binary encoding, year range checks and microsecond
 * fraction formatting.
 */
package com.velvano.json;

import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractYasonValue implements YasonValue {

    /**
     * Maps each of the seven characters this escaping handles to its escaped form; any other
     * character, including other control characters, is copied as is by replaceSpecialCharacters.
     */
    protected static final Map escapedSymbols = new HashMap();

    static {
        escapedSymbols.put('\b', "\\b");
        escapedSymbols.put('\t', "\\t");
        escapedSymbols.put('\n', "\\n");
        escapedSymbols.put('\f', "\\f");
        escapedSymbols.put('\r', "\\r");
        escapedSymbols.put('\"', "\\\"");
        escapedSymbols.put('\\', "\\\\");
    }

    public static YasonValue buildYasonValue(byte[] data, int offset) throws SQLException {
        // The type byte is a 1-based ordinal of YasonType, so byte 1 selects the first constant; a
        // byte of 0 or past the last constant throws ArrayIndexOutOfBoundsException, while a
        // constant with no case here falls through to return null.
        YasonType type = YasonType.values()[data[offset] - 1];
        switch (type) {
            case YASON_OBJECT:
                return YasonObject.buildYasonValue(data, offset);
            case YASON_ARRAY:
                return YasonArray.buildYasonValue(data, offset);
            case YASON_STRING:
                return YasonString.buildYasonValue(data, offset);
            case YASON_NUMBER:
                return YasonDecimal.buildYasonValue(data, offset);
            case YASON_BOOLEAN:
                return YasonBoolean.buildYasonValue(data, offset);
            case YASON_NULL:
                return YasonNull.buildYasonValue();
            case YASON_BYTE:
                return YasonByte.buildYasonValue(data, offset);
            case YASON_SHORT:
                return YasonShort.buildYasonValue(data, offset);
            case YASON_INT:
                return YasonInt.buildYasonValue(data, offset);
            case YASON_BIGINT:
                return YasonLong.buildYasonValue(data, offset);
            case YASON_FLOAT:
                return YasonFloat.buildYasonValue(data, offset);
            case YASON_DOUBLE:
                return YasonDouble.buildYasonValue(data, offset);
            case YASON_BINARY:
                return YasonBinary.buildYasonValue(data, offset);
            case YASON_TIMESTAMP:
                return YasonTimestamp.buildYasonValue(data, offset);
            case YASON_DATE:
                return YasonDate.buildYasonValue(data, offset);
            case YASON_TIME:
                return YasonTime.buildYasonValue(data, offset);
            default:break;

        }
        return null;
    }

    /**
     * Returns the depth passed in unchanged; getDepth() starts the count at 0.
     */
    protected int getDepth(int depth) throws SQLException {
        return depth;
    }

    @Override
    public int getDepth() throws SQLException {
        return getDepth(0);
    }

    public static String replaceSpecialCharacters(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            // The char is boxed to Character, which matches the boxed keys, so the text a,
            // newline, b becomes a, backslash, n, b.
            if (escapedSymbols.containsKey(str.charAt(i))) {
                sb.append((String) escapedSymbols.get(str.charAt(i)));
            } else {
                sb.append(str.charAt(i));
            }
        }
        return sb.toString();

    }


    @Override
    public String toString() {
        return getString();
    }

    @Override
    public String getString() {
        StringWriter sw = new StringWriter();
        YasonTextGenerator generator = new YasonTextGenerator(sw);
        generator.write(this);
        // The generator is closed before the writer's contents are read.
        generator.close();
        return sw.toString();
    }


    abstract protected byte[] internalGetBinaryData() throws SQLException;

    @Override
    public byte[] getBinaryData() throws SQLException {
        // The depth result is discarded; the call runs before encoding, so anything it throws
        // stops the encoding.
        getDepth();
        return internalGetBinaryData();
    }

    protected static void checkYear(int year) {
        if (year < 1 || year > 9999) {
            throw YasonExceptions.BAD_YEAR.create(YasonExceptions.EXCEPTION_FACTORY, year);
        }
    }

    protected static void checkYear(Date date) {
        // The year is read in the default time zone that Calendar.getInstance() uses.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        checkYear(year);
    }

    protected String getNanoStr(int ns) {
        // Rounds nanoseconds to microseconds, capped at 999999, pads to six digits and strips
        // trailing zeros: 1500000 ns gives 1500, then 001500, then 0015, and 0 ns gives an empty
        // string.
        String nanoStr = String.valueOf(Math.min(Math.round(ns / 1000f), 999999));
        nanoStr = ("000000".substring(0, 6 - nanoStr.length()) + nanoStr);
        while(nanoStr.endsWith("0")) {
            nanoStr = nanoStr.substring(0, nanoStr.length() - 1);
        }
        return nanoStr;

    }

}
