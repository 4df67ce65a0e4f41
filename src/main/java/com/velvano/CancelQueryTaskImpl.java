/*
 * A timer task bound to one statement; the inherited TimerTask.cancel() fulfils the
 * CancelQueryTask contract, so a query that finishes first can stop the pending run.
 */
package com.velvano;

import com.velvano.jdbc.StatementImpl;
import com.velvano.log.Logger;
import com.velvano.log.LoggerFactory;

import java.sql.SQLException;
import java.util.TimerTask;

/**
 * Runs on the connection's timer when a statement's query timeout passes and cancels it.
 */
public class CancelQueryTaskImpl extends TimerTask implements CancelQueryTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(CancelQueryTaskImpl.class);
    private final StatementImpl statement;

    public CancelQueryTaskImpl(StatementImpl statement) {
        this.statement = statement;
    }

    @Override
    public void run() {
        try {
            statement.cancel();
        } catch (SQLException e) {
            // A failed cancel is only logged, so no SQLException reaches the timer thread.
            LOGGER.debug("query timeout cancel failed: " + e.getMessage());
        }
    }
}
