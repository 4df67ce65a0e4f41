package com.velvano.json;

import java.io.Closeable;
import java.io.Flushable;
import java.time.LocalDateTime;

/**
 * Yason 生成器接口，用于将 java 数据生成 YASON 数据。
 */
public interface YasonGenerator extends Closeable, Flushable {
    /**
     * 将左花括号写入到 JSON 文本输出中。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @return generator
     * @throws YasonGenerationException 如果当前内部状态不允许写左花括号时，抛出该异常。
     */
    YasonGenerator writeStartObject();

    /**
     * 将键名和左花括号（即下一个 JSON 值的开始）写入到 JSON 文本输出中。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @param str 键名字段的字符串
     * @return this
     * @throws YasonGenerationException 如果当前内部状态不允许写键名和左花括号时，抛出该异常。
     */
    default YasonGenerator writeStartObject(String str) {
        // Key must be written before the opening brace; reversing them would leave the generator
        // in a state that rejects the key.
        writeKey(str);
        writeStartObject();
        return this;
    }

    /**
     * 将键名和左方括号（即下一个 JSON 值的开始）写入到 JSON 文本输出中。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @param str 键名字段的字符串
     * @return this
     * @throws YasonGenerationException 如果当前内部状态不允许写键名和左方括号时，抛出该异常。
     */
    default YasonGenerator writeStartArray(String str) {
        // Key first, then the array start, so the new array becomes the value of that key.
        writeKey(str);
        return writeStartArray();
    }

    /**
     * 将 YASON 值写入到 JSON 文本输出中。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @param str            键名字段的字符串
     * @param yasonValue YasonValue对象，要写入的值
     * @return this
     * @throws YasonGenerationException 如果当前内部状态不允许写 YASON 值时，抛出该异常。
     */
    default YasonGenerator write(String str, YasonValue yasonValue) {
        // All keyed default writes follow this order: writeKey puts the generator into the
        // expect-value state, then the plain write consumes it.
        writeKey(str);
        return write(yasonValue);
    }

    /**
     * 将 YASON 值写入到 JSON 文本输出中。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @param yasonValue 要写入的 YASON 值
     * @return this
     * @throws YasonGenerationException 如果当前内部状态不允许写 YASON 值时，抛出该异常。
     */
    YasonGenerator write(YasonValue yasonValue);

    /**
     * 将键名和一个字符串值写入到 JSON 文本输出中。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @param keyName 键字段名
     * @param value   值对应要写入的字符串
     * @return this
     * @throws YasonGenerationException 如果当前内部状态不允许写字符串时，抛出该异常。
     */
    default YasonGenerator write(String keyName, String value) {
        // A null value here goes to write(String), so its handling depends on the implementation
        // of that method.
        writeKey(keyName);
        return write(value);
    }

    /**
     * 将键名和一个数值（包括所有基本类型的数字）写入到 JSON 文本输出中。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @param keyName 键字段名
     * @param number  要写入的数字
     * @return this
     * @throws YasonGenerationException 如果当前内部状态不允许写数字时，抛出该异常。
     */
    default YasonGenerator write(String keyName, Number number) {
        // Goes through write(Number), so every numeric box type shares one code path.
        writeKey(keyName);
        return write(number);
    }

    /**
     * 将键名和一个 boolean 值写入到 JSON 文本输出中。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @param keyName 键字段名
     * @param value   boolean 值，要写入的
     * @throws YasonGenerationException 如果当前内部状态不允许写 boolean 时，抛出该异常。
     */
    default YasonGenerator write(String keyName, boolean value) {
        // Key then boolean; only valid inside an object, since writeKey fails elsewhere.
        writeKey(keyName);
        return write(value);
    }

    /**
     * 将键名和 JSON null 写入到 JSON 文本输出中。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @param keyName 键字段名
     * @throws YasonGenerationException 如果当前内部状态不允许写 null 时，抛出该异常。
     */
    default YasonGenerator writeNull(String keyName) {
        // Writes a JSON null value under the key, not an absent key.
        writeKey(keyName);
        return writeNull();
    }

    /**
     * 将左方括号写入到 JSON 文本输出中。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @throws YasonGenerationException 如果当前内部状态不允许写左方括号时，抛出该异常。
     */
    YasonGenerator writeStartArray();

    /**
     * 将一个键写入到 JSON 文本输出中。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @param keyName 字符串，是要写入的键
     * @throws YasonGenerationException 如果当前内部状态不允许写键时，抛出该异常。
     */
    YasonGenerator writeKey(String keyName);

    /**
     * 将一个字符串值写入到 JSON 文本输出中。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @param value 要写入的字符串
     * @throws YasonGenerationException 如果当前内部状态不允许写字符串时，抛出该异常。
     */
    YasonGenerator write(String value);

    /**
     * 将 JSON 数字（包括所有基本类型的数字）写入到 JSON 文本输出中。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @param number 要写入的数字
     * @throws YasonGenerationException 如果当前内部状态不允许写数字时，抛出该异常。
     */
    YasonGenerator write(Number number);

    /**
     * 将一个 JSON 布尔值写入到 JSON 文本输出中。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @param value 要写入的布尔值
     * @throws YasonGenerationException 如果当前内部状态不允许写布尔值时，抛出该异常。
     */
    YasonGenerator write(boolean value);

    /**
     * 将一个LocalDateTime日期值写入到JSON文本输出中，如果当前对象状态可以写入一个日期值。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @param value 要写入的LocalDateTime
     * @return this
     * @throws YasonGenerationException 如果当前内部状态不允许写LocalDateTime时，抛出该异常。
     */
    YasonGenerator write(LocalDateTime value);

    /**
     * 将键名和一个LocalDateTime日期值写入到JSON文本输出中，如果当前对象状态可以写入一个日期值。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @param keyName 键名
     * @param value   要写入的LocalDateTime
     * @return this
     * @throws YasonGenerationException 如果当前内部状态不允许写LocalDateTime时，抛出该异常。
     */
    YasonGenerator write(String keyName, LocalDateTime value);

    /**
     * 将一个二进制值写入到JSON文本输出中，会被编码为字符串值，如果当前对象状态可以写入一个字符串值。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @param value 要写入的二进制值
     * @return this
     * @throws YasonGenerationException 如果当前内部状态不允许写二进制值时，抛出该异常。
     */
    YasonGenerator write(byte[] value);

    /**
     * 将键名和一个二进制值写入到JSON文本输出中，会被编码为字符串值，如果当前对象状态可以写入一个字符串值。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @param keyName 键名
     * @param value   要写入的二进制值
     * @return this
     * @throws YasonGenerationException 如果当前内部状态不允许写二进制值时，抛出该异常。
     */
    YasonGenerator write(String keyName, byte[] value);

    /**
     * 将 JSON null 写入到 JSON 文本输出中。这会改变 JSON 生成器的内部状态来尝试保证数据被正确写出。
     *
     * @throws YasonGenerationException 如果当前内部状态不允许写 null 时，抛出该异常。
     */
    YasonGenerator writeNull();

    /**
     * 写入一个 parser 对象。
     */
    YasonGenerator writeParser(Object parser);

    /**
     * 写入右花括号或右方框号，以结束最深级别的对象或数组。
     *
     * @return this
     * @throws YasonGenerationException 如果当前状态不允许调用这个方法时，抛出该异常。
     */
    YasonGenerator writeEnd();

    /**
     * Redeclared without IOException so callers need not catch a checked exception; failures
     * surface as unchecked exceptions.
     */
    @Override
    void flush();

    /**
     * Redeclared without IOException, which also lets the generator be used in try-with-resources
     * without a catch.
     */
    @Override
    void close();
}
