package com.velvano;

/**
 * A scheduled cancel of a running query; cancel() withdraws it when the query ends in time.
 */
public interface CancelQueryTask {
    /**
     * Answers true when the scheduled cancel had not run yet, so it will not run.
     */
    boolean cancel();
}
