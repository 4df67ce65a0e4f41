package com.velvano.json;

import com.velvano.util.ByteConverter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * <pre>{@code
 * object-type:  Keys          Values
 *               array-type    array-type
 * }</pre>
 * After the type byte come two arrays in YasonArray's form (type byte, u32 length, header of
 * slots, out-of-line content): the keys as strings, then the values in the same order, so a key
 * and its value share an index. Small values sit inline in the slots of the value array, the
 * others behind offsets; both arrays bound an object to 65535 members.
 */
public class YasonObject extends AbstractYasonValue implements Map<String, YasonValue> {
    /**
     * Insertion order is kept, so text and binary forms list the members as they were put.
     */
    private final Map<String, YasonValue> values = new LinkedHashMap<>();

    public YasonObject() {
    }

    /**
     * Copies the member references only; the new object shares the values with the source.
     */
    public YasonObject(YasonObject object) {
        // Keeps the source's member order, as both maps are insertion-ordered.
        this.values.putAll(object);
    }

    public static YasonObject buildYasonValue(byte[] binaryData, int offset) throws SQLException {
        // The key array starts right after the object's own type byte.
        YasonArray keys = YasonArray.buildYasonValue(binaryData, offset + 1);
        // the value array follows the key array's type byte, u32 length and body
        int valuesOffset = offset + 1 + 5 + ByteConverter.int4(binaryData, offset + 2);
        YasonArray items = YasonArray.buildYasonValue(binaryData, valuesOffset);
        YasonObject object = new YasonObject();
        // Keys and values are paired by index; a repeated key keeps the value at the later index.
        for (int i = 0; i < keys.size(); i++) {
            object.put(keys.getString(i), items.get(i));
        }
        return object;
    }

    /**
     * A new array on each call, holding the values in member order so that index i matches key i.
     */
    private YasonArray items() {
        YasonArray items = new YasonArray();
        items.addAll(values.values());
        return items;
    }

    @Override
    protected int getDepth(int depth) throws SQLException {
        // the value array applies the nesting limit at the same depth
        return items().getDepth(depth);
    }

    @Override
    protected byte[] internalGetBinaryData() throws SQLException {
        YasonArray keys = new YasonArray();
        for (String key : values.keySet()) {
            keys.add(key);
        }
        byte[] keyData = keys.internalGetBinaryData();
        byte[] itemData = items().internalGetBinaryData();
        // Layout: the object's type byte, the key array, then the value array, e.g. 1 + 30 + 40 =
        // 71 bytes.
        byte[] data = new byte[1 + keyData.length + itemData.length];
        data[0] = (byte) getType().getValue();
        System.arraycopy(keyData, 0, data, 1, keyData.length);
        System.arraycopy(itemData, 0, data, 1 + keyData.length, itemData.length);
        return data;
    }

    @Override
    public YasonType getType() {
        return YasonType.YASON_OBJECT;
    }

    @Override
    public Map<String, YasonValue> getValue() {
        return values;
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return values.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return values.containsValue(value);
    }

    @Override
    public YasonValue get(Object key) {
        return values.get(key);
    }

    @Override
    public YasonValue put(String key, YasonValue value) {
        return values.put(key, value);
    }

    @Override
    public YasonValue remove(Object key) {
        return values.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ? extends YasonValue> map) {
        values.putAll(map);
    }

    @Override
    public void clear() {
        values.clear();
    }

    @Override
    public Set<String> keySet() {
        return values.keySet();
    }

    @Override
    public Collection<YasonValue> values() {
        return values.values();
    }

    @Override
    public Set<Entry<String, YasonValue>> entrySet() {
        return values.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return values.equals(((YasonObject) o).values);
    }

    @Override
    public int hashCode() {
        // Uses the same map as equals, so equal objects hash alike.
        return Objects.hash(values);
    }
}
