/*
 * Tests large objects and other non-scalar values against a live server. Blob and Clob values are
 * created on the connection, bound, read and freed; a Clob is edited and stream setters are run
 * under a max field size; Yason JSON values are bound, read back and returned by a function; a row
 * id updates its row; and intervals and XML are bound and read back. Each test builds its tables
 * with table() and reads a first row through query().
 */
package com.velvano.jdbc;

import com.velvano.json.YasonFactory;
import com.velvano.json.YasonObject;
import com.velvano.json.YasonValue;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.time.Duration;
import java.time.Period;

import static org.junit.jupiter.api.Assertions.*;

class LobValuesTest extends ServerTestBase {

    /**
     * Runs the query and moves to its first row, failing the test if there is none.
     */
    private static ResultSet query(Statement st, String sql) throws SQLException {
        ResultSet rs = st.executeQuery(sql);
        assertTrue(rs.next());
        return rs;
    }

    @Test
    void blobAndClobWrittenBoundReadAndFreed() throws Exception {
        try (Connection conn = connect()) {
            table(conn, "lv_lob (id int, b bytea, c text)");
            Blob blob = conn.createBlob();
            blob.setBytes(1, new byte[] {1, 2, 3, 4});
            Clob clob = conn.createClob();
            clob.setString(1, "hello world");
            PreparedStatement ps = conn.prepareStatement("insert into lv_lob values (1, ?, ?)");
            ps.setBlob(1, blob);
            ps.setClob(2, clob);
            ps.executeUpdate();
            ResultSet rs = query(conn.createStatement(), "select b, c from lv_lob");
            Blob b = rs.getBlob(1);
            // Positions start at 1, so getBytes(2, 2) gives the second and third bytes, 2 and 3.
            assertArrayEquals(new byte[] {2, 3}, b.getBytes(2, 2));
            // One read into an 8-byte buffer takes the whole 4-byte value, so the count equals
            // length().
            assertEquals(b.length(), b.getBinaryStream().read(new byte[8]));
            Clob c = rs.getClob(2);
            // Position 7 of 'hello world' is the w, and 5 characters give 'world'.
            assertEquals("world", c.getSubString(7, 5));
            assertEquals('h', c.getCharacterStream().read());
            assertArrayEquals(new byte[] {1, 2, 3, 4}, rs.getBytes(1));
            assertEquals("hello world", rs.getString(2));
            Clob sameValue = rs.getClob(2);
            c.free();
            // Freeing c also makes the second Clob read from the same column refuse length with
            // 0F001.
            assertEquals("0F001", assertThrows(SQLException.class, sameValue::length).getSQLState());
        }
    }

    @Test
    void lobPositionsStreamSettersAndMaxFieldSize() throws Exception {
        try (Connection conn = connect()) {
            table(conn, "lv_lob2 (b bytea, c text)");
            Clob c = conn.createNClob();
            c.setString(1, "abcdef");
            // 'abcdef' cut to 4 leaves 'abcd'; writing 'XY' from position 4 overwrites the d and
            // extends the value to 'abcXY'.
            c.truncate(4);
            try (Writer w = c.setCharacterStream(4)) {
                w.write("XY");
            }
            // Asking for 99 characters gives only those left, while a start of 7, beyond the end,
            // fails with 22023.
            assertEquals("abcXY", c.getSubString(1, 99));
            assertEquals("22023", assertThrows(SQLException.class, () -> c.getSubString(7, 1)).getSQLState());

            PreparedStatement ps = conn.prepareStatement("insert into lv_lob2 values (?, ?)");
            ps.setBinaryStream(1, new ByteArrayInputStream(new byte[] {5, 6, 7, 8, 9, 10}));
            // Only the first 8 characters of the reader are sent, so the column holds '01234567'.
            ps.setCharacterStream(2, new StringReader("0123456789"), 8);
            ps.executeUpdate();
            Statement st = conn.createStatement();
            // A max field size of 4 cuts getBytes and getString to 4, but the Clob still reports
            // the 8 stored characters.
            st.setMaxFieldSize(4);
            ResultSet rs = query(st, "select b, c from lv_lob2");
            assertArrayEquals(new byte[] {5, 6, 7, 8}, rs.getBytes(1));
            assertEquals("0123", rs.getString(2));
            assertEquals(8, rs.getClob(2).length());
        }
    }

    @Test
    void jsonValuesBoundReadAndReturnedByAFunction() throws Exception {
        YasonFactory f = new YasonFactory();
        YasonObject json = f.createObject();
        json.put("n", f.createInt(7));
        // The string holds a double quote, so the round trip checks escaping both ways.
        json.put("s", f.createString("x\"y"));
        try (Connection conn = connect()) {
            table(conn, "lv_json (j jsonb)",
                    "create or replace function lv_jf(j jsonb, out r jsonb) as $$ begin r := j || '{\"b\": true}'; end $$"
                            + " language plpgsql");
            PreparedStatement ps = conn.prepareStatement("insert into lv_json values (?)");
            ps.setObject(1, json);
            ps.executeUpdate();
            ResultSet rs = query(conn.createStatement(), "select j from lv_json");
            assertEquals(json, rs.getObject(1, YasonValue.class));
            // The text from getString parses back to the same object as the typed read.
            assertEquals(json, f.createJsonTextValue(new StringReader(rs.getString(1))));

            CallableStatement cs = conn.prepareCall("{call lv_jf(?, ?)}");
            cs.setObject(1, json);
            cs.registerOutParameter(2, 3009);
            cs.execute();
            // The function merges {"b": true} into its argument, so the OUT object gains key b.
            YasonObject out = (YasonObject) cs.getObject(2);
            assertEquals(f.createBoolean(true), out.get("b"));
        }
    }

    @Test
    void rowIdSelectedWithARowUpdatesThatRow() throws Exception {
        try (Connection conn = connect()) {
            table(conn, "lv_row (id int, v varchar(5))",
                    "insert into lv_row values (1, 'a'), (2, 'b')");
            ResultSet rs = query(conn.createStatement(), "select ROWID, id from lv_row where id = 2");
            RowId id = rs.getRowId(1);
            // The RowId's text matches the column read as a string.
            assertEquals(id.toString(), rs.getString(1));
            PreparedStatement ps = conn.prepareStatement("update lv_row set v = ? where ROWID = ?");
            ps.setString(1, "c");
            ps.setRowId(2, id);
            // Matching on the row id hits exactly the row with id 2.
            assertEquals(1, ps.executeUpdate());
            assertEquals("c", query(conn.createStatement(), "select v from lv_row where id = 2").getString(1));
        }
    }

    @Test
    void intervalsAndXmlReadAndBoundBack() throws Exception {
        Period ym = Period.of(1, 2, 0);
        // 3 days, 4 hours and half a second, so the fraction of a second must survive the round
        // trip.
        Duration ds = Duration.ofDays(3).plusHours(4).plusNanos(500000000L);
        try (Connection conn = connect()) {
            table(conn, "lv_iv (ym interval year to month, ds interval day to second, x xml)");
            SQLXML xml = conn.createSQLXML();
            xml.setString("<a>1</a>");
            PreparedStatement ps = conn.prepareStatement("insert into lv_iv values (?, ?, ?)");
            ps.setObject(1, ym);
            ps.setObject(2, ds);
            ps.setSQLXML(3, xml);
            ps.executeUpdate();
            ResultSet rs = query(conn.createStatement(), "select ym, ds, x from lv_iv");
            assertEquals(ym, rs.getObject(1, Period.class));
            assertEquals(ds, rs.getObject(2, Duration.class));
            // Read as a string, 1 year 2 months comes back in ISO form 'P1Y2M'.
            assertEquals("P1Y2M", rs.getString(1));
            assertEquals("<a>1</a>", rs.getSQLXML(3).getString());
            // Binding the read values back must match the stored row, so the count is 1.
            PreparedStatement back = conn.prepareStatement("select count(*) from lv_iv where ym = ? and ds = ?");
            back.setObject(1, rs.getObject(1, Period.class));
            back.setObject(2, rs.getObject(2, Duration.class));
            ResultSet count = back.executeQuery();
            count.next();
            assertEquals(1, count.getInt(1));
        }
    }
}
