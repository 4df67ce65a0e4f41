package com.velvano.jdbc;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import static org.junit.jupiter.api.Assertions.*;

class StatementTest extends ServerTestBase {

    @Test
    void updatesCountAndQueriesReadEachBaseType() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            st.executeUpdate("drop table if exists jb");
            // DDL gives an update count of 0, not -1, so executeUpdate can be used for it.
            assertEquals(0, st.executeUpdate("create table jb (b boolean, s smallint, i int, l bigint, f real, "
                    + "d float8, n numeric(10,2), dt date, t time, ts timestamp, c char(3), v varchar(10), x bytea)"));
            // One insert with two value lists counts 2. The second row is all nulls, so it can
            // test the null reads further down.
            assertEquals(2, st.executeUpdate("insert into jb values (true, 1, 2, 3, 1.5, 2.25, 12.34, '2024-02-29', "
                    + "'13:14:15', '2024-02-29 13:14:15.123456', 'ab', 'h\u00e9llo', '\\x0102'), (null, null, null, null, "
                    + "null, null, null, null, null, null, null, null, null)"));
            assertEquals(1, st.executeUpdate("update jb set s = 4 where i = 2"));
            // With nulls last, the full row (i = 2) comes first and the all-null row second.
            ResultSet rs = st.executeQuery("select * from jb order by i nulls last");
            assertTrue(rs.next());
            assertTrue(rs.getBoolean(1));
            assertEquals(4, rs.getShort("s"));
            assertEquals(2, rs.getInt(3));
            assertEquals(3L, rs.getLong("l"));
            assertEquals(1.5f, rs.getFloat(5));
            assertEquals(2.25, rs.getDouble("d"));
            assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(7));
            assertEquals(Date.valueOf("2024-02-29"), rs.getDate("dt"));
            assertEquals(Time.valueOf("13:14:15"), rs.getTime(9));
            assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123456"), rs.getTimestamp("ts"));
            // char(3) pads the stored 'ab' with one space, so the read gives three characters.
            assertEquals("ab ", rs.getString(11));
            assertEquals("h\u00e9llo", rs.getString("v"));
            // The bytea literal is in hex form, so \x0102 reads back as the two bytes 1 and 2.
            assertArrayEquals(new byte[] {1, 2}, rs.getBytes(13));
            assertTrue(rs.next());
            // A null int reads as 0, and only wasNull tells it apart from a real zero.
            assertEquals(0, rs.getInt("i"));
            assertTrue(rs.wasNull());
            assertNull(rs.getString(12));
            assertFalse(rs.next());
            // Metadata can still be read after next() has returned false.
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(13, md.getColumnCount());
            assertEquals("ts", md.getColumnName(10));
            assertEquals(Types.INTEGER, md.getColumnType(3));

            assertTrue(st.execute("select i from jb"));
            assertNotNull(st.getResultSet());
            // While the current result is a result set, the update count is -1.
            assertEquals(-1, st.getUpdateCount());
            assertFalse(st.execute("delete from jb"));
            assertNull(st.getResultSet());
            // Both rows are still in the table at this point, so the delete counts 2.
            assertEquals(2, st.getUpdateCount());
        }
    }

    @Test
    void severalResultsAreWalkedWithGetMoreResults() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            table(conn, "jc (i int)", "insert into jc values (1), (2)");
            // executeQuery accepts only SQL that gives a single result set. Two selects make it
            // throw with the message below.
            SQLException e = assertThrows(SQLException.class,
                    () -> st.executeQuery("select i from jc; select count(*) from jc"));
            assertEquals("Multiple ResultSets were returned by the query.", e.getMessage());

            // The four results, in order, are: rows, an update count, a count and a max. execute
            // returns true because the first one is rows.
            assertTrue(st.execute("select i from jc order by i; update jc set i = i + 10; "
                    + "select count(*) from jc; select max(i) from jc"));
            ResultSet first = st.getResultSet();
            // KEEP_CURRENT_RESULT leaves the first result set open. The next result is an update
            // count, so the call returns false.
            assertFalse(st.getMoreResults(Statement.KEEP_CURRENT_RESULT));
            assertEquals(2, st.getUpdateCount());
            // When the current result is an update count, this driver throws on getResultSet
            // instead of returning null.
            assertThrows(SQLException.class, st::getResultSet);
            assertTrue(st.getMoreResults());
            ResultSet third = st.getResultSet();
            assertTrue(third.next());
            assertEquals(2, third.getInt(1));
            // Keeps the third result open while moving on to the fourth.
            assertTrue(st.getMoreResults(Statement.KEEP_CURRENT_RESULT));
            ResultSet fourth = st.getResultSet();
            // closes the kept results of the implicit list before the current position
            assertFalse(st.getMoreResults(Statement.CLOSE_ALL_RESULTS));
            assertTrue(third.isClosed());
            assertFalse(fourth.isClosed());
            // The first result set was kept at the first move and is still readable. It shows 1,
            // not 11, because its rows were read before the update ran.
            assertTrue(first.next());
            assertEquals(1, first.getInt(1));
            // No results are left. The move returns false and closes the fourth set, and an update
            // count of -1 marks the end.
            assertFalse(st.getMoreResults());
            assertTrue(fourth.isClosed());
            assertEquals(-1, st.getUpdateCount());
        }
    }

    @Test
    void batchGivesOneCountPerItem() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            table(conn, "jd (i int primary key)");
            st.addBatch("insert into jd values (1)");
            st.addBatch("insert into jd values (2), (3)");
            st.addBatch("update jd set i = i + 10");
            // A single statement cannot be run while batch items are waiting.
            assertThrows(SQLException.class, () -> st.executeUpdate("delete from jd"));
            // One count per item: 1 row, then 2 rows, and the update touches all 3 rows.
            assertArrayEquals(new int[] {1, 2, 3}, st.executeBatch());
            st.addBatch("delete from jd");
            st.clearBatch();
            // clearBatch drops the pending delete, so an empty array comes back.
            assertArrayEquals(new int[0], st.executeBatch());

            st.addBatch("insert into jd values (4)");
            st.addBatch("select i from jd");
            // A select in a batch fails with a plain SQLException, not a BatchUpdateException.
            SQLException select = assertThrows(SQLException.class, st::executeBatch);
            assertFalse(select instanceof BatchUpdateException);
            st.addBatch("insert into jd values (5)");
            st.addBatch("insert into jd values (5)");
            // The batch is now only the two inserts of 5: if the failed batch had been kept, its
            // select would throw a plain SQLException again. The second 5 breaks the primary key
            // (23505), so the counts hold only the first insert's 1.
            BatchUpdateException e = assertThrows(BatchUpdateException.class, st::executeBatch);
            assertEquals("23505", e.getSQLState());
            assertArrayEquals(new int[] {1}, e.getUpdateCounts());
        }
    }

    @Test
    void generatedKeysComeFromTheInsert() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            table(conn, "je (id int generated always as identity, name varchar(10), n int default 7, "
                    + "code bigint generated always as identity (start with 50))");
            // With RETURN_GENERATED_KEYS the keys set holds only the id column. The second
            // identity column and the default n are not in it.
            assertEquals(1, st.executeUpdate("insert into je (name) values ('a')", Statement.RETURN_GENERATED_KEYS));
            ResultSet keys = st.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(1, keys.getInt("id"));
            assertEquals(1, keys.getMetaData().getColumnCount());
            assertFalse(keys.next());
            // a plain query after it binds none of the insert's key parameters
            ResultSet names = st.executeQuery("select name from je");
            assertTrue(names.next());
            assertEquals("a", names.getString(1));
            // Column indexes 1 and 3 pick id and n, which gives 2 and the default 7.
            assertFalse(st.execute("insert into je (name) values ('b')", new int[] {1, 3}));
            keys = st.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(2, keys.getInt(1));
            assertEquals(7, keys.getInt(2));
            // The name NAME matches the lowercase column name.
            assertEquals(1, st.executeUpdate("insert into je (name) values ('c')", new String[] {"NAME"}));
            keys = st.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals("c", keys.getString(1));

            // An update still counts its 3 rows, but its generated keys set is empty.
            assertEquals(3, st.executeUpdate("update je set n = 8", Statement.RETURN_GENERATED_KEYS));
            assertFalse(st.getGeneratedKeys().next());
            // 5 is neither RETURN_GENERATED_KEYS nor NO_GENERATED_KEYS, so it is refused. An empty
            // index array and a null name array are refused too.
            assertThrows(SQLException.class, () -> st.executeUpdate("insert into je (name) values ('d')", 5));
            assertThrows(SQLException.class, () -> st.execute("insert into je (name) values ('d')", new int[0]));
            assertThrows(SQLException.class, () -> st.executeUpdate("insert into je (name) values ('d')", (String[]) null));
        }
    }

    @Test
    void limitsSettingsAndClosing() throws Exception {
        Connection conn = connect();
        Statement st = conn.createStatement();
        table(conn, "jg (v varchar(20))",
                "insert into jg values ('abcdefgh'), ('ijklmnop'), ('qrstuvwx')");
        // maxRows 2 stops after two of the three rows. maxFieldSize 3 cuts 'abcdefgh' to 'abc'.
        st.setMaxRows(2);
        st.setMaxFieldSize(3);
        ResultSet rs = st.executeQuery("select v from jg order by v");
        assertTrue(rs.next());
        assertEquals("abc", rs.getString(1));
        assertTrue(rs.next());
        assertFalse(rs.next());
        assertThrows(SQLException.class, () -> st.setMaxRows(-1));
        assertThrows(SQLException.class, () -> st.setMaxFieldSize(-1));

        // While streaming is on, getFetchSize reports Integer.MIN_VALUE. Turning streaming off
        // brings back the stored 10.
        st.setFetchSize(10);
        YasStatement ys = (YasStatement) st;
        ys.enableStreamResultSet();
        assertTrue(ys.streamResultSetEnabled());
        assertEquals(Integer.MIN_VALUE, st.getFetchSize());
        ys.disableStreamResultSet();
        assertFalse(ys.streamResultSetEnabled());
        assertEquals(10, st.getFetchSize());
        // the first stream set becomes the active one, which draining closes
        boolean[] streamClosed = {false};
        // read() returns -1 at once, so draining ends straight away and then calls close.
        ys.setStream(new YasInputStream() {
            @Override
            public int getColumnIndex() {
                return 0;
            }

            @Override
            public int read() {
                return -1;
            }

            @Override
            public void close() {
                streamClosed[0] = true;
            }
        });
        ys.drainStream();
        assertTrue(streamClosed[0]);
        // Negative fetch sizes are refused, and so are fetch direction values outside the
        // ResultSet constants.
        assertThrows(SQLException.class, () -> st.setFetchSize(-1));
        assertEquals("Invalid fetch direction constant: 4200.",
                assertThrows(SQLException.class, () -> st.setFetchDirection(4200)).getMessage());

        // an open query result at the next execution closes a closeOnCompletion statement
        Statement once = conn.createStatement();
        once.closeOnCompletion();
        once.executeQuery("select 1");
        // The second execution throws because the statement closed itself when it saw the open
        // result.
        assertThrows(SQLException.class, () -> once.executeQuery("select 1"));
        assertTrue(once.isClosed());

        // Closing the statement also closes its open result set rs.
        st.close();
        assertTrue(rs.isClosed());
        // the server statement is gone: executing its id again is refused
        StatementImpl closed = (StatementImpl) st;
        assertEquals("26000", assertThrows(SQLException.class,
                () -> closed.getSession().execute(closed, null, 0, 0, 1, false)).getSQLState());
        SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("select 1"));
        assertEquals("This Statement has been closed.", e.getMessage());
        Statement other = conn.createStatement();
        // Closing the connection closes its other statements, and after that no new statement can
        // be created.
        conn.close();
        assertTrue(other.isClosed());
        assertThrows(SQLException.class, conn::createStatement);
    }

    @Test
    void errorsAndLongAnswers() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("select * from no_such_table"));
            // An unknown table gives state 42P01 and error code 0, and the message names the
            // table.
            assertEquals("42P01", e.getSQLState());
            assertEquals(0, e.getErrorCode());
            assertTrue(e.getMessage().contains("no_such_table"), e.getMessage());
            // SQL of blanks only is refused with state 07006.
            assertEquals("07006", assertThrows(SQLException.class, () -> st.executeUpdate("  ")).getSQLState());
            // The CLOSE_CURSORS_AT_COMMIT holdability is refused.
            assertThrows(SQLException.class, () -> conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT));
            // the answer spans many packets
            ResultSet rs = st.executeQuery("select g, repeat('x', 3000) from generate_series(1, 50) g");
            int rows = 0;
            while (rs.next()) {
                // Each row is about 3000 bytes against 1024-byte packets, so every row is spread
                // over several packets. ++rows checks that g arrives in order from 1 to 50.
                assertEquals(++rows, rs.getInt(1));
                assertEquals(3000, rs.getString(2).length());
            }
            assertEquals(50, rows);
        }
    }
}
