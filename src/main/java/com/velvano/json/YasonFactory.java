package com.velvano.json;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;

/**
 * 用于创建YasonParser，YasonGenerator，YasonBinary等对象的工厂类。
 */
public class YasonFactory {
    /**
     * Creates a YasonParser instance for parsing JSON text from an input
     * stream in UTF-8 encoding and additional capabilities.
     *
     * @param in an input stream containing JSON data in UTF-8 encoding
     * @return a parser
     * @throws YasonException if an I/O error occurs reading the input stream
     */
    public YasonParser createJsonTextParser(InputStream in) throws YasonException {
        // Every text parser made by this factory shares the single bufferPool field.
        return new YasonTextParser(in, bufferPool);
    }

    /**
     * Creates a YasonParser instance for parsing JSON text from a reader and
     * additional capabilities.
     *
     * @param reader a reader
     * @return a parser
     * @throws YasonException if an I/O error occurs reading the input stream
     */
    public YasonParser createJsonTextParser(Reader reader) throws YasonException {
        return new YasonTextParser(reader, bufferPool);
    }

    /**
     * Reads JSON text as a YasonValue {@code YasonObject} or
     * {@code YasonArray} a
     * following
     * <a href="https://www.ietf.org/rfc/rfc8259.txt">RFC 8259</a>
     * singular JSON text rule.
     * From JSON text, only the following legal forms are parsed to a resultant
     * YasonValue instance:
     * <ul>
     * <li> {@code YasonObject} form of JSON texts. For example:
     *
     * <pre>
     * {
     *     "name":"John"
     * }
     * </pre>
     * </li>
     * <li> {@code YasonArray} form of JSON texts. For example:
     *
     * <pre>
     * [ "Alice", "Bob" ]
     * </pre>
     * </li>
     * </ul>
     *
     * @param in an input stream containing JSON data in UTF-8 encoding
     * @return yasonValue a YasonObject or a YasonArray.
     * @throws YasonException if an I/O error occurs reading the input stream
     */
    public YasonValue createJsonTextValue(InputStream in) throws YasonException {
        // Only the first parse event is read, so only the first top-level value is returned; the
        // parser is closed on exit even when next or getValue throws.
        try (YasonParser parser = createJsonTextParser(in)) {
            parser.next();
            return parser.getValue();
        }
    }

    /**
     * Reads JSON text as a YasonValue {@code YasonObject} or
     * {@code YasonArray} a
     * following
     * <a href="https://www.ietf.org/rfc/rfc8259.txt">RFC 8259</a>
     * singular JSON text rule.
     * From JSON text, only the following legal forms are parsed to a resultant
     * YasonValue instance:
     * <ul>
     * <li> {@code YasonObject} form of JSON texts. For example:
     *
     * <pre>
     * {
     *     "name":"John"
     * }
     * </pre>
     * </li>
     * <li> {@code YasonArray} form of JSON texts. For example:
     *
     * <pre>
     * [ "Alice", "Bob" ]
     * </pre>
     * </li>
     * </ul>
     *
     * @param reader a reader from which JSON is to be read
     * @return yasonValue a YasonObject or a YasonArray.
     * @throws YasonException if an I/O error occurs reading the input stream
     */
    public YasonValue createJsonTextValue(Reader reader) throws YasonException {
        // Same single-value read as the stream overload; closing the parser here also ends use of
        // the reader.
        try (YasonParser parser = createJsonTextParser(reader)) {
            parser.next();
            return parser.getValue();
        }
    }

    /**
     * 创建一个输出到输出流 YasonGenerator，将 java 数据写入到 JSON 文本数据（UTF-8编码格式）到输出流中。
     *
     * @param os an output stream to which data is to be written
     * @return YasonGenerator
     */
    public YasonGenerator createJsonTextGenerator(OutputStream os) {
        return new YasonTextGenerator(os);
    }

    /**
     * 创建一个输出到写入器 YasonGenerator，将 java 数据写入到 JSON 文本数据中。
     *
     * @param out a writer to which data is to be written
     * @return YasonGenerator
     */
    public YasonGenerator createJsonTextGenerator(Writer out) {
        return new YasonTextGenerator(out);
    }

    /**
     * 创建YASON空对象。
     *
     * @return YasonObject
     */
    public YasonObject createObject() {
        return new YasonObject();
    }

    /**
     * 创建YASON空数组。
     *
     * @return YasonArray
     */
    public YasonArray createArray() {
        return new YasonArray();
    }

    /**
     * 创建YASON对象的副本（浅层复制），即将对象中Key对应的值（二进制字节数组）复制一遍，并重新构建O节点的对应Map数据.
     *
     * @param yasonObj 要创建副本的原YasonObject对象
     */
    public YasonObject createObject(YasonObject yasonObj) {
        // The new object is independent of the source's map, but the values copied are described
        // as shallow, so nested values are not deep-copied.
        return new YasonObject(yasonObj);
    }

    /**
     * 创建YASON数组的副本（浅层复制），即将对象中的二进制字节数组复制一遍，并重新构建数组模糊索引.
     *
     * @param yasonArray 要创建副本的原YasonArray对象
     */
    public YasonArray createArray(YasonArray yasonArray) {
        // Shallow copy like createObject(YasonObject): the array's bytes are copied and its index
        // rebuilt.
        return new YasonArray(yasonArray);
    }

    /**
     * 根据字符串创建YasonString.
     *
     * @param value 字符串值
     * @return 新创建的YasonString对象
     */
    public YasonString createString(String value) {
        return new YasonString(value);
    }

    /**
     * 根据Java Number 创建YasonDecimal.
     *
     * @param bigNumber 数字
     * @return 新创建的 YasonDecimal 对象
     * @throws YasonException if {@code bigNumber} is {@code null}
     */
    public YasonDecimal createDecimal(Number bigNumber) throws YasonException {
        // Declared to throw YasonException when bigNumber is null, per the method's own contract.
        return new YasonDecimal(bigNumber);
    }

    /**
     * 根据int值创建YasonInt.
     */
    public YasonInt createInt(int value) {
        return new YasonInt(value);
    }

    /**
     * 根据long值创建YasonLong.
     */
    public YasonLong createLong(long value) {
        return new YasonLong(value);
    }

    /**
     * 根据short值创建YasonShort.
     */
    public YasonShort createShort(short value) {
        return new YasonShort(value);
    }

    /**
     * 根据byte值创建YasonByte.
     */
    public YasonByte createByte(byte value) {
        return new YasonByte(value);
    }

    /**
     * 创建一个 YASON 浮点类型对象。
     *
     * @param value 浮点值
     */
    public YasonFloat createFloat(float value) {
        return new YasonFloat(value);
    }

    /**
     * 创建一个 YASON 双精度浮点类型对象。
     *
     * @param value 双精度值
     */
    public YasonDouble createDouble(double value) {
        return new YasonDouble(value);
    }

    /**
     * 创建一个 YASON 二进制类型对象。
     *
     * @param b 二进制数据
     */
    public YasonBinary createBinary(byte[] b) {
        return new YasonBinary(b);
    }

    /**
     * 创建一个 YASON 布尔类型对象。
     *
     * @param bool 布尔值
     * @return YasonBoolean
     */
    public YasonBoolean createBoolean(boolean bool) {
        // Returns the shared constants, so no new object is made and identity comparison of
        // booleans works.
        return bool ? YasonBoolean.YASON_TRUE : YasonBoolean.YASON_FALSE;
    }

    /**
     * 创建一个 YASON null 类型对象。
     *
     * @return YasonNull
     */
    public YasonNull createNull() {
        // Always the single shared instance; YasonNull has a private constructor.
        return YasonNull.INSTANCE;
    }

    /**
     * 创建一个 YASON LocalDateTime 类型对象。
     *
     * @param dateTime LocalDateTime对象
     * @return YasonTimestamp
     */
    public YasonTimestamp createTimestamp(LocalDateTime dateTime) {
        // Builds a timestamp from LocalDateTime, while createDate(LocalDateTime) builds a date
        // from the same type; pick by target type.
        return new YasonTimestamp(dateTime);
    }

    /**
     * 创建一个 YASON LocalDateTime 类型对象。
     *
     * @param dateTime LocalDateTime对象
     * @return YasonDate
     */
    public YasonDate createDate(LocalDateTime dateTime) {
        return new YasonDate(dateTime);
    }

    /**
     * 创建一个 YASON LocalDate 类型对象。
     *
     * @param localDate LocalDate日期
     * @return YasonDate
     */
    public YasonDate createDate(LocalDate localDate) {
        return new YasonDate(localDate);
    }

    /**
     * 创建一个 YASON Date 类型对象。
     *
     * @param date java.util.Date日期
     * @return YasonDate
     */
    public YasonDate createDate(Date date) {
        return new YasonDate(date);
    }

    /**
     * 创建一个 YASON Time 类型对象。
     *
     * @param time java.sql.Time日期
     * @return YasonTime
     */
    public YasonTime createTime(Time time) {
        return new YasonTime(time);
    }

    /**
     * 创建一个 YASON LocalTime 类型对象。
     *
     * @param localTime LocalTime日期
     * @return YasonTime
     */
    public YasonTime createTime(LocalTime localTime) {
        return new YasonTime(localTime);
    }

    /**
     * 创建一个 YASON Timestamp 类型对象。
     *
     * @param timestamp java.sql.Timestamp日期
     * @return YasonTimestamp
     */
    public YasonTimestamp createTimestamp(Timestamp timestamp) {
        return new YasonTimestamp(timestamp);
    }

    /**
     * One pool per factory, reused by all parsers it creates, so parsers from separate factories
     * do not share buffers.
     */
    private final BufferPoolImpl bufferPool = new BufferPoolImpl();
}
