/*
 * Holds an ordered list of JSON values and converts it to and from a binary layout. The layout is
 * a type byte, a 4-byte length, a u16 element count, one 5-byte header slot per element, then the
 * bodies of the larger elements. buildYasonValue decodes this layout and internalGetBinaryData
 * produces it, while getDepth limits nesting. Small values (null, boolean, byte, short, int,
 * float) are written straight into their header slot; every other value gets a slot holding its
 * type and an offset into the body area. All List methods and the typed add/set/get helpers work
 * on the one internal LinkedList, wrapping Java values in the matching Yason value type.
 */
package com.velvano.json;

import com.velvano.exception.YasState;
import com.velvano.jdbc.exception.SQLError;
import com.velvano.protocol.BaseBuffer;
import com.velvano.protocol.Packet;
import com.velvano.util.ByteConverter;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

/**
 * <pre>{@code
 * array-type:   Size         Items
 *              u16_t        u8_t * (1+4)
 * }</pre>
 */
public class YasonArray extends AbstractYasonValue implements List {
    /**
     * Backing store for every List operation; getValue, iterator, listIterator and subList hand
     * out this list or views of it, so changes made through them change the array. Elements must
     * be AbstractYasonValue instances, since getDepth and internalGetBinaryData cast them.
     */
    private final List values = new LinkedList();

    /**
     * Size of one header slot: one type byte plus a 4-byte offset or inline payload; it is also
     * the stride between slots, so slot i starts at 2 + i * 5.
     */
    private final static int ARRAY_ELEMENT_OFFSET_LENGTH = 5;
    /**
     * Marker in arrayValueOffset for slots whose value was decoded inline; offsets written by
     * internalGetBinaryData are at least headerLen, so they never equal -1.
     */
    private final static int INLINE_OFFSET = -1;

    public YasonArray() {
    }

    /**
     * Adds the other array's element references to a new list; the element objects themselves are
     * shared, so mutating a nested YasonArray affects both.
     */
    public YasonArray(YasonArray array) {
        this.values.addAll(array);
    }

    /**
     * Decodes an array whose type byte sits at offset. The next 4 bytes give the length of the
     * header+body region, which is copied into buff so that stored element offsets, counted from
     * the start of that region, can be used directly as indexes. For example, with two elements
     * the header is 2 + 2*5 = 12 bytes and the first non-inline body starts at buff[12].
     */
    public static YasonArray buildYasonValue(byte[] binaryData, int offset) throws SQLException {
        YasonArray yasonArray = new YasonArray();
        YasonArray yasonInlineValues = new YasonArray();
        int entrySize = ByteConverter.int4(binaryData, offset + 1);
        byte[] buff = new byte[entrySize];
        System.arraycopy(binaryData, offset + 1 + 4, buff, 0, entrySize);
        // Element count is the unsigned 16-bit value at the start of the region, which is why
        // encoding rejects more than 65535 elements.
        int elementSize = ByteConverter.uint2(buff, 0);
        int[] arrayValueOffset = new int[elementSize];
        // 解析元素的偏移量
        for (int i = 0; i < elementSize; i++) {
            // Slot i starts after the 2-byte count and its first byte is the element's type; the
            // inline decoder is handed the slot start because inline values are stored in the same
            // tag-then-payload form they encode to.
            int valueIndex = 2 + i * ARRAY_ELEMENT_OFFSET_LENGTH;
            YasonType valueType = YasonType.getYasonType(buff[valueIndex]);
            // Inline values are decoded right away into a side list and their slot is marked;
            // non-inline slots only record the body offset for the second pass.
            if (YasonArray.isInlineType(valueType)) {
                yasonInlineValues.add(AbstractYasonValue.buildYasonValue(buff, valueIndex));
                arrayValueOffset[i] = INLINE_OFFSET;
            } else {
                arrayValueOffset[i] = ByteConverter.int4(buff, valueIndex + 1);
            }
        }
        // Second pass restores the original order by taking inline values from the side list in
        // the sequence they were collected. For example, slots [int, string, bool] give the inline
        // list [int, bool], and the string is decoded from its offset between them.
        int inlineIndex = 0;
        for (int i = 0; i < elementSize; i++) {
            if (arrayValueOffset[i] == INLINE_OFFSET) {
                yasonArray.add(yasonInlineValues.get(inlineIndex));
                inlineIndex++;
            } else {
                yasonArray.add(AbstractYasonValue.buildYasonValue(buff, arrayValueOffset[i]));
            }
        }
        return yasonArray;
    }

    @Override
    public List getValue() {
        return values;
    }

    @Override
    public YasonType getType() {
        return YasonType.YASON_ARRAY;
    }

    /**
     * Returns the deepest nesting level found, asking each child with depth + 1; an empty array
     * returns the depth it was given. Each level of nested arrays therefore adds one, and a result
     * above 100 raises a DATA_ERROR SQLException after the children have reported back.
     */
    @Override
    protected int getDepth(int depth) throws SQLException {
        int maxDepth = depth;
        // The unchecked cast requires every element to be an AbstractYasonValue; any other object
        // in the list fails here with ClassCastException.
        for (YasonValue yasonValue : (List<YasonValue>) values) {
            maxDepth = Math.max(maxDepth, ((AbstractYasonValue) yasonValue).getDepth(depth + 1));
        }
        if (maxDepth > 100) {
            throw SQLError.createSQLException("The nesting depth of JSON cannot exceed 100", YasState.DATA_ERROR);
        }
        return maxDepth;
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public boolean isEmpty() {
        return this.values.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return this.values.contains(o);
    }

    @Override
    public Iterator iterator() {
        return this.values.iterator();
    }

    @Override
    public Object[] toArray() {
        return this.values.toArray();
    }

    @Override
    public Object[] toArray(Object[] array) {
        return this.values.toArray(array);
    }

    /**
     * Typed entry point that the raw add(Object) override forwards to after casting.
     */
    public boolean add(YasonValue yasonValue) {
        return this.values.add(yasonValue);
    }

    @Override
    public boolean remove(Object o) {
        return this.values.remove(o);
    }

    @Override
    public boolean containsAll(Collection collection) {
        return this.values.containsAll(collection);
    }

    @Override
    public boolean addAll(Collection collection) {
        return this.values.addAll(collection);
    }

    @Override
    public boolean addAll(int index, Collection collection) {
        return this.values.addAll(index, collection);
    }

    @Override
    public boolean removeAll(Collection collection) {
        return this.values.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection collection) {
        return this.values.retainAll(collection);
    }

    @Override
    public void clear() {
        this.values.clear();
    }

    /**
     * Narrows the raw List get to YasonValue; the typed getters below read the list directly and
     * cast further.
     */
    @Override
    public YasonValue get(int index) {
        return (YasonValue) this.values.get(index);
    }

    public YasonValue set(int index, YasonValue yasonValue) {
        return (YasonValue) this.values.set(index, yasonValue);
    }

    public void add(int index, YasonValue yasonValue) {
        this.values.add(index, yasonValue);
    }

    @Override
    public YasonValue remove(int index) {
        return (YasonValue) this.values.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return this.values.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return this.values.lastIndexOf(o);
    }

    @Override
    public ListIterator listIterator() {
        return this.values.listIterator();
    }

    @Override
    public ListIterator listIterator(int index) {
        return this.values.listIterator(index);
    }

    @Override
    public List subList(int fromIndex, int toIndex) {
        return this.values.subList(fromIndex, toIndex);
    }

    /**
     * Serializes as a type byte, a 4-byte length of header+body, then the header, then the
     * non-inline bodies in element order. Header offsets count from the start of the header,
     * matching how buildYasonValue indexes its copied region. Example: for [true, "ab"], headerLen
     * is 2 + 2*5 = 12; true fills slot 0 inline, and the string's slot holds offset 12, with its
     * bytes following the header.
     */
    @Override
    protected byte[] internalGetBinaryData() throws SQLException {
        //元素个数限制
        if (this.size() > 65535) {
            throw SQLError.createSQLException("The number of elements cannot exceed 65535", YasState.DATA_ERROR);
        }
        // 头部len = 2（u16_t）+  元素个数 * （1（type）+ 4(u32_t)）
        int headerLen = 2 + this.values.size() * ARRAY_ELEMENT_OFFSET_LENGTH;
        // 数组元素内容的字节总长度
        int contentLen = 0;
        // The header is built in its own buffer because each non-inline offset depends on the
        // sizes of the bodies before it, which are known only as each element is encoded.
        BaseBuffer headerBuffer = new Packet(headerLen, StandardCharsets.UTF_8);
        headerBuffer.writeShort(this.values.size());
        // Bodies are kept in encounter order so they are appended in the same order their offsets
        // were computed.
        LinkedList<byte[]> dataList = new LinkedList();
        // 填充元素头部和内容
        for (int i = 0; i < this.values.size(); i++) {
            AbstractYasonValue yasonValue = (AbstractYasonValue) this.values.get(i);
            if (isInlineType(yasonValue.getType())) {
                // The inline encoding is copied into the slot and skip pads it to exactly 5 bytes;
                // a 2-byte boolean encoding, for example, is followed by 3 skipped bytes. The next
                // slot lines up only if the inline encoding is no longer than 5 bytes.
                byte[] binaryData = yasonValue.internalGetBinaryData();
                headerBuffer.writeBytes(binaryData);
                headerBuffer.skip(4 - binaryData.length + 1);
            } else {
                byte[] dataReal = yasonValue.internalGetBinaryData();
                dataList.add(dataReal);
                headerBuffer.writeByte((byte) yasonValue.getType().getValue());
                // Offset is this body's position relative to the header start: headerLen plus the
                // bytes of all earlier bodies, so contentLen is advanced only after it is written.
                headerBuffer.writeInt(headerLen + contentLen);
                contentLen = contentLen + dataReal.length;
            }
        }
        // 总缓存区 1（typeId） + 4（长度） + headerLen + contentLen
        int totalLen = 1 + 4 + headerLen + contentLen;
        // The 33554432-byte (32 MiB) cap covers the whole encoding, including the 5-byte type and
        // length prefix.
        if (totalLen > 33554432) {
            throw SQLError.createSQLException("JSON data size cannot exceed 32M", YasState.DATA_ERROR);
        }
        BaseBuffer buffer = new Packet(totalLen, StandardCharsets.UTF_8);
        buffer.writeByte((byte) this.getType().getValue());
        // The length field excludes the type byte and itself; this is the span that
        // buildYasonValue copies.
        buffer.writeInt(contentLen + headerLen);
        // Only the written part of the header buffer is copied, up to its current position.
        buffer.writeBytes(headerBuffer.getBuffer(), 0, headerBuffer.getPostion());
        for (int i = 0; i < dataList.size(); i++) {
            buffer.writeBytes(dataList.get(i));
        }
        return buffer.getBuffer();
    }

    /**
     * Element types listed here are packed into header slots instead of the body area. Encoder and
     * decoder both consult this one list, so changing it changes the format in both directions.
     */
    private static boolean isInlineType(YasonType yasonType) {
        return yasonType.equals(YasonType.YASON_NULL) ||
                yasonType.equals(YasonType.YASON_BOOLEAN) ||
                yasonType.equals(YasonType.YASON_BYTE) ||
                yasonType.equals(YasonType.YASON_SHORT) ||
                yasonType.equals(YasonType.YASON_INT) ||
                yasonType.equals(YasonType.YASON_FLOAT);
    }

    /**
     * Compares elements in order using their own equals, and the runtime class must match exactly,
     * so a subclass instance never equals a plain YasonArray.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        YasonArray that = (YasonArray) o;
        return Objects.equals(this.values, that.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.values);
    }


    /**
     * Each typed add/set wraps the Java value in a new Yason value; the String overloads produce
     * YasonString elements.
     */
    public boolean add(String e) {
        return this.values.add(new YasonString(e));
    }

    public void add(int index, String e) {
        this.values.add(index, new YasonString(e));
    }

    public YasonValue set(int index, String e) {
        return (YasonValue) this.values.set(index, new YasonString(e));
    }

    /**
     * Uses the element's own getString, so it works for any value type; a YasonBinary element, for
     * example, returns its hex text.
     */
    public String getString(int index) {
        return ((YasonValue) values.get(index)).getString();
    }

    public boolean add(BigDecimal e) {
        return this.values.add(new YasonDecimal(e));
    }

    public void add(int index, BigDecimal e) {
        this.values.add(index, new YasonDecimal(e));
    }

    public YasonValue set(int index, BigDecimal e) {
        return (YasonValue) this.values.set(index, new YasonDecimal(e));
    }

    /**
     * Requires the element to be a YasonNumber and otherwise throws ClassCastException; getByte,
     * getShort, getInt, getLong, getFloat and getDouble all go through here.
     */
    public BigDecimal getBigDecimal(int index) {
        return ((YasonNumber) values.get(index)).getBigDecimal();
    }

    public boolean add(boolean e) {
        return this.values.add(new YasonBoolean(e));
    }

    public void add(int index, boolean e) {
        this.values.add(index, new YasonBoolean(e));
    }

    public YasonValue set(int index, boolean e) {
        return (YasonValue) this.values.set(index, new YasonBoolean(e));
    }

    public boolean getBoolean(int index) {
        return ((YasonBoolean) values.get(index)).getValue().booleanValue();
    }

    /**
     * Stores the shared YasonNull.INSTANCE rather than a new object.
     */
    public boolean addNull() {
        return this.values.add(YasonNull.INSTANCE);
    }

    public void addNull(int index) {
        this.values.add(index,YasonNull.INSTANCE);
    }

    public YasonValue setNull(int index) {
        return (YasonValue) this.values.set(index, YasonNull.INSTANCE);
    }

    public boolean isNull(int index) {
        return get(index) instanceof YasonNull;
    };

    public boolean add(byte e) {
        return this.values.add(new YasonByte(e));
    }

    public void add(int index, byte e) {
        this.values.add(index, new YasonByte(e));
    }

    public YasonValue set(int index, byte e) {
        return (YasonValue) this.values.set(index, new YasonByte(e));
    }

    /**
     * Narrows through BigDecimal, so out-of-range values wrap instead of failing: an element
     * holding 300 returns 44.
     */
    public byte getByte(int index) {
        return getBigDecimal(index).byteValue();
    }

    public boolean add(short e) {
        return this.values.add(new YasonShort(e));
    }

    public void add(int index, short e) {
        this.values.add(index, new YasonShort(e));
    }

    public YasonValue set(int index, short e) {
        return (YasonValue) this.values.set(index, new YasonShort(e));
    }

    /**
     * Same wrapping as getByte: an element holding 70000 returns 4464.
     */
    public short getShort(int index) {
        return getBigDecimal(index).shortValue();
    }

    public boolean add(int e) {
        return this.values.add(new YasonInt(e));
    }

    public void add(int index, int e) {
        this.values.add(index, new YasonInt(e));
    }

    public YasonValue set(int index, int e) {
        return (YasonValue) this.values.set(index, new YasonInt(e));
    }

    /**
     * intValue drops any fraction, so an element holding 2.9 returns 2.
     */
    public int getInt(int index) {
        return getBigDecimal(index).intValue();
    }

    public boolean add(long e) {
        return this.values.add(new YasonLong(e));
    }

    public void add(int index, long e) {
        this.values.add(index, new YasonLong(e));
    }

    public YasonValue set(int index, long e) {
        return (YasonValue) this.values.set(index, new YasonLong(e));
    }

    public long getLong(int index) {
        return getBigDecimal(index).longValue();
    }

    public boolean add(float e) {
        return this.values.add(new YasonFloat(e));
    }

    public void add(int index, float e) {
        this.values.add(index, new YasonFloat(e));
    }

    public YasonValue set(int index, float e) {
        return (YasonValue) this.values.set(index, new YasonFloat(e));
    }

    public float getFloat(int index) {
        return getBigDecimal(index).floatValue();
    }

    public boolean add(double e) {
        return this.values.add(new YasonDouble(e));
    }

    public void add(int index, double e) {
        this.values.add(index, new YasonDouble(e));
    }

    public YasonValue set(int index, double e) {
        return (YasonValue) this.values.set(index, new YasonDouble(e));
    }

    public double getDouble(int index) {
        return getBigDecimal(index).doubleValue();
    }

    public boolean add(byte[] e) {
        return this.values.add(new YasonBinary(e));
    }

    public void add(int index, byte[] e) {
        this.values.add(index, new YasonBinary(e));
    }

    public YasonValue set(int index, byte[] e) {
        return (YasonValue) this.values.set(index, new YasonBinary(e));
    }

    /**
     * Returns the element's own array, not a copy, and requires a YasonBinary element.
     */
    public byte[] getBytes(int index) {
        return ((YasonBinary) values.get(index)).getValue();
    }

    /**
     * Date and LocalDate both store a YasonDate, while LocalDateTime and Timestamp store a
     * YasonTimestamp.
     */
    public boolean add(Date e) {
        return this.values.add(new YasonDate(e));
    }

    public void add(int index, Date e) {
        this.values.add(index, new YasonDate(e));
    }

    public YasonValue set(int index, Date e) {
        return (YasonValue) this.values.set(index, new YasonDate(e));
    }

    /**
     * Casts the element's raw value to Date, so it works for any element whose getValue returns a
     * Date.
     */
    public Date getDate(int index) {
        return (Date) ((YasonValue) values.get(index)).getValue();
    }

    public boolean add(LocalDate e) {
        return this.values.add(new YasonDate(e));
    }

    public void add(int index, LocalDate e) {
        this.values.add(index, new YasonDate(e));
    }

    public YasonValue set(int index, LocalDate e) {
        return (YasonValue) this.values.set(index, new YasonDate(e));
    }

    public LocalDate getLocalDate(int index) {
        return getLocalDateTime(index).toLocalDate();
    }

    public boolean add(LocalDateTime e) {
        return this.values.add(new YasonTimestamp(e));
    }

    public void add(int index, LocalDateTime e) {
        this.values.add(index, new YasonTimestamp(e));
    }

    public YasonValue set(int index, LocalDateTime e) {
        return (YasonValue) this.values.set(index, new YasonTimestamp(e));
    }

    /**
     * Converts the element's Date value through its Instant in the JVM default time zone, so the
     * result depends on that zone setting.
     */
    public LocalDateTime getLocalDateTime(int index) {
        return LocalDateTime.ofInstant(((Date)((YasonValue) values.get(index)).getValue()).toInstant(), ZoneId.systemDefault());
    }

    public boolean add(Time e) {
        return this.values.add(new YasonTime(e));
    }

    public void add(int index, Time e) {
        this.values.add(index, new YasonTime(e));
    }

    public YasonValue set(int index, Time e) {
        return (YasonValue) this.values.set(index, new YasonTime(e));
    }

    /**
     * Builds a fresh java.sql.Time from the stored milliseconds, carrying any date part of that
     * millisecond value along unchanged.
     */
    public Time getTime(int index) {
        return new Time(((Date) ((YasonValue) values.get(index)).getValue()).getTime());
    }

    public boolean add(LocalTime e) {
        return this.values.add(new YasonTime(e));
    }

    public void add(int index, LocalTime e) {
        this.values.add(index, new YasonTime(e));
    }

    public YasonValue set(int index, LocalTime e) {
        return (YasonValue) this.values.set(index, new YasonTime(e));
    }

    public LocalTime getLocalTime(int index) {
        // YasonTime elements supply their own LocalTime; any other Date-valued element is
        // converted through getLocalDateTime.
        if(values.get(index) instanceof YasonTime){
            return ((YasonTime) values.get(index)).getLocalTime();
        } else {
            return  getLocalDateTime(index).toLocalTime();
        }
    }

    public boolean add(Timestamp e) {
        return this.values.add(new YasonTimestamp(e));
    }

    public void add(int index, Timestamp e) {
        this.values.add(index, new YasonTimestamp(e));
    }

    public YasonValue set(int index, Timestamp e) {
        return (YasonValue) this.values.set(index, new YasonTimestamp(e));
    }

    public Timestamp getTimeStamp(int index) {
        return new Timestamp(((Date) ((YasonValue) values.get(index)).getValue()).getTime());
    }

    /**
     * The raw List overrides forward to the YasonValue overloads, so an argument that is not a
     * YasonValue fails with ClassCastException before reaching the list.
     */
    @Override
    public void add(int index, Object element) {
        add(index, (YasonValue) element);
    }

    @Override
    public Object set(int index, Object element) {
        return set(index, (YasonValue) element);
    }

    @Override
    public boolean add(Object jsonValue) {
        return add((YasonValue) jsonValue);
    }

}
