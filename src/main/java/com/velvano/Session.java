package com.velvano;

import com.velvano.jdbc.StatementImpl;
import com.velvano.jdbc.YasBlob;
import com.velvano.jdbc.YasClob;
import com.velvano.jdbc.YasConnection;
import com.velvano.jdbc.YasStatement;
import com.velvano.udt.YasTypeDescriptor;

import java.nio.charset.Charset;
import java.sql.SQLException;

import javax.transaction.xa.Xid;

/**
 * A logged-in session on the database server (see SessionImpl for the protocol). Executions
 * call back into the statement and answer its first result.
 */
public interface Session {
    /**
     * The session id that CANCEL sends with the cancel key.
     */
    int getSID();

    /**
     * The charset of strings, character values and CLOB text on the wire; the server picks it at
     * login.
     */
    Charset getCharset();

    /** The server this session talks to; equal for sessions on the same server. */
    String getHostSpec();

    YasConnection getConnection();

    /**
     * fetch looks among these statements for the statement that owns a cursor.
     */
    void addStatement(YasStatement stmt);

    void removeStatement(YasStatement stmt);

    /**
     * Closes the server statement; a cursor it kept is gone as well.
     */
    void closeStmt(short stmtId) throws SQLException;

    /**
     * Any server statement the statement had is closed first.
     */
    void prepare(StatementImpl stmt, String sql) throws SQLException;

    /**
     * Runs sql with no parameters: paramCount 0 and one set.
     */
    YasResultSet directExecute(StatementImpl stmt, String sql) throws SQLException;

    /**
     * Runs sql with the parameter sets; batch is true for a batch item (the server answers every
     * set on its own, so the request is the same).
     */
    YasResultSet directExecute(StatementImpl stmt, String sql, ParameterList[] parameterLists, boolean batch)
            throws SQLException;

    /**
     * Runs the statement prepared before with setCount sets from firstSet (0: all) and at most
     * maxRows rows (0: the statement's limit).
     */
    YasResultSet execute(StatementImpl stmt, ParameterList[] parameterLists, int firstSet, int setCount, int maxRows,
            boolean batch) throws SQLException;

    /**
     * The rows of a cursor value (an OUT value of type CURSOR), as a result of the statement that
     * answered it.
     */
    YasResultSet fetch(byte[] cursor) throws SQLException;

    /** A new empty BLOB on the server. */
    YasBlob createBlob() throws SQLException;

    /** A new empty CLOB on the server. */
    YasClob createClob() throws SQLException;

    /**
     * At most length units (bytes of a BLOB, characters of a CLOB) from pos (from 1); fewer at
     * the end. A CLOB's text comes in the session's charset.
     */
    byte[] readLob(byte[] locator, long pos, int length) throws SQLException;

    /** Writes data (a CLOB's text in the session's charset) at pos; answers the units written. */
    int writeLob(byte[] locator, long pos, byte[] data) throws SQLException;

    /**
     * In units: bytes of a BLOB, characters of a CLOB.
     */
    long lobLength(byte[] locator) throws SQLException;

    /**
     * Keeps the first length units; a length past the end is an error.
     */
    void truncateLob(byte[] locator, long length) throws SQLException;

    /**
     * The locator is refused from then on.
     */
    void freeLob(byte[] locator) throws SQLException;

    /**
     * The descriptor of a user-defined type by its name (OWNER.NAME, or a name the server
     * resolves) or by its toid; the session keeps the descriptors it got.
     */
    YasTypeDescriptor describeType(String name) throws SQLException;

    YasTypeDescriptor describeType(long toid) throws SQLException;

    /**
     * While the branch is open, commit, rollback and turning auto-commit on are refused.
     */
    void xaStart(Xid xid, int flags, int timeout) throws SQLException;

    void xaEnd(Xid xid, int flags, int timeout) throws SQLException;

    /**
     * Answers XA_OK or XA_RDONLY.
     */
    int xaPrepare(Xid xid, int timeout) throws SQLException;

    void xaCommit(Xid xid, int flags, int timeout) throws SQLException;

    void xaRollback(Xid xid, int timeout) throws SQLException;

    void xaForget(Xid xid, int timeout) throws SQLException;
}
