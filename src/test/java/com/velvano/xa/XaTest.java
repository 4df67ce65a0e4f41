/*
 * Tests the driver's XA support against the test server. An XA data source built from the plain
 * data source's settings hands out XAConnections. Tests run branches (start, SQL on a connection
 * handle, end), then prepare, commit or rollback, and check the effect by counting xa_rows rows
 * over a separate plain connection. Each test inserts its own values of a (1 to 6), so the counts
 * don't interfere.
 */
package com.velvano.xa;

import com.velvano.jdbc.ServerTestBase;
import com.velvano.jdbc.YasDataSource;
import com.velvano.standin.StandInServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import static javax.transaction.xa.XAException.*;
import static javax.transaction.xa.XAResource.*;
import static org.junit.jupiter.api.Assertions.*;

class XaTest extends ServerTestBase {
    /**
     * Appended to every global transaction id, so ids reused across runs don't meet branches left
     * prepared by an earlier run.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);
    private static YasXADataSource ds;

    @BeforeAll
    static void setUp() throws Exception {
        ds = xaDataSource(dataSource().getPort());
        try (Connection c = connect()) {
            table(c, "xa_rows (a int)");
        }
    }

    /**
     * The port is a parameter so the same settings can point at a second server, as
     * sameResourceManagerAndTimeout does.
     */
    private static YasXADataSource xaDataSource(int port) throws Exception {
        YasDataSource plain = dataSource();
        YasXADataSource xds = new YasXADataSource();
        xds.setServerName(plain.getServerName());
        xds.setPort(port);
        xds.setUser(plain.getUser());
        xds.setPassword(plain.getPassword());
        return xds;
    }

    private static Xid xid(String name) {
        // Format id 0, a global id of name plus RUN, and a one-byte branch qualifier.
        return new YasXid(0, (name + RUN).getBytes(), new byte[] {1});
    }

    /** Starts a branch, runs the SQL on a connection handle, ends the branch. */
    private static XAResource branch(XAConnection xc, Xid xid, String sql) throws Exception {
        XAResource xa = xc.getXAResource();
        xa.start(xid, TMNOFLAGS);
        // The handle is closed before end; its work stays in the branch.
        try (Connection c = xc.getConnection()) {
            if (sql != null) {
                run(c, sql);
            }
        }
        xa.end(xid, TMSUCCESS);
        return xa;
    }

    /**
     * A fresh plain connection sees only committed rows, so a prepared but uncommitted insert
     * counts 0.
     */
    private static int count(int a) throws Exception {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("select count(*) from xa_rows where a = ?")) {
            ps.setInt(1, a);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Checks both that the call throws XAException and its errorCode.
     */
    private static void assertXa(int code, Executable call) {
        assertEquals(code, assertThrows(XAException.class, call).errorCode);
    }

    @Test
    void twoPhaseOnePhaseAndRollback() throws Exception {
        XAConnection xc = ds.getXAConnection();
        XAResource xa = branch(xc, xid("a1"), "insert into xa_rows values (1)");
        assertEquals(XA_OK, xa.prepare(xid("a1")));
        assertEquals(0, count(1));
        xa.commit(xid("a1"), false);
        assertEquals(1, count(1));

        branch(xc, xid("a2"), "insert into xa_rows values (2)");
        xa.prepare(xid("a2"));
        xa.rollback(xid("a2"));
        branch(xc, xid("a3"), "insert into xa_rows values (3)");
        // With onePhase true, a3 commits without a prepare.
        xa.commit(xid("a3"), true);
        assertEquals(0, count(2));
        assertEquals(1, count(3));

        branch(xc, xid("a4"), null);
        // A branch that ran no SQL prepares as read-only.
        assertEquals(XAResource.XA_RDONLY, xa.prepare(xid("a4")));
        xc.close();
    }

    @Test
    void localTransactionControlIsRefusedInABranchAndAutoCommitComesBack() throws Exception {
        XAConnection xc = ds.getXAConnection();
        XAResource xa = xc.getXAResource();
        Connection c = xc.getConnection();
        c.setAutoCommit(false);
        xa.start(xid("e"), TMNOFLAGS);
        run(c, "insert into xa_rows values (5)");
        // Inside a branch, local commit is refused with SQLState 2D000, and so are rollback and
        // turning auto-commit on.
        assertEquals("2D000", assertThrows(SQLException.class, c::commit).getSQLState());
        assertThrows(SQLException.class, c::rollback);
        assertThrows(SQLException.class, () -> c.setAutoCommit(true));
        xa.end(xid("e"), TMSUCCESS);
        xa.prepare(xid("e"));
        xa.commit(xid("e"), false);
        assertEquals(1, count(5));
        // After the branch completes, the handle is back under local control with auto-commit
        // still off, so rollback undoes the insert of 6.
        run(c, "insert into xa_rows values (6)");
        c.rollback();
        assertEquals(0, count(6));
        xc.close();
    }

    @Test
    void recoverListsABranchPreparedElsewhere() throws Exception {
        XAConnection first = ds.getXAConnection();
        branch(first, xid("b"), "insert into xa_rows values (4)").prepare(xid("b"));
        XAConnection other = ds.getXAConnection();
        // recover reports both ids zero-padded to 64 bytes, so the test looks for that padded
        // form.
        Xid padded = new YasXid(0, Arrays.copyOf(xid("b").getGlobalTransactionId(), 64),
                Arrays.copyOf(xid("b").getBranchQualifier(), 64));
        List<Xid> pending = Arrays.asList(other.getXAResource().recover(TMSTARTRSCAN));
        assertTrue(pending.contains(padded), pending.toString());
        // The branch prepared on the first connection is committed from another, with the Xid that
        // recover returned.
        other.getXAResource().commit(pending.get(pending.indexOf(padded)), false);
        assertEquals(1, count(4));
        assertFalse(Arrays.asList(other.getXAResource().recover(TMNOFLAGS)).contains(padded));
        first.close();
        other.close();
    }

    @Test
    void errorCodes() throws Exception {
        XAConnection xc = ds.getXAConnection();
        XAConnection other = ds.getXAConnection();
        XAResource xa = xc.getXAResource();
        Xid x = xid("c");
        xa.start(x, TMNOFLAGS);
        // Starting an id active on another connection gives XAER_DUPID; prepare before end gives
        // XAER_PROTO.
        assertXa(XAER_DUPID, () -> other.getXAResource().start(x, TMNOFLAGS));
        assertXa(XAER_PROTO, () -> xa.prepare(x));
        xa.end(x, TMSUCCESS);
        // An ended id still counts as a duplicate, and committing it unprepared with onePhase
        // false is a protocol error.
        assertXa(XAER_DUPID, () -> xa.start(x, TMNOFLAGS));
        assertXa(XAER_PROTO, () -> xa.commit(x, false));
        xa.rollback(x);
        // After rollback the branch is unknown to commit, rollback and forget.
        assertXa(XAER_NOTA, () -> xa.commit(x, false));
        assertXa(XAER_NOTA, () -> xa.rollback(x));
        assertXa(XAER_NOTA, () -> xa.forget(x));
        // Flags that don't fit the call give XAER_INVAL.
        assertXa(XAER_INVAL, () -> xa.start(x, TMSUCCESS));
        assertXa(XAER_INVAL, () -> xa.end(x, TMNOFLAGS));
        assertXa(XAER_INVAL, () -> xa.recover(TMJOIN));
        // Ids of 65 bytes, past the 64 that recover pads to, give XAER_NOTA, and decodeXid rejects
        // a 64-byte buffer the same way.
        assertXa(XAER_NOTA, () -> xa.start(new YasXid(0, new byte[65], new byte[1]), TMNOFLAGS));
        assertXa(XAER_NOTA, () -> xa.commit(new YasXid(0, new byte[1], new byte[65]), false));
        assertXa(XAER_NOTA, () -> YasXAConnection.decodeXid(new byte[64]));
        // a server error without an XA code: the branch is gone on rollback, else a resource error
        SQLException unmapped = new SQLException("m", "XX000", 9999);
        assertEquals(XA_RBROLLBACK, new YasXAException(unmapped, YasXAConnection.XA_ROLLBACK_CODE).errorCode);
        assertEquals(XAER_RMERR, new YasXAException(unmapped, YasXAConnection.XA_COMMIT_CODE).errorCode);
        xc.close();
        other.close();
    }

    @Test
    void sameResourceManagerAndTimeout() throws Exception {
        XAConnection a = ds.getXAConnection();
        XAConnection b = ds.getXAConnection();
        assertTrue(a.getXAResource().isSameRM(b.getXAResource()));
        try (StandInServer second = new StandInServer(0, "127.0.0.1:5432", 8192)) {
            XAConnection c = xaDataSource(second.getPort()).getXAConnection();
            assertFalse(a.getXAResource().isSameRM(c.getXAResource()));
            c.close();
        }

        XAResource xa = a.getXAResource();
        // The 1-second timeout is set before start, so pg_sleep(2) is cancelled with SQLState
        // 57014. The failed branch is then ended with TMFAIL and rolled back.
        assertTrue(xa.setTransactionTimeout(1));
        xa.start(xid("d"), TMNOFLAGS);
        try (Connection c = a.getConnection()) {
            SQLException e = assertThrows(SQLException.class, () -> run(c, "select pg_sleep(2)"));
            assertEquals("57014", e.getSQLState());
        }
        xa.end(xid("d"), TMFAIL);
        xa.rollback(xid("d"));
        a.close();
        b.close();
    }
}
