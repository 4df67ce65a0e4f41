/*
 * Part of the stand-in database server (see StandInServer): PostgreSQL's composite types as the
 * driver's object types (36) and its arrays as collection types (37), their values in the UDT
 * layout of com.velvano.udt.YasUdtSerializer both ways, and their descriptors from the catalog
 * (DESCRIBE_TYPE and DESCRIBE_TOID in com.velvano.SessionImpl's header).
 */
package com.velvano.standin;

import com.velvano.protocol.BaseBuffer;
import com.velvano.protocol.Packet;
import com.velvano.udt.AbstractUDT;
import com.velvano.util.ByteConverter;
import org.postgresql.util.PGobject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class Udts {
    /** A type of the catalog: a composite (36), an array (37) or a base type (its code). */
    private static final class Type {
        long oid;
        String owner; // upper case, as the name
        String name;
        String pgName; // schema.name quoted, for "?::type"
        int code;
        Type[] members; // the attributes of a composite, the element of an array
    }

    private Udts() {
    }

    /** The type of oid and its members' (the attributes of a composite, the element of an array). */
    private static Type type(Connection pg, long oid) throws SQLException {
        Type t = new Type();
        t.oid = oid;
        List<Type> members = new ArrayList<>();
        try (PreparedStatement ps = pg.prepareStatement("select n.nspname, t.typname, quote_ident(n.nspname) || '.' || "
                + "quote_ident(t.typname), t.typcategory, m.oid::int8, m.typname, m.typcategory from pg_type t "
                + "join pg_namespace n on n.oid = t.typnamespace left join lateral (select a.atttypid id, a.attnum "
                + "from pg_attribute a where a.attrelid = t.typrelid and a.attnum > 0 and not a.attisdropped "
                + "union all select t.typelem, 0 where t.typcategory = 'A') x on true left join pg_type m on m.oid = x.id "
                + "where t.oid = ?::oid order by x.attnum")) {
            ps.setLong(1, oid);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("type " + oid + " does not exist", "42704");
                }
                t.owner = rs.getString(1).toUpperCase(Locale.ROOT);
                t.name = rs.getString(2).toUpperCase(Locale.ROOT);
                t.pgName = rs.getString(3);
                t.code = codeOf(rs.getString(4), rs.getString(2));
                do {
                    if (rs.getLong(5) != 0) { // a type without members has one row of nulls
                        Type m = new Type();
                        m.oid = rs.getLong(5);
                        m.code = codeOf(rs.getString(7), rs.getString(6));
                        members.add(m);
                    }
                } while (rs.next());
            }
        }
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).code >= 36) {
                members.set(i, type(pg, members.get(i).oid));
            }
        }
        t.members = members.toArray(new Type[0]);
        return t;
    }

    /** 36 for a composite, 37 for an array; inside a UDT, a LOB, interval or other type travels as its text. */
    private static int codeOf(String category, String pgType) {
        int base = Values.codeOf(pgType);
        return category.equals("C") ? 36 : category.equals("A") ? 37 : base <= 16 || base == 24 ? base : 26;
    }

    /** DESCRIBE_TYPE (40, a name PostgreSQL resolves as a type) and DESCRIBE_TOID (41). */
    static void describe(Connection pg, int command, Packet in, BaseBuffer out) throws SQLException {
        long oid;
        if (command == 40) {
            try (PreparedStatement ps = pg.prepareStatement("select ?::regtype::oid")) {
                ps.setString(1, in.getString());
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    oid = rs.getLong(1);
                }
            }
        } else {
            oid = in.getLong();
        }
        Type t = type(pg, oid);
        if (t.code < 36) {
            throw new SQLException(t.pgName + " is neither a composite nor an array type", "42809");
        }
        write(out, t);
    }

    private static void write(BaseBuffer out, Type t) {
        out.writeLong(t.oid);
        out.writeInt(1); // version
        out.writeInt(t.code);
        out.writeString(t.owner);
        out.writeString(t.name);
        out.writeShort(t.members.length);
        for (Type m : t.members) {
            out.writeInt(m.code);
            if (m.code >= 36) {
                write(out, m);
            }
        }
    }

    /** The code of type oid: 36 a composite, 37 an array, else as inside a UDT. */
    static int code(Connection pg, long oid) throws SQLException {
        return type(pg, oid).code;
    }

    /** The OWNER.NAME of type oid: the typeName of a column of a composite or array type. */
    static String name(Connection pg, long oid) throws SQLException {
        Type t = type(pg, oid);
        return t.owner + "." + t.name;
    }

    /** A value of type oid from PostgreSQL's text of it, as a column value (two bytes 1, 0, then its data). */
    static byte[] encode(Connection pg, long oid, String text, Lobs lobs) throws SQLException {
        if (text == null) {
            return null;
        }
        byte[] data = data(type(pg, oid), text, lobs);
        byte[] v = new byte[data.length + 2];
        v[0] = 1;
        System.arraycopy(data, 0, v, 2, data.length);
        return v;
    }

    /** The data of a value: flag byte (16 for an array), 0, int32 count, int32 version, int64 toid, members. */
    private static byte[] data(Type t, String text, Lobs lobs) throws SQLException {
        List<String> items = split(text);
        BaseBuffer b = new BaseBuffer(64, StandInServer.UTF8);
        b.writeByte((byte) (t.code == 36 ? 0 : 16));
        b.writeByte((byte) 0);
        b.writeInt(items.size());
        b.writeInt(1);
        b.writeLong(t.oid);
        for (int i = 0; i < items.size(); i++) {
            Type m = t.members[t.code == 36 ? i : 0];
            String s = items.get(i);
            boolean udt = m.code >= 36;
            byte[] v = s == null ? null : udt ? data(m, s, lobs) : Values.encode(parse(m.code, s), m.code, lobs);
            // the length tag: 0xFF null; else the length, or 0xFD (0xFB of a UDT) and int16, 0xFC and int32
            if (v == null) {
                b.writeByte((byte) 0xFF);
                continue;
            } else if (v.length <= (udt ? 250 : 252)) {
                b.writeByte((byte) v.length);
            } else if (!udt || v.length < 32767) {
                b.writeByte((byte) (udt ? 0xFB : 0xFD));
                b.writeShort(v.length);
            } else {
                b.writeByte((byte) 0xFC);
                b.writeInt(v.length);
            }
            b.writeBytes(v);
        }
        return Arrays.copyOf(b.getBuffer(), b.getPostion());
    }

    /** An item's text as the value Values.encode takes for the code. */
    private static Object parse(int code, String s) {
        switch (code) {
            case 1: return s.equals("t");
            case 3: case 4: case 5: case 12: return new BigDecimal(s);
            case 10: case 11: return Double.valueOf(s);
            case 13: return LocalDate.parse(s);
            case 15: return LocalTime.parse(s);
            case 16: return LocalDateTime.parse(s.replace(' ', 'T'));
            default: return s;
        }
    }

    /** The items of a composite "(a,b)" or array "{a,b}" literal, unquoted; null for NULL. */
    private static List<String> split(String text) {
        boolean array = text.charAt(0) == '{';
        List<String> items = new ArrayList<>();
        if (text.equals("{}")) {
            return items;
        }
        StringBuilder item = new StringBuilder();
        boolean quoted = false;
        boolean inQuotes = false;
        for (int i = 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                item.append(text.charAt(++i));
            } else if (inQuotes && c == '"' && text.charAt(i + 1) == '"') { // "" in a composite's quoted item
                item.append(text.charAt(++i));
            } else if (c == '"') {
                inQuotes = !inQuotes;
                quoted = true;
            } else if (!inQuotes && (c == ',' || i == text.length() - 1)) {
                String s = item.toString();
                items.add(quoted || !(array ? s.equals("NULL") : s.isEmpty()) ? s : null);
                item.setLength(0);
                quoted = false;
            } else {
                item.append(c);
            }
        }
        return items;
    }

    /** A column value of the UDT layout as PostgreSQL's text of it, typed ("?::type"). */
    static PGobject bind(Connection pg, byte[] v, Lobs lobs) throws SQLException {
        Type t = type(pg, ByteConverter.int8(v, 12));
        return Values.typed(t.pgName, literal(t, v, 2, lobs));
    }

    /** The literal of the data at off, every item quoted (a composite's null empty, an array's NULL). */
    private static String literal(Type t, byte[] v, int off, Lobs lobs) throws SQLException {
        StringBuilder s = new StringBuilder(t.code == 36 ? "(" : "{");
        int pos = off + 18;
        for (int i = 0; i < ByteConverter.int4(v, off + 2); i++) {
            Type m = t.members[t.code == 36 ? i : 0];
            s.append(i > 0 ? "," : "");
            if (v[pos] == (byte) 0xFF) {
                s.append(t.code == 36 ? "" : "NULL");
                pos++;
                continue;
            }
            int[] len = AbstractUDT.getDataLen(v, pos, m.code);
            String item = m.code >= 36 ? literal(m, v, len[1], lobs)
                    : String.valueOf(Values.value(m.code, Arrays.copyOfRange(v, len[1], len[1] + len[0]), lobs));
            s.append('"').append(item.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            pos = len[1] + len[0];
        }
        return s.append(t.code == 36 ? ')' : '}').toString();
    }
}
