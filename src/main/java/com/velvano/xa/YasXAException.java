/*
 * Carries an XA error code together with the server's own error code. The SQLException constructor
 * derives the XA code from the server code and the failing operation, while the message
 * constructor takes both codes directly.
 */
package com.velvano.xa;

import java.sql.SQLException;

import javax.transaction.xa.XAException;

public class YasXAException extends XAException {
    public static final int XAER_PXACT = -10;

    private final int sqlErrorCode;

    public YasXAException(SQLException e, int op) {
        this(e.getMessage(), toXaErrorCode(e.getErrorCode(), op), e.getErrorCode());
    }

    public YasXAException(String msg, int xaErrorCode, int sqlErrorCode) {
        super(msg);
        // XAException(String) leaves the inherited errorCode field at its default, so it is set
        // here; getErrorCode returns this field.
        this.errorCode = xaErrorCode;
        this.sqlErrorCode = sqlErrorCode;
    }

    // Maps a server error code to an XA error code; unknown codes depend on the operation.
    private static int toXaErrorCode(int code, int op) {
        switch (code) {
            case 2103:
            case 2763:
                return XAException.XAER_PROTO;
            case 2105:
            case 2715:
            case 2765:
                return XAException.XAER_DUPID;
            case 2114:
            case 2718:
            case 2761:
                return XAException.XAER_NOTA;
            case 2283:
            case 2716:
            case 2762:
                return XAException.XAER_INVAL;
            case 2743:
                return YasXAException.XAER_PXACT;
        }
        // With an unlisted server code such as 0, rollback (op 6) yields XA_RBROLLBACK, while
        // commit (op 5) yields XAER_RMERR.
        if (op == YasXAConnection.XA_ROLLBACK_CODE) {
            return XAException.XA_RBROLLBACK;
        }
        return XAException.XAER_RMERR;
    }

    public int getSqlErrorCode() {
        return sqlErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
