package com.velvano.jdbc;

import com.velvano.exception.YasState;
import com.velvano.jdbc.exception.SQLError;
import com.velvano.util.Messages;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Maps type codes to java.sql.Types codes and back.
 */
public final class YasTypes {

    private YasTypes() {
    }

    /** The java.sql.Types code of a type code; Types.OTHER for an unknown code. */
    public static int getSQLType(int code) {
        YasType t = YasType.of(code);
        // Example: code 13 gives Types.DATE, while an unknown code such as 99 gives Types.OTHER.
        return t == null ? Types.OTHER : t.sqlType;
    }

    /**
     * The type code for a java.sql.Types code: the first type mapping to it, or the nearest type
     * for the JDBC types no code maps to.
     */
    public static int getYasType(int sqlType) throws SQLException {
        // These cases cover JDBC codes that no type maps to, e.g. FLOAT gives DOUBLE (11) and
        // NCLOB gives CLOB (29).
        switch (sqlType) {
            case Types.BIT:
                return YasType.BOOLEAN.code;
            case Types.FLOAT:
                return YasType.DOUBLE.code;
            case Types.DECIMAL:
                return YasType.NUMBER.code;
            case Types.LONGVARCHAR:
                return YasType.VARCHAR.code;
            case Types.LONGNVARCHAR:
                return YasType.NVARCHAR.code;
            case Types.LONGVARBINARY:
                return YasType.VARBINARY.code;
            case Types.NCLOB:
                return YasType.CLOB.code;
            case Types.TIME_WITH_TIMEZONE:
                return YasType.TIME.code;
            case Types.REF_CURSOR:
                return YasType.CURSOR.code;
            default:
                // First match in declaration order, e.g. Types.TIMESTAMP gives 16 and Types.ARRAY
                // gives 37.
                for (YasType t : YasType.values()) {
                    if (t.sqlType == sqlType) {
                        return t.code;
                    }
                }
                // Any code left, Types.OTHER included, is refused with INVALID_PARAMETER_TYPE.
                throw SQLError.createSQLException(Messages.get("Unsupported SQL Types Code: {0}", sqlType),
                        YasState.INVALID_PARAMETER_TYPE);
        }
    }
}
