/*
 * Tests prepared statements against a live server: every column type bound and read back, NULLs
 * and setObject conversions on the same statement run again, batches including a duplicate key,
 * generated keys of single inserts and batches, and refusal of bad indexes and misuse. Rows are
 * told apart by their int column, which row() binds before moving to the first match.
 */
package com.velvano.jdbc;

import com.velvano.util.YasTime;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

class PreparedStatementTest extends ServerTestBase {

    /**
     * Binds i as parameter 1, runs the select and moves to the first row, failing if none.
     */
    private static ResultSet row(PreparedStatement select, int i) throws SQLException {
        select.setInt(1, i);
        ResultSet rs = select.executeQuery();
        assertTrue(rs.next());
        return rs;
    }

    @Test
    void boundValuesReadBackAndTheStatementRunsAgain() throws Exception {
        try (Connection conn = connect()) {
            table(conn, "pa (b boolean, t smallint, s smallint, i int, l bigint, "
                    + "f real, d float8, n numeric(10,2), dt date, tm time, ts timestamp, v varchar(10), x bytea)");
            PreparedStatement ins = conn.prepareStatement("insert into pa values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
            ins.setBoolean(1, true);
            ins.setByte(2, (byte) 7);
            ins.setShort(3, (short) 300);
            ins.setInt(4, 1);
            ins.setLong(5, 1L << 40);
            ins.setFloat(6, 1.5f);
            ins.setDouble(7, 2.25);
            ins.setBigDecimal(8, new BigDecimal("-12.34"));
            // A date in the year 900, long before 1970, must come back unchanged.
            ins.setDate(9, Date.valueOf("0900-03-01"));
            ins.setTime(10, Time.valueOf("13:14:15"));
            ins.setTimestamp(11, Timestamp.valueOf("2024-02-29 13:14:15.123456"));
            ins.setString(12, "h\u00e9llo");
            ins.setBytes(13, new byte[] {1, 2});
            assertEquals(1, ins.executeUpdate());
            // SQL types in column order, used to bind NULL to every column.
            int[] types = {Types.BOOLEAN, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL,
                Types.DOUBLE, Types.NUMERIC, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.VARCHAR, Types.VARBINARY};
            for (int p = 0; p < types.length; p++) {
                ins.setNull(p + 1, types[p]);
            }
            // Only i is rebound, so the second row is NULL everywhere but its key.
            ins.setInt(4, 2);
            assertEquals(1, ins.executeUpdate());
            // the NULLs stay bound; setObject converts to the target type or the value's own
            ins.setObject(1, "yes", Types.BOOLEAN);
            ins.setObject(4, 3);
            // 12.345 with scale 2 reads back as 12.35.
            ins.setObject(8, 12.345, Types.NUMERIC, 2);
            ins.setObject(9, LocalDate.of(2024, 1, 2));
            // The LocalTime carries nanoseconds, which come back through YasTime.getNanos.
            ins.setObject(10, LocalTime.of(1, 2, 3, 456789000));
            // With a UTC calendar the instant is written as its UTC wall time 03:04:05, which
            // reads back as that local time.
            ins.setTimestamp(11, Timestamp.from(Instant.parse("2024-01-02T03:04:05Z")),
                    Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            // The int 42 bound as VARCHAR is stored as the text '42'.
            ins.setObject(12, 42, Types.VARCHAR);
            assertEquals(1, ins.executeUpdate());

            PreparedStatement sel = conn.prepareStatement("select * from pa where i = ?");
            assertEquals(13, sel.getMetaData().getColumnCount());
            ResultSet rs = row(sel, 1);
            assertTrue(rs.getBoolean(1));
            assertEquals(7, rs.getByte(2));
            assertEquals(300, rs.getShort(3));
            assertEquals(1L << 40, rs.getLong(5));
            assertEquals(1.5f, rs.getFloat(6));
            assertEquals(2.25, rs.getDouble(7));
            assertEquals(new BigDecimal("-12.34"), rs.getBigDecimal(8));
            assertEquals(Date.valueOf("0900-03-01"), rs.getDate(9));
            assertEquals(Time.valueOf("13:14:15"), rs.getTime(10));
            assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123456"), rs.getTimestamp(11));
            assertEquals("h\u00e9llo", rs.getString(12));
            assertArrayEquals(new byte[] {1, 2}, rs.getBytes(13));
            rs = row(sel, 2);
            for (int p = 1; p <= 13; p++) {
                // Column 4 holds i = 2 and is skipped; every other column of row 2 must be NULL.
                assertNull(p == 4 ? null : rs.getObject(p));
            }
            rs = row(sel, 3);
            assertTrue(rs.getBoolean(1));
            assertEquals(new BigDecimal("12.35"), rs.getBigDecimal(8));
            assertEquals(Date.valueOf("2024-01-02"), rs.getDate(9));
            YasTime time = (YasTime) rs.getTime(10);
            // Time's text shows whole seconds only, so the 456789000 nanoseconds are checked
            // apart.
            assertEquals("01:02:03 456789000", time + " " + time.getNanos());
            assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), rs.getTimestamp(11));
            assertEquals("42", rs.getString(12));
            assertNull(rs.getObject(13));
        }
    }

    @Test
    void batchGivesOneCountPerSet() throws Exception {
        try (Connection conn = connect()) {
            table(conn, "pb (i int primary key)");
            PreparedStatement ins = conn.prepareStatement("insert into pb values (?)");
            for (int i = 1; i <= 3; i++) {
                ins.setInt(1, i);
                ins.addBatch();
            }
            // Each set inserts one row, so each count is 1.
            assertArrayEquals(new int[] {1, 1, 1}, ins.executeBatch());
            for (int i : new int[] {4, 1, 5}) {
                ins.setInt(1, i);
                ins.addBatch();
            }
            // The second batch hits duplicate key 1 (23505); only the count for 4, before it, is
            // reported.
            BatchUpdateException e = assertThrows(BatchUpdateException.class, ins::executeBatch);
            assertEquals("23505", e.getSQLState());
            assertArrayEquals(new int[] {1}, e.getUpdateCounts());
            // Nothing of the failed batch is left, so running again gives no counts.
            assertArrayEquals(new int[0], ins.executeBatch());
        }
    }

    @Test
    void generatedKeysOfAnInsertAndOfABatch() throws Exception {
        try (Connection conn = connect()) {
            table(conn, "pc (id int generated always as identity, name varchar(10), n int default 7)");
            // The identity id comes back as the key; the first row gets 1.
            PreparedStatement ins = conn.prepareStatement("insert into pc (name) values (?)", Statement.RETURN_GENERATED_KEYS);
            ins.setString(1, "a");
            assertEquals(1, ins.executeUpdate());
            ResultSet keys = ins.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(1, keys.getInt(1));
            for (String name : new String[] {"b", "c", "d"}) {
                ins.setString(1, name);
                ins.addBatch();
            }
            assertArrayEquals(new int[] {1, 1, 1}, ins.executeBatch());
            // After a batch the keys hold one row per set, ids 2 to 4, readable by column name.
            keys = ins.getGeneratedKeys();
            for (int id = 2; id <= 4; id++) {
                assertTrue(keys.next());
                assertEquals(id, keys.getInt("id"));
            }
            assertFalse(keys.next());

            // Named columns choose the returned keys in that order, given here upper-case; the row
            // gets id 5 and n 9.
            PreparedStatement named = conn.prepareStatement("insert into pc (name, n) values (?, ?)", new String[] {"ID", "N"});
            named.setString(1, "e");
            named.setInt(2, 9);
            assertEquals(1, named.executeUpdate());
            keys = named.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(5, keys.getInt(1));
            assertEquals(9, keys.getInt(2));
        }
    }

    @Test
    void indexOutOfRangeAndMisuseAreRefused() throws Exception {
        try (Connection conn = connect()) {
            table(conn, "pd (id serial, v int)");
            PreparedStatement ps = conn.prepareStatement("select ?::int + ?::int");
            // Two placeholders, so index 3 is refused with this message.
            assertEquals("The column index is out of range: 3, number of columns: 2.",
                    assertThrows(SQLException.class, () -> ps.setInt(3, 1)).getMessage());
            // The SQL-taking executeQuery is refused on a prepared statement.
            assertThrows(SQLException.class, () -> ps.executeQuery("select 1"));
            // the OUT parameter of the returned key is not the caller's
            PreparedStatement keys = conn.prepareStatement("insert into pd (v) values (?)", Statement.RETURN_GENERATED_KEYS);
            // Only the one placeholder counts, so index 2 is out of range.
            assertEquals("The column index is out of range: 2, number of columns: 1.",
                    assertThrows(SQLException.class, () -> keys.setInt(2, 1)).getMessage());
            // 5 is neither generated-keys flag, and an empty array of key column indexes is
            // refused too.
            assertThrows(SQLException.class, () -> conn.prepareStatement("insert into pd (v) values (1)", 5));
            assertThrows(SQLException.class, () -> conn.prepareStatement("insert into pd (v) values (1)", new int[0]));
        }
    }
}
