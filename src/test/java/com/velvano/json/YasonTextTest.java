package com.velvano.json;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class YasonTextTest {
    private final YasonFactory factory = new YasonFactory();

    @Test
    void writesValuesAsText() throws Exception {
        YasonArray numbers = factory.createArray();
        numbers.add(factory.createByte((byte) 1));
        numbers.add(factory.createShort((short) 2));
        numbers.add(factory.createInt(3));
        numbers.add(factory.createLong(4L));
        numbers.add(factory.createFloat(1.5f));
        numbers.add(factory.createDouble(Double.NaN));
        numbers.add(factory.createDecimal(new BigDecimal("1.50")));
        YasonObject object = factory.createObject();
        object.put("s", factory.createString("a\"b\\c\n\t\u0001"));
        object.put("num", numbers);
        object.put("b", factory.createBoolean(true));
        object.put("z", factory.createNull());
        object.put("bin", factory.createBinary(new byte[]{0x2F, -1}));
        object.put("d", factory.createDate(LocalDate.of(2024, 2, 29)));
        object.put("t", factory.createTime(LocalTime.of(1, 2, 3, 999_999_999)));
        object.put("ts", factory.createTimestamp(LocalDateTime.of(1, 1, 1, 0, 0, 0, 120_000_000)));
        assertEquals("{\"s\":\"a\\\"b\\\\c\\n\\t\u0001\",\"num\":[1,2,3,4,1.5,\"Nan\",1.50],\"b\":true,"
                + "\"z\":null,\"bin\":\"2FFF\",\"d\":\"2024-02-29T00:00:00\",\"t\":\"01:02:03.999999\","
                + "\"ts\":\"0001-01-01T00:00:00.12\"}", object.toString());

        StringWriter writer = new StringWriter();
        try (YasonGenerator generator = factory.createJsonTextGenerator(writer)) {
            generator.writeStartObject().write("k\"", "v").write("i", 7).write("inf", Double.POSITIVE_INFINITY)
                    .write("f", Float.NEGATIVE_INFINITY).write("ok", false).writeNull("n").write("bin", new byte[]{10})
                    .write("ts", LocalDateTime.of(2020, 1, 2, 3, 4, 5)).writeStartArray("a").write(object.get("b"))
                    .writeStartObject().writeEnd().writeEnd().writeEnd();
        }
        assertEquals("{\"k\\\"\":\"v\",\"i\":7,\"inf\":\"Inf\",\"f\":\"-Inf\",\"ok\":false,\"n\":null,"
                + "\"bin\":\"0A\",\"ts\":\"2020-01-02T03:04:05\",\"a\":[true,{}]}", writer.toString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        factory.createJsonTextGenerator(out).writeStartArray().write("\u00e9").writeEnd().close();
        assertEquals("[\"\u00e9\"]", out.toString("UTF-8"));
    }

    @Test
    void generatorRefusesCallsTheStateDoesNotAllow() {
        YasonGenerator generator = factory.createJsonTextGenerator(new StringWriter());
        assertThrows(YasonGenerationException.class, () -> generator.writeKey("k"));
        assertThrows(YasonGenerationException.class, generator::writeEnd);
        generator.writeStartObject();
        assertThrows(YasonGenerationException.class, () -> generator.write(1));
        generator.writeKey("k");
        assertThrows(YasonGenerationException.class, () -> generator.writeKey("k2"));
        assertThrows(YasonGenerationException.class, generator::writeEnd);
        generator.write(1).writeEnd();
        assertThrows(YasonGenerationException.class, generator::writeStartArray);
        YasonGenerator open = factory.createJsonTextGenerator(new StringWriter()).writeStartArray();
        assertThrows(YasonGenerationException.class, open::close);
    }

    @Test
    void parsesText() {
        String text = " {\"a\": [1, -2.5e1, 12345678901, 123456789012345678901234567890, true, false, null,"
                + " {\"b\" : {}}, []],\n \"s\\u0041\": \"\\\"\\\\\\/\\b\\f\\n\\r\\t\\u00e9\"} ";
        String expected = "{\"a\":[1,-25,12345678901,123456789012345678901234567890,true,false,null,{\"b\":{}},[]],"
                + "\"sA\":\"\\\"\\\\/\\b\\f\\n\\r\\t\u00e9\"}";
        YasonObject parsed = (YasonObject) factory.createJsonTextValue(new StringReader(text));
        assertEquals(expected, parsed.toString());
        YasonArray a = (YasonArray) parsed.get("a");
        assertEquals(YasonType.YASON_INT, a.get(0).getType());
        assertEquals(YasonType.YASON_NUMBER, a.get(1).getType());
        assertEquals(YasonType.YASON_BIGINT, a.get(2).getType());
        assertEquals(YasonType.YASON_NUMBER, a.get(3).getType());
        assertEquals(parsed, factory.createJsonTextValue(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));

        for (String bad : new String[]{"", "\"top\"", "[1", "[1,]", "[01]", "[1.]", "{\"a\" 1}", "{'a':1}",
                "{\"a\":tru}", "[\"\\x\"]", "[\"\\u12G4\"]", "[\"open]"}) {
            assertThrows(YasonException.class, () -> factory.createJsonTextValue(new StringReader(bad)), bad);
        }
    }
}
