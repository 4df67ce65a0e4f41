/*
 * Answers ResultSetMetaData questions from an array of fields, using column numbers that count
 * from 1 and are checked by field(). Some answers come straight from the field: name, nullability,
 * precision, scale, table and type. Others are derived from the JDBC type or from YasType's Java
 * class. The rest are fixed for every column. Every per-column method validates the column first,
 * even when the answer is fixed, so an out-of-range column always throws.
 */
package com.velvano.jdbc;

import com.velvano.exception.YasState;
import com.velvano.jdbc.exception.SQLError;
import com.velvano.util.Messages;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The metadata of a result, read from its fields.
 */
public class YasResultSetMetaData implements ResultSetMetaData {
    private final Field[] fields;

    public YasResultSetMetaData(Field[] fields) {
        this.fields = fields;
    }

    /** The field of a column (from 1); a column out of range is refused. */
    static Field field(Field[] fields, int column) throws SQLException {
        // With 3 fields, columns 1 to 3 are valid. A column of 0 or 4 throws
        // INVALID_PARAMETER_VALUE, and the message carries both the column and the count.
        if (column < 1 || column > fields.length) {
            throw SQLError.createSQLException(Messages.get("The column index is out of range: {0}, number of columns: {1}.",
                    column, fields.length), YasState.INVALID_PARAMETER_VALUE);
        }
        // Column numbers start at 1 and the array starts at 0, so column 1 is fields[0].
        return fields[column - 1];
    }

    private Field f(int column) throws SQLException {
        return field(fields, column);
    }

    @Override
    public int getColumnCount() {
        return fields.length;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        return f(column).isAutoIncrement();
    }

    /** Text compares case-sensitively; other values have no case. */
    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        // True only when the type's Java class is String, as for CHAR, VARCHAR or the interval
        // types. An unknown type code maps to Object, so it answers false.
        return getColumnClassName(column).equals(String.class.getName());
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        // The call only validates the column; the answer is true for every column.
        f(column);
        return true;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        f(column);
        return false;
    }

    @Override
    public int isNullable(int column) throws SQLException {
        return f(column).getNullable();
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        // Only the integer types, REAL, DOUBLE and NUMERIC are signed; BOOLEAN, dates, text and
        // every other type answer false.
        switch (getColumnType(column)) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            case Types.REAL: case Types.DOUBLE: case Types.NUMERIC:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        // Follows the precision, so a negative precision shows up here as 0.
        return getPrecision(column);
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        // Label and name both come from the field's name, so they are always equal.
        return f(column).getName();
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return f(column).getName();
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        // Empty for every valid column.
        f(column);
        return "";
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        // A negative precision from the field reads as 0; 10 stays 10.
        return Math.max(f(column).getPrecision(), 0);
    }

    /** An unknown scale (-128) reads as 0. */
    @Override
    public int getScale(int column) throws SQLException {
        int scale = f(column).getScale();
        // A scale of 2 stays 2. Negative scales other than -128 are returned unchanged.
        return scale == -128 ? 0 : scale;
    }

    @Override
    public String getTableName(int column) throws SQLException {
        String table = f(column).getTableName();
        // A field without a table name reads as an empty string, not null.
        return table == null ? "" : table;
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        f(column);
        return "";
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        // The field's JDBC type code; getColumnClassName and isSigned both depend on it or on its
        // type code.
        return f(column).getSQLType();
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return f(column).getTypeName();
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        // Not read-only, but the next two methods answer writable and not definitely writable; all
        // three are fixed for every valid column.
        f(column);
        return false;
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        f(column);
        return true;
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        f(column);
        return false;
    }

    /** The class getObject returns for the column's type. */
    @Override
    public String getColumnClassName(int column) throws SQLException {
        // The field's type code is looked up in YasType: code 12 gives java.math.BigDecimal, and
        // an unknown code gives java.lang.Object.
        YasType t = YasType.of(f(column).getYasType());
        return (t == null ? Object.class : t.javaClass).getName();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isAssignableFrom(getClass())) {
            return iface.cast(this);
        }
        throw new SQLException("Cannot unwrap to " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isAssignableFrom(getClass());
    }
}
