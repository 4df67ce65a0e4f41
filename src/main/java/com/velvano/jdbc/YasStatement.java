/*
 * Declares the statement operations that the driver's session and result sets call in addition to
 * java.sql.Statement. These cover keeping implicit result sets, switching a streamed result on or
 * off and draining or closing its column streams, and exposing the session, the statement id and
 * the subqueries. They also cover building result sets from row data or from a row of OUT values,
 * and reporting batch errors by index.
 */
package com.velvano.jdbc;

import com.velvano.Query;
import com.velvano.Session;
import com.velvano.YasResultSet;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * The driver's statement: what the session and the result sets call beyond java.sql.Statement.
 */
public interface YasStatement extends Statement {
    void addImplicitResultSet(YasResultSet ret);

    void reset() throws SQLException;

    void enableStreamResultSet() throws SQLException;

    void disableStreamResultSet() throws SQLException;

    boolean streamResultSetEnabled();

    void setStream(YasInputStream s) throws SQLException;

    void drainStream() throws SQLException;

    void closeStream(int columnIndex) throws SQLException;

    int getID();

    Session getSession();

    void closeQuery();

    Map getResultSetColumnNameToIndexMap();

    Query[] getSubQueries();

    boolean executeInternal(String sql) throws SQLException;

    void createParameterResult(Row outParameters) throws SQLException;

    YasResultSet createResultSet(RowData rs) throws SQLException;

    void setParameters(Field[] fields) throws SQLException;

    int getColumnCount();

    boolean getIsBatchError();

    String getBatchError(int index);
}
