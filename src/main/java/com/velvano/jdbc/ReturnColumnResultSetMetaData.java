package com.velvano.jdbc;

import com.velvano.exception.YasState;
import com.velvano.jdbc.exception.SQLError;
import com.velvano.util.Messages;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The columns an INSERT returns as generated keys. autoKeyType 0 asks for the table's generated
 * key (its first auto-increment column), 1 for columns by index (from 1), 2 by name. The
 * statement runs as "INSERT ... RETURNING cols INTO ?, ..." with one OUT parameter per column.
 */
public class ReturnColumnResultSetMetaData {
    /**
     * Matches only when INSERT INTO opens the statement, after optional whitespace. Group 1 keeps
     * the table name as written, including quoted parts and any dotted prefix.
     */
    private static final Pattern INSERT = Pattern.compile(
            "^\\s*INSERT\\s+INTO\\s+((?:\"[^\"]*\"|[\\w$]+)(?:\\s*\\.\\s*(?:\"[^\"]*\"|[\\w$]+))*)",
            Pattern.CASE_INSENSITIVE);

    final int autoKeyType;
    final int[] colIndexes;
    final String[] colNames;
    /** Type codes of the returned columns; filled by describe. */
    int[] returnTypes;
    /** The returned columns; filled by describe. */
    Field[] autoKeyFields;
    /** Set for the inserts of a batch, whose keys collect in one result. */
    boolean withBatchInsert;
    private final String sql;
    private final String tableName;

    public ReturnColumnResultSetMetaData(String sql) {
        this(sql, 0, null, null);
    }

    public ReturnColumnResultSetMetaData(String sql, int[] colIndexes) {
        this(sql, 1, colIndexes, null);
    }

    public ReturnColumnResultSetMetaData(String sql, String[] colNames) {
        this(sql, 2, null, colNames);
    }

    private ReturnColumnResultSetMetaData(String sql, int autoKeyType, int[] colIndexes, String[] colNames) {
        this.sql = sql;
        this.autoKeyType = autoKeyType;
        this.colIndexes = colIndexes;
        this.colNames = colNames;
        Matcher m = INSERT.matcher(sql);
        this.tableName = m.find() ? m.group(1) : null;
    }

    public boolean isInsert() {
        return tableName != null;
    }

    String getTableName() {
        return tableName;
    }

    /** Picks the returned columns among the table's columns. */
    void describe(Field[] columns) throws SQLException {
        List<Field> keys = new ArrayList<Field>();
        // Type 0 skips the loop below, since its key comes from the scan above.
        int count = autoKeyType == 1 ? colIndexes.length : autoKeyType == 2 ? colNames.length : 0;
        for (Field column : columns) {
            // The isEmpty check keeps only the first auto-increment column in table order.
            if (autoKeyType == 0 && column.isAutoIncrement() && keys.isEmpty()) {
                keys.add(column);
            }
        }
        for (int i = 0; i < count; i++) {
            Field key = null;
            for (int c = 0; c < columns.length && key == null; c++) {
                // Indexes count from 1, so index 1 selects columns[0]. Names match ignoring case,
                // and the first match wins.
                if (autoKeyType == 1 ? colIndexes[i] == c + 1 : colNames[i].equalsIgnoreCase(columns[c].getName())) {
                    key = columns[c];
                }
            }
            if (key == null) {
                throw SQLError.createSQLException(Messages.get("No column {0} in table {1}.",
                        autoKeyType == 1 ? String.valueOf(colIndexes[i]) : colNames[i], tableName),
                        YasState.INVALID_PARAMETER_VALUE);
            }
            keys.add(key);
        }
        // Reached with type 0 on a table without an auto-increment column, or with an empty index
        // or name array.
        if (keys.isEmpty()) {
            throw SQLError.createSQLException(Messages.get("Table {0} has no generated key column.", tableName),
                    YasState.INVALID_PARAMETER_VALUE);
        }
        autoKeyFields = keys.toArray(new Field[0]);
        returnTypes = new int[autoKeyFields.length];
        for (int i = 0; i < autoKeyFields.length; i++) {
            // This changes the caller's Field objects as well, numbering them from 0 in the order
            // they are returned.
            autoKeyFields[i].setId(i);
            returnTypes[i] = autoKeyFields[i].getYasType();
        }
    }

    /** The INSERT with "RETURNING cols INTO ?, ..." appended; describe must have run. */
    public String getNewSql() {
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Field field : autoKeyFields) {
            if (cols.length() > 0) {
                cols.append(", ");
                marks.append(", ");
            }
            // Embedded quotes are doubled, so a"b becomes "a""b". Quoting also keeps the name's
            // case exact.
            cols.append('"').append(field.getName().replace("\"", "\"\"")).append('"');
            marks.append('?');
        }
        // For keys ID and CODE this gives: INSERT ... RETURNING "ID", "CODE" INTO ?, ?
        return sql.trim() + " RETURNING " + cols + " INTO " + marks;
    }
}
