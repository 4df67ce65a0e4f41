package com.velvano.jdbc;

import com.velvano.Session;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Timer;

/**
 * The driver's connection: what statements, XA and accessors call beyond java.sql.Connection.
 */
public interface YasConnection extends Connection {
    /**
     * The session this connection's requests go through.
     */
    Session getSession();

    /** Fills the table's columns into the generated-keys description. */
    void doDescribeTable(ReturnColumnResultSetMetaData metaData) throws SQLException;

    /** Cancels the statement the session is running, from a second socket. */
    void cancelQuery() throws SQLException;

    /** The timer that runs the cancel tasks of query timeouts. */
    Timer getTimer();

    int getDefaultFetchSize();
}
