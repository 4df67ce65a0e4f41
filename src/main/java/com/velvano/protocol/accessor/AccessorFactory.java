/*
 * generateAccessors maps each field's type code through the switch in generateAccessorByDataType.
 * It then completes each UdtAccessor with a type descriptor from session.describeType and the
 * connection's type map, so there is one describeType call per UDT field. An unknown code throws
 * an SQLException with INVALID_PARAMETER_TYPE, and no array is returned.
 */
package com.velvano.protocol.accessor;

import com.velvano.Session;
import com.velvano.exception.YasState;
import com.velvano.jdbc.Field;
import com.velvano.jdbc.exception.SQLError;
import com.velvano.util.Messages;

import java.sql.SQLException;

/**
 * Picks the accessor of a type code.
 */
public final class AccessorFactory {

    private AccessorFactory() {
    }

    /**
     * One accessor per field, in field order; that of a user-defined type has the descriptor of
     * the field's type name (OWNER.NAME) and the connection's type map.
     */
    public static Accessor[] generateAccessors(Field[] fields, Session session) throws SQLException {
        Accessor[] accessors = new Accessor[fields.length];
        for (int i = 0; i < fields.length; i++) {
            accessors[i] = generateAccessorByDataType(fields[i].getYasType(), session);
            // Other accessors are complete with the type code and session alone.
            if (accessors[i] instanceof UdtAccessor) {
                ((UdtAccessor) accessors[i]).setYasTypeDescriptor(session.describeType(fields[i].getTypeName()));
                ((UdtAccessor) accessors[i]).setTypeMap(session.getConnection().getTypeMap());
            }
        }
        return accessors;
    }

    public static Accessor generateAccessorByDataType(int typeCode, Session session) throws SQLException {
        // Several codes share one accessor class, which keeps the code in typeCode to tell them
        // apart. Codes not listed, such as 6 to 9, fail.
        switch (typeCode) {
            case 1: case 2: case 3: case 4: case 5: case 10: case 11: case 12: case 19: case 20:
                return new NumericAccessor(typeCode);
            case 13: case 15: case 16: case 17: case 18:
                return new DateTimeAccessor(typeCode);
            case 24: case 25: case 26: case 27: case 32: case 35:
                return new CharAccessor(typeCode, session);
            case 29:
                return new ClobAccessor(typeCode, session);
            case 30:
                return new BlobAccessor(typeCode, session);
            case 40:
                return new JsonAccessor(typeCode, session);
            case 28: case 31:
                return new BinaryAccessor(typeCode);
            case 39:
                return new CursorAccessor(typeCode);
            case 36: case 37: case 38:
                return new UdtAccessor(typeCode, session);
            default:
                // Messages.get puts the code in place of {0}.
                throw SQLError.createSQLException(Messages.get("Unsupported type code: {0}", typeCode),
                        YasState.INVALID_PARAMETER_TYPE);
        }
    }
}
