/* Stand-in for the name mangler: short SQL names for long logical names, unique and stable per context. */
package com.valvalia.util.mangler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The mappings are loaded from and saved to a ManglingPersister. */
public class Mangler {

    /** SQL words (Oracle and H2) that cannot be used as plain identifiers. */
    static final Set RESERVED = new HashSet(Arrays.asList(new String[] {"ACCESS", "ADD", "ALL", "ALTER", "AND",
        "ANY", "ARRAY", "AS", "ASC", "AUDIT", "BETWEEN", "BOTH", "BY", "CASE", "CAST", "CHAR", "CHECK", "CLUSTER",
        "COLUMN", "COMMENT", "COMPRESS", "CONNECT", "CONSTRAINT", "CREATE", "CROSS", "CURRENT", "CURRENT_DATE",
        "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_USER", "DATE", "DAY", "DECIMAL", "DEFAULT", "DELETE", "DESC",
        "DISTINCT", "DROP", "ELSE", "END", "EXCEPT", "EXCLUSIVE", "EXISTS", "FALSE", "FETCH", "FILE", "FLOAT", "FOR",
        "FOREIGN", "FROM", "FULL", "GRANT", "GROUP", "GROUPS", "HAVING", "HOUR", "IDENTIFIED", "IF", "ILIKE",
        "IMMEDIATE", "IN", "INCREMENT", "INDEX", "INITIAL", "INNER", "INSERT", "INTEGER", "INTERSECT", "INTERVAL",
        "INTO", "IS", "JOIN", "KEY", "LEADING", "LEFT", "LEVEL", "LIKE", "LIMIT", "LOCALTIME", "LOCALTIMESTAMP",
        "LOCK", "LONG", "MAXEXTENTS", "MINUS", "MINUTE", "MLSLABEL", "MODE", "MODIFY", "MONTH", "NATURAL",
        "NOAUDIT", "NOCOMPRESS", "NOT", "NOWAIT", "NULL", "NUMBER", "OF", "OFFLINE", "OFFSET", "ON", "ONLINE",
        "OPTION", "OR", "ORDER", "OVER", "PARTITION", "PCTFREE", "PRIMARY", "PRIOR", "PRIVILEGES", "PUBLIC",
        "QUALIFY", "RANGE", "RAW", "REGEXP", "RENAME", "RESOURCE", "REVOKE", "RIGHT", "ROW", "ROWID", "ROWNUM",
        "ROWS", "SECOND", "SELECT", "SESSION", "SET", "SHARE", "SIZE", "SMALLINT", "SOME", "START", "SUCCESSFUL",
        "SYNONYM", "SYSDATE", "TABLE", "THEN", "TO", "TOP", "TRAILING", "TRIGGER", "TRUE", "UID", "UNION",
        "UNIQUE", "UNKNOWN", "UPDATE", "USER", "USING", "VALIDATE", "VALUE", "VALUES", "VARCHAR", "VARCHAR2",
        "VIEW", "WHEN", "WHENEVER", "WHERE", "WINDOW", "WITH", "YEAR"}));

    private DefaultSmasher smasher;
    private boolean unique;
    private boolean caseSensitive;
    private boolean allowReserved;
    private Map contexts = new HashMap(); // context -> (name key -> KPIColumnDesc)
    private List updates = new ArrayList(); // {context, KPIColumnDesc} not saved yet

    /**
     * @param smasher       builds the base name
     * @param unique        keep the names of one context distinct
     * @param caseSensitive tell names apart that differ only in case
     * @param allowReserved let SQL reserved words through as names
     */
    public Mangler(DefaultSmasher smasher, boolean unique, boolean caseSensitive, boolean allowReserved) {
        this.smasher = smasher;
        this.unique = unique;
        this.caseSensitive = caseSensitive;
        this.allowReserved = allowReserved;
    }

    /** Same with an upper casing smasher that cuts long names. */
    public Mangler(boolean unique, boolean caseSensitive, boolean allowReserved) {
        this(new DefaultSmasher(true, false), unique, caseSensitive, allowReserved);
    }

    /** Reads the stored names of the context, replacing the ones held for it. */
    public void load(String context, ManglingPersister persister) throws PersistenceException {
        Map names = new HashMap();
        for (Iterator it = persister.load(context).iterator(); it.hasNext();) {
            KPIColumnDesc desc = (KPIColumnDesc) it.next();
            names.put(key(desc.getFullName()), desc);
        }
        contexts.put(context, names);
    }

    /** Forgets the names of the context, stored and held. */
    public void clearPersistence(String context, ManglingPersister persister) throws PersistenceException {
        persister.clear(context);
        contexts.remove(context);
        for (Iterator it = updates.iterator(); it.hasNext();) {
            if (((Object[]) it.next())[0].equals(context)) {
                it.remove();
            }
        }
    }

    /** Stores the names made by mangle since the last save. */
    public void saveUpdates(ManglingPersister persister) throws PersistenceException {
        while (!updates.isEmpty()) {
            Object[] update = (Object[]) updates.get(0);
            persister.save((String) update[0], Arrays.asList(new Object[] {update[1]}));
            updates.remove(0);
        }
    }

    /**
     * @return a valid SQL name of at most maxLength characters for the name; the same name gets the same
     *         result in the context, different names different results
     */
    public String mangle(String context, String name, int maxLength) {
        Map names = (Map) contexts.get(context);
        if (names == null) {
            names = new HashMap();
            contexts.put(context, names);
        }
        KPIColumnDesc desc = (KPIColumnDesc) names.get(key(name));
        if (desc != null && desc.getAlias().length() <= maxLength) {
            return desc.getAlias();
        }
        Set taken = new HashSet();
        for (Iterator it = names.values().iterator(); unique && it.hasNext();) {
            taken.add(((KPIColumnDesc) it.next()).getAlias().toUpperCase());
        }
        desc = new KPIColumnDesc();
        desc.setFullName(name);
        desc.setAlias(makeUnique(new String[] {smasher.smash(name, maxLength)}, taken, maxLength, allowReserved));
        names.put(key(name), desc);
        updates.add(new Object[] {context, desc});
        return desc.getAlias();
    }

    private String key(String name) {
        return caseSensitive || name == null ? name : name.toUpperCase();
    }

    /**
     * @param candidates preferred names, in order, each at most maxLength long
     * @param taken      upper case names already in use
     * @return the first candidate free to use, else the first one cut and numbered (_1, _2, ...)
     */
    static String makeUnique(String[] candidates, Collection taken, int maxLength, boolean allowReserved) {
        for (int i = 0; i < candidates.length; i++) {
            if (isFree(candidates[i], taken, allowReserved)) {
                return candidates[i];
            }
        }
        for (int n = 1;; n++) {
            String suffix = "_" + n;
            String base = candidates[0];
            String name = base.substring(0, Math.min(base.length(), maxLength - suffix.length())) + suffix;
            if (isFree(name, taken, allowReserved)) {
                return name;
            }
        }
    }

    private static boolean isFree(String name, Collection taken, boolean allowReserved) {
        String upper = name.toUpperCase();
        return !taken.contains(upper) && (allowReserved || !RESERVED.contains(upper));
    }
}
