/*
 * Parses JSON text by recursive descent over a char buffer taken from a pool and refilled from the
 * Reader. readValue dispatches on the first character to the readers for objects, arrays, strings,
 * literals and numbers, and all of them pull characters through read and peek. next accepts only
 * an object or an array at the top level and keeps the result for getValue. Text after a value
 * stays buffered, so several values can be read one after another. The buffer belongs to the
 * parser until close returns it to the pool.
 */
package com.velvano.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses JSON text (RFC 8259) into values. Integers become YasonInt or YasonLong when they fit,
 * other numbers YasonDecimal; the text is read through a buffer taken from the pool.
 */
public class YasonTextParser implements YasonParser {
    /**
     * Group 1 is the fraction and group 2 the exponent; readNumber uses them to decide between
     * integer and decimal types. A leading zero such as 01 does not match.
     */
    private static final Pattern NUMBER = Pattern.compile("-?(?:0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    private final Reader reader;
    private final BufferPoolImpl bufferPool;
    private char[] buffer;
    /**
     * Together with limit, this bounds the unread part of the buffer: chars from position up to
     * limit are still to be read.
     */
    private int position;
    private int limit;
    private YasonValue value;

    /**
     * The stream is read as UTF-8.
     */
    public YasonTextParser(InputStream in, BufferPoolImpl bufferPool) {
        this(new InputStreamReader(in, StandardCharsets.UTF_8), bufferPool);
    }

    public YasonTextParser(Reader reader, BufferPoolImpl bufferPool) {
        this.reader = reader;
        this.bufferPool = bufferPool;
        this.buffer = bufferPool.take();
    }

    @Override
    public YasonType next() {
        int c = nextToken();
        // A top-level scalar such as 42 or "x" is rejected here.
        if (c != '{' && c != '[') {
            throw unexpected(c);
        }
        value = readValue(c);
        return value.getType();
    }

    @Override
    public YasonValue getValue() {
        return value;
    }

    @Override
    public void close() {
        // The null check stops a second close from recycling the same buffer twice.
        if (buffer != null) {
            bufferPool.recycle(buffer);
            buffer = null;
        }
        try {
            reader.close();
        } catch (IOException e) {
            throw new YasonException(e.getMessage(), e);
        }
    }

    private int peek() {
        if (position == limit) {
            try {
                // Reader.read returns -1 at the end of input, and Math.max turns that into 0. A
                // limit of 0 therefore means the input is finished.
                limit = Math.max(reader.read(buffer, 0, buffer.length), 0);
            } catch (IOException e) {
                throw new YasonException(e.getMessage(), e);
            }
            position = 0;
            if (limit == 0) {
                return -1;
            }
        }
        // peek does not advance, so readNumber can stop in front of the first character that is
        // not part of the number.
        return buffer[position];
    }

    private int read() {
        int c = peek();
        // At the end of input the position stays put, so later reads keep returning -1.
        if (c >= 0) {
            position++;
        }
        return c;
    }

    /**
     * The next character that is not white space, or -1 at the end.
     */
    private int nextToken() {
        int c = read();
        // Only the four JSON white-space characters are skipped.
        while (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
            c = read();
        }
        return c;
    }

    private static YasonException unexpected(int c) {
        return new YasonException(c < 0 ? "Unexpected end of JSON text"
                : "Unexpected character '" + (char) c + "' in JSON text");
    }

    private YasonValue readValue(int c) {
        switch (c) {
            case '{':
                return readObject();
            case '[':
                return readArray();
            case '"':
                return new YasonString(readString());
            case 't':
                readLiteral("rue");
                return YasonBoolean.YASON_TRUE;
            case 'f':
                readLiteral("alse");
                return YasonBoolean.YASON_FALSE;
            case 'n':
                readLiteral("ull");
                return YasonNull.INSTANCE;
            default:
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return readNumber(c);
                }
                throw unexpected(c);
        }
    }

    private YasonObject readObject() {
        YasonObject object = new YasonObject();
        int c = nextToken();
        // Handles the empty object. A trailing comma, as in {"a":1,}, fails below because a quote
        // must follow each comma.
        if (c == '}') {
            return object;
        }
        while (true) {
            if (c != '"') {
                throw unexpected(c);
            }
            String key = readString();
            c = nextToken();
            if (c != ':') {
                throw unexpected(c);
            }
            // A duplicate key replaces the earlier value; LinkedHashMap keeps the earlier key's
            // position.
            object.put(key, readValue(nextToken()));
            c = nextToken();
            if (c == '}') {
                return object;
            }
            if (c != ',') {
                throw unexpected(c);
            }
            c = nextToken();
        }
    }

    private YasonArray readArray() {
        YasonArray array = new YasonArray();
        int c = nextToken();
        if (c == ']') {
            return array;
        }
        while (true) {
            // A trailing comma, as in [1,], fails inside readValue because ']' cannot start a
            // value.
            array.add(readValue(c));
            c = nextToken();
            if (c == ']') {
                return array;
            }
            if (c != ',') {
                throw unexpected(c);
            }
            c = nextToken();
        }
    }

    /**
     * Reads the rest of a string whose opening quote has been read.
     */
    private String readString() {
        StringBuilder sb = new StringBuilder();
        // The loop ends only at a quote read as itself; an escaped quote is re-read inside the
        // body and appended, so it does not stop the loop.
        for (int c = read(); c != '"'; c = read()) {
            if (c < 0) {
                throw unexpected(c);
            }
            if (c == '\\') {
                c = read();
                switch (c) {
                    // These three escapes stand for the character itself, so c is appended
                    // unchanged.
                    case '"':
                    case '\\':
                    case '/':
                        break;
                    case 'b':
                        c = '\b';
                        break;
                    case 'f':
                        c = '\f';
                        break;
                    case 'n':
                        c = '\n';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    case 't':
                        c = '\t';
                        break;
                    case 'u':
                        c = 0;
                        for (int i = 0; i < 4; i++) {
                            int digit = Character.digit(read(), 16);
                            if (digit < 0) {
                                throw new YasonException("Malformed \\u escape in JSON text");
                            }
                            c = c * 16 + digit;
                        }
                        break;
                    default:
                        // Any other escape letter, or the end of the text after a backslash, is an
                        // error.
                        throw unexpected(c);
                }
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    private void readLiteral(String rest) {
        // readValue has already consumed the first letter, so only the rest is compared; for true
        // that is "rue".
        for (int i = 0; i < rest.length(); i++) {
            int c = read();
            if (c != rest.charAt(i)) {
                throw unexpected(c);
            }
        }
    }

    private YasonValue readNumber(int first) {
        StringBuilder sb = new StringBuilder().append((char) first);
        // Collects every character that could belong to a number, then validates the whole run
        // with NUMBER. A run such as 1-2 is collected in full and then rejected as malformed.
        for (int c = peek(); c >= 0 && "0123456789+-.eE".indexOf(c) >= 0; c = peek()) {
            sb.append((char) read());
        }
        Matcher matcher = NUMBER.matcher(sb);
        if (!matcher.matches()) {
            throw new YasonException("Malformed number " + sb + " in JSON text");
        }
        // Only a number with no fraction and no exponent is an integer candidate; 1.0 and 1e2
        // always become decimals.
        if (matcher.group(1) == null && matcher.group(2) == null) {
            BigInteger integer = new BigInteger(sb.toString());
            // A bitLength below 32 fits an int: 2147483647 and -2147483648 both have 31 bits and
            // become YasonInt, while 2147483648 has 32 bits and becomes YasonLong. A value of 2^63
            // has 64 bits and falls through to YasonDecimal.
            if (integer.bitLength() < 32) {
                return new YasonInt(integer.intValue());
            }
            if (integer.bitLength() < 64) {
                return new YasonLong(integer.longValue());
            }
        }
        return new YasonDecimal(new BigDecimal(sb.toString()));
    }
}
