package com.velvano;

import com.velvano.core.DataType;
import com.velvano.exception.YasState;
import com.velvano.jdbc.Field;
import com.velvano.jdbc.ResultSetFactory;
import com.velvano.jdbc.Row;
import com.velvano.jdbc.RowData;
import com.velvano.jdbc.RowDataImpl;
import com.velvano.jdbc.StatementImpl;
import com.velvano.jdbc.YasBlob;
import com.velvano.jdbc.YasClob;
import com.velvano.jdbc.YasConnection;
import com.velvano.jdbc.YasStatement;
import com.velvano.jdbc.exception.SQLError;
import com.velvano.jdbc.exception.YasException;
import com.velvano.protocol.Packet;
import com.velvano.udt.YasTypeDescriptor;
import com.velvano.util.ByteConverter;
import com.velvano.util.CharacterSet;
import com.velvano.util.Messages;
import com.velvano.util.Utils;
import com.velvano.xa.YasXAConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.BatchUpdateException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * A session over one TCP socket to the server. The wire protocol, all integers little-endian:
 *
 * <pre>
 * packet   = int32 payloadLength, byte code, byte flags, int16 0, payload
 *            request: code = command; response: code 0 OK, 1 ERROR. Flags bit 0 (MORE): the
 *            response goes on in the next packet (moreData() reads it); the payloads are joined
 *            before decoding. A request is one packet of any length.
 * str      = int32 byte length (-1 null) + bytes in the session charset (id 1: UTF-8)
 * value    = int32 length (-1 SQL NULL) + the value's encoding by type code
 * field    = str name, str tableName, str typeName, int32 typeCode, int32 precision, int32 scale,
 *            byte nullable (0 no, 1 yes, 2 unknown), byte autoIncrement
 * row      = value x columns
 * ERROR    = int32 vendorCode, str sqlState, str message (thrown as YasException)
 *
 *  1 LOGIN          str user, str password, str database
 *                   -> int32 sid, int32 cancelKey, int16 charsetId, str serverVersion
 *  2 LOGOUT         -> (the server closes the session)
 *  3 PREPARE        str sql -> stmtDesc
 *  4 EXECUTE        int16 stmtId, int32 maxRows, paramSets -> results
 *  5 DIRECT_EXECUTE str sql, int32 maxRows, paramSets -> stmtDesc, results
 *                   (a new server statement, kept until CLOSE_STMT)
 *  6 FETCH          int16 stmtId, int32 cursorId (a cursor value) -> one ROWS result: byte 1,
 *                   the cursor's columns and all its rows not fetched yet
 *  7 CLOSE_STMT     int16 stmtId ->
 *  8 COMMIT, 9 ROLLBACK ->;  10 SET_AUTOCOMMIT byte on ->
 * 11 CANCEL         int32 sid, int32 cancelKey -> (alone on a second socket; the running request
 *                   then answers ERROR 57014)
 * 12 DESCRIBE_TABLE str table -> int16 n, field x n (autoIncrement 1 for identity columns)
 *
 * stmtDesc  = int16 stmtId, byte sqlKind (SqlKind), int16 n, field x n (parameters),
 *             int16 m, field x m (columns of the first result)
 * paramSets = int16 paramCount, int32 setCount, per set per parameter: byte mode (1 IN, 2 OUT,
 *             3 INOUT), int32 typeCode, value; no parameters: paramCount 0, setCount 1
 * results   = int32 count, per result byte kind and:
 *             0 UPDATE int64 count; 1 ROWS int16 n, field x n, int32 rows, row x rows;
 *             2 OUT int16 n, value x n (the OUT and INOUT values of a call in parameter
 *             order, or those of RETURNING ... INTO ?);
 *             3 BATCH_ERROR int32 setIndex, int32 vendorCode, str sqlState, str message (last;
 *             thrown as BatchUpdateException with the counts before it)
 *             A string of several statements answers one result per statement: the first is
 *             the answer, the later ones are chained to it and are the statement's implicit
 *             results. "INSERT ... RETURNING cols INTO ?, ..." (generated keys): the ? after INTO
 *             are OUT parameters; EXECUTE answers UPDATE, then OUT. A call with OUT
 *             parameters ("{call f(?, ?)}", "{? = call f(?)}", "CALL p(?, ?)") answers its other
 *             results, then UPDATE 0 and OUT.
 * 20 LOB_CREATE     byte typeCode (29 CLOB, 30 BLOB) -> locator
 * 21 LOB_READ       locator, int64 pos, int32 length -> int32 n + n bytes: at most length units
 *                   from pos (from 1; fewer at the end): bytes of a BLOB, characters of a CLOB (its
 *                   text in the session charset)
 * 22 LOB_WRITE      locator, int64 pos, int32 n + n bytes (a CLOB's text) -> int32 units written;
 *                   a write past the end makes the LOB longer
 * 23 LOB_LENGTH     locator -> int64 units;  24 LOB_TRUNCATE locator, int64 units ->
 * 25 LOB_FREE       locator -> (the value is gone; its locator is refused from then on)
 *                   A position past length + 1 (or a truncate past the end) is ERROR 22023, an
 *                   unknown locator ERROR 0F001.
 * 30 XA_START, 31 XA_END, 32 XA_PREPARE, 33 XA_COMMIT, 34 XA_ROLLBACK, 35 XA_FORGET
 *                  int32 formatId, int32 n + n bytes gtrid, int32 m + m bytes bqual, int32 flags,
 *                  int32 timeout -> (XA_PREPARE: int32 XA_OK or XA_RDONLY); the XA errors carry
 *                  the vendor codes YasXAException maps. While the session has a branch,
 *                  COMMIT, ROLLBACK and SET_AUTOCOMMIT on are ERROR 2D000; when the branch ends,
 *                  the auto-commit of before XA_START is back
 * 40 DESCRIBE_TYPE  str name (OWNER.NAME, or any name the server resolves) -> typeDesc
 * 41 DESCRIBE_TOID  int64 toid -> typeDesc
 *                   typeDesc = int64 toid, int32 version, int32 code (36 object type, 37 or 38
 *                   collection type), str owner, str name, int16 n, n x (int32 typeCode, then a
 *                   typeDesc if that code is 36..38): the attributes in order, or the one element
 *                   type. An unknown type: ERROR 42704; a type neither object nor collection: 42809.
 * </pre>
 * Values: 1 BOOLEAN 1 byte; 2, 3, 4, 5 integers of 1, 2, 4, 8 bytes; 10 FLOAT and 11 DOUBLE
 * their bits; 12 NUMBER as ByteConverter.bigDecimalToBytes; 13 DATE and 16 TIMESTAMP 8 bytes of
 * microseconds since 0001-01-01 00:00 (InternalTimeStamp); 15 TIME microseconds since midnight;
 * 17 as 16 in UTC + int16 offset minutes; 18 as 16 in UTC; 19 INTERVAL YEAR TO MONTH int32
 * months; 20 INTERVAL DAY TO SECOND int64 microseconds; 24 CHAR, 26 VARCHAR in the session
 * charset; 28, 31 the bytes; 29 CLOB and 30 BLOB a locator: int32 LOB id, a value the server keeps
 * for the session until LOB_FREE or the session's end; 32 ROWID and 35 XML their text in the
 * session charset; 39 CURSOR int16 stmtId, int32 cursorId: a cursor the server keeps for that
 * statement until its next execution or CLOSE_STMT, read with FETCH; 40 JSON a BLOB locator whose
 * content is binary Yason (AbstractYasonValue.buildYasonValue reads it); 36 object type and 37,
 * 38 collection type: the bytes YasUdtSerializer writes (two bytes 1 and 0, then a flag byte, 0,
 * int32 count, int32 version, int64 toid and the members, each after a length tag; YasArray.decode
 * reads them). A column of such a type has the type's OWNER.NAME as its field's typeName.
 */
public class SessionImpl implements Session {
    /**
     * Header size: int32 payload length, then code at byte 4, flags at byte 5, and int16 0.
     */
    private static final int HEADER = 8;
    /**
     * Response code in header[4]; OK is 0.
     */
    private static final byte ERROR = 1;
    /**
     * Bit tested in header[5].
     */
    private static final byte MORE = 1;
    private static final byte LOGIN = 1;
    private static final byte LOGOUT = 2;
    private static final byte PREPARE = 3;
    private static final byte EXECUTE = 4;
    private static final byte DIRECT_EXECUTE = 5;
    private static final byte FETCH = 6;
    private static final byte CLOSE_STMT = 7;
    private static final byte COMMIT = 8;
    private static final byte ROLLBACK = 9;
    private static final byte SET_AUTOCOMMIT = 10;
    private static final byte CANCEL = 11;
    private static final byte DESCRIBE_TABLE = 12;
    private static final byte LOB_CREATE = 20;
    private static final byte LOB_READ = 21;
    private static final byte LOB_WRITE = 22;
    private static final byte LOB_LENGTH = 23;
    private static final byte LOB_TRUNCATE = 24;
    private static final byte LOB_FREE = 25;
    private static final byte XA_START = 30;
    private static final byte XA_END = 31;
    private static final byte XA_PREPARE = 32;
    private static final byte XA_COMMIT = 33;
    private static final byte XA_ROLLBACK = 34;
    private static final byte XA_FORGET = 35;
    private static final byte DESCRIBE_TYPE = 40;
    private static final byte DESCRIBE_TOID = 41;
    /**
     * Result kinds inside a results answer, not command codes.
     */
    private static final byte UPDATE = 0;
    private static final byte ROWS = 1;
    private static final byte OUT = 2;
    private static final byte BATCH_ERROR = 3;

    private final YasConnection connection;
    private final String host;
    private final int port;
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    /** The header of the last packet read from the socket. */
    private final byte[] header = new byte[HEADER];
    /**
     * The statements open on this session; fetch finds a cursor's statement here. Guarded by this.
     */
    private final List<YasStatement> statements = new ArrayList<YasStatement>();
    /** The type descriptors got, by the name asked, full name and toid. */
    private final Map<Object, YasTypeDescriptor> types = new HashMap<Object, YasTypeDescriptor>();
    /**
     * Id 1 until LOGIN answers the session's charset; LOGIN's own strings are encoded with it.
     */
    private Charset charset = CharacterSet.getCharSet((short) 1);
    private int sid;
    private int cancelKey;

    public SessionImpl(YasConnection connection, String host, int port, String database, String user,
            String password) throws SQLException {
        this.connection = connection;
        this.host = host;
        this.port = port;
        try {
            socket = new Socket(host, port);
            // Each request is one small write that waits for its answer, so Nagle's algorithm
            // would only add delay.
            socket.setTcpNoDelay(true);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        } catch (IOException e) {
            throw SQLError.createSQLException(Messages.get("Cannot connect to {0}:{1}.", host, String.valueOf(port)),
                    YasState.IO_ERROR, e);
        }
        // Built with the initial charset, because the session's charset is known only from the
        // answer.
        Packet request = request(LOGIN);
        request.writeString(user);
        request.writeString(password);
        request.writeString(database);
        try {
            Packet response = send(request);
            sid = response.getInt();
            cancelKey = response.getInt();
            // Packets built from here on use the server's charset.
            charset = CharacterSet.getCharSet(response.getShort());
        } catch (SQLException e) {
            // The socket would otherwise stay open, since a failed login leaves no session to log
            // out.
            closeSocket();
            throw e;
        }
    }

    private Packet request(byte command) {
        Packet packet = new Packet(256, charset);
        // A placeholder for the payload length; write() fills it in.
        packet.writeInt(0);
        packet.writeByte(command);
        packet.writeByte((byte) 0);
        packet.writeShort(0);
        return packet;
    }

    private static void write(Packet request, OutputStream to) throws IOException {
        // The length is patched in only now, when the payload is complete; it excludes the header,
        // so a packet of 20 bytes gets 12.
        ByteConverter.int4(request.getBuffer(), 0, request.getPostion() - HEADER);
        to.write(request.getBuffer(), 0, request.getPostion());
        to.flush();
    }

    /** Reads a packet into head and answers its payload. */
    private Packet readPacket(DataInputStream from, byte[] head) throws IOException {
        from.readFully(head);
        // The payload length from header bytes 0 to 3.
        byte[] payload = new byte[ByteConverter.int4(head, 0)];
        from.readFully(payload);
        return new Packet(payload, charset);
    }

    private static YasException error(Packet response) {
        int vendorCode = response.getInt();
        String sqlState = response.getString();
        return new YasException(response.getString(), sqlState, vendorCode, null);
    }

    private static YasException ioError(IOException e) {
        return SQLError.createSQLException(Messages.get("I/O error on the server connection: {0}", e.getMessage()),
                YasState.IO_ERROR, e);
    }

    /** Sends a request and answers the whole OK payload; an ERROR answer is thrown. */
    private synchronized Packet send(Packet request) throws SQLException {
        // Synchronized: a request and its whole answer must go one at a time, or packets of two
        // requests would mix on the socket.
        try {
            write(request, out);
            Packet response = readPacket(in, header);
            // The code is taken from the first packet, because the loop below overwrites header
            // with each later packet's.
            boolean failed = header[4] == ERROR;
            if ((header[5] & MORE) != 0) {
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                joined.write(response.getBuffer());
                while ((header[5] & MORE) != 0) {
                    // Each packet's payload is appended until one comes without MORE.
                    joined.write(moreData().getBuffer());
                }
                // Joined so decoding sees one payload even where a value spans packets.
                response = new Packet(joined.toByteArray(), charset);
            }
            // An ERROR is thrown only after all its packets are read, so the socket stays at a
            // request boundary.
            if (failed) {
                throw error(response);
            }
            return response;
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    /** Reads the next packet of the current response. */
    public Packet moreData() throws SQLException {
        // header holds the flags of the last packet read; without MORE, a read would block waiting
        // for a packet the server never sends.
        if ((header[5] & MORE) == 0) {
            throw SQLError.createSQLException(Messages.get("The response has no more data."), YasState.NO_DATA);
        }
        try {
            return readPacket(in, header);
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    @Override
    public int getSID() {
        return sid;
    }

    @Override
    public Charset getCharset() {
        return charset;
    }

    @Override
    public String getHostSpec() {
        return host + ":" + port;
    }

    @Override
    public YasConnection getConnection() {
        return connection;
    }

    @Override
    public synchronized void addStatement(YasStatement stmt) {
        statements.add(stmt);
    }

    @Override
    public synchronized void removeStatement(YasStatement stmt) {
        statements.remove(stmt);
    }

    /** Closes the statements still open, once the connection is closed. */
    public void closeStatements() throws SQLException {
        // Copied and emptied under the lock, so a close() that changes the list does not disturb
        // the loop over the copy.
        List<YasStatement> open;
        synchronized (this) {
            open = new ArrayList<YasStatement>(statements);
            statements.clear();
        }
        for (YasStatement stmt : open) {
            stmt.close();
        }
    }

    @Override
    public void closeStmt(short stmtId) throws SQLException {
        Packet request = request(CLOSE_STMT);
        request.writeShort(stmtId);
        send(request);
    }

    /** A statement gets a new server statement: the one it had is closed first. */
    private void releaseStmt(StatementImpl stmt) throws SQLException {
        // -1 means the statement has no server statement yet.
        if (stmt.getID() != -1) {
            closeStmt((short) stmt.getID());
            stmt.reset();
        }
    }

    @Override
    public void prepare(StatementImpl stmt, String sql) throws SQLException {
        // PREPARE makes a new server statement, so the old one is closed first.
        releaseStmt(stmt);
        Packet request = request(PREPARE);
        request.writeString(sql);
        readStmtDesc(stmt, send(request));
    }

    @Override
    public YasResultSet directExecute(StatementImpl stmt, String sql) throws SQLException {
        return directExecute(stmt, sql, null, false);
    }

    @Override
    public YasResultSet directExecute(StatementImpl stmt, String sql, ParameterList[] parameterLists, boolean batch)
            throws SQLException {
        // DIRECT_EXECUTE also makes a new server statement each time.
        releaseStmt(stmt);
        Packet request = request(DIRECT_EXECUTE);
        request.writeString(sql);
        request.writeInt(stmt.getMaxRows());
        // first 0 and count 0: every set in the array.
        writeParamSets(request, parameterLists, 0, 0);
        Packet response = send(request);
        // The statement description comes before the results in this answer.
        readStmtDesc(stmt, response);
        return readResults(stmt, response);
    }

    @Override
    public YasResultSet execute(StatementImpl stmt, ParameterList[] parameterLists, int firstSet, int setCount,
            int maxRows, boolean batch) throws SQLException {
        Packet request = request(EXECUTE);
        request.writeShort(stmt.getID());
        // maxRows 0 or less falls back to the statement's own limit.
        request.writeInt(maxRows > 0 ? maxRows : stmt.getMaxRows());
        writeParamSets(request, parameterLists, firstSet, setCount);
        return readResults(stmt, send(request));
    }

    private static void writeParamSets(Packet request, ParameterList[] lists, int first, int count) {
        // No sets: paramCount 0 and setCount 1, so the statement runs once.
        if (lists == null || lists.length == 0) {
            request.writeShort(0);
            request.writeInt(1);
            return;
        }
        // count 0 means all sets from first on; for 5 lists, first 2 and count 2 write sets 2 and
        // 3 with setCount 2.
        int end = count > 0 ? first + count : lists.length;
        request.writeShort(lists[first].getParameterCount());
        request.writeInt(end - first);
        for (int i = first; i < end; i++) {
            lists[i].write(request);
        }
    }

    private void readStmtDesc(StatementImpl stmt, Packet response) throws SQLException {
        // Relies on Java evaluating arguments left to right: int16 stmtId is read before byte
        // sqlKind, as they are on the wire.
        stmt.setStmtID(response.getShort(), response.getByte());
        stmt.setParameters(readFields(response, response.getShort()));
        stmt.setFields(readFields(response, response.getShort()));
    }

    private static Field[] readFields(Packet response, int count) {
        Field[] fields = new Field[count];
        for (int i = 0; i < count; i++) {
            String name = response.getString();
            String table = response.getString();
            String typeName = response.getString();
            int typeCode = response.getInt();
            // Precision and scale are read into locals because they come before nullable on the
            // wire but after it in the constructor call.
            int precision = response.getInt();
            int scale = response.getInt();
            fields[i] = new Field(i, typeName, typeCode, i + 1, response.getByte(), precision, scale);
            fields[i].setName(name);
            fields[i].setTableName(table);
            // The autoIncrement byte comes last in a field.
            fields[i].setAutoIncrement(response.getByte() == 1);
        }
        return fields;
    }

    private static Row readRow(Packet response, int count) {
        byte[][] values = new byte[count][];
        for (int i = 0; i < count; i++) {
            int length = response.getInt();
            // Any negative length is SQL NULL.
            values[i] = length < 0 ? null : response.getBytes(length);
        }
        return new Row(values);
    }

    private RowData readRows(Packet response, Field[] fields) {
        int rows = response.getInt();
        // All rows of the answer are read here.
        RowData data = new RowDataImpl(this, rows);
        for (int r = 0; r < rows; r++) {
            data.addRow(readRow(response, fields.length));
        }
        return data;
    }

    /**
     * The first result is answered; each later one is chained to the one before and handed to
     * the statement as an implicit result. OUT values go to the statement.
     */
    private YasResultSet readResults(StatementImpl stmt, Packet response) throws SQLException {
        int count = response.getInt();
        // One slot per result, filled in order only by UPDATE results; the first free slot is
        // updates.
        long[] updateCounts = new long[count];
        int updates = 0;
        YasResultSet first = null;
        YasResultSet last = null;
        for (int i = 0; i < count; i++) {
            YasResultSet result = null;
            byte kind = response.getByte();
            if (kind == UPDATE) {
                updateCounts[updates] = response.getLong();
                result = ResultSetFactory.createUpdateResult(stmt, updateCounts[updates++]);
            } else if (kind == ROWS) {
                Field[] fields = readFields(response, response.getShort());
                RowData data = readRows(response, fields);
                // The statement's fields become the columns of this result.
                stmt.setFields(fields);
                result = stmt.createResultSet(data);
            } else if (kind == OUT) {
                // OUT values yield no result set; they go to the statement.
                stmt.createParameterResult(readRow(response, response.getShort()));
            } else if (kind == BATCH_ERROR) {
                // The counts of the sets before the failing set: setIndex 2 keeps counts 0 and 1,
                // padded with zeros past the updates read.
                long[] done = Arrays.copyOf(updateCounts, response.getInt());
                YasException e = error(response);
                throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(),
                        Utils.toIntArray(done));
            } else {
                throw SQLError.createSQLException(Messages.get("Unknown result kind {0}.", kind), YasState.DATA_ERROR);
            }
            if (result == null) {
                // Only UPDATE and ROWS take part in the chain.
                continue;
            }
            if (first == null) {
                first = result;
            } else {
                // Later results are chained and also kept as the statement's implicit results.
                last.setNextResultSet(result);
                stmt.addImplicitResultSet(result);
            }
            last = result;
        }
        return first;
    }

    @Override
    public YasResultSet fetch(byte[] cursor) throws SQLException {
        YasStatement stmt = null;
        synchronized (this) {
            for (YasStatement s : statements) {
                // The first two bytes of a cursor value are the int16 stmtId of the statement that
                // owns it.
                if (s.getID() == ByteConverter.int2(cursor, 0)) {
                    stmt = s;
                }
            }
        }
        if (stmt == null) {
            throw SQLError.createSQLException(Messages.get("The statement of the cursor is closed."),
                    YasState.OBJECT_NOT_IN_STATE);
        }
        Packet request = request(FETCH);
        // The cursor value is sent as it came: int16 stmtId and int32 cursorId.
        request.writeBytes(cursor);
        Packet response = send(request);
        // Skips the kind byte; FETCH always answers one ROWS result.
        response.getByte();
        Field[] fields = readFields(response, response.getShort());
        // Forward-only, read-only and holdable, whatever the statement's settings.
        return ResultSetFactory.createResultSet(stmt, fields, readRows(response, fields), 0, 0,
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
    }

    public void commit() throws SQLException {
        send(request(COMMIT));
    }

    public void rollback() throws SQLException {
        send(request(ROLLBACK));
    }

    public void setAutoCommit(boolean on) throws SQLException {
        Packet request = request(SET_AUTOCOMMIT);
        request.writeByte((byte) (on ? 1 : 0));
        send(request);
    }

    /** The columns of the table, in order. */
    public Field[] describeTable(String table) throws SQLException {
        Packet request = request(DESCRIBE_TABLE);
        request.writeString(table);
        Packet response = send(request);
        return readFields(response, response.getShort());
    }

    /** Cancels the running request over a second socket; the session's lock is not taken. */
    public void cancel() throws SQLException {
        Packet request = request(CANCEL);
        request.writeInt(sid);
        request.writeInt(cancelKey);
        try (Socket second = new Socket(host, port)) {
            write(request, second.getOutputStream());
            // A header of its own, so the session's header and its MORE flag are untouched.
            byte[] head = new byte[HEADER];
            Packet response = readPacket(new DataInputStream(second.getInputStream()), head);
            if (head[4] == ERROR) {
                throw error(response);
            }
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    /** Ends the session; the socket is closed even when the server can't be reached. */
    public void logout() throws SQLException {
        try {
            send(request(LOGOUT));
        } finally {
            // Closed even when LOGOUT fails or the server is gone.
            closeSocket();
        }
    }

    private byte[] createLob(byte typeCode) throws SQLException {
        Packet request = request(LOB_CREATE);
        request.writeByte(typeCode);
        // A locator has a fixed size, so no length is read before it.
        return send(request).getBytes(YasBlob.LOCATOR_SIZE);
    }

    @Override
    public YasBlob createBlob() throws SQLException {
        // 30 is BLOB on the wire.
        return new YasBlob(this, createLob((byte) 30));
    }

    @Override
    public YasClob createClob() throws SQLException {
        // 29 is CLOB on the wire.
        return new YasClob(this, createLob((byte) 29));
    }

    private Packet lob(byte command, byte[] locator) {
        Packet request = request(command);
        request.writeBytes(locator);
        return request;
    }

    @Override
    public byte[] readLob(byte[] locator, long pos, int length) throws SQLException {
        Packet request = lob(LOB_READ, locator);
        request.writeLong(pos);
        request.writeInt(length);
        Packet response = send(request);
        // n may be less than the length asked at the end of the LOB.
        return response.getBytes(response.getInt());
    }

    @Override
    public int writeLob(byte[] locator, long pos, byte[] data) throws SQLException {
        Packet request = lob(LOB_WRITE, locator);
        request.writeLong(pos);
        // The byte count precedes the bytes; the answer counts units, which for a CLOB are
        // characters.
        request.writeInt(data.length);
        request.writeBytes(data);
        return send(request).getInt();
    }

    @Override
    public long lobLength(byte[] locator) throws SQLException {
        return send(lob(LOB_LENGTH, locator)).getLong();
    }

    @Override
    public void truncateLob(byte[] locator, long length) throws SQLException {
        Packet request = lob(LOB_TRUNCATE, locator);
        request.writeLong(length);
        send(request);
    }

    @Override
    public void freeLob(byte[] locator) throws SQLException {
        send(lob(LOB_FREE, locator));
    }

    @Override
    public YasTypeDescriptor describeType(String name) throws SQLException {
        return describeType(DESCRIBE_TYPE, name);
    }

    @Override
    public YasTypeDescriptor describeType(long toid) throws SQLException {
        return describeType(DESCRIBE_TOID, toid);
    }

    /**
     * Synchronized so the cache and the socket are used by one caller at a time.
     */
    private synchronized YasTypeDescriptor describeType(byte command, Object key) throws SQLException {
        // The key is the name as asked, or a Long boxed from the toid, the same key type readType
        // stores.
        YasTypeDescriptor type = types.get(key);
        if (type == null) {
            Packet request = request(command);
            if (key instanceof String) {
                request.writeString((String) key);
            } else {
                request.writeLong((Long) key);
            }
            type = readType(send(request));
            // Kept under the name as asked too, which may differ from the full name readType
            // stores.
            types.put(key, type);
        }
        return type;
    }

    private YasTypeDescriptor readType(Packet response) {
        long toid = response.getLong();
        int version = response.getInt();
        int code = response.getInt();
        String owner = response.getString();
        String name = response.getString();
        int n = response.getShort();
        List<Integer> codes = new ArrayList<Integer>(n);
        List<YasTypeDescriptor> members = new ArrayList<YasTypeDescriptor>(n);
        for (int i = 0; i < n; i++) {
            codes.add(response.getInt());
            // Only codes 36 to 38 carry a nested typeDesc; others get null so members stays
            // aligned with codes.
            members.add(DataType.isUdtType(codes.get(i)) ? readType(response) : null);
        }
        YasTypeDescriptor type = new YasTypeDescriptor(this, toid, version, code, owner, name, codes, members);
        // Every type read, nested ones too, is cached by toid and full name.
        types.put(toid, type);
        types.put(type.getFullTypeName(), type);
        return type;
    }

    /**
     * Sends an XA command for the xid, checked first by YasXAConnection.checkXid: its XAER_NOTA
     * becomes vendor code 2114, the server's unknown-xid code, so YasXAException maps it back.
     */
    private Packet xa(byte command, Xid xid, int flags, int timeout) throws SQLException {
        try {
            YasXAConnection.checkXid(xid);
        } catch (XAException e) {
            // Vendor code 2114 so YasXAException maps the failure back to the code of an unknown
            // xid.
            throw new YasException(e.getMessage(), YasState.INVALID_PARAMETER_VALUE.getState(), 2114, e);
        }
        Packet request = request(command);
        request.writeInt(xid.getFormatId());
        // gtrid, then bqual, each as int32 length and bytes.
        for (byte[] part : new byte[][] {xid.getGlobalTransactionId(), xid.getBranchQualifier()}) {
            request.writeInt(part.length);
            request.writeBytes(part);
        }
        request.writeInt(flags);
        request.writeInt(timeout);
        return send(request);
    }

    @Override
    public void xaStart(Xid xid, int flags, int timeout) throws SQLException {
        xa(XA_START, xid, flags, timeout);
    }

    @Override
    public void xaEnd(Xid xid, int flags, int timeout) throws SQLException {
        xa(XA_END, xid, flags, timeout);
    }

    @Override
    public int xaPrepare(Xid xid, int timeout) throws SQLException {
        // Prepare, rollback and forget send flags 0.
        return xa(XA_PREPARE, xid, 0, timeout).getInt();
    }

    @Override
    public void xaCommit(Xid xid, int flags, int timeout) throws SQLException {
        xa(XA_COMMIT, xid, flags, timeout);
    }

    @Override
    public void xaRollback(Xid xid, int timeout) throws SQLException {
        xa(XA_ROLLBACK, xid, 0, timeout);
    }

    @Override
    public void xaForget(Xid xid, int timeout) throws SQLException {
        xa(XA_FORGET, xid, 0, timeout);
    }
}
