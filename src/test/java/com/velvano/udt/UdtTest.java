/*
 * Tests how the driver handles a composite type and arrays on the test server. The shared table
 * udt_t is created once: row 1 holds a composite, an int array and an array of composites. Each
 * test reads or writes it through Struct, Array, array result sets, or a type map to the SQLData
 * class Addr. Only createdStructsAndArraysRoundTrip adds a row (id 2); the other tests read row 1
 * through ROW1.
 */
package com.velvano.udt;

import com.velvano.jdbc.ServerTestBase;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UdtTest extends ServerTestBase {
    /**
     * Column order a, n, l is relied on everywhere: index 1 is the composite, 2 the int array, 3
     * the composite array.
     */
    private static final String ROW1 = "select a, n, l from udt_t where id = 1";

    /** An SQLData class of the composite type udt_addr. */
    public static class Addr implements SQLData {
        int id;
        String name;
        BigDecimal amount;

        /**
         * The tests assert that the driver reports this same qualified name for the Struct.
         */
        public String getSQLTypeName() { return "PUBLIC.UDT_ADDR"; }
        /**
         * SQLInput and SQLOutput are positional, so readSQL and writeSQL must keep udt_addr's
         * attribute order (id, name, amount).
         */
        public void readSQL(SQLInput in, String type) throws SQLException { id = in.readInt(); name = in.readString(); amount = in.readBigDecimal(); }
        public void writeSQL(SQLOutput out) throws SQLException { out.writeInt(id); out.writeString(name); out.writeBigDecimal(amount); }
    }

    @BeforeAll
    static void create() throws Exception {
        try (Connection c = connect()) {
            // The table is dropped before the type because its columns depend on udt_addr. Row 1's
            // name holds a comma and double quotes, n has a NULL third element, and l holds a
            // composite with a null amount followed by a null element.
            run(c, "drop table if exists udt_t", "drop type if exists udt_addr",
                    "create type udt_addr as (id int, name varchar(40), amount numeric)",
                    "create table udt_t (id int, a udt_addr, n int[], l udt_addr[])",
                    "insert into udt_t values (1, row(7, 'x, \"y\"', 2.5), '{1,2,NULL,4}', array[row(8, 'z', null)::udt_addr, null])");
        }
    }

    /**
     * Each array result set row is column 1 (the 1-based element index) and column 2 (the
     * element). A Struct element is shown by its second attribute, so l's first row becomes "1=z".
     */
    private static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<>();
        while (rs.next()) {
            Object v = rs.getObject(2);
            rows.add(rs.getInt(1) + "=" + (v instanceof Struct ? ((Struct) v).getAttributes()[1] : v));
        }
        return rows;
    }

    @Test
    void structAndArrayColumns() throws Exception {
        try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery(ROW1)) {
            rs.next();
            Struct s = (Struct) rs.getObject(1);
            assertEquals("PUBLIC.UDT_ADDR", s.getSQLTypeName());
            assertArrayEquals(new Object[] {7, "x, \"y\"", new BigDecimal("2.5")}, s.getAttributes());
            YasArray n = (YasArray) rs.getArray(2);
            assertArrayEquals(new Integer[] {1, 2, null, 4}, (Object[]) n.getArray());
            // Start index 4 with a count of 9 yields only the one remaining element, {4}: a count
            // past the end is cut, not refused.
            assertArrayEquals(new Integer[] {4}, (Object[]) n.getArray(4, 9));
            assertEquals(Types.INTEGER, n.getBaseType());
            assertEquals("INTEGER", n.getBaseTypeName());
            assertEquals("PUBLIC.UDT_ADDR", ((Array) rs.getObject(3)).getBaseTypeName());
            n.free();
            // Once freed, the array must refuse further reads.
            assertThrows(SQLException.class, n::getArray);
        }
    }

    @Test
    void arrayResultSets() throws Exception {
        try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery(ROW1)) {
            rs.next();
            assertEquals(Arrays.asList("1=1", "2=2", "3=null", "4=4"), rows(rs.getArray(2).getResultSet()));
            // getResultSet(2, 2) covers elements 2 and 3, so the NULL shows as "3=null".
            assertEquals(Arrays.asList("2=2", "3=null"), rows(rs.getArray(2).getResultSet(2, 2)));
            assertEquals(Arrays.asList("1=z", "2=null"), rows(rs.getArray(3).getResultSet()));
        }
    }

    @Test
    void typeMapReadsAndWritesSQLData() throws Exception {
        try (Connection c = connect()) {
            // The map key is the unqualified "UDT_ADDR", yet column 1, typed PUBLIC.UDT_ADDR, is
            // expected to come back as Addr.
            c.setTypeMap(Collections.singletonMap("UDT_ADDR", Addr.class));
            ResultSet rs = c.createStatement().executeQuery(ROW1);
            rs.next();
            Addr a = (Addr) rs.getObject(1);
            assertEquals("7 x, \"y\" 2.5", a.id + " " + a.name + " " + a.amount);
            // An explicit empty map overrides the connection's map, so the value stays a Struct.
            assertTrue(rs.getObject(1, Collections.emptyMap()) instanceof Struct);
            Object[] list = (Object[]) rs.getArray(3).getArray(c.getTypeMap());
            assertEquals("z", ((Addr) list[0]).name);
            rs = c.createStatement().executeQuery("select array[null, a] from udt_t where id = 1");
            rs.next();
            list = (Object[]) rs.getArray(1).getArray(c.getTypeMap());
            assertEquals(a.name, ((Addr) list[1]).name);
            // Binding an Addr goes through writeSQL; a true comparison shows the written composite
            // equals row 1's value.
            PreparedStatement ps = c.prepareStatement("select a = ? from udt_t where id = 1");
            ps.setObject(1, a);
            rs = ps.executeQuery();
            rs.next();
            assertTrue(rs.getBoolean(1));
        }
    }

    @Test
    void createdStructsAndArraysRoundTrip() throws Exception {
        try (Connection c = connect()) {
            Struct s = c.createStruct("PUBLIC.UDT_ADDR", new Object[] {3, "q", new BigDecimal("1.25")});
            // Array types are named in catalog form, one upper-case and qualified, one lower-case,
            // and both must resolve.
            Array n = c.createArrayOf("PG_CATALOG._INT4", new Object[] {5, null, 6});
            Array l = c.createArrayOf("public._udt_addr", new Object[] {s, null});
            PreparedStatement ps = c.prepareStatement("insert into udt_t values (2, ?, ?, ?)");
            ps.setObject(1, s);
            ps.setArray(2, n);
            ps.setObject(3, l);
            assertEquals(1, ps.executeUpdate());
            ResultSet rs = c.createStatement().executeQuery("select a, n, l from udt_t where id = 2");
            rs.next();
            assertArrayEquals(s.getAttributes(), ((Struct) rs.getObject(1)).getAttributes());
            assertArrayEquals((Object[]) n.getArray(), (Object[]) rs.getArray(2).getArray());
            Object[] structs = (Object[]) rs.getArray(3).getArray();
            assertArrayEquals(s.getAttributes(), ((Struct) structs[0]).getAttributes());
            assertNull(structs[1]);
            // One attribute against udt_addr's three is refused, and so is an array type named as
            // a struct.
            assertThrows(SQLException.class, () -> c.createStruct("PUBLIC.UDT_ADDR", new Object[] {1}));
            assertThrows(SQLException.class, () -> c.createStruct("PG_CATALOG._INT4", new Object[0]));
        }
    }
}
