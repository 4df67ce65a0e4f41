package com.velvano.jdbc.exception;

import com.velvano.exception.YasState;
import com.velvano.util.Messages;

import java.sql.SQLFeatureNotSupportedException;

/**
 * Builds the exceptions the driver throws, so that each carries a message and an SQLSTATE.
 */
public final class SQLError {

    public static YasException createSQLException(String message, YasState state) {
        return createSQLException(message, state, null);
    }

    public static YasException createSQLException(String message, YasState state, Throwable cause) {
        // Errors built here carry vendor code 0, since none comes with them.
        return new YasException(message, state.getState(), 0, cause);
    }

    /**
     * A value of one Java class that can't be turned into the requested type.
     */
    public static YasException transformException(String fromClassName, String toTypeName) {
        // Always state DATA_ERROR, whatever the two types are.
        return createSQLException(Messages.get("Cannot convert the value of type {0} to {1}.", fromClassName, toTypeName),
                YasState.DATA_ERROR);
    }

    public static SQLFeatureNotSupportedException createSQLFeatureNotSupportedException(Class clazz, String method) {
        return new SQLFeatureNotSupportedException(
                Messages.get("Method {0}.{1} is not supported.", clazz.getName(), method), "0A000");
    }
}
