/*
 * Wraps a physical connection as a pooled XA connection that is also its own XAResource. Each XA
 * call checks its flags where required, then passes the Xid, flags and stored timeout to the
 * connection's Session. Any SQLException becomes a YasXAException tagged with an operation code.
 * recover instead queries the pending two-phase view over the physical connection and rebuilds
 * Xids from fixed 128-byte ids. The timeout is the one mutable field declared here; it starts at
 * 60 and every session call reads it.
 */
package com.velvano.xa;

import com.velvano.Session;
import com.velvano.jdbc.YasConnection;
import com.velvano.jdbc.pool.YasPooledConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class YasXAConnection extends YasPooledConnection implements XAConnection, XAResource {
    private final Session session;
    /**
     * Passed to every session XA call and used nowhere else; only setTransactionTimeout changes it
     * after construction.
     */
    private int transactionTimeout;

    /**
     * These codes let YasXAException pick a fallback XA code by operation; of them, only the
     * rollback code gives a different fallback.
     */
    public final static byte XA_START_CODE = 1;
    public final static byte XA_END_CODE = 2;
    public final static byte XA_FORGET_CODE = 3;
    public final static byte XA_PREPARE_CODE = 4;
    public final static byte XA_COMMIT_CODE = 5;
    public final static byte XA_ROLLBACK_CODE = 6;
    public final static byte XA_RECOVER_CODE = 7;

    /**
     * The physical connection must be a YasConnection, because its Session is taken through a
     * cast; any other type throws ClassCastException here.
     */
    public YasXAConnection(Connection physicalConn) {
        super(physicalConn);
        this.transactionTimeout = 60;
        this.session = ((YasConnection) physicalConn).getSession();
    }

    /**
     * Any length but exactly 128 throws XAER_NOTA; for a 128-byte array, bytes 0 to 63 become the
     * global id and bytes 64 to 127 the branch qualifier, with format id always 0.
     */
    public static Xid decodeXid(byte[] bytes) throws XAException {
        if (bytes.length != 128) {
            throw new YasXAException("Incorrect format", XAException.XAER_NOTA, 0);
        } else {
            byte[] gid = Arrays.copyOfRange(bytes, 0, 64);
            byte[] bid = Arrays.copyOfRange(bytes, 64, 128);
            return new YasXid(0, gid, bid);
        }
    }

    /**
     * Returns this same object, so the pooled connection and its XA resource share one Session and
     * one timeout.
     */
    public XAResource getXAResource() throws SQLException {
        return this;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        try {
            // A one-phase commit sends TMONEPHASE; a two-phase commit sends TMNOFLAGS.
            session.xaCommit(xid, onePhase ? TMONEPHASE : TMNOFLAGS, this.getTransactionTimeout());
        } catch (SQLException e) {
            // The operation code selects how server errors map to XA codes; the other operations
            // pass their own codes the same way.
            throw new YasXAException(e, XA_COMMIT_CODE);
        }
    }

    public void end(Xid xid, int flags) throws XAException {
        try {
            // Accepts only TMSUCCESS, TMFAIL and TMSUSPEND.
            if (flags != TMSUCCESS && flags != TMFAIL && flags != TMSUSPEND) {
                throw new YasXAException("invalid flag", XAException.XAER_INVAL, 0);
            } else {
                session.xaEnd(xid, flags, this.getTransactionTimeout());
            }
        } catch (SQLException e) {
            throw new YasXAException(e, XA_END_CODE);
        }
    }

    public void forget(Xid xid) throws XAException {
        try {
            session.xaForget(xid, this.getTransactionTimeout());
        } catch (SQLException e) {
            throw new YasXAException(e, XA_FORGET_CODE);
        }
    }

    public int getTransactionTimeout() {
        return this.transactionTimeout;
    }

    /**
     * Returns false for any other resource type, true for this same instance, and otherwise
     * compares the host specs of the two sessions.
     */
    public boolean isSameRM(XAResource xaResource) throws XAException {
        if (!(xaResource instanceof YasXAConnection)) {
            return false;
        } else {
            return this == xaResource ? true : ((YasXAConnection) xaResource).session.getHostSpec().equals(
                    this.session.getHostSpec());
        }
    }

    public int prepare(Xid xid) throws XAException {
        try {
            return session.xaPrepare(xid, this.getTransactionTimeout());
        } catch (SQLException e) {
            throw new YasXAException(e, XA_PREPARE_CODE);
        }
    }

    public Xid[] recover(int flags) throws XAException {
        // Accepts only TMSTARTRSCAN, TMENDRSCAN or TMNOFLAGS. Every accepted call returns the full
        // pending list, with no cursor kept between calls.
        if (flags != TMSTARTRSCAN && flags != TMENDRSCAN && flags != TMNOFLAGS) {
            throw new YasXAException("Illegal flags", XAException.XAER_INVAL, 0);
        } else {
            // Closing the statement closes its result set too, also when a row fails.
            try (Statement stmt = physicalConn.createStatement()) {
                List<Xid> result = new LinkedList<>();
                ResultSet re = stmt.executeQuery("select * from v$2pc_pending");
                while (re.next()) {
                    // Column 1 must hold the 128-byte id, or decodeXid throws XAER_NOTA and stops
                    // the scan.
                    result.add(decodeXid(re.getBytes(1)));
                }
                // An empty pending view yields a zero-length array, not null.
                return result.toArray(new Xid[0]);
            } catch (SQLException e) {
                throw new YasXAException(e, XA_RECOVER_CODE);
            }
        }
    }

    public void rollback(Xid xid) throws XAException {
        try {
            session.xaRollback(xid, this.getTransactionTimeout());
        } catch (SQLException e) {
            throw new YasXAException(e, XA_ROLLBACK_CODE);
        }
    }

    /**
     * Stores any int without checks, including zero or a negative value, and always reports
     * success; every later session call sends the new value.
     */
    public boolean setTransactionTimeout(int seconds) throws XAException {
        this.transactionTimeout = seconds;
        return true;
    }

    public void start(Xid xid, int flags) throws XAException {
        try {
            // Accepts only TMNOFLAGS, TMJOIN and TMRESUME.
            if (flags != TMNOFLAGS && flags != TMJOIN && flags != TMRESUME) {
                throw new YasXAException("invalid flag", XAException.XAER_INVAL, 0);
            } else {
                session.xaStart(xid, flags, this.getTransactionTimeout());
            }
        } catch (SQLException e) {
            throw new YasXAException(e, XA_START_CODE);
        }
    }

    /**
     * Reports a null Xid or any part longer than 64 bytes as XAER_NOTA, matching the 64-byte
     * halves read by decodeXid.
     */
    public static void checkXid(Xid xid) throws XAException {
        if (xid == null) {
            throw new YasXAException("Xid cannot be null", XAException.XAER_NOTA, 0);
        }
        if (xid.getBranchQualifier().length > Xid.MAXBQUALSIZE) {
            throw new YasXAException("bqual length cannot exceed 64", XAException.XAER_NOTA, 0);
        }
        if (xid.getGlobalTransactionId().length > Xid.MAXGTRIDSIZE) {
            throw new YasXAException("gtrid length cannot exceed 64", XAException.XAER_NOTA, 0);
        }
    }
}
