package com.velvano.jdbc;

import com.velvano.core.DataType;

/**
 * The description of a column or parameter: its type code (DataType/YasType), name and sizes.
 */
public class Field {
    private int id;
    private String name;
    private String tableName;
    /**
     * May be null. getTypeName then falls back to the UDT name or the code's name.
     */
    private final String typeName;
    /**
     * Can change after construction through setYasType, unlike the sizes.
     */
    private int yasType;
    private final int nullable;
    private final int precision;
    private final int scale;
    private boolean autoIncrement;
    /**
     * Used by getTypeName only when the server gave no type name.
     */
    private String udtTypeOwner;
    private String udtTypeName;

    /**
     * @param id       the index of the value in its row, from 0
     * @param position the column's position, from 1 (always id + 1; not kept)
     * @param nullable ResultSetMetaData.columnNoNulls, columnNullable or columnNullableUnknown
     * @param scale    -128 when unknown
     */
    public Field(int id, String typeName, int typeCode, int position, int nullable, int precision, int scale) {
        this.id = id;
        this.typeName = typeName;
        this.yasType = typeCode;
        this.nullable = nullable;
        this.precision = precision;
        this.scale = scale;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The server's type name; otherwise owner.name for a user-defined type, else the code's name.
     */
    public String getTypeName() {
        if (typeName != null) {
            return typeName;
        }
        // Owner "PUBLIC" and name "POINT" give "PUBLIC.POINT". Without a UDT name this returns the
        // code's name, which is null for an unknown code.
        return udtTypeName != null ? udtTypeOwner + "." + udtTypeName : DataType.getTypeName(yasType);
    }

    public int getYasType() {
        return yasType;
    }

    public void setYasType(int yasType) {
        this.yasType = yasType;
    }

    /** The java.sql.Types code of the type. */
    public int getSQLType() {
        // Follows yasType, so it changes with setYasType.
        return YasTypes.getSQLType(yasType);
    }

    public int getNullable() {
        return nullable;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public void setUdtTypeOwner(String udtTypeOwner) {
        this.udtTypeOwner = udtTypeOwner;
    }

    public void setUdtTypeName(String udtTypeName) {
        this.udtTypeName = udtTypeName;
    }
}
