package com.velvano.protocol.accessor;

import com.velvano.Session;
import com.velvano.udt.AbstractUDT;
import com.velvano.udt.YasArray;
import com.velvano.udt.YasStruct;
import com.velvano.udt.YasTypeDescriptor;

import java.sql.SQLException;
import java.util.Map;

/**
 * Object (36) and collection (37, 38) types: getObject gives a YasStruct (or the SQLData object
 * of the class the type map names for the type) or a YasArray. A column value is what
 * YasUdtSerializer writes; getValue decodes a member of a UDT's data (without the two leading
 * bytes of a column value), as is an array's element in the rows of its result set.
 */
public class UdtAccessor extends Accessor {
    private final Session session;
    private YasTypeDescriptor typeDescriptor;
    private Map typeMap;
    /**
     * False until setMember(true), so by default getObject decodes column values.
     */
    private boolean member;

    UdtAccessor(int typeCode, Session session) {
        super(typeCode);
        this.session = session;
    }

    public void setYasTypeDescriptor(YasTypeDescriptor typeDescriptor) {
        this.typeDescriptor = typeDescriptor;
    }

    public void setTypeMap(Map typeMap) {
        this.typeMap = typeMap;
    }

    /** Whether getObject takes values as members of a UDT's data (an array's elements). */
    public void setMember(boolean member) {
        this.member = member;
    }

    @Override
    public Object getValue(byte[] b, int off, int size) throws SQLException {
        // Decodes with this accessor's type map, which may be null.
        return AbstractUDT.decode(b, off, size, session, typeDescriptor, typeCode, typeMap);
    }

    @Override
    public Object getObject(byte[] bytes) throws SQLException {
        return getObject(bytes, typeMap);
    }

    /** The value with the type map given. */
    public Object getObject(byte[] bytes, Map map) throws SQLException {
        if (member) {
            // An array's element holds a member's data with no two leading bytes, so decoding
            // starts at 0.
            return AbstractUDT.decode(bytes, 0, bytes.length, session, typeDescriptor, typeCode, map);
        }
        // The struct data of a column value starts after its two leading bytes; an array decodes
        // from 0 and takes no type map.
        return typeCode == 36 ? YasStruct.decodeDfs(bytes, 2, session, typeDescriptor, map)
                : YasArray.decode(bytes, 0, session, typeDescriptor);
    }
}
