/*
 * Tests scrolling and updatable result sets against a live server, and the SQL rewrites of YasSQL.
 * Cursor moves are traced over five rows; an updatable query over one table updates, deletes and
 * inserts rows that a later query sees; a join falls back to read only; and YasSQL is checked on
 * which statements may be made updatable and on the ROWID SQL it derives.
 */
package com.velvano.jdbc;

import com.velvano.util.YasSQL;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.*;

class ScrollableResultSetTest extends ServerTestBase {

    @Test
    void scrollInsensitiveMovesAndForwardOnlyRefuses() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY)) {
            table(conn, "sa (i int)", "insert into sa values (1), (2), (3), (4), (5)");
            ResultSet rs = st.executeQuery("select i from sa order by i");
            // Over rows 1 to 5: absolute(3) lands on 3, relative(-2) on 1, and previous from the
            // first row moves before it and returns false.
            assertTrue(rs.absolute(3));
            assertEquals(3, rs.getInt(1));
            assertTrue(rs.relative(-2));
            assertEquals(1, rs.getRow());
            assertFalse(rs.previous());
            assertTrue(rs.isBeforeFirst());
            assertTrue(rs.last());
            assertEquals(5, rs.getInt(1));
            // absolute(-2) counts from the end, landing on row 4 of 5.
            assertTrue(rs.absolute(-2));
            assertEquals(4, rs.getRow());
            assertTrue(rs.first());
            assertEquals(1, rs.getInt(1));
            rs.afterLast();
            assertTrue(rs.isAfterLast());
            // Past the end getRow gives 0; previous goes back to row 5, and relative(10) from
            // there runs off the end.
            assertEquals(0, rs.getRow());
            assertTrue(rs.previous());
            assertEquals(5, rs.getInt(1));
            assertFalse(rs.relative(10));

            ResultSet forward = conn.createStatement().executeQuery("select i from sa");
            // A forward-only result set refuses to move back.
            assertThrows(SQLException.class, forward::previous);
        }
    }

    @Test
    void updatableQueryUpdatesDeletesAndInsertsThroughRowId() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                ResultSet.CONCUR_UPDATABLE)) {
            table(conn, "sb (i int, s varchar(10))",
                    "insert into sb values (1, 'a'), (2, 'b'), (3, 'c')");
            ResultSet rs = st.executeQuery("select * from sb where i > 0 order by i");
            assertEquals(2, rs.getMetaData().getColumnCount());
            // The ROWID used for updates stays hidden: neither name lookup nor index 3 reaches it.
            assertThrows(SQLException.class, () -> rs.findColumn("ROWID"));
            assertTrue(rs.next());
            assertThrows(SQLException.class, () -> rs.getString(3));
            // Changes by name and by index are held until updateRow writes them.
            rs.updateString("s", "x");
            rs.updateInt(1, 10);
            rs.updateRow();
            assertEquals("x", rs.getString(2));
            assertEquals(10, rs.getInt("i"));
            rs.updateString(2, "dropped");
            // cancelRowUpdates drops the pending 'dropped', so the next updateRow has nothing to
            // write.
            rs.cancelRowUpdates();
            rs.updateRow();
            run(conn, "update sb set s = 'y' where i = 10");
            // refreshRow reads the row again and picks up the change made by the other statement.
            rs.refreshRow();
            assertEquals("y", rs.getString(2));
            assertTrue(rs.next());
            rs.deleteRow();
            assertTrue(rs.rowDeleted());
            // A deleted row can no longer be updated.
            assertThrows(SQLException.class, rs::updateRow);
            rs.moveToInsertRow();
            // The insert row has no updates to cancel, so cancelRowUpdates is refused.
            assertThrows(SQLException.class, rs::cancelRowUpdates);
            rs.updateInt("i", 4);
            rs.updateNull("s");
            rs.insertRow();
            rs.moveToCurrentRow();
            // Back from the insert row, the cursor is again on the second row.
            assertEquals(2, rs.getRow());

            ResultSet check = conn.createStatement().executeQuery("select i, s from sb order by i");
            StringBuilder rows = new StringBuilder();
            while (check.next()) {
                rows.append(check.getInt(1)).append(check.getString(2)).append(' ');
            }
            // Row 2 is gone, 4 was inserted with NULL s, and 1 became 10 with s set to 'y'.
            assertEquals("3c 4null 10y ", rows.toString());
        }
    }

    @Test
    void updatableJoinRunsReadOnly() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                ResultSet.CONCUR_UPDATABLE)) {
            table(conn, "sc (i int)", "insert into sc values (1), (2)");
            ResultSet rs = st.executeQuery("select a.i, b.i from sc a join sc b on a.i = b.i order by a.i");
            // A join is not updated through one table, so the set falls back to read only while
            // scrolling still works.
            assertEquals(ResultSet.CONCUR_READ_ONLY, rs.getConcurrency());
            assertEquals(2, rs.getMetaData().getColumnCount());
            assertTrue(rs.last());
            assertEquals(2, rs.getInt(2));
            assertThrows(SQLException.class, () -> rs.updateInt(1, 5));
        }
    }

    @Test
    void rowIdIsAddedOnlyToQueriesOverOneTable() {
        for (String sql : new String[] {"select a from t group by a", "select a from t, u", "update t set a = 1"}) {
            // GROUP BY, two tables and a statement that is not a select cannot be made updatable.
            assertFalse(new YasSQL(sql).canUpdatable(), sql);
        }
        // The join and the word 'join' sit inside a subquery and a string literal, so the query
        // still counts as over one table t.
        YasSQL q = new YasSQL("select * from t x where a in (select b from u join v on 1 = 1) and c = 'join'");
        assertTrue(q.canScrollSensitive());
        // ROWID is appended to the select list with * qualified by the alias, and getRowSQL
        // selects one row by ROWID.
        assertEquals("select x.*, ROWID from t x where a in (select b from u join v on 1 = 1) and c = 'join'",
                q.getRowIDAppendSQL());
        assertEquals("select x.* from t x where ROWID = ?", q.getRowSQL());
        assertEquals("t", q.getTableName());
    }
}
