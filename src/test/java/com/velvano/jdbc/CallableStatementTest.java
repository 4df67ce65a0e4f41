/*
 * Exercises callable statements against a live server. A PL/pgSQL function with OUT and INOUT
 * parameters is read through typed getters, getObject and wasNull. Misuse is checked for its SQL
 * states, a refcursor result is read as a ResultSet, and setMaxFieldSize is shown to cut a string
 * OUT value when it is read. Each test opens its connection with connect() from the base class and
 * creates its routine with run().
 */
package com.velvano.jdbc;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;

import static org.junit.jupiter.api.Assertions.*;

class CallableStatementTest extends ServerTestBase {

    /** A call of cs_f with its OUT and INOUT parameters registered and c bound. */
    private static CallableStatement prepare(Connection conn) throws Exception {
        // Parameter 1 is IN, 3 is INOUT, and 2 and 4 to 7 are OUT; with a = 6 and c = 1.25 the
        // function yields b 'n6', c 2.50, f true and g 1.5.
        run(conn, "create or replace function cs_f(a int, out b text, inout c numeric, out d date, out e timestamp, "
                + "out f boolean, out g float8) as $$ begin b := 'n' || a; c := c * 2; d := date '2024-01-02'; "
                + "e := timestamp '2024-02-29 13:14:15.123456'; f := a > 0; g := a / 4.0; end $$ language plpgsql");
        CallableStatement cs = conn.prepareCall("{call cs_f(?, ?, ?, ?, ?, ?, ?)}");
        // The types line up with parameters 2 to 7, so entry i registers parameter i + 2;
        // parameter 3 is registered as well as bound because it is INOUT.
        int[] types = {Types.VARCHAR, Types.NUMERIC, Types.DATE, Types.TIMESTAMP, Types.BOOLEAN, Types.DOUBLE};
        for (int i = 0; i < types.length; i++) {
            cs.registerOutParameter(i + 2, types[i]);
        }
        // Parameter 1 is left unbound so each test can set it to a number or to NULL.
        cs.setBigDecimal(3, new BigDecimal("1.25"));
        return cs;
    }

    @Test
    void inOutAndInoutValuesReadByTypedGettersAndGetObject() throws Exception {
        try (Connection conn = connect(); CallableStatement cs = prepare(conn)) {
            cs.setInt(1, 6);
            // execute returns false because the call yields OUT values, not a result set.
            assertFalse(cs.execute());
            Timestamp ts = Timestamp.valueOf("2024-02-29 13:14:15.123456");
            assertEquals("n6", cs.getString(2));
            // 1.25 doubled keeps two decimal places, and BigDecimal.equals also compares scale, so
            // 2.50 is expected rather than 2.5.
            assertEquals(new BigDecimal("2.50"), cs.getBigDecimal(3));
            assertEquals(Date.valueOf("2024-01-02"), cs.getDate(4));
            assertEquals(ts, cs.getTimestamp(5));
            assertTrue(cs.getBoolean(6));
            assertEquals(1.5, cs.getDouble(7));
            Object[] objects = {"n6", new BigDecimal("2.50"), Date.valueOf("2024-01-02"), ts, true, 1.5};
            for (int i = 0; i < objects.length; i++) {
                // Without a target class, getObject gives the default Java type for each
                // registered SQL type; entry i matches parameter i + 2.
                assertEquals(objects[i], cs.getObject(i + 2));
            }
            assertEquals(LocalDate.of(2024, 1, 2), cs.getObject(4, LocalDate.class));
            assertEquals(ts.toLocalDateTime(), cs.getObject(5, LocalDateTime.class));
            assertEquals(1.5f, cs.getObject(7, Float.class));
        }
    }

    @Test
    void nullOutValueSetsWasNullUntilANonNullRead() throws Exception {
        try (Connection conn = connect(); CallableStatement cs = prepare(conn)) {
            // With a NULL, b, f, g and c come back NULL, while d is a constant and stays set.
            cs.setNull(1, Types.INTEGER);
            cs.setNull(3, Types.NUMERIC);
            cs.execute();
            assertNull(cs.getString(2));
            assertTrue(cs.wasNull());
            // A NULL read through a primitive getter gives 0 and still sets wasNull.
            assertEquals(0, cs.getDouble(7));
            assertTrue(cs.wasNull());
            assertNull(cs.getBigDecimal(3));
            assertEquals(Date.valueOf("2024-01-02"), cs.getDate(4));
            // The next non-NULL read clears the flag.
            assertFalse(cs.wasNull());
        }
    }

    @Test
    void unregisteredUnexecutedOutOfRangeAndNamedAccessAreRefused() throws Exception {
        try (Connection conn = connect(); CallableStatement cs = prepare(conn)) {
            // Reading before any execute is refused with 22000.
            assertEquals("22000", assertThrows(SQLException.class, () -> cs.getString(2)).getSQLState());
            cs.setInt(1, 6);
            cs.execute();
            // Parameter 1 is IN only, so reading it gives the same state; index 8 lies past the
            // seven parameters and gives 22023.
            assertEquals("22000", assertThrows(SQLException.class, () -> cs.getInt(1)).getSQLState());
            assertEquals("22023", assertThrows(SQLException.class, () -> cs.getInt(8)).getSQLState());
            cs.clearParameters();
            assertThrows(SQLException.class, () -> cs.getString(2));
            // Parameters are reached only by index; name lookup is not supported for reads or for
            // registration.
            assertThrows(SQLFeatureNotSupportedException.class, () -> cs.getString("b"));
            assertThrows(SQLFeatureNotSupportedException.class, () -> cs.registerOutParameter("b", Types.VARCHAR));
        }
    }

    @Test
    void refCursorOutValueIsAResultSetOfTheCursorRows() throws Exception {
        try (Connection conn = connect()) {
            run(conn, "create or replace function cs_c(n int) returns refcursor as $$ declare r refcursor; begin "
                    + "open r for select g, 'v' || g from generate_series(1, n) g; return r; end $$ language plpgsql");
            // The leading ? takes the function result, so the argument n is parameter 2.
            CallableStatement cs = conn.prepareCall("{? = call cs_c(?)}");
            cs.registerOutParameter(1, Types.REF_CURSOR);
            cs.setInt(2, 3);
            cs.execute();
            // The refcursor comes back as a ResultSet over the rows the cursor opened, here g = 1
            // to 3 with 'v1' to 'v3'.
            ResultSet rs = (ResultSet) cs.getObject(1);
            for (int i = 1; i <= 3; i++) {
                assertTrue(rs.next());
                assertEquals(i, rs.getInt(1));
                assertEquals("v" + i, rs.getString(2));
            }
            assertFalse(rs.next());
            // A second execute opens a new cursor, whose rows start again from the first.
            cs.execute();
            rs = cs.getObject(1, ResultSet.class);
            assertTrue(rs.next());
            assertEquals("v1", rs.getString(2));
        }
    }

    @Test
    void maxFieldSizeCutsAStringOutValueOfAProcedure() throws Exception {
        try (Connection conn = connect()) {
            // For s = 'abc' the procedure returns it repeated 50 times, 150 characters, with n its
            // length.
            run(conn, "create or replace procedure cs_p(inout s text, out n int) as $$ begin s := repeat(s, 50); "
                    + "n := length(s); end $$ language plpgsql");
            CallableStatement cs = conn.prepareCall("{call cs_p(?, ?)}");
            cs.setString(1, "abc");
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.registerOutParameter(2, Types.INTEGER);
            // A max field size of 10 cuts the string to 'abcabcabca' but leaves the integer n
            // alone.
            cs.setMaxFieldSize(10);
            cs.execute();
            assertEquals("abcabcabca", cs.getString(1));
            assertEquals(150, cs.getInt(2));
            // The limit applies when reading, not when the value arrives: reset to 0, the same OUT
            // value gives all 150 characters.
            cs.setMaxFieldSize(0);
            assertEquals(150, cs.getString(1).length());
        }
    }
}
