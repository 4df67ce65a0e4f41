/*
 * Holds connection settings as bean properties and opens a new ConnectionImpl with them on every
 * getConnection call; connections are not pooled. The server name, port and database default to
 * localhost, 1688 and velvano until a setter changes them. Setting a log writer or a login timeout
 * throws SQLFeatureNotSupportedException with SQLSTATE 0A000, and the matching getters always
 * answer null and 0.
 */
package com.velvano.jdbc;

import com.velvano.jdbc.exception.SQLError;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Makes connections to the server at serverName:port, database databaseName.
 */
public class YasDataSource implements DataSource {
    /**
     * Used by getConnection() and visible to subclasses; null until set.
     */
    protected String user;
    protected String password;
    private String serverName = "localhost";
    private int port = 1688;
    private String databaseName = "velvano";

    @Override
    public Connection getConnection() throws SQLException {
        // Passes the stored credentials, which are null if they were never set.
        return getConnection(user, password);
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        // Each call opens a separate connection. The arguments apply to this call only and leave
        // the stored user and password unchanged.
        return new ConnectionImpl(serverName, port, databaseName, user, password);
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Applies to connections opened after this call; a connection already open keeps the database
     * it was given.
     */
    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** No log writer is used. */
    @Override
    public PrintWriter getLogWriter() {
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        throw SQLError.createSQLFeatureNotSupportedException(getClass(), "setLogWriter(PrintWriter)");
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        throw SQLError.createSQLFeatureNotSupportedException(getClass(), "setLoginTimeout(int)");
    }

    /** No login timeout is applied. */
    @Override
    public int getLoginTimeout() {
        // 0 agrees with setLoginTimeout, which refuses every value.
        return 0;
    }

    @Override
    public Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        throw SQLError.createSQLFeatureNotSupportedException(getClass(), "getParentLogger()");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Succeeds for this class or any of its supertypes, such as DataSource or Object;
        // unwrap(DataSource.class) returns this.
        if (iface.isAssignableFrom(getClass())) {
            return iface.cast(this);
        }
        throw new SQLException("Cannot unwrap to " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        // Uses the same test as unwrap, so it is true exactly when unwrap would not throw.
        return iface.isAssignableFrom(getClass());
    }
}
