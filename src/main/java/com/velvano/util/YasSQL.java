package com.velvano.util;

import java.util.Locale;

/**
 * What the driver needs to know of an SQL text: its leading keyword.
 */
public class YasSQL {
    private String sql;
    private String keyword;

    public YasSQL(String sql) {
        parseSQL(sql);
    }

    /** Takes the first word after any leading white space and opening parentheses. */
    public void parseSQL(String sql) {
        this.sql = sql;
        int start = 0;
        while (start < sql.length() && (Character.isWhitespace(sql.charAt(start)) || sql.charAt(start) == '(')) {
            start++;
        }
        int end = start;
        while (end < sql.length() && Character.isLetter(sql.charAt(end))) {
            end++;
        }
        keyword = sql.substring(start, end).toUpperCase(Locale.ROOT);
    }

    public boolean isSELECT() {
        return "SELECT".equals(keyword);
    }

    // Updatable and scroll-sensitive cursors come with the scrollable result-set issue.
    public boolean canUpdatable() {
        return false;
    }

    public boolean canScrollSensitive() {
        return false;
    }

    public String getRowIDAppendSQL() {
        return sql;
    }
}
