/*
 * Base class for user-defined types such as YasArray. It keeps the raw row bytes, a lazily built
 * serialized form and the type metadata. Subclasses implement doSerialize, which must fill
 * serialData and dataLen; getSerialData and getDataLen call it on first use and reuse the result
 * afterwards. Static helpers read the length prefix of an encoded value and decode one element by
 * its field type. Struct values go to YasStruct, array values go to YasArray, and every other type
 * goes to a type-specific accessor.
 */
package com.velvano.udt;

import com.velvano.Session;
import com.velvano.core.DataType;
import com.velvano.protocol.accessor.Accessor;
import com.velvano.protocol.accessor.AccessorFactory;
import com.velvano.protocol.accessor.BlobAccessor;
import com.velvano.util.ByteConverter;

import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

public abstract class AbstractUDT {
    public static final int MOVE_TWO_BYTE = 2;
    public static final int MOVE_FOUR_BYTE = 4;
    public static final int MOVE_EIGHT_BYTE = 8;
    /**
     * Flag byte value that YasArray.decode compares against to tell that the value bytes are
     * stored in a LOB.
     */
    public static final int PREFIX_FLAG_AS_LOB = 0x01;

    protected long toid;
    protected byte[] originalData;
    protected byte[] serialData;
    protected YasTypeDescriptor elementDescriptor;
    protected Session session;
    protected boolean isFinal = true;
    protected int dataLen = 0;
    /**
     * Per-element offsets and sizes into originalData, so that single elements can be decoded
     * again or copied without reparsing.
     */
    protected int[] elementDataIndex;
    protected int[] elementDataSize;
    protected boolean asLob = false;

    public long getToid() {
        return this.toid;
    }

    public void setToid(long toid) {
        this.toid = toid;
    }

    public byte[] getOriginalData() {
        return originalData;
    }

    /**
     * After the first call, the cached bytes are returned until serialData is reset.
     */
    public byte[] getSerialData() throws SQLException {
        if (serialData != null) {
            return serialData;
        } else {
            doSerialize();
            return serialData;
        }
    }

    protected void setElementDataIndexAndSize(int[] index, int[] size) {
        elementDataIndex = index;
        elementDataSize = size;
    }

    protected abstract void doSerialize() throws SQLException;

    public void setOriginalData(byte[] bytes) {
        // The whole buffer is copied, so element offsets recorded against the source buffer stay
        // valid in the copy.
        originalData = Arrays.copyOf(bytes, bytes.length);
    }

    public YasTypeDescriptor getElementDescriptor() {
        return elementDescriptor;
    }

    public void setElementDescriptor(YasTypeDescriptor elementDescriptor) {
        this.elementDescriptor = elementDescriptor;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public void setFinal(boolean aFinal) {
        isFinal = aFinal;
    }

    /**
     * dataLen is only set by doSerialize, so it is forced here before the value is returned.
     */
    public int getDataLen() throws SQLException {
        if (serialData == null) {
            getSerialData();
        }
        return dataLen;
    }

    public boolean isAsLob() {
        return asLob;
    }

    public void setAsLob(boolean asLob) {
        this.asLob = asLob;
    }

    /**
     * Returns {length, offset of the first value byte after the prefix}, using UDT prefix rules
     * for UDT codes and base rules otherwise.
     */
    public static int[] getDataLen(byte[] buffer, int offset, int baseType) {
        if (DataType.isUdtType(baseType)) {
            return getUdtDataLen(buffer, offset);
        } else {
            return getBaseDataLen(buffer, offset);
        }
    }

    /**
     * A prefix byte of 0xFF means NULL and gives length 0. A byte of 0xFD or more is followed by a
     * two-byte length. Any smaller byte is the length itself. Example: 0x05 at offset 10 gives {5,
     * 11}; 0xFD at offset 10 gives {int2 of bytes 11-12, 13}.
     */
    public static int[] getBaseDataLen(byte[] buffer, int offset) {
        int[] result = new int[2];
        result[0] = buffer[offset++] & 0xFF;
        if (result[0] == 0xFF) {    // 0xFF 值为null
            result[0] = 0;
        } else if (result[0] >= 0xFD) {  // size长度 for 两字节
            result[0] = ByteConverter.int2(buffer, offset);
            offset += MOVE_TWO_BYTE;
        }
        result[1] = offset;
        return result;
    }

    /**
     * Unlike the base rule, only 0xFB introduces a two-byte length and 0xFC a four-byte length.
     * Example: 0xFC at offset 20 gives {int4 of bytes 21-24, 25}. Other bytes below 0xFF,
     * including 0xFD and 0xFE, are taken as the length.
     */
    public static int[] getUdtDataLen(byte[] buffer, int offset) {
        int[] result = new int[2];
        result[0] = buffer[offset++] & 0xFF;
        if (result[0] == 0xFF) {    // 0xFF 值为null
            result[0] = 0;
        } else if (result[0] == 0xFB) {  // size长度 for 两字节
            result[0] = ByteConverter.int2(buffer, offset);
            offset += MOVE_TWO_BYTE;
        } else if (result[0] == 0xFC) {  // size长度 for 4字节
            result[0] = ByteConverter.int4(buffer, offset);
            offset += MOVE_FOUR_BYTE;
        }
        result[1] = offset;
        return result;
    }

    /**
     * Looks up the full name first, then the part after the last dot: "PKG.POINT" tries
     * "PKG.POINT", then "POINT". With a null map it returns null.
     */
    protected static Class getTypeClass(String baseName, Map typeMap) {

        Class trueClass = null;
        if (typeMap != null) {
            trueClass = (Class) typeMap.get(baseName);
        }

        //type和class的映射到sql中，不一定指定全名，需要取出typename
        if (trueClass == null && baseName.contains(".")) {
            String unqualifiedName = baseName.substring(baseName.lastIndexOf(".") + 1);
            if (typeMap != null) {
                trueClass = (Class) typeMap.get(unqualifiedName);
            }
        }
        return trueClass;
    }

    /**
     * valueSize is used only by the accessor branch; the struct and array decoders read their own
     * headers starting at valueOffset.
     */
    public static Object decode(byte[] rowData, int valueOffset, int valueSize, Session session, YasTypeDescriptor typeDesc, int fieldType, Map typeMap) throws SQLException {
        switch (fieldType) {
            case 36:
                return YasStruct.decodeDfs(rowData, valueOffset, session, typeDesc, typeMap);
            case 37:
            case 38:
                return YasArray.decodeDfs(rowData, valueOffset, session, typeDesc);
            default: {
                Accessor elementAccessor = AccessorFactory.generateAccessorByDataType(fieldType, session);
                return elementAccessor.getValue(rowData, valueOffset, valueSize);
            }
        }
    }

    /**
     * Skips the tag byte, plus two more bytes when the tag is at least 0xFD. It then reads a Blob
     * through the type-30 accessor, copies all of its bytes and frees the Blob before returning
     * them.
     */
    public static byte[] decodeAsLob(byte[] bytes, int offset, Session session) throws SQLException {
        int tag = (bytes[offset++] & 0xFF) & 0xFFFF;
        if (tag >= 0xFD) {
            offset += MOVE_TWO_BYTE;
        }
        BlobAccessor blobAccessor = (BlobAccessor) AccessorFactory.generateAccessorByDataType(30, session);
        Blob innerLob = blobAccessor.getBlob(bytes, offset, session);
        byte[] result = innerLob.getBytes(1, (int)innerLob.length());
        innerLob.free();
        return result;
    }
}
