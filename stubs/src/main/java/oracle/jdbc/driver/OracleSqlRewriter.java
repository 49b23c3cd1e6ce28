/*
 * Stand-in for the Oracle server's SQL dialect: rewrites the few Oracle forms that H2 (MODE=Oracle)
 * lacks, before a statement reaches H2. Everything else passes unchanged:
 *  (1) TRUNC( -> ORA_TRUNC( (date truncation with and without a format, an H2 alias);
 *  (2) MERGE: the target alias qualifier on UPDATE SET and INSERT (...) column names is dropped;
 *  (3) Oracle (+) outer joins of the top-level query become LEFT JOINs right after the first FROM item;
 *  (4) CREATE TABLE: ENABLE, ORGANIZATION INDEX [OVERFLOW], PARTITION BY RANGE (...) (...),
 *      TABLESPACE x and PCTFREE n are dropped;
 *  (5) an integer literal divided by something gets ".0": Oracle divides exactly (date + 59/1440 is
 *      59 minutes later), H2 would divide integers to 0.
 * Text in string literals, quoted identifiers and comments is never matched.
 */
package oracle.jdbc.driver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OracleSqlRewriter {

    private static final Pattern CREATE_TABLE = Pattern.compile("^\\s*CREATE\\s+(GLOBAL\\s+TEMPORARY\\s+)?TABLE\\b");
    private static final Pattern[] TABLE_OPTIONS = {
        Pattern.compile("\\bENABLE\\b"),
        Pattern.compile("\\bORGANIZATION\\s+INDEX(\\s+OVERFLOW)?\\b"),
        Pattern.compile("\\bTABLESPACE\\s+[\\w$#\"]+"),
        Pattern.compile("\\bPCTFREE\\s+\\d+") };
    private static final Pattern PARTITION = Pattern.compile("\\bPARTITION\\s+BY\\s+RANGE\\s*\\(");
    private static final Pattern MERGE = Pattern.compile("^\\s*MERGE\\s+INTO\\s+[\\w$#.\"]+\\s+(?!USING\\b)([\\w$#]+)\\s+USING\\b");
    private static final Pattern MERGE_SET = Pattern.compile("\\bWHEN\\s+MATCHED\\s+THEN\\s+UPDATE\\s+SET\\b");
    private static final Pattern MERGE_INSERT = Pattern.compile("\\bWHEN\\s+NOT\\s+MATCHED\\s+THEN\\s+INSERT\\s*\\(");
    private static final Pattern WHEN = Pattern.compile("\\bWHEN\\b");
    private static final Pattern OUTER_COLUMN = Pattern.compile("([\\w$#]+)\\s*\\.\\s*[\\w$#\"]+\\s*\\(\\+\\)");
    private static final Pattern LAST_NAME = Pattern.compile("([\\w$#]+)\\s*$");
    private static final Pattern TRUNC = Pattern.compile("(?<![\\w$#.])TRUNC\\s*\\(");
    private static final Pattern INTEGER_DIVIDEND = Pattern.compile("(?<![\\w$#.])\\d+(?=\\s*/)");

    private OracleSqlRewriter() {
    }

    /** Returns the statement H2 can run for the given Oracle statement. */
    public static String rewrite(String sql) {
        if (sql == null) {
            return null;
        }
        String upper = sql.toUpperCase();
        if (upper.indexOf("TABLE") >= 0 && CREATE_TABLE.matcher(mask(sql).toUpperCase()).find()) {
            sql = createTable(sql);
        }
        if (upper.indexOf("MERGE") >= 0) {
            sql = merge(sql);
        }
        if (upper.indexOf("(+)") >= 0) {
            sql = outerJoins(sql);
        }
        if (upper.indexOf("TRUNC") >= 0 || upper.indexOf('/') >= 0) {
            String m = mask(sql).toUpperCase();
            List cuts = new ArrayList();
            Matcher t = TRUNC.matcher(m);
            while (t.find()) {
                cuts.add(new Object[] {new Integer(t.start()), new Integer(t.start()), "ORA_"});
            }
            Matcher d = INTEGER_DIVIDEND.matcher(m);
            while (d.find()) {
                cuts.add(new Object[] {new Integer(d.end()), new Integer(d.end()), ".0"});
            }
            sql = apply(sql, cuts);
        }
        return sql;
    }

    private static String createTable(String sql) {
        String m = mask(sql).toUpperCase();
        List cuts = new ArrayList();
        for (int i = 0; i < TABLE_OPTIONS.length; i++) {
            Matcher o = TABLE_OPTIONS[i].matcher(m);
            while (o.find()) {
                cuts.add(new Object[] {new Integer(o.start()), new Integer(o.end()), " "});
            }
        }
        Matcher p = PARTITION.matcher(m);
        if (p.find()) {
            int end = closing(m, p.end() - 1);
            int next = end + 1;
            while (next < m.length() && Character.isWhitespace(m.charAt(next))) {
                next++;
            }
            if (next < m.length() && m.charAt(next) == '(') {
                end = closing(m, next);
            }
            cuts.add(new Object[] {new Integer(p.start()), new Integer(end + 1), " "});
        }
        return apply(sql, cuts);
    }

    private static String merge(String sql) {
        String m = mask(sql).toUpperCase();
        Matcher head = MERGE.matcher(m);
        if (!head.find()) {
            return sql;
        }
        String alias = head.group(1);
        List cuts = new ArrayList();
        Matcher set = MERGE_SET.matcher(m);
        if (set.find()) {
            Matcher when = WHEN.matcher(m);
            int end = when.find(set.end()) ? when.start() : m.length();
            stripQualifiers(m, set.end(), end, alias, cuts);
        }
        Matcher insert = MERGE_INSERT.matcher(m);
        if (insert.find()) {
            stripQualifiers(m, insert.end(), closing(m, insert.end() - 1), alias, cuts);
        }
        return apply(sql, cuts);
    }

    /** Cuts "alias." at the start of each top-level list item of m[from, to). */
    private static void stripQualifiers(String m, int from, int to, String alias, List cuts) {
        int depth = 0;
        boolean itemStart = true;
        String prefix = alias + ".";
        for (int i = from; i < to; i++) {
            char c = m.charAt(i);
            if (itemStart && !Character.isWhitespace(c)) {
                itemStart = false;
                if (depth == 0 && m.startsWith(prefix, i)) {
                    cuts.add(new Object[] {new Integer(i), new Integer(i + prefix.length()), ""});
                }
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                itemStart = true;
            }
        }
    }

    /**
     * Moves every table outer-joined with (+) in the top-level WHERE into a LEFT JOIN placed right
     * after the first FROM item, with its (+) conditions as the ON clause.
     */
    private static String outerJoins(String sql) {
        String m = mask(sql).toUpperCase();
        int[] depth = depths(m);
        int from = keyword(m, depth, "FROM", 0);
        int where = from < 0 ? -1 : keyword(m, depth, "WHERE", from);
        if (where < 0) {
            return sql;
        }
        int end = m.length();
        String[] enders = {"ORDER", "GROUP", "HAVING", "UNION", "MINUS", "INTERSECT"};
        for (int i = 0; i < enders.length; i++) {
            int k = keyword(m, depth, enders[i], where);
            if (k >= 0 && k < end) {
                end = k;
            }
        }
        // FROM items and their aliases
        List items = new ArrayList();
        List aliases = new ArrayList();
        int start = from + 4;
        for (int i = start; i <= where; i++) {
            if (i == where || (m.charAt(i) == ',' && depth[i] == 0)) {
                items.add(sql.substring(start, i).trim());
                Matcher a = LAST_NAME.matcher(m.substring(start, i));
                aliases.add(a.find() ? a.group(1) : "");
                start = i + 1;
            }
        }
        // WHERE conditions, split on top-level AND (the AND of a BETWEEN stays)
        List kept = new ArrayList();
        Map joins = new LinkedHashMap();
        start = where + 5;
        boolean between = false;
        for (int i = start; i <= end; i++) {
            if (i < end && depth[i] == 0 && isKeyword(m, i, "BETWEEN")) {
                between = true;
            }
            boolean and = i < end && depth[i] == 0 && isKeyword(m, i, "AND");
            if (and && between) {
                between = false;
            } else if (and || i == end) {
                String cm = m.substring(start, i);
                Matcher o = OUTER_COLUMN.matcher(cm);
                if (o.find()) {
                    List cuts = new ArrayList();
                    for (int k = cm.indexOf("(+)"); k >= 0; k = cm.indexOf("(+)", k + 3)) {
                        cuts.add(new Object[] {new Integer(k), new Integer(k + 3), ""});
                    }
                    String cond = apply(sql.substring(start, i), cuts).trim();
                    List conds = (List) joins.get(o.group(1));
                    if (conds == null) {
                        conds = new ArrayList();
                        joins.put(o.group(1), conds);
                    }
                    conds.add(cond);
                } else if (cm.trim().length() > 0) {
                    kept.add(sql.substring(start, i).trim());
                }
                start = i + 3;
            }
        }
        if (joins.isEmpty()) {
            return sql;
        }
        StringBuffer fromList = new StringBuffer(" ").append(items.get(0));
        boolean[] used = new boolean[items.size()];
        for (Iterator it = joins.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            int idx = aliases.indexOf(e.getKey());
            if (idx < 1) {
                return sql; // outer join on the first item or on an unknown alias: leave it to H2
            }
            used[idx] = true;
            fromList.append("\n LEFT JOIN ").append(items.get(idx)).append(" ON ")
                .append(join((List) e.getValue(), " AND "));
        }
        for (int i = 1; i < items.size(); i++) {
            if (!used[i]) {
                fromList.append(", ").append(items.get(i));
            }
        }
        if (!kept.isEmpty()) {
            fromList.append("\n WHERE ").append(join(kept, "\n AND "));
        }
        // The LEFT JOINs come before the remaining comma items, so FROM a, b, c with c
        // outer-joined becomes a LEFT JOIN c ON ..., b. SELECT * then lists c's columns before
        // b's, while Oracle keeps the FROM order.
        return sql.substring(0, from + 4) + fromList + " " + sql.substring(end);
    }

    private static String join(List parts, String separator) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < parts.size(); i++) {
            b.append(i == 0 ? "" : separator).append(parts.get(i));
        }
        return b.toString();
    }

    /** Position of the first top-level keyword at or after start, or -1. */
    private static int keyword(String m, int[] depth, String word, int start) {
        for (int i = m.indexOf(word, start); i >= 0; i = m.indexOf(word, i + 1)) {
            if (depth[i] == 0 && isKeyword(m, i, word)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isKeyword(String m, int i, String word) {
        int e = i + word.length();
        return m.startsWith(word, i) && (i == 0 || !isNameChar(m.charAt(i - 1)))
            && (e >= m.length() || !isNameChar(m.charAt(e)));
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '.';
    }

    /** Parenthesis depth before each character of the masked text. */
    private static int[] depths(String m) {
        int[] d = new int[m.length() + 1];
        int depth = 0;
        for (int i = 0; i < m.length(); i++) {
            d[i] = depth;
            if (m.charAt(i) == '(') {
                depth++;
            } else if (m.charAt(i) == ')') {
                depth--;
            }
        }
        d[m.length()] = depth;
        return d;
    }

    /** Index of the parenthesis closing the one at open (or the last index). */
    private static int closing(String m, int open) {
        int depth = 0;
        for (int i = open; i < m.length(); i++) {
            if (m.charAt(i) == '(') {
                depth++;
            } else if (m.charAt(i) == ')' && --depth == 0) {
                return i;
            }
        }
        return m.length() - 1;
    }

    /**
     * Same length as sql: comments become blanks, the inside of string literals and quoted
     * identifiers becomes '_'.
     */
    static String mask(String sql) {
        char[] m = sql.toCharArray();
        int i = 0;
        while (i < m.length) {
            char c = m[i];
            if (c == '\'' || c == '"') {
                int j = i + 1;
                while (j < m.length && !(m[j] == c && (j + 1 >= m.length || m[j + 1] != c))) {
                    j += (m[j] == c) ? 2 : 1;
                }
                for (int k = i + 1; k < j && k < m.length; k++) {
                    m[k] = '_';
                }
                i = j + 1;
            } else if (c == '/' && i + 1 < m.length && m[i + 1] == '*') {
                int j = sql.indexOf("*/", i + 2);
                j = (j < 0) ? m.length : j + 2;
                for (int k = i; k < j; k++) {
                    m[k] = ' ';
                }
                i = j;
            } else if (c == '-' && i + 1 < m.length && m[i + 1] == '-') {
                while (i < m.length && m[i] != '\n') {
                    m[i++] = ' ';
                }
            } else {
                i++;
            }
        }
        return new String(m);
    }

    /** Applies non-overlapping {start, end, replacement} edits. */
    private static String apply(String sql, List cuts) {
        if (cuts.isEmpty()) {
            return sql;
        }
        Object[][] sorted = (Object[][]) cuts.toArray(new Object[cuts.size()][]);
        java.util.Arrays.sort(sorted, new java.util.Comparator() {
            public int compare(Object a, Object b) {
                return ((Integer) ((Object[]) a)[0]).compareTo((Integer) ((Object[]) b)[0]);
            }
        });
        StringBuffer b = new StringBuffer();
        int pos = 0;
        for (int i = 0; i < sorted.length; i++) {
            int s = ((Integer) sorted[i][0]).intValue();
            if (s < pos) {
                continue;
            }
            b.append(sql.substring(pos, s)).append(sorted[i][2]);
            pos = ((Integer) sorted[i][1]).intValue();
        }
        return b.append(sql.substring(pos)).toString();
    }
}
