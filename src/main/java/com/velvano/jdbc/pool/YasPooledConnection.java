/*
 * Wraps one physical JDBC connection for a pool. Each getConnection call checks that the physical
 * connection is open, then returns a new dynamic proxy whose inner Handle forwards calls to that
 * connection. Closing a handle only marks that handle closed and sends connectionClosed to each
 * registered listener, once. The physical connection stays open until close is called on this
 * object. Statement listeners are accepted but never stored.
 */
package com.velvano.jdbc.pool;

import com.velvano.exception.YasState;
import com.velvano.jdbc.exception.SQLError;
import com.velvano.util.Messages;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A pooled connection over one physical connection. getConnection hands out a handle whose close
 * only tells the listeners; the physical connection closes with this object.
 */
public class YasPooledConnection implements PooledConnection {
    protected final Connection physicalConn;
    /**
     * Copy-on-write so the loop in Handle.invoke walks a snapshot, and a listener that removes
     * itself inside connectionClosed does not break the iteration.
     */
    private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<ConnectionEventListener>();

    public YasPooledConnection(Connection physicalConn) {
        this.physicalConn = physicalConn;
    }

    private static SQLException closedError() {
        return SQLError.createSQLException(Messages.get("The Connection has been closed."),
                YasState.CONNECTION_DOES_NOT_EXIST);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Each call builds a new Handle with its own closed flag, so closing one handle leaves
        // handles given out earlier as they are.
        if (physicalConn.isClosed()) {
            throw closedError();
        }
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                new Handle());
    }

    @Override
    public void close() throws SQLException {
        physicalConn.close();
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    /** Statements are not pooled, so no statement event is ever sent: listeners are not kept. */
    @Override
    public void addStatementEventListener(StatementEventListener listener) {
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
    }

    /** A connection handle: calls go to the physical connection until the handle is closed. */
    private final class Handle implements InvocationHandler {
        /**
         * Volatile so a close made on one thread is seen by calls made on another.
         */
        private volatile boolean closed;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            // Object methods are answered by the proxy itself and never reach the physical
            // connection: equals is identity, hashCode is the identity hash, and toString names
            // the physical connection. They therefore still work after close.
            if (method.getDeclaringClass() == Object.class) {
                return name.equals("equals") ? proxy == args[0] : name.equals("hashCode")
                        ? System.identityHashCode(proxy) : "handle of " + physicalConn;
            }
            // An open handle over a closed physical connection also reports closed.
            if (name.equals("isClosed")) {
                return closed || physicalConn.isClosed();
            }
            // Close is never forwarded to the physical connection, and a second close on the same
            // handle sends no second event.
            if (name.equals("close")) {
                if (!closed) {
                    closed = true;
                    // The event's source is this pooled connection, not the handle, so a listener
                    // can tell which physical connection came back.
                    ConnectionEvent event = new ConnectionEvent(YasPooledConnection.this);
                    for (ConnectionEventListener listener : listeners) {
                        listener.connectionClosed(event);
                    }
                }
                return null;
            }
            // Every other call on a closed handle fails with CONNECTION_DOES_NOT_EXIST instead of
            // reaching the physical connection.
            if (closed) {
                throw closedError();
            }
            try {
                return method.invoke(physicalConn, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
