/*
 * Serves one result of an execution: either rows held in a RowData and decoded per column by
 * accessors, or an update count with no rows. A cursor number, clamped by moveTo between
 * before-first and after-last, picks the current Row, and every move drops pending changes and
 * leaves the insert row. Getters fetch raw bytes through value, which records wasNull and applies
 * maxFieldSize, then hand them to the column's accessor. Update methods collect values in a
 * column-sorted map. updateRow, insertRow and deleteRow turn that map into SQL, run through a new
 * PreparedStatement on the statement's connection and keyed by the hidden ROWID.
 */
package com.velvano.jdbc;

import com.velvano.Session;
import com.velvano.YasResultSet;
import com.velvano.exception.YasState;
import com.velvano.jdbc.exception.SQLError;
import com.velvano.protocol.accessor.Accessor;
import com.velvano.protocol.accessor.AccessorFactory;
import com.velvano.protocol.accessor.LobAccessor;
import com.velvano.protocol.accessor.UdtAccessor;
import com.velvano.util.Messages;
import com.velvano.util.YasSQL;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A result of an execution: the rows of a query, read forward through the value accessors, or
 * (reallyResult() false) the count of an update. maxRows caps the rows read; maxFieldSize cuts
 * character and binary values to that many bytes, and the content getString and getBytes read of a
 * CLOB or BLOB to that many characters or bytes. Scrolling refuses on a forward-only result and
 * updates on a read-only one.
 * <p>
 * The query of an updatable or scroll-sensitive statement that YasSQL finds to be over one table
 * carries each row's ROWID as a last column, which stays hidden. Updates run new SQL on that
 * table through the ROWID, the values as parameters; updateRow and refreshRow read the row anew by
 * its ROWID. Without that column the result is read-only and a scroll-sensitive one insensitive.
 */
public class ResultSetImpl implements YasResultSet {
    /**
     * Null for a result that no statement made; such a result never finds a ROWID, so it is
     * read-only, and closing it closes nothing else.
     */
    private final YasStatement stmt;
    /**
     * Null on an update result; the LOB getters and getObject(int, Class) pass it on.
     */
    private final Session session;
    /**
     * The visible columns only. A hidden ROWID column is dropped here but stays in each Row, at
     * index fields.length.
     */
    private final Field[] fields;
    protected final RowData rowData;
    /**
     * accessors[i] decodes column i + 1 and is built from the visible fields.
     */
    protected final Accessor[] accessors;
    /**
     * value uses this to cut bytes; LOB columns are limited through their accessors instead.
     */
    private final boolean[] cut; // columns maxFieldSize applies to
    private final boolean reallyResult;
    /**
     * -1 for a result of rows.
     */
    private final long updateCount;
    /**
     * 0 or less means no cap, as rowLimit tests maxRows > 0.
     */
    private final long maxRows;
    private final int maxFieldSize;
    private final int type;
    private final int concurrency;
    private final int holdability;
    /**
     * Only stored and reported; no read depends on it.
     */
    private int fetchSize;
    /**
     * Only stored and reported; next and previous move the same way whatever it holds.
     */
    private int fetchDirection = FETCH_FORWARD;
    /**
     * Null before the first row, after the last, on the insert row and after close.
     */
    private Row currentRow;
    /** The number of the current row from 1; 0 before the first, past the last after it. */
    private long rowNo;
    /**
     * Every read through value sets it, so it reflects the last getter that reached a row.
     */
    private boolean wasNull;
    private volatile boolean closed;
    private boolean kept;
    /**
     * Linked by setNextResultSet; close walks this chain to decide whether to close the statement.
     */
    private YasResultSet nextResultSet;
    /**
     * Maps each lowercase label to a 1-based index; built on the first findColumn.
     */
    private Map<String, Integer> columnIndexes;
    /** The query over one table whose rows end with their hidden ROWID; null if they don't. */
    private final YasSQL query;
    /** The values the update methods set, by column, for updateRow or insertRow. */
    private final Map<Integer, Object> changes = new TreeMap<>();
    /**
     * True from moveToInsertRow until the next cursor move or moveToCurrentRow.
     */
    private boolean onInsertRow;

    /**
     * A result of rows. stmt is null for a result no statement made (an array's elements).
     */
    protected ResultSetImpl(YasStatement stmt, Session session, Field[] fields, RowData rowData, long maxRows,
                            int maxFieldSize, int type, int concurrency, int holdability) throws SQLException {
        this.stmt = stmt;
        this.session = session;
        // Only a StatementImpl can give the SQL that produced the rows; for anything else no ROWID
        // is sought.
        YasSQL sql = stmt instanceof StatementImpl ? ((StatementImpl) stmt).getYasSQL() : null;
        // Every condition must hold: YasSQL finds the SQL updatable, the request is updatable or
        // scroll-sensitive, and the last column has type ROWID. For example, 4 columns ending in
        // ROWID on an updatable query leave 3 visible fields.
        boolean withRowId = sql != null && sql.canUpdatable() && (concurrency == CONCUR_UPDATABLE
                || type == TYPE_SCROLL_SENSITIVE) && fields.length > 0 && fields[fields.length - 1].getYasType() == YasType.ROWID.code;
        this.query = withRowId ? sql : null;
        // Arrays.copyOf drops only the last field.
        this.fields = withRowId ? Arrays.copyOf(fields, fields.length - 1) : fields;
        this.rowData = rowData;
        this.accessors = AccessorFactory.generateAccessors(this.fields, session);
        this.cut = new boolean[this.fields.length];
        for (int i = 0; i < cut.length; i++) {
            // Reads the original array; below this.fields.length its entries are the same objects.
            int code = fields[i].getYasType();
            cut[i] = (code >= YasType.CHAR.code && code <= YasType.BINARY.code) || code == YasType.VARBINARY.code;
            // LOB accessors receive maxFieldSize as is, 0 included, and cut what getString and
            // getBytes read of the content.
            if (accessors[i] instanceof LobAccessor) {
                ((LobAccessor) accessors[i]).setMaxLength(maxFieldSize);
            }
        }
        this.reallyResult = true;
        this.updateCount = -1;
        this.maxRows = maxRows;
        this.maxFieldSize = maxFieldSize;
        // A TYPE_SCROLL_SENSITIVE request without the ROWID column becomes
        // TYPE_SCROLL_INSENSITIVE; other types stay as requested.
        this.type = withRowId || type != TYPE_SCROLL_SENSITIVE ? type : TYPE_SCROLL_INSENSITIVE;
        // Without the ROWID column every result is read-only, so any call that passes updatable()
        // finds query set.
        this.concurrency = withRowId ? concurrency : CONCUR_READ_ONLY;
        this.holdability = holdability;
        if (stmt != null) {
            // A negative fetch size on the statement becomes 0.
            this.fetchSize = Math.max(stmt.getFetchSize(), 0);
            this.fetchDirection = stmt.getFetchDirection();
        }
    }

    /** The result of an update. */
    ResultSetImpl(YasStatement stmt, long updateCount) {
        this.stmt = stmt;
        this.session = null;
        this.fields = new Field[0];
        this.rowData = new RowDataImpl(null, 0);
        this.accessors = new Accessor[0];
        this.cut = new boolean[0];
        this.reallyResult = false;
        this.updateCount = updateCount;
        this.maxRows = 0;
        this.maxFieldSize = 0;
        // Forward-only and read-only, so scrolling and updates are refused.
        this.type = TYPE_FORWARD_ONLY;
        this.concurrency = CONCUR_READ_ONLY;
        this.holdability = HOLD_CURSORS_OVER_COMMIT;
        this.query = null;
    }

    // ---- YasResultSet

    public boolean reallyResult() { return reallyResult; }
    public void setKept(boolean kept) { this.kept = kept; }
    public boolean isKept() { return kept; }
    public YasResultSet getNextResultSet() { return nextResultSet; }
    public void setNextResultSet(YasResultSet next) { this.nextResultSet = next; }
    public long getUpdateCount() { return updateCount; }
    public long getFetchedRowCount() { return rowLimit(); }

    /** Nothing depends on which result executeQuery handed out. */
    public void setStmtQueryResult(boolean stmtQueryResult) { }

    /** A failed set of a batch throws a BatchUpdateException instead; no result holds one. */
    public String getBatchError(int index) { return null; }

    // ---- cursor and state

    private long rowLimit() {
        // With 10 rows and maxRows 4 this gives 4; with maxRows 0 it gives 10.
        long n = rowData.size();
        return maxRows > 0 ? Math.min(n, maxRows) : n;
    }

    /**
     * Puts the cursor on row n (from 1): before the first below 1, after the last past the rows.
     * Leaves the insert row and drops the changes not written.
     */
    private boolean moveTo(long n) {
        long limit = rowLimit();
        // Clamps n into 0 .. limit + 1. With 3 rows, n = 5 gives rowNo 4 (after the last), n = -2
        // gives 0 (before the first), and n = 2 reads rowData index 1.
        rowNo = Math.max(0, Math.min(n, limit + 1));
        currentRow = rowNo >= 1 && rowNo <= limit ? rowData.get((int) rowNo - 1) : null;
        // Every move leaves the insert row and clears changes, so updates not written by updateRow
        // or insertRow are lost without notice.
        onInsertRow = false;
        changes.clear();
        return currentRow != null;
    }

    public boolean next() throws SQLException {
        checkClosed();
        // Past the last row rowNo stays at limit + 1, so further calls keep returning false.
        return moveTo(rowNo + 1);
    }

    /**
     * With closeOnCompletion set on its statement, closing a query result closes the statement
     * unless a later result of the same execution is still open.
     */
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        // Marks this result closed before looking at the later results.
        closeFromStatement();
        // Any later result in the chain that is still open keeps the statement open.
        for (YasResultSet r = nextResultSet; r != null; r = r.getNextResultSet()) {
            if (!r.isClosed()) {
                return;
            }
        }
        // Only a result of rows triggers closeOnCompletion; an update count never closes the
        // statement here.
        if (reallyResult && stmt != null && !stmt.isClosed() && stmt.isCloseOnCompletion()) {
            stmt.close();
        }
    }

    /** Closes without closing the statement: the statement is closing this result. */
    public void closeFromStatement() {
        // Leaves later results and the statement alone.
        closed = true;
        currentRow = null;
    }

    public boolean isClosed() { return closed; }

    private void checkClosed() throws SQLException {
        if (closed) {
            throw SQLError.createSQLException(Messages.get("This ResultSet is closed."), YasState.OBJECT_NOT_IN_STATE);
        }
    }

    public Statement getStatement() throws SQLException { checkClosed(); return stmt; }
    /**
     * Built from the visible fields, so the hidden ROWID is never reported.
     */
    public ResultSetMetaData getMetaData() throws SQLException { checkClosed(); return new YasResultSetMetaData(fields); }
    public SQLWarning getWarnings() throws SQLException { checkClosed(); return null; }
    public void clearWarnings() throws SQLException { checkClosed(); }
    public boolean wasNull() throws SQLException { checkClosed(); return wasNull; }
    public int getType() throws SQLException { checkClosed(); return type; }
    public int getConcurrency() throws SQLException { checkClosed(); return concurrency; }
    public int getHoldability() throws SQLException { checkClosed(); return holdability; }
    public int getFetchSize() throws SQLException { checkClosed(); return fetchSize; }
    public int getFetchDirection() throws SQLException { checkClosed(); return fetchDirection; }
    public String getCursorName() throws SQLException { throw unsupported("getCursorName()"); }

    public void setFetchSize(int rows) throws SQLException {
        checkClosed();
        // 0 is accepted.
        if (rows < 0) {
            throw SQLError.createSQLException(Messages.get("Fetch size must be a value greater to or equal to 0."),
                    YasState.INVALID_PARAMETER_VALUE);
        }
        fetchSize = rows;
    }

    /** A forward-only result takes FETCH_FORWARD only. */
    public void setFetchDirection(int direction) throws SQLException {
        checkClosed();
        // A forward-only result accepts only FETCH_FORWARD. A scrollable one also accepts
        // FETCH_REVERSE and FETCH_UNKNOWN, and any other constant fails.
        if (direction != FETCH_FORWARD && (type == TYPE_FORWARD_ONLY
                || (direction != FETCH_REVERSE && direction != FETCH_UNKNOWN))) {
            throw SQLError.createSQLException(Messages.get("Invalid fetch direction constant: {0}.", direction),
                    YasState.INVALID_PARAMETER_VALUE);
        }
        fetchDirection = direction;
    }

    /** The first column with the label, ignoring case. */
    public int findColumn(String label) throws SQLException {
        checkClosed();
        if (columnIndexes == null) {
            columnIndexes = new HashMap<>();
            // Walking from the last column lets earlier columns overwrite later ones. With columns
            // id (1) and ID (2), the label "Id" maps to 1; unnamed columns are skipped.
            for (int i = fields.length - 1; i >= 0; i--) {
                if (fields[i].getName() != null) {
                    columnIndexes.put(fields[i].getName().toLowerCase(Locale.ROOT), i + 1);
                }
            }
        }
        // A null label fails in the same way as an unknown one.
        Integer index = label == null ? null : columnIndexes.get(label.toLowerCase(Locale.ROOT));
        if (index == null) {
            throw SQLError.createSQLException(Messages.get("The column name {0} was not found in this ResultSet.", label),
                    YasState.INVALID_PARAMETER_VALUE);
        }
        return index;
    }

    /**
     * False on an empty result.
     */
    public boolean isBeforeFirst() throws SQLException { checkClosed(); return rowNo == 0 && rowLimit() > 0; }
    public boolean isAfterLast() throws SQLException { checkClosed(); return rowNo > rowLimit() && rowLimit() > 0; }
    public boolean isFirst() throws SQLException { checkClosed(); return currentRow != null && rowNo == 1; }
    public boolean isLast() throws SQLException { checkClosed(); return currentRow != null && rowNo == rowLimit(); }
    /**
     * 0 off a row, including on the insert row.
     */
    public int getRow() throws SQLException { checkClosed(); return currentRow == null ? 0 : (int) rowNo; }

    // ---- values

    /** The current row's value of a column, cut to maxFieldSize; sets wasNull. */
    private byte[] value(int column) throws SQLException {
        checkClosed();
        // No value can be read off a row or on the insert row.
        if (currentRow == null) {
            throw SQLError.createSQLException(Messages.get("The ResultSet is not positioned on a row."), YasState.NO_DATA);
        }
        YasResultSetMetaData.field(fields, column);
        // Row values index from 0, columns from 1.
        byte[] v = currentRow.get(column - 1);
        wasNull = v == null;
        // With maxFieldSize 10, a 25-byte value of a cut column returns its first 10 bytes. Values
        // of other columns, and every value when maxFieldSize is 0, come back whole.
        return v != null && cut[column - 1] && maxFieldSize > 0 && v.length > maxFieldSize ? Arrays.copyOf(v, maxFieldSize) : v;
    }

    private Accessor acc(int column) { return accessors[column - 1]; }

    public String getString(int c) throws SQLException { byte[] v = value(c); return v == null ? null : acc(c).getString(v); }
    /**
     * SQL NULL reads as false here and as 0 in the numeric getters below; wasNull tells it apart
     * from a real false or 0.
     */
    public boolean getBoolean(int c) throws SQLException { byte[] v = value(c); return v != null && acc(c).getBoolean(v); }
    public byte getByte(int c) throws SQLException { byte[] v = value(c); return v == null ? 0 : acc(c).getByte(v); }
    public short getShort(int c) throws SQLException { byte[] v = value(c); return v == null ? 0 : acc(c).getShort(v); }
    public int getInt(int c) throws SQLException { byte[] v = value(c); return v == null ? 0 : acc(c).getInt(v); }
    public long getLong(int c) throws SQLException { byte[] v = value(c); return v == null ? 0 : acc(c).getLong(v); }
    public float getFloat(int c) throws SQLException { byte[] v = value(c); return v == null ? 0 : acc(c).getFloat(v); }
    public double getDouble(int c) throws SQLException { byte[] v = value(c); return v == null ? 0 : acc(c).getDouble(v); }
    public BigDecimal getBigDecimal(int c) throws SQLException { byte[] v = value(c); return v == null ? null : acc(c).getBigDecimal(v); }
    public byte[] getBytes(int c) throws SQLException { byte[] v = value(c); return v == null ? null : acc(c).getBytes(v); }
    public Date getDate(int c, Calendar cal) throws SQLException { byte[] v = value(c); return v == null ? null : acc(c).getDate(v, cal); }
    public Time getTime(int c, Calendar cal) throws SQLException { byte[] v = value(c); return v == null ? null : acc(c).getTime(v, cal); }
    public Timestamp getTimestamp(int c, Calendar cal) throws SQLException { byte[] v = value(c); return v == null ? null : acc(c).getTimestamp(v, cal); }
    public Object getObject(int c) throws SQLException { byte[] v = value(c); return v == null ? null : acc(c).getObject(v); }
    public Blob getBlob(int c) throws SQLException { byte[] v = value(c); return v == null ? null : acc(c).getBlob(v, session); }
    public Clob getClob(int c) throws SQLException { byte[] v = value(c); return v == null ? null : acc(c).getClob(v, session); }
    public NClob getNClob(int c) throws SQLException { byte[] v = value(c); return v == null ? null : acc(c).getNClob(v, session); }
    public RowId getRowId(int c) throws SQLException { byte[] v = value(c); return v == null ? null : acc(c).getRowId(v); }
    public SQLXML getSQLXML(int c) throws SQLException { byte[] v = value(c); return v == null ? null : acc(c).getSQLXML(v); }

    public <T> T getObject(int c, Class<T> type) throws SQLException {
        if (type == null) {
            throw SQLError.createSQLException("Invalid Parameter, Class Type is null", YasState.INVALID_PARAMETER_VALUE);
        }
        byte[] v = value(c);
        // Class.cast throws ClassCastException if the accessor returns some other type. A result
        // without a session passes a null connection.
        return v == null ? null : type.cast(acc(c).getObject(v, type, session == null ? null : session.getConnection()));
    }

    /** The map applies to a user-defined type's value in place of the connection's type map. */
    public Object getObject(int c, Map<String, Class<?>> map) throws SQLException {
        byte[] v = value(c);
        // Only UDT accessors use the map; other columns ignore it.
        return v == null ? null : acc(c) instanceof UdtAccessor ? ((UdtAccessor) acc(c)).getObject(v, map) : acc(c).getObject(v);
    }

    public Array getArray(int c) throws SQLException {
        Object o = getObject(c);
        if (o == null || o instanceof Array) {
            // A NULL column gives a null Array. Any other non-Array value fails with a conversion
            // error naming its class.
            return (Array) o;
        }
        throw SQLError.transformException(o.getClass().getName(), "Array");
    }

    public BigDecimal getBigDecimal(int c, int scale) throws SQLException {
        BigDecimal d = getBigDecimal(c);
        // For example, 2.345 at scale 2 gives 2.35.
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    public Date getDate(int c) throws SQLException { return getDate(c, null); }
    public Time getTime(int c) throws SQLException { return getTime(c, null); }
    public Timestamp getTimestamp(int c) throws SQLException { return getTimestamp(c, null); }
    public String getNString(int c) throws SQLException { return getString(c); }
    public Reader getNCharacterStream(int c) throws SQLException { return getCharacterStream(c); }

    public InputStream getAsciiStream(int c) throws SQLException {
        String s = getString(c);
        // Characters outside ASCII become '?' in the stream.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    public InputStream getBinaryStream(int c) throws SQLException {
        byte[] b = getBytes(c);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public Reader getCharacterStream(int c) throws SQLException {
        String s = getString(c);
        return s == null ? null : new StringReader(s);
    }

    @Deprecated
    public InputStream getUnicodeStream(int c) throws SQLException { throw unsupported("getUnicodeStream(int)"); }
    public Ref getRef(int c) throws SQLException { throw unsupported("getRef(int)"); }
    public URL getURL(int c) throws SQLException { throw unsupported("getURL(int)"); }

    /**
     * The label forms resolve through findColumn, so an unknown label fails before any read.
     */
    public String getString(String l) throws SQLException { return getString(findColumn(l)); }
    public boolean getBoolean(String l) throws SQLException { return getBoolean(findColumn(l)); }
    public byte getByte(String l) throws SQLException { return getByte(findColumn(l)); }
    public short getShort(String l) throws SQLException { return getShort(findColumn(l)); }
    public int getInt(String l) throws SQLException { return getInt(findColumn(l)); }
    public long getLong(String l) throws SQLException { return getLong(findColumn(l)); }
    public float getFloat(String l) throws SQLException { return getFloat(findColumn(l)); }
    public double getDouble(String l) throws SQLException { return getDouble(findColumn(l)); }
    @Deprecated
    public BigDecimal getBigDecimal(String l, int scale) throws SQLException { return getBigDecimal(findColumn(l), scale); }
    public BigDecimal getBigDecimal(String l) throws SQLException { return getBigDecimal(findColumn(l)); }
    public byte[] getBytes(String l) throws SQLException { return getBytes(findColumn(l)); }
    public Date getDate(String l) throws SQLException { return getDate(findColumn(l)); }
    public Time getTime(String l) throws SQLException { return getTime(findColumn(l)); }
    public Timestamp getTimestamp(String l) throws SQLException { return getTimestamp(findColumn(l)); }
    public Date getDate(String l, Calendar cal) throws SQLException { return getDate(findColumn(l), cal); }
    public Time getTime(String l, Calendar cal) throws SQLException { return getTime(findColumn(l), cal); }
    public Timestamp getTimestamp(String l, Calendar cal) throws SQLException { return getTimestamp(findColumn(l), cal); }
    public InputStream getAsciiStream(String l) throws SQLException { return getAsciiStream(findColumn(l)); }
    @Deprecated
    public InputStream getUnicodeStream(String l) throws SQLException { return getUnicodeStream(findColumn(l)); }
    public InputStream getBinaryStream(String l) throws SQLException { return getBinaryStream(findColumn(l)); }
    public Reader getCharacterStream(String l) throws SQLException { return getCharacterStream(findColumn(l)); }
    public Reader getNCharacterStream(String l) throws SQLException { return getNCharacterStream(findColumn(l)); }
    public Object getObject(String l) throws SQLException { return getObject(findColumn(l)); }
    public <T> T getObject(String l, Class<T> type) throws SQLException { return getObject(findColumn(l), type); }
    public Object getObject(String l, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(l), map); }
    public Ref getRef(String l) throws SQLException { return getRef(findColumn(l)); }
    public Blob getBlob(String l) throws SQLException { return getBlob(findColumn(l)); }
    public Clob getClob(String l) throws SQLException { return getClob(findColumn(l)); }
    public NClob getNClob(String l) throws SQLException { return getNClob(findColumn(l)); }
    public Array getArray(String l) throws SQLException { return getArray(findColumn(l)); }
    public URL getURL(String l) throws SQLException { return getURL(findColumn(l)); }
    public RowId getRowId(String l) throws SQLException { return getRowId(findColumn(l)); }
    public SQLXML getSQLXML(String l) throws SQLException { return getSQLXML(findColumn(l)); }
    public String getNString(String l) throws SQLException { return getNString(findColumn(l)); }

    // ---- scrolling

    private void scrollable() throws SQLException {
        checkClosed();
        // previous, first, last, absolute, relative, beforeFirst and afterLast all pass through
        // this check; next does not.
        if (type == TYPE_FORWARD_ONLY) {
            throw SQLError.createSQLException(Messages.get("Operation requires a scrollable ResultSet, but this ResultSet is FORWARD_ONLY."),
                    YasState.OBJECT_NOT_IN_STATE);
        }
    }

    public boolean previous() throws SQLException { scrollable(); return moveTo(rowNo - 1); }
    public void beforeFirst() throws SQLException { scrollable(); moveTo(0); }
    /**
     * rowLimit() + 1 is the after-last position that moveTo keeps.
     */
    public void afterLast() throws SQLException { scrollable(); moveTo(rowLimit() + 1); }
    public boolean first() throws SQLException { scrollable(); return moveTo(1); }
    /**
     * On an empty result this moves to 0, before the first row, and returns false.
     */
    public boolean last() throws SQLException { scrollable(); return moveTo(rowLimit()); }
    /**
     * Negative rows count from the end: with 5 rows, -1 gives 5, -5 gives 1, and -6 gives 0,
     * before the first. 0 also means before the first.
     */
    public boolean absolute(int row) throws SQLException { scrollable(); return moveTo(row >= 0 ? row : rowLimit() + 1 + row); }
    /**
     * relative(0) stays on the same row but, like any move, drops pending changes.
     */
    public boolean relative(int rows) throws SQLException { scrollable(); return moveTo(rowNo + rows); }

    // ---- updates

    private void updatable() throws SQLException {
        checkClosed();
        // concurrency is read-only whenever the ROWID column was absent, so passing this check
        // means query is set.
        if (concurrency == CONCUR_READ_ONLY) {
            throw SQLError.createSQLException(Messages.get("The ResultSet is read only (CONCUR_READ_ONLY)."),
                    YasState.OBJECT_NOT_IN_STATE);
        }
    }

    /** Refuses an update the result has no way for. */
    private SQLException update(String method) throws SQLException {
        // A read-only result gets the read-only error first; an updatable one gets
        // SQLFeatureNotSupportedException.
        updatable();
        return unsupported(method);
    }

    private SQLException unsupported(String method) {
        return SQLError.createSQLFeatureNotSupportedException(getClass(), method);
    }

    /** The current row's ROWID; refused off a row, on the insert row and on a deleted row. */
    private byte[] rowId() throws SQLException {
        // The ROWID slot follows the visible columns. currentRow is null on the insert row, and
        // deleteRow nulls the slot.
        byte[] id = currentRow == null ? null : currentRow.get(fields.length);
        if (id == null) {
            throw SQLError.createSQLException(Messages.get("The ResultSet is not positioned on a row."), YasState.NO_DATA);
        }
        return id;
    }

    private void checkInsertRow(boolean on) throws SQLException {
        // cancelRowUpdates passes false, so it fails on the insert row; insertRow passes true, so
        // it fails anywhere else.
        if (onInsertRow != on) {
            throw SQLError.createSQLException(Messages.get(on ? "The ResultSet is not on the insert row." : "The ResultSet is on the insert row."),
                    YasState.OBJECT_NOT_IN_STATE);
        }
    }

    /** The one path of the update methods: keeps x for the column until updateRow or insertRow. */
    private void set(int c, Object x) throws SQLException {
        updatable();
        YasResultSetMetaData.field(fields, c);
        // Away from the insert row, a change is kept only on a positioned row that has not been
        // deleted.
        if (!onInsertRow) {
            rowId();
        }
        // A second update of the same column replaces the first. The TreeMap keeps columns
        // ascending, which lets changed and run pair names with parameters.
        changes.put(c, x);
    }

    /** The changed columns' names, each followed by suffix, joined by commas. */
    private String changed(String suffix) {
        StringBuilder b = new StringBuilder();
        for (int c : changes.keySet()) {
            // Changes to columns 1 and 3, named A and C, with suffix " = ?" give "A = ?, C = ?".
            b.append(b.length() == 0 ? "" : ", ").append(fields[c - 1].getName()).append(suffix);
        }
        return b.toString();
    }

    /**
     * Runs sql with the changed values as its parameters, then the ROWID if given. The answer of
     * a query (the row read by its ROWID) replaces the current row's values; no row found leaves
     * it deleted.
     */
    private void run(String sql, byte[] id) throws SQLException {
        // Runs on the statement's connection; try-with-resources closes ps, and with it any result
        // it produced.
        try (PreparedStatement ps = stmt.getConnection().prepareStatement(sql, TYPE_FORWARD_ONLY, CONCUR_UPDATABLE)) {
            int i = 0;
            for (Object x : changes.values()) {
                // Parameters follow the ascending column order of the changes, matching the names
                // that changed wrote.
                ps.setObject(++i, x);
            }
            // Cleared before execution, so the changes are gone even if the SQL fails.
            changes.clear();
            // The raw ROWID becomes the last parameter, after the i changed values; with no
            // changes it is parameter 1.
            if (id != null) {
                ((PreparedStatementImpl) ps).bind(i + 1, YasType.ROWID.code, id);
            }
            // Only a query yields rows; an update, delete or insert returns false and leaves the
            // current row alone.
            if (ps.execute()) {
                ResultSetImpl rs = (ResultSetImpl) ps.getResultSet();
                // When nothing comes back, a Row of all nulls is copied in, ROWID slot included.
                Row row = rs.next() ? rs.currentRow : new Row(new byte[fields.length + 1][]);
                // c runs up to fields.length inclusive so the ROWID slot is carried over too.
                for (int c = 0; c <= fields.length; c++) {
                    currentRow.set(c, row.get(c));
                }
            }
        }
    }

    public boolean rowUpdated() throws SQLException { checkClosed(); return false; }
    public boolean rowInserted() throws SQLException { checkClosed(); return false; }
    public boolean rowDeleted() throws SQLException {
        checkClosed();
        // A row counts as deleted once its ROWID slot is null, which deleteRow and a re-read that
        // finds nothing both cause.
        return query != null && currentRow != null && currentRow.get(fields.length) == null;
    }

    public void updateRow() throws SQLException {
        updatable();
        byte[] id = rowId();
        // With no changes nothing is sent and the row is not re-read.
        if (!changes.isEmpty()) {
            // Changes to columns 1 and 3, named A and C, on table T run "update T set A = ?, C = ?
            // where ROWID = ?" with the two values and then the ROWID.
            run("update " + query.getTableName() + " set " + changed(" = ?") + " where ROWID = ?", id);
            // The row is then read again by ROWID so the current values match the table. changes
            // is empty by now, so the ROWID is the only parameter.
            run(query.getRowSQL(), id);
        }
    }

    public void deleteRow() throws SQLException {
        updatable();
        byte[] id = rowId();
        // Pending changes would otherwise be sent as parameters ahead of the ROWID.
        changes.clear();
        run("delete from " + query.getTableName() + " where ROWID = ?", id);
        // rowDeleted now returns true, and further updates of this row fail in rowId.
        currentRow.set(fields.length, null);
    }

    /** The new row is not added to this result. */
    public void insertRow() throws SQLException {
        updatable();
        checkInsertRow(true);
        // Changes to columns 2 and 3, named B and C, give "insert into T (B, C) values (?, ?)".
        // Afterwards the cursor stays on the insert row with the changes cleared.
        run("insert into " + query.getTableName() + " (" + changed("") + ") values ("
                + String.join(", ", Collections.nCopies(changes.size(), "?")) + ")", null);
    }

    /** On a scroll-sensitive or updatable result; drops the changes not written. */
    public void refreshRow() throws SQLException {
        // Without the ROWID column the result is read-only, so update() throws the read-only
        // error.
        if (query == null) {
            throw update("refreshRow()");
        }
        checkClosed();
        changes.clear();
        // rowId() runs before the query, so on the insert row or a deleted row the call fails
        // without reaching the server.
        run(query.getRowSQL(), rowId());
    }

    public void cancelRowUpdates() throws SQLException {
        updatable();
        // Refused on the insert row.
        checkInsertRow(false);
        changes.clear();
    }

    public void moveToInsertRow() throws SQLException {
        updatable();
        changes.clear();
        // rowNo is kept, so moveToCurrentRow can return to the same row.
        currentRow = null;
        onInsertRow = true;
    }

    public void moveToCurrentRow() throws SQLException {
        updatable();
        if (onInsertRow) {
            // moveTo(rowNo) restores the row that was left for the insert row and drops the insert
            // row's changes. Off the insert row nothing happens, and pending updates stay.
            moveTo(rowNo);
        }
    }

    public void updateNull(int c) throws SQLException { set(c, null); }
    public void updateBoolean(int c, boolean x) throws SQLException { set(c, x); }
    public void updateByte(int c, byte x) throws SQLException { set(c, x); }
    public void updateShort(int c, short x) throws SQLException { set(c, x); }
    public void updateInt(int c, int x) throws SQLException { set(c, x); }
    public void updateLong(int c, long x) throws SQLException { set(c, x); }
    public void updateFloat(int c, float x) throws SQLException { set(c, x); }
    public void updateDouble(int c, double x) throws SQLException { set(c, x); }
    public void updateBigDecimal(int c, BigDecimal x) throws SQLException { set(c, x); }
    public void updateString(int c, String x) throws SQLException { set(c, x); }
    public void updateNString(int c, String x) throws SQLException { set(c, x); }
    public void updateBytes(int c, byte[] x) throws SQLException { set(c, x); }
    public void updateDate(int c, Date x) throws SQLException { set(c, x); }
    public void updateTime(int c, Time x) throws SQLException { set(c, x); }
    public void updateTimestamp(int c, Timestamp x) throws SQLException { set(c, x); }
    /**
     * A BigDecimal is rounded HALF_UP to scale before being kept, so 1.005 at scale 2 becomes
     * 1.01; other objects ignore scale.
     */
    public void updateObject(int c, Object x, int scale) throws SQLException {
        set(c, x instanceof BigDecimal ? ((BigDecimal) x).setScale(scale, RoundingMode.HALF_UP) : x);
    }
    public void updateObject(int c, Object x) throws SQLException { set(c, x); }
    /**
     * These kinds have no update path; a read-only result reports the read-only error instead.
     */
    public void updateRef(int c, Ref x) throws SQLException { throw update("updateRef"); }
    public void updateArray(int c, Array x) throws SQLException { throw update("updateArray"); }
    public void updateRowId(int c, RowId x) throws SQLException { throw update("updateRowId"); }
    public void updateSQLXML(int c, SQLXML x) throws SQLException { throw update("updateSQLXML"); }
    public void updateBlob(int c, Blob x) throws SQLException { throw update("updateBlob"); }
    public void updateBlob(int c, InputStream x, long length) throws SQLException { throw update("updateBlob"); }
    public void updateBlob(int c, InputStream x) throws SQLException { throw update("updateBlob"); }
    public void updateClob(int c, Clob x) throws SQLException { throw update("updateClob"); }
    public void updateClob(int c, Reader x, long length) throws SQLException { throw update("updateClob"); }
    public void updateClob(int c, Reader x) throws SQLException { throw update("updateClob"); }
    public void updateNClob(int c, NClob x) throws SQLException { throw update("updateNClob"); }
    public void updateNClob(int c, Reader x, long length) throws SQLException { throw update("updateNClob"); }
    public void updateNClob(int c, Reader x) throws SQLException { throw update("updateNClob"); }
    public void updateAsciiStream(int c, InputStream x, int length) throws SQLException { throw update("updateAsciiStream"); }
    public void updateAsciiStream(int c, InputStream x, long length) throws SQLException { throw update("updateAsciiStream"); }
    public void updateAsciiStream(int c, InputStream x) throws SQLException { throw update("updateAsciiStream"); }
    public void updateBinaryStream(int c, InputStream x, int length) throws SQLException { throw update("updateBinaryStream"); }
    public void updateBinaryStream(int c, InputStream x, long length) throws SQLException { throw update("updateBinaryStream"); }
    public void updateBinaryStream(int c, InputStream x) throws SQLException { throw update("updateBinaryStream"); }
    public void updateCharacterStream(int c, Reader x, int length) throws SQLException { throw update("updateCharacterStream"); }
    public void updateCharacterStream(int c, Reader x, long length) throws SQLException { throw update("updateCharacterStream"); }
    public void updateCharacterStream(int c, Reader x) throws SQLException { throw update("updateCharacterStream"); }
    public void updateNCharacterStream(int c, Reader x, long length) throws SQLException { throw update("updateNCharacterStream"); }
    public void updateNCharacterStream(int c, Reader x) throws SQLException { throw update("updateNCharacterStream"); }

    /**
     * The label forms run findColumn before any concurrency check, so an unknown label fails
     * first.
     */
    public void updateNull(String l) throws SQLException { updateNull(findColumn(l)); }
    public void updateBoolean(String l, boolean x) throws SQLException { updateBoolean(findColumn(l), x); }
    public void updateByte(String l, byte x) throws SQLException { updateByte(findColumn(l), x); }
    public void updateShort(String l, short x) throws SQLException { updateShort(findColumn(l), x); }
    public void updateInt(String l, int x) throws SQLException { updateInt(findColumn(l), x); }
    public void updateLong(String l, long x) throws SQLException { updateLong(findColumn(l), x); }
    public void updateFloat(String l, float x) throws SQLException { updateFloat(findColumn(l), x); }
    public void updateDouble(String l, double x) throws SQLException { updateDouble(findColumn(l), x); }
    public void updateBigDecimal(String l, BigDecimal x) throws SQLException { updateBigDecimal(findColumn(l), x); }
    public void updateString(String l, String x) throws SQLException { updateString(findColumn(l), x); }
    public void updateNString(String l, String x) throws SQLException { updateNString(findColumn(l), x); }
    public void updateBytes(String l, byte[] x) throws SQLException { updateBytes(findColumn(l), x); }
    public void updateDate(String l, Date x) throws SQLException { updateDate(findColumn(l), x); }
    public void updateTime(String l, Time x) throws SQLException { updateTime(findColumn(l), x); }
    public void updateTimestamp(String l, Timestamp x) throws SQLException { updateTimestamp(findColumn(l), x); }
    public void updateObject(String l, Object x, int scale) throws SQLException { updateObject(findColumn(l), x, scale); }
    public void updateObject(String l, Object x) throws SQLException { updateObject(findColumn(l), x); }
    public void updateRef(String l, Ref x) throws SQLException { updateRef(findColumn(l), x); }
    public void updateArray(String l, Array x) throws SQLException { updateArray(findColumn(l), x); }
    public void updateRowId(String l, RowId x) throws SQLException { updateRowId(findColumn(l), x); }
    public void updateSQLXML(String l, SQLXML x) throws SQLException { updateSQLXML(findColumn(l), x); }
    public void updateBlob(String l, Blob x) throws SQLException { updateBlob(findColumn(l), x); }
    public void updateBlob(String l, InputStream x, long length) throws SQLException { updateBlob(findColumn(l), x, length); }
    public void updateBlob(String l, InputStream x) throws SQLException { updateBlob(findColumn(l), x); }
    public void updateClob(String l, Clob x) throws SQLException { updateClob(findColumn(l), x); }
    public void updateClob(String l, Reader x, long length) throws SQLException { updateClob(findColumn(l), x, length); }
    public void updateClob(String l, Reader x) throws SQLException { updateClob(findColumn(l), x); }
    public void updateNClob(String l, NClob x) throws SQLException { updateNClob(findColumn(l), x); }
    public void updateNClob(String l, Reader x, long length) throws SQLException { updateNClob(findColumn(l), x, length); }
    public void updateNClob(String l, Reader x) throws SQLException { updateNClob(findColumn(l), x); }
    public void updateAsciiStream(String l, InputStream x, int length) throws SQLException { updateAsciiStream(findColumn(l), x, length); }
    public void updateAsciiStream(String l, InputStream x, long length) throws SQLException { updateAsciiStream(findColumn(l), x, length); }
    public void updateAsciiStream(String l, InputStream x) throws SQLException { updateAsciiStream(findColumn(l), x); }
    public void updateBinaryStream(String l, InputStream x, int length) throws SQLException { updateBinaryStream(findColumn(l), x, length); }
    public void updateBinaryStream(String l, InputStream x, long length) throws SQLException { updateBinaryStream(findColumn(l), x, length); }
    public void updateBinaryStream(String l, InputStream x) throws SQLException { updateBinaryStream(findColumn(l), x); }
    public void updateCharacterStream(String l, Reader x, int length) throws SQLException { updateCharacterStream(findColumn(l), x, length); }
    public void updateCharacterStream(String l, Reader x, long length) throws SQLException { updateCharacterStream(findColumn(l), x, length); }
    public void updateCharacterStream(String l, Reader x) throws SQLException { updateCharacterStream(findColumn(l), x); }
    public void updateNCharacterStream(String l, Reader x, long length) throws SQLException { updateNCharacterStream(findColumn(l), x, length); }
    public void updateNCharacterStream(String l, Reader x) throws SQLException { updateNCharacterStream(findColumn(l), x); }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isAssignableFrom(getClass())) {
            return iface.cast(this);
        }
        throw new SQLException("Cannot unwrap to " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) { return iface.isAssignableFrom(getClass()); }
}
