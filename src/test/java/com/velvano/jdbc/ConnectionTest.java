/*
 * Checks connections against a live server: login with the right and a wrong password, stopping a
 * running query by timeout and by cancel from another thread, and what a second connection sees
 * before and after commit and rollback. Connections and tables come from helpers of the base
 * class.
 */
package com.velvano.jdbc;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ConnectionTest extends ServerTestBase {

    @Test
    void connectsAndRefusesAWrongPassword() throws Exception {
        YasDataSource ds = dataSource();
        Connection conn = ds.getConnection("velvano", "velvano");
        assertFalse(conn.isClosed());
        conn.close();
        assertTrue(conn.isClosed());
        SQLException e = assertThrows(SQLException.class, () -> ds.getConnection("velvano", "wrong"));
        // A wrong password is refused with 28P01, and the message mentions the password.
        assertEquals("28P01", e.getSQLState());
        assertTrue(e.getMessage().contains("password"), e.getMessage());
    }

    @Test
    void timeoutAndCancelStopAQuery() throws Exception {
        ScheduledExecutorService other = Executors.newSingleThreadScheduledExecutor();
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            st.setQueryTimeout(1);
            long start = System.nanoTime();
            // pg_sleep(5) outlasts the one-second timeout, so it must end with 57014 well under
            // four seconds.
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("select pg_sleep(5)"));
            assertEquals("57014", e.getSQLState());
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(4));

            // A timeout of 0 turns the limit off, so only the cancel below can stop the next
            // sleep.
            st.setQueryTimeout(0);
            // cancel runs on a second thread 300 ms later, since the calling thread is blocked
            // inside execute.
            other.schedule(() -> { st.cancel(); return null; }, 300, TimeUnit.MILLISECONDS);
            e = assertThrows(SQLException.class, () -> st.execute("select pg_sleep(5)"));
            assertEquals("57014", e.getSQLState());

            // The statement stays usable after both interruptions.
            ResultSet rs = st.executeQuery("select 1");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        } finally {
            other.shutdown();
        }
    }

    @Test
    void commitShowsAndRollbackDiscardsARow() throws Exception {
        try (Connection a = connect(); Connection b = connect()) {
            table(a, "jh (i int)");
            // With auto-commit off the insert stays in a's open transaction, so b counts 0 until
            // commit.
            a.setAutoCommit(false);
            run(a, "insert into jh values (1)");
            assertEquals(0, count(b));
            a.commit();
            assertEquals(1, count(b));
            run(a, "insert into jh values (2)");
            assertEquals(2, count(a));
            // a sees its own uncommitted second row; rollback drops only that row and keeps the
            // committed first one.
            a.rollback();
            assertEquals(1, count(a));
        }
    }

    private static int count(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery("select count(*) from jh");
            rs.next();
            return rs.getInt(1);
        }
    }
}
