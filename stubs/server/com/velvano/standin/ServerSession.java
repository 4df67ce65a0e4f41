/*
 * Part of the stand-in database server (see StandInServer): one client session, which runs the
 * session's requests on its own pgjdbc Connection to PostgreSQL.
 */
package com.velvano.standin;

import com.velvano.protocol.BaseBuffer;
import com.velvano.protocol.Packet;
import com.velvano.util.ByteConverter;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ServerSession {
    /** The database's returning clause: the INTO ? list at the end of a statement with RETURNING. */
    private static final Pattern RETURNING_INTO =
            Pattern.compile("(?is)\\bRETURNING\\b.*(\\bINTO(\\s*\\?\\s*,)*\\s*\\?)\\s*;?\\s*$");
    private static final Pattern ROWID = Pattern.compile("(?i)\\bROWID\\b(\\s*=\\s*\\?)?");
    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:UPDATE|FROM)\\s+([\\w.$\"]+)");
    private static final Pattern WORD = Pattern.compile("\\p{Alpha}+");
    /** "{call name(...)}" with no return value: run as CALL when name is a procedure. */
    private static final Pattern CALL_ESCAPE = Pattern.compile("(?is)^\\s*\\{\\s*call\\s+([\\w.$\"]+)(.*)}\\s*;?\\s*$");

    /** A prepared statement: its PostgreSQL form and what the protocol says of it. */
    private static final class Stmt {
        short id;
        byte kind;
        int into; // OUT parameters of a returning clause, the last ones of the statement
        int[] codes = {}; // type codes of the parameters last sent
        PreparedStatement ps; // a CallableStatement for a call
        final List<ResultSet> cursors = new ArrayList<>(); // the cursor values of the last execution, by cursorId
    }

    final int cancelKey;
    private final StandInServer server;
    private final Connection pg;
    private final int sid;
    private final Xa xa;
    private final Lobs lobs = new Lobs();
    private final Map<Short, Stmt> stmts = new HashMap<>();
    private short lastStmtId;
    private volatile Statement running;

    private ServerSession(StandInServer server, Connection pg) {
        this.server = server;
        this.pg = pg;
        this.sid = server.newSid(this);
        this.cancelKey = server.newCancelKey();
        this.xa = new Xa(pg);
    }

    /** LOGIN: PostgreSQL checks user and password when the pgjdbc Connection opens. */
    static ServerSession login(StandInServer server, Packet in, BaseBuffer out) throws SQLException {
        String user = in.getString();
        String password = in.getString();
        String database = in.getString();
        Properties props = new Properties();
        if (user != null) {
            props.setProperty("user", user);
        }
        if (password != null) {
            props.setProperty("password", password);
        }
        props.setProperty("stringtype", "unspecified");
        String url = "jdbc:postgresql://" + server.pgHostPort + "/" + (database == null ? "" : database);
        Connection pg = new org.postgresql.Driver().connect(url, props);
        ServerSession session = new ServerSession(server, pg);
        out.writeInt(session.sid);
        out.writeInt(session.cancelKey);
        out.writeShort(1); // UTF-8
        out.writeString(pg.getMetaData().getDatabaseProductVersion());
        return session;
    }

    /** Answers one request into out; false ends the session (LOGOUT). */
    boolean handle(int code, Packet in, BaseBuffer out) throws SQLException {
        switch (code) {
            case 2: // LOGOUT
                return false;
            case 3: // PREPARE
                prepare(in.getString(), out);
                break;
            case 4: // EXECUTE
                execute(stmt(in.getShort()), in, out, null);
                break;
            case 5: // DIRECT_EXECUTE
                directExecute(in, out);
                break;
            case 6: // FETCH: all the rows of a cursor, as a ROWS result
                Stmt owner = stmt(in.getShort());
                int cursor = in.getInt();
                if (cursor < 0 || cursor >= owner.cursors.size()) {
                    throw new SQLException("cursor " + cursor + " does not exist", "34000");
                }
                rows(owner.cursors.get(cursor), out, null);
                break;
            case 7: // CLOSE_STMT
                Stmt st = stmts.remove(in.getShort());
                if (st != null) {
                    st.ps.close();
                }
                break;
            case 8: // COMMIT: a no-op in auto-commit, as for the database
                xa.checkLocal();
                if (!pg.getAutoCommit()) {
                    pg.commit();
                }
                break;
            case 9: // ROLLBACK
                xa.checkLocal();
                if (!pg.getAutoCommit()) {
                    pg.rollback();
                }
                break;
            case 10: // SET_AUTOCOMMIT
                xa.setAutoCommit(in.getByte() != 0);
                break;
            case 12: // DESCRIBE_TABLE
                describeTable(in.getString(), out);
                break;
            case 20: case 21: case 22: case 23: case 24: case 25: // LOB commands
                lobs.handle(code, in, out);
                break;
            case 30: case 31: case 32: case 33: case 34: case 35: // XA commands
                xa.handle(code, in, out);
                break;
            case 40: case 41: // DESCRIBE_TYPE, DESCRIBE_TOID
                Udts.describe(pg, code, in, out);
        }
        return true;
    }

    /** CANCEL from another socket: pgjdbc cancels only a statement that is running. */
    void cancel() {
        Statement s = running;
        if (s != null) {
            try {
                s.cancel();
            } catch (SQLException ignored) {
                // nothing ran any more
            }
        }
    }

    void close() {
        server.ended(sid);
        xa.close();
        try {
            pg.close();
        } catch (SQLException ignored) {
            // the connection is gone already
        }
    }

    private Stmt stmt(short id) throws SQLException {
        Stmt st = stmts.get(id);
        if (st == null) {
            throw new SQLException("statement " + id + " is not prepared", "26000");
        }
        return st;
    }

    private short add(Stmt st) {
        do {
            lastStmtId++;
        } while (lastStmtId == 0 || stmts.containsKey(lastStmtId));
        stmts.put(lastStmtId, st);
        st.id = lastStmtId;
        return lastStmtId;
    }

    private Stmt newStmt(String sql) throws SQLException {
        sql = Xa.pendingView(rowIds(sql));
        String masked = mask(sql);
        Stmt st = new Stmt();
        st.kind = sqlKind(masked);
        Matcher m = RETURNING_INTO.matcher(masked);
        if (m.find()) {
            st.into = m.group(1).replaceAll("[^?]", "").length();
            sql = sql.substring(0, m.start(1)) + sql.substring(m.end(1));
        }
        m = CALL_ESCAPE.matcher(sql);
        if (m.find() && isProcedure(m.group(1))) {
            sql = "call " + m.group(1) + (m.group(2).trim().isEmpty() ? "()" : m.group(2));
        }
        // pgjdbc runs a call ("{call f(?)}", "{? = call f(?)}", "CALL p(?)") with its OUT parameters
        st.ps = st.kind == 6 ? pg.prepareCall(sql) : pg.prepareStatement(sql);
        return st;
    }

    /**
     * PREPARE: PostgreSQL describes the parameters and the columns; the INTO ? take the types of
     * the returned columns. A call is not described (pgjdbc can't describe its escapes): its
     * parameters are the ? in it, typed VARCHAR, and it has no columns.
     */
    private void prepare(String sql, BaseBuffer out) throws SQLException {
        Stmt st = newStmt(sql);
        try {
            boolean call = st.kind == 6;
            ParameterMetaData params = call ? null : st.ps.getParameterMetaData();
            ResultSetMetaData columns = call ? null : st.ps.getMetaData();
            int n = call ? mask(sql).replaceAll("[^?]", "").length() : params.getParameterCount();
            out.writeShort(add(st));
            out.writeByte(st.kind);
            out.writeShort(n + st.into);
            for (int i = 1; i <= n; i++) {
                String type = call ? null : params.getParameterTypeName(i);
                Values.field(out, null, null, type, Values.codeOf(type), 0, 0, 2, false);
            }
            for (int i = 1; i <= st.into; i++) {
                Values.field(out, columns, i);
            }
            Values.columns(out, st.into > 0 ? null : columns);
        } catch (SQLException e) {
            st.ps.close();
            throw e;
        }
    }

    /** DIRECT_EXECUTE: stmtDesc (parameters typed as sent, the first result's columns) and results. */
    private void directExecute(Packet in, BaseBuffer out) throws SQLException {
        Stmt st = newStmt(in.getString());
        short id = add(st);
        try {
            BaseBuffer columns = new BaseBuffer(64, StandInServer.UTF8);
            BaseBuffer results = new BaseBuffer(256, StandInServer.UTF8);
            execute(st, in, results, columns);
            out.writeShort(id);
            out.writeByte(st.kind);
            out.writeShort(st.codes.length);
            for (int code : st.codes) {
                Values.field(out, null, null, null, code, 0, 0, 2, false);
            }
            out.writeBytes(columns.getBuffer(), 0, columns.getPostion());
            out.writeBytes(results.getBuffer(), 0, results.getPostion());
        } catch (SQLException e) {
            stmts.remove(id);
            st.ps.close();
            throw e;
        }
    }

    /**
     * Runs the statement once per parameter set and writes the results of all; with columns
     * given, the first result's column block goes there too (a count of 0 if it has no rows).
     * In a batch (several sets) a failing set gives BATCH_ERROR after the results of the sets
     * before it, and the sets after it don't run.
     */
    private void execute(Stmt st, Packet in, BaseBuffer out, BaseBuffer columns) throws SQLException {
        int maxRows = in.getInt();
        int n = in.getShort();
        int sets = in.getInt();
        st.ps.setMaxRows(st.into > 0 ? 0 : Math.max(maxRows, 0));
        int countAt = out.getPostion();
        out.writeInt(0);
        int count = 0;
        for (int set = 0; set < sets; set++) {
            BaseBuffer results = new BaseBuffer(256, StandInServer.UTF8);
            try {
                count += runSet(st, n, in, results, set == 0 ? columns : null);
            } catch (SQLException e) {
                if (sets == 1) {
                    throw e;
                }
                out.writeByte((byte) 3);
                out.writeInt(set);
                StandInServer.error(out, e);
                count++;
                break;
            }
            out.writeBytes(results.getBuffer(), 0, results.getPostion());
        }
        ByteConverter.int4(out.getBuffer(), countAt, count);
        if (columns != null && columns.getPostion() == 0) {
            columns.writeShort(0);
        }
    }

    /**
     * Binds the next parameter set of in, runs the statement and writes its results; returns their
     * count. The OUT and INOUT parameters of a call are registered with pgjdbc, and their values
     * answered after its other results as UPDATE 0 and OUT.
     */
    private int runSet(Stmt st, int n, Packet in, BaseBuffer out, BaseBuffer columns) throws SQLException {
        st.codes = new int[n];
        int[] outCodes = new int[st.into];
        List<Integer> outs = new ArrayList<>();
        boolean cursor = false;
        for (int i = 0; i < n; i++) {
            byte mode = in.getByte(); // 1 IN, 2 OUT, 3 INOUT; the INTO ? are OUT by their place
            st.codes[i] = in.getInt();
            int length = in.getInt();
            byte[] value = length < 0 ? null : in.getBytes(length);
            if (i >= n - st.into) {
                outCodes[i - (n - st.into)] = st.codes[i];
                continue;
            }
            if (mode != 2) {
                Values.bind(st.ps, i + 1, st.codes[i], value, lobs);
            }
            if (mode != 1) {
                ((CallableStatement) st.ps).registerOutParameter(i + 1, Values.sqlType(st.codes[i]));
                outs.add(i);
                cursor |= st.codes[i] == 39;
            }
        }
        PreparedStatement ps = st.ps;
        boolean isRows;
        byte[][] outValues;
        // a cursor lives until its transaction ends: an auto-commit call runs in one, read before it ends
        boolean transaction = cursor && pg.getAutoCommit();
        running = ps;
        try {
            if (transaction) {
                pg.setAutoCommit(false);
            }
            isRows = ps.execute();
            outValues = outValues(st, outs);
        } finally {
            running = null;
            if (transaction) {
                pg.setAutoCommit(true);
            }
        }
        int count = 0;
        while (true) {
            if (isRows && st.into > 0) {
                returned(ps.getResultSet(), outCodes, out);
                count += 2;
            } else if (isRows) {
                rows(ps.getResultSet(), out, count == 0 ? columns : null);
                count++;
            } else {
                long updated = ps.getLargeUpdateCount();
                if (updated == -1) {
                    break;
                }
                out.writeByte((byte) 0);
                out.writeLong(updated);
                count++;
            }
            isRows = ps.getMoreResults();
        }
        if (outValues.length > 0) {
            outResult(out, 0, outValues);
            count += 2;
        }
        return count;
    }

    /**
     * The OUT values of a call at the indexes, in order; a cursor is kept for FETCH and answered
     * as int16 stmtId, int32 cursorId.
     */
    private byte[][] outValues(Stmt st, List<Integer> outs) throws SQLException {
        st.cursors.clear();
        byte[][] values = new byte[outs.size()][];
        for (int k = 0; k < values.length; k++) {
            int i = outs.get(k);
            Object v = ((CallableStatement) st.ps).getObject(i + 1);
            if (v instanceof Timestamp) { // pgjdbc gives dates and times as java.sql values, a TIME to the millisecond
                v = ((Timestamp) v).toLocalDateTime();
            } else if (v instanceof Time) {
                v = new Timestamp(((Time) v).getTime()).toLocalDateTime().toLocalTime();
            } else if (v instanceof Date) {
                v = ((Date) v).toLocalDate();
            }
            if (st.codes[i] == 39 && v != null) {
                values[k] = new byte[6];
                ByteConverter.int2(values[k], 0, st.id);
                ByteConverter.int4(values[k], 2, st.cursors.size());
                st.cursors.add((ResultSet) v);
            } else {
                values[k] = Values.encode(v, st.codes[i], lobs);
            }
        }
        return values;
    }

    /** ROWS result. */
    private void rows(ResultSet rs, BaseBuffer out, BaseBuffer columns) throws SQLException {
        out.writeByte((byte) 1);
        ResultSetMetaData md = rs.getMetaData();
        int[] codes = Values.columns(out, md);
        if (columns != null) {
            Values.columns(columns, md);
        }
        int countAt = out.getPostion();
        out.writeInt(0);
        int count = 0;
        while (rs.next()) {
            count++;
            for (int i = 0; i < codes.length; i++) {
                Values.write(out, Values.encode(rs, i + 1, codes[i], lobs));
            }
        }
        ByteConverter.int4(out.getBuffer(), countAt, count);
    }

    /** RETURNING ... INTO: UPDATE with the row count, then OUT with the first row's values. */
    private void returned(ResultSet rs, int[] outCodes, BaseBuffer out) throws SQLException {
        byte[][] values = new byte[outCodes.length][];
        long count = 0;
        while (rs.next()) {
            for (int i = 0; count == 0 && i < values.length; i++) {
                values[i] = Values.encode(rs, i + 1, outCodes[i], lobs);
            }
            count++;
        }
        outResult(out, count, values);
    }

    /** UPDATE with the count, then OUT with the values. */
    private static void outResult(BaseBuffer out, long count, byte[][] values) {
        out.writeByte((byte) 0);
        out.writeLong(count);
        out.writeByte((byte) 2);
        out.writeShort(values.length);
        for (byte[] v : values) {
            Values.write(out, v);
        }
    }

    /** DESCRIBE_TABLE: PostgreSQL resolves the name as it would in a statement. */
    private void describeTable(String table, BaseBuffer out) throws SQLException {
        String name;
        try (PreparedStatement ps = pg.prepareStatement("select ?::regclass::text")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                name = rs.getString(1);
            }
        }
        // name is the relation's name as PostgreSQL quotes it, not text from the client
        try (Statement s = pg.createStatement(); ResultSet rs = s.executeQuery("select * from " + name + " where false")) {
            Values.columns(out, rs.getMetaData());
        }
    }

    /** Whether the name (maybe qualified, maybe quoted) is a procedure, by the search path if not qualified. */
    private boolean isProcedure(String name) throws SQLException {
        try (PreparedStatement ps = pg.prepareStatement("select 1 from pg_proc p, parse_ident(?) i where prokind = 'p'"
                + " and proname = i[array_length(i, 1)] and case when array_length(i, 1) = 1 then"
                + " pg_function_is_visible(p.oid) else pronamespace = to_regnamespace(i[array_length(i, 1) - 1]) end")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** The database's ROWID outside quotes and comments as PostgreSQL's ctid (see StandInServer). */
    private static String rowIds(String sql) {
        Matcher m = ROWID.matcher(mask(sql));
        Matcher t = TABLE.matcher(sql);
        String current = t.find() ? " = (select currtid2('" + t.group(1) + "', ?))" : " = ?";
        StringBuilder b = new StringBuilder();
        int last = 0;
        while (m.find()) {
            b.append(sql, last, m.start()).append("ctid").append(m.group(1) == null ? "" : current);
            last = m.end();
        }
        return b.append(sql.substring(last)).toString();
    }

    /** The SQL with quoted text and comments blanked out, for scanning keywords and placeholders. */
    private static String mask(String sql) {
        char[] c = sql.toCharArray();
        for (int i = 0; i < c.length; i++) {
            String end = c[i] == '\'' ? "'" : c[i] == '"' ? "\"" : null;
            if (i + 1 < c.length && (c[i] == '-' && c[i + 1] == '-' || c[i] == '/' && c[i + 1] == '*')) {
                end = c[i] == '-' ? "\n" : "*/";
            }
            if (end != null) {
                int stop = sql.indexOf(end, i + 1 + (end.length() - 1));
                stop = stop < 0 ? c.length : stop + end.length();
                for (; i < stop; i++) {
                    c[i] = ' ';
                }
                i--;
            }
        }
        return new String(c);
    }

    /** sqlKind (com.velvano.core.SqlKind's ordinal) by the first keyword. */
    private static byte sqlKind(String masked) {
        Matcher m = WORD.matcher(masked);
        switch (m.find() ? m.group().toUpperCase(Locale.ROOT) : "") {
            case "SELECT": case "WITH": case "VALUES":
                return 1;
            case "INSERT":
                return 2;
            case "UPDATE":
                return 3;
            case "DELETE":
                return 4;
            case "CREATE": case "ALTER": case "DROP": case "TRUNCATE":
                return 5;
            case "CALL":
                return 6;
            default:
                return 7;
        }
    }
}
