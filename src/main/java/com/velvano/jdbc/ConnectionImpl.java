/*
 * Exposes one SessionImpl as a JDBC connection. Most methods refuse once close has run, then pass
 * the work to the session or build a statement, LOB or UDT value on it. The createStatement,
 * prepareStatement and prepareCall overloads each fall through to the form that takes every
 * argument. That form checks the state and fills in forward-only, read-only and hold-over-commit.
 * The auto-commit flag is cached here and sent to the session only when it changes. The
 * query-timeout timer is made on first request and cancelled by close.
 */
package com.velvano.jdbc;

import com.velvano.Session;
import com.velvano.SessionImpl;
import com.velvano.exception.YasState;
import com.velvano.jdbc.exception.SQLError;
import com.velvano.udt.YasArray;
import com.velvano.udt.YasStruct;
import com.velvano.udt.YasTypeDescriptor;
import com.velvano.util.Messages;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Executor;

/**
 * A connection over one session. Auto-commit starts on; result sets hold over commit, the only
 * holdability statements take.
 */
public class ConnectionImpl implements YasConnection {
    private final SessionImpl session;
    /**
     * Volatile, so isClosed and checkClosed on another thread see a close at once.
     */
    private volatile boolean closed;
    /**
     * Mirrors the session's mode; only setAutoCommit changes it, and only after the session has
     * accepted the change.
     */
    private boolean autoCommit = true;
    /**
     * Stays null until getTimer first runs; close cancels it if it exists.
     */
    private Timer timer;
    /**
     * setTypeMap replaces it whole. getTypeMap hands out this map itself, so a caller's puts
     * change it.
     */
    private Map<String, Class<?>> typeMap = new HashMap<>();

    ConnectionImpl(String host, int port, String database, String user, String password) throws SQLException {
        session = new SessionImpl(this, host, port, database, user, password);
    }

    private void checkClosed() throws SQLException {
        // Methods that reach the session or make a statement call this first; the error's state is
        // CONNECTION_DOES_NOT_EXIST.
        if (closed) {
            throw SQLError.createSQLException(Messages.get("The Connection has been closed."),
                    YasState.CONNECTION_DOES_NOT_EXIST);
        }
    }

    private SQLFeatureNotSupportedException notSupported(String method) {
        // The exception names this class and the refused method.
        return SQLError.createSQLFeatureNotSupportedException(getClass(), method);
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public Statement createStatement() throws SQLException {
        // The defaults are forward-only and read-only; the three-argument form adds
        // hold-over-commit.
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public Statement createStatement(int type, int concurrency) throws SQLException {
        return createStatement(type, concurrency, ResultSet.HOLD_CURSORS_OVER_COMMIT);
    }

    @Override
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
        // Only this overload checks the state; the shorter ones reach it by delegation.
        checkClosed();
        return new StatementImpl(this, type, concurrency, holdability);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkClosed();
        // Repeating the current value sends nothing to the server. The field changes only after
        // session.setAutoCommit returns, so a failure there leaves getAutoCommit reporting the old
        // mode.
        if (autoCommit != this.autoCommit) {
            session.setAutoCommit(autoCommit);
            this.autoCommit = autoCommit;
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        checkClosed();
        return autoCommit;
    }

    @Override
    public void commit() throws SQLException {
        checkClosed();
        // Sent in either auto-commit mode.
        session.commit();
    }

    @Override
    public void rollback() throws SQLException {
        checkClosed();
        session.rollback();
    }

    /**
     * Logs out (the server drops the session's statements) and closes the statements and their
     * results on this side.
     */
    @Override
    public void close() throws SQLException {
        // A second close returns here, including one after a close whose logout threw.
        if (closed) {
            return;
        }
        // Set before logout, so calls made during or after it find the connection closed even when
        // logout throws.
        closed = true;
        try {
            session.logout();
        } finally {
            if (timer != null) {
                timer.cancel();
            }
            session.closeStatements();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public synchronized Timer getTimer() {
        if (timer == null) {
            timer = new Timer("velvano-query-timeout", true);
        }
        return timer;
    }

    @Override
    public void cancelQuery() throws SQLException {
        checkClosed();
        session.cancel();
    }

    @Override
    public void doDescribeTable(ReturnColumnResultSetMetaData metaData) throws SQLException {
        checkClosed();
        // metaData supplies the table name, and the session's description of that table is handed
        // back to it.
        metaData.describe(session.describeTable(metaData.getTableName()));
    }

    /** Rows come whole in the answer of an execution: no default fetch size. */
    @Override
    public int getDefaultFetchSize() {
        return 0;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this class, or a type it extends or implements, unwraps; nothing is wrapped beneath
        // it.
        if (iface.isAssignableFrom(getClass())) {
            return iface.cast(this);
        }
        throw new SQLException("Cannot unwrap to " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isAssignableFrom(getClass());
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // Falls through to the four-argument form, which checks the state.
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
        return prepareStatement(sql, type, concurrency, ResultSet.HOLD_CURSORS_OVER_COMMIT);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability)
            throws SQLException {
        checkClosed();
        return new PreparedStatementImpl(this, sql, type, concurrency, holdability);
    }

    /** An INSERT asked for keys returns them; other statements run plainly. */
    private PreparedStatement prepareWithKeys(String sql, boolean valid, ReturnColumnResultSetMetaData keys)
            throws SQLException {
        checkClosed();
        // Each prepareStatement overload below computes valid from its own arguments before
        // calling here.
        if (!valid) {
            throw SQLError.createSQLException(Messages.get("Invalid argument(s) in call."), YasState.INVALID_PARAMETER_TYPE);
        }
        return new PreparedStatementImpl(this, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                ResultSet.HOLD_CURSORS_OVER_COMMIT, keys);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        // RETURN_GENERATED_KEYS is valid and gets key metadata for sql. NO_GENERATED_KEYS is valid
        // with null keys, so the statement runs plainly. Any other int, say 5, fails with
        // INVALID_PARAMETER_TYPE.
        return prepareWithKeys(sql, autoGeneratedKeys == Statement.NO_GENERATED_KEYS
                || autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS,
                autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS ? new ReturnColumnResultSetMetaData(sql) : null);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        // A null or empty array is refused. The metadata object is built before that check,
        // because Java evaluates every argument before the call.
        return prepareWithKeys(sql, columnIndexes != null && columnIndexes.length > 0,
                new ReturnColumnResultSetMetaData(sql, columnIndexes));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return prepareWithKeys(sql, columnNames != null && columnNames.length > 0,
                new ReturnColumnResultSetMetaData(sql, columnNames));
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException {
        return prepareCall(sql, type, concurrency, ResultSet.HOLD_CURSORS_OVER_COMMIT);
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability)
            throws SQLException {
        checkClosed();
        // Calls get their own statement class; type, concurrency and holdability are passed as
        // given.
        return new YasCallableStatement(this, sql, type, concurrency, holdability);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        throw notSupported("nativeSQL(String)");
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        throw notSupported("getMetaData()");
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        throw notSupported("setReadOnly(boolean)");
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        throw notSupported("isReadOnly()");
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        throw notSupported("setCatalog(String)");
    }

    @Override
    public String getCatalog() throws SQLException {
        throw notSupported("getCatalog()");
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        throw notSupported("setTransactionIsolation(int)");
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        throw notSupported("getTransactionIsolation()");
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        throw notSupported("getWarnings()");
    }

    @Override
    public void clearWarnings() throws SQLException {
        throw notSupported("clearWarnings()");
    }

    /** The classes of SQLData values of object types, by type name (OWNER.NAME or NAME). */
    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        checkClosed();
        // Returns the map itself, not a copy.
        return typeMap;
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        checkClosed();
        // Stored exactly as given, null included.
        typeMap = map;
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        throw notSupported("setHoldability(int)");
    }

    @Override
    public int getHoldability() throws SQLException {
        throw notSupported("getHoldability()");
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        throw notSupported("setSavepoint()");
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        throw notSupported("setSavepoint(String)");
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        throw notSupported("rollback(Savepoint)");
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw notSupported("releaseSavepoint(Savepoint)");
    }

    @Override
    public Clob createClob() throws SQLException {
        checkClosed();
        return session.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        checkClosed();
        return session.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        checkClosed();
        // Uses the same session call as createClob.
        return session.createClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        checkClosed();
        // Built locally, with no call to the server.
        return new YasSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        throw notSupported("isValid(int)");
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // JDBC declares SQLClientInfoException here, so the not-supported message is rewrapped
        // with a null map of failed properties.
        throw new SQLClientInfoException(notSupported("setClientInfo(String, String)").getMessage(), null);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException(notSupported("setClientInfo(Properties)").getMessage(), null);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        throw notSupported("getClientInfo(String)");
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        throw notSupported("getClientInfo()");
    }

    /** typeName names the collection type (OWNER.NAME, e.g. PUBLIC._INT4), not the element type. */
    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        // udt checks the state and refuses an object type here.
        YasTypeDescriptor type = udt(typeName, false);
        YasArray array = new YasArray(session);
        array.setToid(type.getToid());
        array.setYasTypeDescriptor(type);
        // The array receives the type's identifier and descriptor before its elements.
        array.setElements(elements);
        return array;
    }

    /** The attributes in the order of the object type's. */
    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        YasTypeDescriptor type = udt(typeName, true);
        // For an object type with 3 attributes, passing 2 values fails with the message "... has 3
        // attributes, not 2.".
        if (attributes.length != type.getAttrTypes().size()) {
            throw SQLError.createSQLException(Messages.get("{0} has {1} attributes, not {2}.", type.getFullTypeName(),
                    type.getAttrTypes().size(), attributes.length), YasState.INVALID_PARAMETER_VALUE);
        }
        return new YasStruct(type, attributes);
    }

    /** The descriptor of an object type (object true) or of a collection type. */
    private YasTypeDescriptor udt(String typeName, boolean object) throws SQLException {
        checkClosed();
        // Asks the server to describe typeName before its kind is checked.
        YasTypeDescriptor type = session.describeType(typeName);
        // The test is true when the kind matches the request: object true needs STRUCT, and object
        // false needs any other code. createStruct on a collection type, for example, fails here.
        if ((type.getCode() == YasType.STRUCT.code) != object) {
            throw SQLError.createSQLException(Messages.get("{0} is not an {1} type.", typeName,
                    object ? "object" : "collection"), YasState.INVALID_PARAMETER_VALUE);
        }
        return type;
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        throw notSupported("setSchema(String)");
    }

    @Override
    public String getSchema() throws SQLException {
        throw notSupported("getSchema()");
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        throw notSupported("abort(Executor)");
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw notSupported("setNetworkTimeout(Executor, int)");
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        throw notSupported("getNetworkTimeout()");
    }
}
