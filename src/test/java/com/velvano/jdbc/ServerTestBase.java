package com.velvano.jdbc;

import com.velvano.standin.StandInServer;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Starts the PostgreSQL-backed stand-in server once per JVM, with small packets so that answers
 * span several of them.
 */
public abstract class ServerTestBase {
    private static StandInServer server;

    /**
     * Synchronized so that tests only ever start one server per JVM. Port 0 lets the system pick a
     * free port, which getPort reads back.
     */
    protected static synchronized YasDataSource dataSource() throws Exception {
        if (server == null) {
            server = new StandInServer(0, "127.0.0.1:5432", 1024);
        }
        YasDataSource ds = new YasDataSource();
        ds.setServerName("127.0.0.1");
        ds.setPort(server.getPort());
        ds.setUser("velvano");
        ds.setPassword("velvano");
        return ds;
    }

    protected static Connection connect() throws Exception {
        return dataSource().getConnection();
    }

    /** Runs each SQL on a new statement of conn. */
    protected static void run(Connection conn, String... sqls) throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.executeUpdate(sql);
            }
        }
    }

    /** Creates the table ("name (columns)") anew, then runs the SQL that follows. */
    protected static void table(Connection conn, String table, String... sqls) throws SQLException {
        // The table name is the text before the first space, so table must contain one. Without
        // it, indexOf gives -1 and substring throws.
        run(conn, "drop table if exists " + table.substring(0, table.indexOf(' ')), "create table " + table);
        run(conn, sqls);
    }
}
