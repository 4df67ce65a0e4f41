/*
 * JDBC Array built from the server's encoded row bytes. decode reads a prefix and optionally takes
 * the bytes from a LOB; decodeDfs then reads the element count, version and toid, resolves the
 * descriptor, and walks each element's length prefix. For each element it records the start and
 * size and decodes it into a typed Java array. The recorded offsets into originalData let getArray
 * with a map decode struct elements again, and let getResultSet copy raw element bytes into rows
 * with two columns: a 1-based index and the value. After free, each public accessor that calls
 * checkNotFreed throws.
 */
package com.velvano.udt;

import com.velvano.Session;
import com.velvano.core.DataType;
import com.velvano.exception.YasState;
import com.velvano.jdbc.Field;
import com.velvano.jdbc.Row;
import com.velvano.jdbc.RowData;
import com.velvano.jdbc.RowDataImpl;
import com.velvano.jdbc.YasRowID;
import com.velvano.jdbc.YasType;
import com.velvano.jdbc.YasTypes;
import com.velvano.jdbc.exception.SQLError;
import com.velvano.jdbc.exception.YasException;
import com.velvano.protocol.accessor.Accessor;
import com.velvano.protocol.accessor.AccessorFactory;
import com.velvano.protocol.accessor.UdtAccessor;
import com.velvano.util.ByteConverter;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Period;
import java.util.Arrays;
import java.util.Map;

/*
 * Yashan array数组类
 */
public class YasArray extends AbstractUDT implements Array {
    private String elementTypeName;
    /**
     * Setting the code through setElementTypeCode also replaces elementTypeName with the generic
     * name for that code.
     */
    private int elementTypeCode;
    /**
     * Decoded values: a zero-length element is stored as null, and the whole array becomes null
     * after free.
     */
    private Object[] elements;
    /**
     * Created on the first remapping getArray call and reused afterwards, keeping the type map of
     * the call that created it.
     */
    private Accessor elementAccessor;

    // yas中无限长的size
    private int arrayLimit = -1;

    private YasTypeDescriptor yasTypeDescriptor;

    private boolean isFreed = false;

    public YasTypeDescriptor getYasTypeDescriptor() {
        return yasTypeDescriptor;
    }

    public YasArray(Session session) {
        this.session = session;
    }

    public boolean isFreed() {
        return this.isFreed;
    }

    private void checkNotFreed() throws YasException {
        if (isFreed) {
            throw SQLError.createSQLException("Operations on a freed array", YasState.NO_DATA);
        }
    }

    public int getArrayLimit() throws YasException {
        checkNotFreed();
        return arrayLimit;
    }

    /**
     * Order matters: setElementTypeCode first sets the generic name, and then, for UDT elements
     * only, it is overwritten with the element descriptor's full type name, which
     * buildFieldMetadata later splits at the dot.
     */
    public void setYasTypeDescriptor(YasTypeDescriptor typeDesc) {
        this.yasTypeDescriptor = typeDesc;
        setElementTypeCode(typeDesc.getElementType());
        if (DataType.isUdtType(yasTypeDescriptor.getElementType())) {
            setElementTypeName(typeDesc.getElementDescriptor().getFullTypeName());
        }
    }

    @Override
    public String getBaseTypeName() throws SQLException {
        checkNotFreed();
        return elementTypeName;
    }

    @Override
    public int getBaseType() throws SQLException {
        checkNotFreed();
        return YasTypes.getSQLType(elementTypeCode);
    }

    @Override
    public Object getArray() throws SQLException {
        checkNotFreed();
        // Returns the internal array itself, so changes made by the caller are visible to later
        // calls.
        return elements;
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        checkNotFreed();
        // Remapping only applies to code 36 elements whose class differs from the one mapped in
        // map, judged by the first non-NULL element. Otherwise the cached elements are returned.
        Object first = null;
        // Looks for the first non-NULL element, because NULL entries carry no class to compare.
        for (int i = 0; first == null && i < elements.length; i++) {
            first = elements[i];
        }
        if (elementTypeCode != 36 || first == null || first.getClass() == getTypeClass(elementTypeName, map)) {
            return getArray();
        }
        if (elementAccessor == null) {
            UdtAccessor rowAccessor = (UdtAccessor) AccessorFactory.generateAccessorByDataType(elementTypeCode, session);
            rowAccessor.setYasTypeDescriptor(elementDescriptor);
            rowAccessor.setTypeMap(map);
            elementAccessor = rowAccessor;
        }
        Object[] result = new Object[elements.length];
        for (int i = 0; i < result.length; i++) {
            // Struct elements are decoded again from the recorded raw bytes with the map-aware
            // accessor, and NULL entries stay null.
            result[i] = elements[i] == null ? null : elementAccessor.getValue(originalData, elementDataIndex[i], elementDataSize[i]);
        }
        return result;
    }

    /**
     * startIndex is 1-based. A start beyond the end is not rejected; the callers clip it and
     * return an empty result.
     */
    private void checkRange(long startIndex, int count) throws SQLException {
        if (startIndex <= 0 || count < 0) {
            throw SQLError.createSQLException("Invalid arguments, 'index' should be >= 1 and 'count' >= 0", YasState.INVALID_PARAMETER_VALUE);
        }
    }

    @Override
    public Object getArray(long startIndex, int count) throws SQLException {
        checkNotFreed();
        checkRange(startIndex, count);
        // Example: with 5 elements, startIndex 4 and count 10, start=3 and end=min(5,13)=5, giving
        // elements 3 and 4. With startIndex 9, start and end are both 5, giving an empty array.
        // The long sum keeps start+count from overflowing int.
        int start = Math.min(elements.length, (int) (startIndex - 1));
        int end = (int) Math.min(elements.length, (long) start + count);
        return Arrays.copyOfRange(elements, start, end);
    }

    @Override
    public Object getArray(long startIndex, int count, Map<String, Class<?>> map) throws SQLException {
        checkNotFreed();
        checkRange(startIndex, count);
        int start = Math.min(elements.length, (int) (startIndex - 1));
        int end = (int) Math.min(elements.length, (long) start + count);
        // The whole remapped array is built first, then sliced with the same bounds as the
        // unmapped form.
        return Arrays.copyOfRange((Object[]) getArray(map), start, end);
    }

    /**
     * Column 1 is an INTEGER position. Column 2 has the element type; for UDT elements its name is
     * null and the owner and type name come from the parts before and after the first dot of
     * elementTypeName.
     */
    private Field[] buildFieldMetadata() {
        String elementColumnTypeName = DataType.isUdtType(this.elementTypeCode) ? null : elementTypeName;
        Field[] fields = {new Field(0, YasType.INTEGER.getName(), YasType.INTEGER.getVendorTypeNumber(), 1, 0, -1, -128), new Field(1, elementColumnTypeName, this.elementTypeCode, 2, 0, -1, -128)};
        if (DataType.isUdtType(this.elementTypeCode)) {
            String[] owningPackageAndElementName = elementTypeName.split("\\.");
            fields[1].setUdtTypeOwner(owningPackageAndElementName[0]);
            fields[1].setUdtTypeName(owningPackageAndElementName[1]);
        }
        return fields;
    }

    private RowData buildRowData(int firstRow, int resultSetSize) throws SQLException {
        // Rows are clipped to the array end, and the long sum guards against int overflow for
        // large counts.
        int lastRow = (int) Math.min(elements.length, (long) firstRow + resultSetSize);
        RowData rowData = new RowDataImpl(session, lastRow - firstRow);
        for (int row = firstRow; row < lastRow; row++) {
            byte[] elementIndex = new byte[4];
            // The index cell holds the 1-based position as a four-byte int: row 0 is written as 1.
            ByteConverter.int4(elementIndex, 0, row + 1);
            // The value cell copies only the element's value bytes, because the recorded index
            // already points past the length prefix. The result set decodes these bytes with its
            // own accessors, and a NULL element gives a null cell.
            byte[][] rowDataPiece = {elementIndex, elements[row] == null ? null : Arrays.copyOfRange(originalData, elementDataIndex[row], elementDataIndex[row] + elementDataSize[row])};
            Row resultSetRow = new Row(rowDataPiece);
            rowData.addRow(resultSetRow);
        }
        return rowData;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        checkNotFreed();
        return new YasArrayDataResultSet(session, buildFieldMetadata(), buildRowData(0, elements.length), null, this);
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        checkNotFreed();
        return new YasArrayDataResultSet(session, buildFieldMetadata(), buildRowData(0, elements.length), map, this);
    }

    @Override
    public ResultSet getResultSet(long startIndex, int count) throws SQLException {
        checkNotFreed();
        checkRange(startIndex, count);
        int firstRow = Math.min(elements.length, (int) (startIndex - 1));
        // firstRow is clipped like in getArray, and buildRowData clips the count.
        return new YasArrayDataResultSet(session, buildFieldMetadata(), buildRowData(firstRow, count), null, this);
    }

    @Override
    public ResultSet getResultSet(long startIndex, int count, Map<String, Class<?>> map) throws SQLException {
        checkNotFreed();
        checkRange(startIndex, count);
        int firstRow = Math.min(elements.length, (int) (startIndex - 1));
        return new YasArrayDataResultSet(session, buildFieldMetadata(), buildRowData(firstRow, count), map, this);
    }

    @Override
    public void free() throws SQLException {
        // Only the elements are dropped; the raw bytes and offsets are kept. Calling free again
        // has no further effect.
        isFreed = true;
        elements = null;
    }

    public void setElementTypeCode(int elementTypeCode) {
        this.elementTypeCode = elementTypeCode;
        elementTypeName = DataType.getTypeName(elementTypeCode);
    }

    public void setElements(Object[] elements) {
        this.elements = elements;
    }

    public void setElementTypeName(String elementTypeName) {
        this.elementTypeName = elementTypeName;
    }

    @Override
    protected void doSerialize() throws SQLException {
        // Serialization is done by YasUdtSerializer, using the session of the type descriptor, so
        // a descriptor must have been set.
        YasUdtSerializer serializer = new YasUdtSerializer();
        serializer.setSession(yasTypeDescriptor.getSession());
        serializer.serialize(this);
        serialData = serializer.getEncodedData();
        dataLen = serializer.getDataLen();
    }

    /**
     * Picks the Java component type from the element type code so that getArray returns a typed
     * array. Codes 28 and 31 give byte[][], and codes not listed give Object[].
     */
    public static Object[] createElementArray(int size, int baseType) {
        switch (baseType) {
            case 1:
                return new Boolean[size];
            case 2:
                return new Byte[size];
            case 3:
                return new Short[size];
            case 4:
                return new Integer[size];
            case 5:
                return new Long[size];
            case 10:
                return new Float[size];
            case 11:
                return new Double[size];
            case 12:
                return new BigDecimal[size];
            case 13:
                return new Date[size];
            case 15:
                return new Time[size];
            case 16:
            case 17:
            case 18:
                return new Timestamp[size];
            case 19:
                return new Period[size];
            case 20:
                return new Duration[size];
            case 24:
            case 26:
                return new String[size];
            case 28:
                return new byte[size][];
            case 29:
                return new Clob[size];
            case 30:
                return new Blob[size];
            case 31:
                return new byte[size][];
            case 32:
                return new YasRowID[size];
            case 34:
                return new Object[size];
            case 36:
                return new YasStruct[size];
            case 37:
            case 38:
                return new YasArray[size];
            default:
                return new Object[size];
        }
    }

    public static YasArray decode(byte[] rowData, int valueOffset, Session session, YasTypeDescriptor typeDesc) throws SQLException {
        // Skips one byte and reads the flag byte. Example: with valueOffset 10 the flag is at 11.
        // If the value is stored in a LOB, decoding restarts at offset 0 of the LOB bytes;
        // otherwise it continues in rowData at 12.
        int offSet = valueOffset + 1;
        if (rowData[offSet++] == PREFIX_FLAG_AS_LOB) {
            return decodeDfs(decodeAsLob(rowData, offSet, session), 0, session, typeDesc);
        } else {
            return decodeDfs(rowData, offSet, session, typeDesc);
        }
    }

    public static YasArray decodeDfs(byte[] rowData, int valueOffset, Session session, YasTypeDescriptor typeDesc) throws SQLException {
        // Skips two bytes, then reads a 4-byte count, a 4-byte version and an 8-byte toid, so the
        // first element prefix starts at valueOffset+18.
        int offSet = valueOffset + 2;

        // 元素数量
        int size = ByteConverter.int4(rowData, offSet);
        offSet += MOVE_FOUR_BYTE;

        // 版本
        int version = ByteConverter.int4(rowData, offSet);
        offSet += MOVE_FOUR_BYTE;

        // toid
        long toid = ByteConverter.int8(rowData, offSet);
        offSet += MOVE_EIGHT_BYTE;

        // The descriptor returned for this toid and version is used for every element below, in
        // place of the one passed in.
        YasTypeDescriptor realDescriptor = typeDesc.checkToidVersion(toid, version);
        YasArray yasArray = new YasArray(session);
        yasArray.setToid(toid);
        // 元素类型
        yasArray.setYasTypeDescriptor(realDescriptor);
        // The copy keeps all of rowData, so the offsets recorded below are valid in originalData.
        yasArray.setOriginalData(rowData);
        if (DataType.isUdtType(realDescriptor.getElementType())) {
            yasArray.setElementDescriptor(realDescriptor.getElementDescriptor());
        }
        Object[] elements = createElementArray(size, realDescriptor.getElementType());
        yasArray.setElements(elements);

        int[] indexArr = new int[size];
        int[] lenArr = new int[size];
        yasArray.setElementDataIndexAndSize(indexArr, lenArr);
        for (int i = 0; i < size; i++) {
            int elementType = realDescriptor.getElementType();
            int[] tmpArr = getDataLen(rowData, offSet, elementType);
            int len = tmpArr[0];
            // offSet moves past the prefix to the value start, which is recorded, and then past
            // the value to the next prefix. Example: prefix 0x03 at 30 records index 31 and size
            // 3, and the next prefix is at 34.
            int eleIndex = offSet = tmpArr[1];
            indexArr[i] = eleIndex;
            lenArr[i] = len;
            // Length 0, including the 0xFF NULL marker, stores null. Otherwise the element is
            // decoded with the attribute descriptor for position i and no type map.
            elements[i] = (len == 0) ? null : decode(rowData, eleIndex, len, session, realDescriptor.getAttrDescriptor(i), elementType, null);
            offSet += len;
        }

        return yasArray;

    }
}
