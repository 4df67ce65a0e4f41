package com.velvano.udt;

import com.velvano.Session;
import com.velvano.exception.YasState;
import com.velvano.jdbc.exception.SQLError;
import com.velvano.util.ByteConverter;
import com.velvano.util.Messages;

import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;

/**
 * A value of an object type (36): its attribute values in order, encoded by YasUdtSerializer with
 * the attribute types of its descriptor.
 */
public class YasStruct extends AbstractUDT implements Struct {
    private final YasTypeDescriptor typeDescriptor;
    private final Object[] attributes;

    public YasStruct(YasTypeDescriptor typeDescriptor, Object[] attributes) {
        this.typeDescriptor = typeDescriptor;
        this.attributes = attributes;
        // Session and toid come from the descriptor, so a null descriptor throws a
        // NullPointerException.
        this.session = typeDescriptor.getSession();
        this.toid = typeDescriptor.getToid();
    }

    /**
     * Decodes the struct whose data (after the column value's two leading bytes: a flag byte, 0,
     * int32 count, int32 version, int64 toid, the attributes) starts at off, its attributes with
     * the type map; answers the SQLData object of the class the map names for the type, else the
     * YasStruct.
     */
    public static Object decodeDfs(byte[] bytes, int off, Session session, YasTypeDescriptor typeDesc, Map typeMap)
            throws SQLException {
        // Offsets from off are: flag, 0, count at +2, version at +6, toid at +10, attributes at
        // +18. UdtAccessor passes off = 2, so count is at 4 and the attributes start at 20.
        int count = ByteConverter.int4(bytes, off + 2);
        // A toid or version that differs from the given descriptor's brings the server's
        // descriptor, so the attribute types match the data.
        YasTypeDescriptor desc = typeDesc.checkToidVersion(ByteConverter.int8(bytes, off + 10), ByteConverter.int4(bytes, off + 6));
        Object[] attributes = new Object[count];
        int pos = off + 18;
        for (int i = 0; i < count; i++) {
            int type = desc.getAttrTypes().get(i);
            // len[0] is the attribute's data length and len[1] the offset where that data starts.
            int[] len = getDataLen(bytes, pos, type);
            // A zero-length attribute is SQL NULL.
            attributes[i] = len[0] == 0 ? null : decode(bytes, len[1], len[0], session, desc.getAttrDescriptor(i), type, typeMap);
            // The next attribute follows this one's data.
            pos = len[1] + len[0];
        }
        return new YasStruct(desc, attributes).mapped(typeMap);
    }

    /** The struct of the SQLData value's type with the attributes its writeSQL writes. */
    public static YasStruct toYasStruct(SQLData data, Connection connection) throws SQLException {
        YasSQLDataStream out = new YasSQLDataStream();
        data.writeSQL(out);
        // The cast throws a ClassCastException if createStruct answers a Struct of another class.
        return (YasStruct) connection.createStruct(data.getSQLTypeName(), out.toArray());
    }

    /** A new instance of the class the map names for the type, filled by its readSQL; else this. */
    private Object mapped(Map map) throws SQLException {
        // With no class for the type in the map, the struct itself is the value.
        Class type = getTypeClass(getSQLTypeName(), map);
        if (type == null) {
            return this;
        }
        try {
            // Needs a no-argument constructor that is accessible; otherwise newInstance throws an
            // exception that is caught below.
            SQLData data = (SQLData) type.getDeclaredConstructor().newInstance();
            data.readSQL(new YasSQLDataStream(attributes), getSQLTypeName());
            return data;
        } catch (ReflectiveOperationException | ClassCastException e) {
            // MessageFormat reads '' as one quote.
            throw SQLError.createSQLException(Messages.get("Can''t make an SQLData of {0}: {1}", type.getName(), e),
                    YasState.DATA_ERROR, e);
        }
    }

    public YasTypeDescriptor getTypeDescriptor() {
        return typeDescriptor;
    }

    @Override
    public String getSQLTypeName() {
        return typeDescriptor.getFullTypeName();
    }

    @Override
    public Object[] getAttributes() {
        // The struct's own array is returned, so changes to it show in the struct.
        return attributes;
    }

    /** The attributes, those of object types as the map's classes where it names one. */
    @Override
    public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
        // The clone keeps the mapped objects out of the struct's own attributes.
        Object[] result = attributes.clone();
        for (int i = 0; i < result.length; i++) {
            // Only attributes that are themselves structs are mapped; arrays are left as they are.
            if (result[i] instanceof YasStruct) {
                result[i] = ((YasStruct) result[i]).mapped(map);
            }
        }
        return result;
    }

    @Override
    protected void doSerialize() throws SQLException {
        YasUdtSerializer serializer = new YasUdtSerializer();
        serializer.setSession(session);
        serializer.serialize(this);
        serialData = serializer.getEncodedData();
        dataLen = serializer.getDataLen();
    }
}
