package com.velvano.jdbc.exception;

import java.sql.SQLException;

/**
 * The driver's SQLException: a message, an SQLSTATE and the server's vendor error code.
 */
public class YasException extends SQLException {

    public YasException(String reason, String sqlState, int vendorCode, Throwable cause) {
        // vendorCode holds the server's error number; SQLError passes 0.
        super(reason, sqlState, vendorCode, cause);
    }
}
