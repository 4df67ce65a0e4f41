/*
 * Stand-in for the database server, which can't be had here. It speaks the driver's wire protocol
 * (described in the header comment of com.velvano.SessionImpl) on 127.0.0.1 and hands every
 * request to PostgreSQL through pgjdbc: each client session is one pgjdbc Connection opened with
 * the client's user, password and database, so PostgreSQL checks the login, runs the SQL and
 * gives the SQLSTATE and message of every error (vendor code 0). It builds as test sources only
 * and never ships in the driver's jar.
 *
 * Type mapping, PostgreSQL type (as pgjdbc names it) -> the driver's type code:
 *   bool 1 BOOLEAN; int2, smallserial 3 SMALLINT; int4, serial 4 INTEGER; int8, bigserial 5 BIGINT;
 *   float4 10 FLOAT; float8 11 DOUBLE; numeric 12 NUMBER; date 13 DATE; time 15 TIME;
 *   timestamp 16 TIMESTAMP; timestamptz 17 TIMESTAMP WITH TIME ZONE (offset always 0: PostgreSQL
 *   keeps only the instant); interval 19 INTERVAL YEAR TO MONTH when declared YEAR, MONTH or YEAR
 *   TO MONTH (the fields of its typmod), else 20 INTERVAL DAY TO SECOND (a month counted as 30
 *   days); bpchar 24 CHAR; text 29 CLOB; bytea 30 BLOB; tid 32 ROWID, its text form; xml 35 XML,
 *   its text; json, jsonb 40 JSON, a BLOB of binary Yason (through com.velvano.json); varchar,
 *   name and every other type 26 VARCHAR, as its text form; a composite type 36 (an object type)
 *   and an array 37 (a collection type), in the UDT layout (see Udts), the field's typeName the
 *   type's OWNER.NAME: schema and type name in upper case (an array's type name is PostgreSQL's,
 *   e.g. PG_CATALOG._INT4, PUBLIC._ADDR_T), its toid the type's oid, its version 1. Inside a UDT,
 *   the types above but 17, 19, 20, 29, 30, 32, 35 and 40 keep their codes; those travel as text
 *   (26). A UDT parameter (36-38) binds as its composite or array literal, "?::type".
 * A CLOB, BLOB or JSON value answered is a new LOB of the session (see Lobs), kept in memory
 * behind its locator until LOB_FREE or the session's end.
 * Bound values go the other way by the code the driver sends: 2 TINYINT binds as int2, 28 as
 * bytea, 29 and 30 as the LOB's content, 19 and 20 as "?::interval", 32 as "?::tid", 35 as
 * "?::xml", 40 as the JSON text of its Yason ("?::jsonb"); strings (24, 26) bind untyped
 * (stringtype=unspecified), so PostgreSQL converts them as it converts a literal.
 *
 * The database's ROWID (the word, in any case, outside quotes) runs as PostgreSQL's ctid; as the
 * database's ROWID stays with an updated row, "ROWID = ?" compares with the ctid of the row's
 * current version (currtid2) in the table the statement's first UPDATE or FROM names.
 *
 * The database's returning clause "... RETURNING a, b INTO ?, ?" (the ? after INTO are OUT
 * parameters) runs as PostgreSQL's "... RETURNING a, b" and answers the update count, then the
 * first returned row as OUT values.
 *
 * A call ("{call f(?)}", "{? = call f(?)}", "CALL p(?)") runs through a pgjdbc CallableStatement:
 * the OUT and INOUT parameters are registered with the JDBC type of their code, and their values
 * answered after its other results as UPDATE 0 and OUT. A refcursor OUT value is kept (read
 * within the call's transaction) and answered as a cursor value that FETCH reads.
 *
 * A batch (several parameter sets) runs set by set, each answering its own results; a failing
 * set answers BATCH_ERROR with PostgreSQL's SQLSTATE and message, and the sets after it don't run.
 *
 * Run: java com.velvano.standin.StandInServer [--port N] [--pg HOST:PORT] [--packet-size N]
 * (defaults: system properties standin.port, standin.pg, standin.packetSize, else 1688,
 * 127.0.0.1:5432, 8192).
 */
package com.velvano.standin;

import com.velvano.protocol.BaseBuffer;
import com.velvano.protocol.Packet;
import com.velvano.util.ByteConverter;
import org.postgresql.util.PSQLException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServer implements Closeable {
    static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final int CANCEL = 11;
    private static final byte OK = 0, ERROR = 1, MORE = 1;

    final String pgHostPort;
    private final int packetSize;
    private final ServerSocket listener;
    private final Thread acceptor;
    private final Map<Integer, ServerSession> sessions = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final AtomicInteger lastSid = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    /** Listens on port (0: a free one) of the loopback address. */
    public StandInServer(int port, String pgHostPort, int packetSize) throws IOException {
        this.pgHostPort = pgHostPort;
        this.packetSize = packetSize;
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::acceptLoop, "stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        listener.close();
        for (Socket s : sockets) {
            s.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("standin.port", 1688);
        String pg = System.getProperty("standin.pg", "127.0.0.1:5432");
        int size = Integer.getInteger("standin.packetSize", 8192);
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(value);
            } else if ("--pg".equals(args[i])) {
                pg = value;
            } else if ("--packet-size".equals(args[i])) {
                size = Integer.parseInt(value);
            } else {
                throw new IllegalArgumentException("usage: --port N --pg HOST:PORT --packet-size N");
            }
        }
        StandInServer server = new StandInServer(port, pg, size);
        System.out.println("stand-in server on 127.0.0.1:" + server.getPort() + ", PostgreSQL at " + pg);
        server.acceptor.join();
    }

    int newSid(ServerSession session) {
        int sid = lastSid.incrementAndGet();
        sessions.put(sid, session);
        return sid;
    }

    int newCancelKey() {
        return random.nextInt();
    }

    void ended(int sid) {
        sessions.remove(sid);
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                sockets.add(socket);
                Thread t = new Thread(() -> serve(socket), "stand-in-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    /**
     * Runs one socket: a CANCEL packet alone, or LOGIN (the first request of any other code) and
     * then the session's requests until LOGOUT or the end of the stream.
     */
    private void serve(Socket socket) {
        ServerSession session = null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
             OutputStream out = new BufferedOutputStream(socket.getOutputStream())) {
            byte[] header = new byte[8];
            boolean goOn = true;
            while (goOn) {
                in.readFully(header);
                byte[] payload = new byte[ByteConverter.int4(header, 0)];
                in.readFully(payload);
                int code = header[4];
                Packet request = new Packet(payload, UTF8);
                BaseBuffer reply = new BaseBuffer(256, UTF8);
                try {
                    if (session != null) {
                        goOn = session.handle(code, request, reply);
                    } else if (code == CANCEL) {
                        ServerSession target = sessions.get(request.getInt());
                        if (target != null && target.cancelKey == request.getInt()) {
                            target.cancel();
                        }
                        goOn = false;
                    } else {
                        session = ServerSession.login(this, request, reply);
                    }
                    send(out, OK, reply);
                } catch (SQLException | RuntimeException e) { // RuntimeException: a request it can't read
                    send(out, ERROR, error(new BaseBuffer(128, UTF8),
                            e instanceof SQLException ? (SQLException) e : new SQLException(String.valueOf(e), "08P01")));
                    goOn = goOn && session != null;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            if (session != null) {
                session.close();
            }
            sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed already
            }
        }
    }

    /**
     * Writes the ERROR payload to b: vendor code, SQLSTATE and PostgreSQL's own message without
     * its "ERROR:" prefix and details.
     */
    static BaseBuffer error(BaseBuffer b, SQLException e) {
        String message = e.getMessage();
        if (e instanceof PSQLException && ((PSQLException) e).getServerErrorMessage() != null) {
            message = ((PSQLException) e).getServerErrorMessage().getMessage();
        }
        b.writeInt(e.getErrorCode());
        b.writeString(e.getSQLState());
        b.writeString(message);
        return b;
    }

    /** Writes the payload cut into packets of at most packetSize bytes, all but the last flagged MORE. */
    private void send(OutputStream out, byte code, BaseBuffer payload) throws IOException {
        int length = payload.getPostion();
        int off = 0;
        byte[] header = new byte[8];
        do {
            int n = Math.min(packetSize, length - off);
            ByteConverter.int4(header, 0, n);
            header[4] = code;
            header[5] = off + n < length ? MORE : 0;
            out.write(header);
            out.write(payload.getBuffer(), off, n);
            off += n;
        } while (off < length);
        out.flush();
    }
}
