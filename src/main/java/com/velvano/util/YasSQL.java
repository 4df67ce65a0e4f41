package com.velvano.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the driver needs to know of an SQL text: its leading keyword and, for a query over one
 * table (no join, grouping, DISTINCT, set operation or aggregate), its select list and FROM item,
 * so that the row's ROWID can be added to the select list of an updatable or scroll-sensitive
 * query.
 */
public class YasSQL {
    private static final Pattern FROM = Pattern.compile("\\bFROM\\b");
    private static final Pattern FROM_END = Pattern.compile(
            "\\b(WHERE|GROUP|HAVING|ORDER|FOR|LIMIT|OFFSET|FETCH|CONNECT|START|UNION|INTERSECT|EXCEPT|MINUS)\\b|;");
    private static final Pattern NOT_ONE_TABLE = Pattern.compile(
            "\\b(JOIN|GROUP|HAVING|DISTINCT|UNION|INTERSECT|EXCEPT|MINUS)\\b|\\b(COUNT|SUM|AVG|MIN|MAX)\\s*\\(|;\\s*\\S");

    private String sql;
    private String keyword;
    /** Where the select list starts and the FROM keyword is; fromAt is -1 unless over one table. */
    private int listAt;
    private int fromAt;
    private int fromEnd;
    private String table;
    private String list;

    public YasSQL(String sql) {
        parseSQL(sql);
    }

    /** Takes the first word after any leading white space and opening parentheses. */
    public void parseSQL(String sql) {
        this.sql = sql;
        int start = 0;
        // Skips white space and opening parentheses, so "(SELECT ...)" has the keyword SELECT.
        while (start < sql.length() && (Character.isWhitespace(sql.charAt(start)) || sql.charAt(start) == '(')) {
            start++;
        }
        int end = start;
        // The keyword is letters only: in "SELECT*" it ends at '*', which becomes listAt.
        while (end < sql.length() && Character.isLetter(sql.charAt(end))) {
            end++;
        }
        keyword = sql.substring(start, end).toUpperCase(Locale.ROOT);
        listAt = end;
        fromAt = -1;
        // The mask keeps every position, so matches found in it index the SQL itself.
        String m = mask(sql);
        Matcher from = FROM.matcher(m);
        // FROM and the disqualifying words count only outside quotes, comments and parentheses, so
        // a subquery does not stop a match.
        if (!isSELECT() || !from.find() || NOT_ONE_TABLE.matcher(m).find()) {
            return;
        }
        Matcher itemEnd = FROM_END.matcher(m);
        // The FROM item ends at the first clause keyword or ';' after FROM, else at the end of the
        // text.
        fromEnd = itemEnd.find(from.end()) ? itemEnd.start() : m.length();
        String item = m.substring(from.end(), fromEnd).trim();
        // A comma means several tables, and '(' a derived table or a call; either one leaves
        // fromAt at -1.
        if (item.isEmpty() || item.indexOf(',') >= 0 || item.indexOf('(') >= 0) {
            return;
        }
        // the words of the FROM item in the SQL itself: the table, then an alias if any
        String[] words = sql.substring(from.end(), fromEnd).trim().split("\\s+");
        fromAt = from.start();
        table = words[0];
        list = sql.substring(listAt, fromAt).trim();
        if (list.equals("*")) {
            // "select * from emp e" gives the list "e.*"; with no alias it gives "emp.*".
            list = words[words.length - 1] + ".*";
        }
    }

    /**
     * The SQL in upper case with quoted text as '_', comments as blanks and what stands inside
     * parentheses blanked out, at the same positions as in the SQL.
     */
    private static String mask(String sql) {
        char[] c = new char[sql.length()];
        int depth = 0;
        for (int i = 0; i < c.length; i++) {
            char ch = sql.charAt(i);
            boolean quote = ch == '\'' || ch == '"';
            String end = quote ? String.valueOf(ch) : sql.startsWith("--", i) ? "\n" : sql.startsWith("/*", i) ? "*/" : null;
            if (end != null) {
                int stop = sql.indexOf(end, i + (quote ? 1 : 2));
                stop = stop < 0 ? c.length : stop + end.length();
                for (; i < stop; i++) {
                    // Quoted text at the top level becomes '_' so it matches no keyword but still
                    // takes up room; inside parentheses it is blanked.
                    c[i] = quote && depth == 0 ? '_' : ' ';
                }
                // Steps back one because the for loop's i++ follows.
                i--;
            } else if (ch == '(') {
                // Only the outermost parentheses are kept; nested ones are blanked with their
                // contents.
                c[i] = depth++ == 0 ? ch : ' ';
            } else if (ch == ')') {
                c[i] = --depth == 0 ? ch : ' ';
            } else {
                c[i] = depth > 0 ? ' ' : Character.toUpperCase(ch);
            }
        }
        return new String(c);
    }

    public boolean isSELECT() {
        return "SELECT".equals(keyword);
    }

    public boolean canUpdatable() {
        return fromAt >= 0;
    }

    public boolean canScrollSensitive() {
        return fromAt >= 0;
    }

    /** The query with the row's ROWID as its last column (a select * qualified by the table or its alias). */
    public String getRowIDAppendSQL() {
        // For example, "SELECT * FROM emp e WHERE x=1" becomes "SELECT e.*, ROWID FROM emp e WHERE
        // x=1".
        return fromAt < 0 ? sql : sql.substring(0, listAt) + " " + list + ", ROWID " + sql.substring(fromAt);
    }

    /** The table of a query over one table, as the query names it. */
    public String getTableName() {
        return table;
    }

    /** The query's columns of one row, chosen by a ROWID parameter. */
    public String getRowSQL() {
        // Only for a query over one table: when fromAt is -1, substring throws. For example, it
        // gives "SELECT e.* FROM emp e where ROWID = ?".
        return sql.substring(0, listAt) + " " + list + " " + sql.substring(fromAt, fromEnd).trim() + " where ROWID = ?";
    }
}
