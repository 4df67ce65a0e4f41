package com.velvano;

/**
 * One statement of an SQL string. The driver sends a string of several statements whole (the
 * server answers one result per statement), so a statement has no sub-queries.
 */
public interface Query {
}
