/*
 * Encodes Yason values to their binary form and decodes them back through
 * AbstractYasonValue.buildYasonValue, checking that each kind of value reads back equal. It also
 * checks the wire form of times and timestamps, the limits the encoder and decoder enforce, the
 * typed add and get overloads of arrays, and the shallow copies made by the factory.
 */
package com.velvano.json;

import com.velvano.util.ByteConverter;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class YasonBinaryTest {
    private final YasonFactory factory = new YasonFactory();

    /**
     * Decodes the value's own binary form, starting at offset 0.
     */
    private static YasonValue readBack(YasonValue value) throws SQLException {
        return AbstractYasonValue.buildYasonValue(value.getBinaryData(), 0);
    }

    @Test
    void binaryFormReadsBackEqual() throws Exception {
        YasonObject nested = factory.createObject();
        nested.put("x", factory.createArray());
        nested.put("y", factory.createString("\u00e9t\u00e9"));
        YasonArray all = factory.createArray();
        // The indexes that count below are: 13 is a java.sql.Time, 14 a LocalTime, 15 the
        // timestamp one microsecond after 0001-01-01, 16 the latest timestamp, and 17 the nested
        // object. Times and timestamps are given in whole microseconds, so they survive the
        // microsecond wire form unchanged.
        all.addAll(Arrays.asList(factory.createByte((byte) -1), factory.createShort((short) -300),
                factory.createInt(Integer.MIN_VALUE), factory.createLong(Long.MAX_VALUE), factory.createFloat(1.25f),
                factory.createDouble(-0.5), factory.createDecimal(new BigDecimal("-123456789012345678901234567890.12345")),
                factory.createDecimal(new BigDecimal("1E+5")), factory.createString(new String(new char[200])),
                factory.createBoolean(false), factory.createNull(), factory.createBinary(new byte[]{1, 2}),
                factory.createDate(new Date(1_700_000_000_123L)), factory.createTime(Time.valueOf("10:11:12")),
                factory.createTime(LocalTime.of(23, 59, 59, 999_999_000)),
                factory.createTimestamp(LocalDateTime.of(1, 1, 1, 0, 0, 0, 1000)),
                factory.createTimestamp(LocalDateTime.of(9999, 12, 31, 23, 59, 59, 999_999_000)), nested));
        YasonObject root = factory.createObject();
        root.put("all", all);
        root.put("empty", factory.createObject());
        assertEquals(root, readBack(root));
        // Each element must also read back on its own, not only as part of the tree.
        for (Object value : all) {
            assertEquals(value, readBack((YasonValue) value));
        }
        // the wire values: microseconds since 0001-01-01T00:00 and since midnight
        assertEquals(1L, ByteConverter.int8(all.get(15).getBinaryData(), 1));
        assertEquals(1_000_000L, ByteConverter.int8(factory.createTime(LocalTime.of(0, 0, 1)).getBinaryData(), 1));
    }

    @Test
    void binaryFormRefusesWhatItCannotHold() throws Exception {
        YasonValue deep = factory.createInt(1);
        // Wraps the int in 100 arrays, so the outermost array has depth 100 and still encodes.
        for (int i = 0; i < 100; i++) {
            YasonArray array = factory.createArray();
            array.add(deep);
            deep = array;
        }
        YasonArray hundred = (YasonArray) deep;
        hundred.getBinaryData();
        assertEquals(100, hundred.getDepth());
        YasonObject tooDeep = factory.createObject();
        tooDeep.put("k", hundred);
        // Putting the 100-deep array inside an object adds one more level, and that encoding is
        // refused.
        assertThrows(SQLException.class, tooDeep::getBinaryData);

        YasonArray large = factory.createArray();
        // An array of 65536 entries is refused when it is encoded.
        large.addAll(Collections.nCopies(65536, YasonNull.INSTANCE));
        assertThrows(SQLException.class, large::getBinaryData);

        YasonDecimal tooLarge = factory.createDecimal(new BigDecimal(BigInteger.ONE.shiftLeft(128)));
        // A decimal of 2^128 fails with YasonException, not SQLException.
        assertThrows(YasonException.class, tooLarge::getBinaryData);

        YasonException badYear = assertThrows(YasonException.class,
                () -> factory.createTimestamp(LocalDateTime.of(10000, 1, 1, 0, 0)));
        assertTrue(badYear.getMessage().contains("10000"));
        // Nine bytes: the date tag, then -1 as a signed 8-byte value. Decoding them is refused.
        byte[] yearZero = new byte[9];
        yearZero[0] = (byte) YasonType.YASON_DATE.getValue();
        ByteConverter.int8(yearZero, 1, -1L);
        assertThrows(YasonException.class, () -> AbstractYasonValue.buildYasonValue(yearZero, 0));
    }

    @Test
    void arrayOverloadsAndObjectMapWithCopies() {
        Date date = new Date(86_400_000L);
        Timestamp timestamp = Timestamp.valueOf("2001-02-03 04:05:06.789");
        YasonArray a = factory.createArray();
        a.add("s");
        a.add(new BigDecimal("1.5"));
        a.add(true);
        a.addNull();
        a.add((byte) 1);
        a.add((short) 2);
        a.add(3);
        a.add(4L);
        a.add(5f);
        a.add(6d);
        a.add(new byte[]{7});
        a.add(date);
        a.add(LocalDate.of(2000, 1, 2));
        a.add(LocalDateTime.of(2000, 1, 2, 3, 4, 5, 6000));
        a.add(Time.valueOf("01:02:03"));
        a.add(LocalTime.of(4, 5, 6));
        a.add(timestamp);
        assertEquals("s", a.getString(0));
        assertEquals(new BigDecimal("1.5"), a.getBigDecimal(1));
        assertTrue(a.getBoolean(2) && a.isNull(3));
        assertEquals(1 + 2 + 3 + 4L, a.getByte(4) + a.getShort(5) + a.getInt(6) + a.getLong(7));
        assertEquals(11d, a.getFloat(8) + a.getDouble(9));
        assertArrayEquals(new byte[]{7}, a.getBytes(10));
        assertEquals(date, a.getDate(11));
        assertEquals(LocalDate.of(2000, 1, 2), a.getLocalDate(12));
        assertEquals(LocalDateTime.of(2000, 1, 2, 3, 4, 5, 6000), a.getLocalDateTime(13));
        assertEquals(Time.valueOf("01:02:03"), a.getTime(14));
        assertEquals(LocalTime.of(4, 5, 6), a.getLocalTime(15));
        assertEquals(timestamp, a.getTimeStamp(16));
        // set(0, 9) replaces "s", add(0, "first") shifts every element right by one, and
        // setNull(2) then hits the decimal that was at index 1. The boolean ends up at index 3.
        a.set(0, 9);
        a.add(0, "first");
        a.setNull(2);
        assertEquals(Arrays.asList(new YasonString("first"), new YasonInt(9), YasonNull.INSTANCE, YasonBoolean.YASON_TRUE),
                a.subList(0, 4));

        YasonObject object = factory.createObject();
        object.put("a", factory.createInt(1));
        object.put("b", a);
        // The copy has its own key map: removing "a" from the copy leaves the original with both
        // keys. The values are the same objects, as assertSame shows.
        YasonObject copy = factory.createObject(object);
        copy.remove("a");
        copy.put("c", YasonNull.INSTANCE);
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(object.keySet().toArray()));
        assertSame(a, copy.get("b"));
        // Keys print in insertion order, and a null value prints as null.
        assertEquals("{\"b\":" + a + ",\"c\":null}", copy.toString());
        // The array copy is shallow too: removing from it does not change a, and its elements are
        // a's own objects.
        YasonArray arrayCopy = factory.createArray(a);
        arrayCopy.remove(0);
        assertSame(a.get(1), arrayCopy.get(0));
        assertEquals(a.size() - 1, arrayCopy.size());
    }
}
