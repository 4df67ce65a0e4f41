/*
 * Part of the stand-in database server (see StandInServer): the XA commands 30 to 35 of one
 * session (see com.velvano.SessionImpl). A branch is a transaction on the session's pgjdbc
 * Connection, ended by PostgreSQL's two-phase commit: PREPARE TRANSACTION, COMMIT PREPARED,
 * ROLLBACK PREPARED (a one-phase commit or a rollback before prepare ends it directly). Its
 * transaction id is the Base64 text of the global id and the branch qualifier, each padded with
 * zeros to 64 bytes (hex would pass PostgreSQL's 199-character limit). The view v$2pc_pending
 * lists the prepared ones.
 */
package com.velvano.standin;

import com.velvano.protocol.BaseBuffer;
import com.velvano.protocol.Packet;
import org.postgresql.core.BaseConnection;
import org.postgresql.core.TransactionState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.transaction.xa.XAResource;

final class Xa {
    /** Vendor codes of the XA cases, as com.velvano.xa.YasXAException maps them. */
    private static final int PROTO = 2103, DUPID = 2105, NOTA = 2114, INVAL = 2283;
    private static final Pattern PENDING = Pattern.compile("(?is)\\s*select\\s+\\*\\s+from\\s+v\\$2pc_pending\\s*;?\\s*");
    private static final String PENDING_SQL = "select decode(gid, 'base64') as xid, prepared from pg_prepared_xacts"
            + " where database = current_database() and gid ~ '^[A-Za-z0-9+/]{171}=$' order by prepared";
    /** Branches started and not prepared, of all sessions of this JVM (they share PostgreSQL). */
    private static final Map<String, Xa> LIVE = new ConcurrentHashMap<>();

    private final Connection pg;
    private String gid; // this session's branch, null if none
    private boolean active; // started and not ended
    private boolean autoCommit; // the session's auto-commit before the branch, restored after it

    Xa(Connection pg) {
        this.pg = pg;
    }

    /** The SQL of the view v$2pc_pending for the one query that reads it, else sql. */
    static String pendingView(String sql) {
        return PENDING.matcher(sql).matches() ? PENDING_SQL : sql;
    }

    /** One XA command (30 to 35): int32 formatId, bytes gtrid, bytes bqual, int32 flags, int32 timeout. */
    void handle(int code, Packet in, BaseBuffer out) throws SQLException {
        int formatId = in.getInt();
        byte[] gtrid = in.getBytes(in.getInt()); // the driver sends at most 64 bytes of each
        byte[] bqual = in.getBytes(in.getInt());
        int flags = in.getInt();
        int timeout = in.getInt();
        if (formatId == -1 || timeout < 0) {
            throw error(INVAL, "invalid xid or timeout");
        }
        byte[] key = new byte[128];
        System.arraycopy(gtrid, 0, key, 0, gtrid.length);
        System.arraycopy(bqual, 0, key, 64, bqual.length);
        String id = Base64.getEncoder().encodeToString(key);
        switch (code) {
            case 30: // XA_START
                start(id, flags, timeout);
                break;
            case 31: // XA_END (the driver checks the flags of start and end)
                own(id, true);
                active = false;
                break;
            case 32: // XA_PREPARE
                own(id, false);
                out.writeInt(prepare());
                break;
            case 33: // XA_COMMIT
                finish(id, true, flags == XAResource.TMONEPHASE);
                break;
            case 34: // XA_ROLLBACK
                finish(id, false, false);
                break;
            default: // 35 XA_FORGET: no branch ends heuristically here, so none is left to forget
                throw error(NOTA, "no heuristically completed branch with this xid");
        }
    }

    /** COMMIT, ROLLBACK or SET_AUTOCOMMIT on would end the branch's transaction: refused while there is one. */
    void checkLocal() throws SQLException {
        if (gid != null) {
            throw new SQLException("a local transaction can't end inside an XA branch", "2D000");
        }
    }

    /** SET_AUTOCOMMIT: inside a branch, off is kept for after it. */
    void setAutoCommit(boolean on) throws SQLException {
        if (gid != null && !on) {
            autoCommit = false;
            return;
        }
        checkLocal();
        pg.setAutoCommit(on);
    }

    /** The session ends: PostgreSQL rolls its open transaction back. */
    void close() {
        if (gid != null) {
            LIVE.remove(gid);
        }
    }

    private static SQLException error(int vendorCode, String message) {
        String state = vendorCode == PROTO ? "55000" : vendorCode == DUPID ? "42710" : vendorCode == NOTA ? "42704" : "22023";
        return new SQLException(message, state, vendorCode);
    }

    /** A new branch begins a transaction whose statements each run at most timeout seconds (0: no limit). */
    private void start(String id, int flags, int timeout) throws SQLException {
        if (flags != XAResource.TMNOFLAGS) { // TMJOIN, TMRESUME
            own(id, false);
            active = true;
            return;
        }
        if (gid != null) {
            throw id.equals(gid) ? error(DUPID, "the xid is in use") : error(PROTO, "the session has a branch already");
        }
        if (prepared(id) || LIVE.putIfAbsent(id, this) != null) {
            throw error(DUPID, "the xid is in use");
        }
        gid = id;
        active = true;
        autoCommit = pg.getAutoCommit();
        pg.setAutoCommit(false);
        try (PreparedStatement ps = pg.prepareStatement("select set_config('statement_timeout', ?, true)")) {
            ps.setString(1, timeout + "s");
            ps.execute();
        }
    }

    /** Checks that id is this session's branch, started and not ended (active) or ended. */
    private void own(String id, boolean wantActive) throws SQLException {
        if (!id.equals(gid)) {
            throw LIVE.containsKey(id) ? error(PROTO, "the branch is on another session") : error(NOTA, "unknown xid");
        }
        if (active != wantActive) {
            throw error(PROTO, active ? "the branch is not ended" : "the branch is ended");
        }
    }

    private boolean prepared(String id) throws SQLException {
        try (PreparedStatement ps = pg.prepareStatement("select 1 from pg_prepared_xacts where gid = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** XA_RDONLY for a branch that wrote nothing (it is committed at once), else XA_OK. */
    private int prepare() throws SQLException {
        try (Statement s = pg.createStatement()) {
            try (ResultSet rs = s.executeQuery("select txid_current_if_assigned() is null")) {
                rs.next();
                if (rs.getBoolean(1)) {
                    pg.commit();
                    return XAResource.XA_RDONLY;
                }
            }
            // takes no parameter; the id is Base64 text, which can't end the literal
            s.execute("PREPARE TRANSACTION '" + gid + "'");
            return XAResource.XA_OK;
        } finally {
            end();
        }
    }

    /** Commit or rollback: this session's ended branch directly, else a prepared one. */
    private void finish(String id, boolean commit, boolean onePhase) throws SQLException {
        boolean mine = id.equals(gid);
        if (mine && !active && (onePhase || !commit)) {
            try {
                if (commit) {
                    pg.commit();
                }
            } finally {
                end();
            }
            return;
        }
        if (mine || LIVE.containsKey(id) || onePhase && prepared(id)) {
            throw error(PROTO, "the branch can't end in this state");
        }
        if (onePhase) {
            throw error(NOTA, "unknown xid");
        }
        // runs outside a transaction block: with auto-commit off and no local work, on for this statement
        boolean off = !pg.getAutoCommit() && pg.unwrap(BaseConnection.class).getTransactionState() == TransactionState.IDLE;
        try (Statement s = pg.createStatement()) {
            if (off) {
                pg.setAutoCommit(true);
            }
            s.execute((commit ? "COMMIT" : "ROLLBACK") + " PREPARED '" + id + "'"); // as PREPARE TRANSACTION
        } catch (SQLException e) {
            throw "42704".equals(e.getSQLState()) ? error(NOTA, "unknown xid") : e;
        } finally {
            if (off) {
                pg.setAutoCommit(false);
            }
        }
    }

    /** Leaves the branch: what is left of its transaction is rolled back. */
    private void end() throws SQLException {
        LIVE.remove(gid);
        gid = null;
        active = false;
        pg.rollback();
        pg.setAutoCommit(autoCommit);
    }
}
