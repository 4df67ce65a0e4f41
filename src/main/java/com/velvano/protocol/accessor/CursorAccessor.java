package com.velvano.protocol.accessor;

import com.velvano.jdbc.YasConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * CURSOR (39): the value (int16 stmtId, int32 cursorId) names a cursor the server keeps for that
 * statement; getCursor fetches its rows through the session.
 */
class CursorAccessor extends Accessor {

    CursorAccessor(int typeCode) {
        super(typeCode);
    }

    /** A cursor is read only as a ResultSet, through getCursor or getObject(..., ResultSet.class). */
    @Override
    public Object getValue(byte[] b, int off, int size) throws SQLException {
        // Every base getter reads through getObject and so ends here. All of them except getCursor
        // fail naming Object.
        throw fail("Object");
    }

    @Override
    public ResultSet getCursor(byte[] bytes, YasConnection connection) throws SQLException {
        return connection.getSession().fetch(bytes);
    }

    @Override
    public Object getObject(byte[] bytes, Class<?> type, Connection connection) throws SQLException {
        if (type == ResultSet.class) {
            // The connection must be a YasConnection.
            return getCursor(bytes, (YasConnection) connection);
        }
        return super.getObject(bytes, type, connection);
    }
}
