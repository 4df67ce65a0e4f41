/*
 * Streams JSON text to a Writer while checking call order against a stack of open objects and
 * arrays. Each start call pushes a Context, and writeEnd pops it. writeKey and the value methods
 * read the top Context to choose whether a comma is needed or whether the call is out of place.
 * write(YasonValue) walks objects and arrays recursively through these same calls, so nested
 * content gets the same checks. Once the stack empties after a value, the complete flag rejects a
 * second top-level value. I/O failures surface as YasonGenerationException.
 */
package com.velvano.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * Writes JSON text. One value is written at the top level; inside an object each value follows
 * its key, inside an array values follow one another. Scalars are written as their toString.
 */
public class YasonTextGenerator implements YasonGenerator {
    private final Writer writer;
    /**
     * The open objects and arrays, the innermost first.
     */
    private final Deque<Context> contexts = new ArrayDeque<>();
    /**
     * Set to contexts.isEmpty() after each finished value, so it becomes true only when a
     * top-level value has been fully written.
     */
    private boolean complete;

    private static final class Context {
        final boolean object;
        /**
         * True until the first member is written; it decides whether a comma goes before the next
         * member.
         */
        boolean first = true;
        /**
         * Only used in objects: a key has been written and its value is still due.
         */
        boolean afterKey;

        Context(boolean object) {
            this.object = object;
        }
    }

    public YasonTextGenerator(Writer writer) {
        this.writer = writer;
    }

    /**
     * The text is written in UTF-8.
     */
    public YasonTextGenerator(OutputStream os) {
        this(new OutputStreamWriter(os, StandardCharsets.UTF_8));
    }

    private void out(String text) {
        try {
            writer.write(text);
        } catch (IOException e) {
            throw new YasonGenerationException(e.getMessage(), e);
        }
    }

    /**
     * Checks that a value may come now and writes the separator before it.
     */
    private void beforeValue() {
        Context context = contexts.peek();
        // At the top level, only one value may be written.
        if (context == null) {
            if (complete) {
                throw new YasonGenerationException("A JSON value has already been written");
            }
        } else if (context.object) {
            // In an object, the comma was already written with the key, so here the only job is to
            // require that key and consume it.
            if (!context.afterKey) {
                throw new YasonGenerationException("A value in an object must follow a key");
            }
            context.afterKey = false;
        } else {
            // In an array, a comma goes before every element but the first: writing 1 then 2 gives
            // "1" then ",2".
            if (!context.first) {
                out(",");
            }
            context.first = false;
        }
    }

    private YasonGenerator start(boolean object) {
        beforeValue();
        out(object ? "{" : "[");
        contexts.push(new Context(object));
        return this;
    }

    @Override
    public YasonGenerator writeStartObject() {
        return start(true);
    }

    @Override
    public YasonGenerator writeStartArray() {
        return start(false);
    }

    @Override
    public YasonGenerator writeKey(String keyName) {
        Context context = contexts.peek();
        // A key is refused outside an object and directly after another key.
        if (context == null || !context.object || context.afterKey) {
            throw new YasonGenerationException("A key can be written only in an object, before a value");
        }
        // The comma travels with the key: in an object with "a" already written, writing key b
        // outputs ,"b":.
        out((context.first ? "\"" : ",\"") + AbstractYasonValue.replaceSpecialCharacters(keyName) + "\":");
        context.first = false;
        context.afterKey = true;
        return this;
    }

    @Override
    public YasonGenerator writeEnd() {
        Context context = contexts.peek();
        // Refuses to close right after a key, which would leave a dangling "a":, and refuses when
        // nothing is open.
        if (context == null || context.afterKey) {
            throw new YasonGenerationException("No object or array can end here");
        }
        out(context.object ? "}" : "]");
        contexts.pop();
        // Closing an inner container leaves complete false; closing the outermost one sets it
        // true.
        complete = contexts.isEmpty();
        return this;
    }

    @Override
    public YasonGenerator write(YasonValue yasonValue) {
        if (yasonValue instanceof YasonObject) {
            writeStartObject();
            for (Map.Entry<String, YasonValue> entry : ((YasonObject) yasonValue).entrySet()) {
                write(entry.getKey(), entry.getValue());
            }
            return writeEnd();
        }
        if (yasonValue instanceof YasonArray) {
            writeStartArray();
            // Each array item is cast to YasonValue as it is written.
            for (Object item : (YasonArray) yasonValue) {
                write((YasonValue) item);
            }
            return writeEnd();
        }
        // Scalars go through the same separator and order checks as containers, then are written
        // as their toString.
        beforeValue();
        out(yasonValue.toString());
        complete = contexts.isEmpty();
        return this;
    }

    @Override
    public YasonGenerator write(String value) {
        return write(new YasonString(value));
    }

    /**
     * Infinities and NaN of a Double or Float come out as YasonNumber's constants.
     */
    @Override
    public YasonGenerator write(Number number) {
        // Double and Float keep their own types; any other Number, such as Integer or BigDecimal,
        // becomes a YasonDecimal.
        if (number instanceof Double) {
            return write(new YasonDouble((Double) number));
        }
        if (number instanceof Float) {
            return write(new YasonFloat((Float) number));
        }
        return write(new YasonDecimal(number));
    }

    @Override
    public YasonGenerator write(boolean value) {
        return write(YasonBoolean.getInstance(value));
    }

    @Override
    public YasonGenerator write(LocalDateTime value) {
        return write(new YasonTimestamp(value));
    }

    @Override
    public YasonGenerator write(String keyName, LocalDateTime value) {
        // The key is checked and written first, so an out-of-place key fails before any value text
        // is written.
        writeKey(keyName);
        return write(value);
    }

    /**
     * Written as a string of upper-case hex digits.
     */
    @Override
    public YasonGenerator write(byte[] value) {
        return write(new YasonBinary(value));
    }

    @Override
    public YasonGenerator write(String keyName, byte[] value) {
        writeKey(keyName);
        return write(value);
    }

    @Override
    public YasonGenerator writeNull() {
        return write(YasonNull.INSTANCE);
    }

    /**
     * Writes the value a YasonParser read last.
     */
    @Override
    public YasonGenerator writeParser(Object parser) {
        // Writes whatever the parser's getValue returns, so next must have been called before
        // this.
        return write(((YasonParser) parser).getValue());
    }

    @Override
    public void flush() {
        try {
            writer.flush();
        } catch (IOException e) {
            throw new YasonGenerationException(e.getMessage(), e);
        }
    }

    /**
     * Closes the writer; an object or array left open raises YasonGenerationException.
     */
    @Override
    public void close() {
        try {
            // The writer is closed before the open-context check, so it is closed even when that
            // check throws.
            writer.close();
        } catch (IOException e) {
            throw new YasonGenerationException(e.getMessage(), e);
        }
        if (!contexts.isEmpty()) {
            throw new YasonGenerationException("Generating incomplete JSON");
        }
    }
}
