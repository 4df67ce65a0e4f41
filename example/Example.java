/*
 * Opens the connection and statement in one try-with-resources so both close on any exit; the
 * scratch table is dropped in a finally.
 */
import com.velvano.jdbc.YasDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Connects through YasDataSource to the server on localhost:1688, creates a table, inserts and
 * queries rows and prints them.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        YasDataSource ds = new YasDataSource();
        ds.setServerName("localhost");
        ds.setPort(1688);
        ds.setDatabaseName("velvano");
        try (Connection conn = ds.getConnection("velvano", "velvano");
             Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("create table example_city (id int primary key, name varchar(40), people bigint)");
            // Create runs outside this try, so a failed create attempts no drop; a failed insert
            // or query still drops the table.
            try {
                stmt.executeUpdate("insert into example_city values (1, 'Lisbon', 545000), (2, 'Porto', 232000)");
                try (ResultSet rs = stmt.executeQuery("select id, name, people from example_city order by id")) {
                    while (rs.next()) {
                        // Columns mix index and label; ordered by id this prints "1 Lisbon 545000"
                        // then "2 Porto 232000".
                        System.out.println(rs.getInt(1) + " " + rs.getString("name") + " " + rs.getLong(3));
                    }
                }
            } finally {
                stmt.executeUpdate("drop table example_city");
            }
        }
    }
}
