package com.velvano.udt;

import com.velvano.Session;
import com.velvano.jdbc.Field;
import com.velvano.jdbc.ResultSetImpl;
import com.velvano.jdbc.RowData;
import com.velvano.protocol.accessor.UdtAccessor;

import java.sql.SQLException;
import java.util.Map;

/**
 * The elements of an array as a forward-only, read-only result of no statement: column 1 the index
 * from 1, column 2 the element. Elements of a user-defined type decode with the array's element
 * descriptor and the map (the connection's type map when it is null).
 */
public class YasArrayDataResultSet extends ResultSetImpl {

    public YasArrayDataResultSet(Session session, Field[] fields, RowData rowData, Map map, YasArray array)
            throws SQLException {
        // Belongs to no statement (null) and has no fetch size or row limit.
        super(null, session, fields, rowData, 0, 0, TYPE_FORWARD_ONLY, CONCUR_READ_ONLY, HOLD_CURSORS_OVER_COMMIT);
        // accessors[1] is column 2, the element; only elements of a user-defined type need the
        // descriptor and map.
        if (accessors[1] instanceof UdtAccessor) {
            UdtAccessor element = (UdtAccessor) accessors[1];
            element.setMember(true);
            element.setYasTypeDescriptor(array.getElementDescriptor());
            // A null map leaves the accessor with whatever type map it already has.
            if (map != null) {
                element.setTypeMap(map);
            }
        }
    }
}
