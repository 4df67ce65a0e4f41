package com.velvano;

import java.sql.ResultSet;

/**
 * One result of an execution. An update answers one too, with reallyResult() false and its count
 * in getUpdateCount(). The results of one execution are chained: the first is the statement's
 * current result, each later one is its predecessor's getNextResultSet().
 */
public interface YasResultSet extends ResultSet {

    /** True for rows, false for an update count. */
    boolean reallyResult();

    /** Marks a result that getMoreResults(KEEP_CURRENT_RESULT) left open. */
    void setKept(boolean kept);

    boolean isKept();

    /**
     * Null on the last result of the execution.
     */
    YasResultSet getNextResultSet();

    void setNextResultSet(YasResultSet next);

    /** Called on the result executeQuery hands out. */
    void setStmtQueryResult(boolean stmtQueryResult);

    /**
     * -1 on a result of rows.
     */
    long getUpdateCount();

    /** The rows a query result holds (after maxRows); 0 for an update. */
    long getFetchedRowCount();

    /** The message of a failed set of a batch held by this result, else null. */
    String getBatchError(int index);
}
