/* Stand-in for the field name mangler: column aliases for fields, unique per context (e.g. a view). */
package com.valvalia.util.mangler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Aliases of at most 30 characters, valid SQL names, unique per context, for the fields (entity, field
 * name) of a context, kept in a ManglingPersister.
 */
public class FieldNameMangler {

    private static final int MAX_LENGTH = 30;

    /** Fixed columns of the busy hour tables and their views. */
    private static final List FIXED_COLUMNS = Arrays.asList(new String[] {"BUSY_HOUR", "TSTAMP", "INSTANCE_ID",
        "MEASUREMENT_SECONDS"});

    private ManglingPersister persister;
    private DefaultSmasher smasher = new DefaultSmasher(true, false);
    private boolean unique;
    private boolean caseSensitive;
    private boolean allowReserved;
    private Map contexts = new HashMap(); // context -> Context

    /** Aliases of one context, and the ones it had before clear (reused when still free). */
    private static class Context {
        Map aliases = new LinkedHashMap(); // key -> KPIColumnDesc
        Map previous = new HashMap();      // key -> alias
    }

    /**
     * @param unique        keep the aliases of one context distinct
     * @param caseSensitive tell field names apart that differ only in case
     * @param allowReserved let SQL reserved words through as aliases
     */
    public FieldNameMangler(ManglingPersister persister, boolean unique, boolean caseSensitive, boolean allowReserved) {
        this.persister = persister;
        this.unique = unique;
        this.caseSensitive = caseSensitive;
        this.allowReserved = allowReserved;
    }

    /** Reads the stored aliases of the context, replacing the ones held for it. */
    public void load(String context) throws PersistenceException {
        Context c = new Context();
        for (Iterator it = persister.load(context).iterator(); it.hasNext();) {
            KPIColumnDesc desc = (KPIColumnDesc) it.next();
            c.aliases.put(key(desc), desc);
        }
        contexts.put(context, c);
    }

    /** @return the alias of the field in the context (made when it has none yet), also set in desc */
    public String getColumnAlias(KPIColumnDesc desc, String context) throws SQLException {
        getColumnAliases(new KPIColumnDesc[] {desc}, context);
        return desc.getAlias();
    }

    /** Sets the alias of each descriptor, making the missing ones; the context is the view name. */
    public void getColumnAliases(KPIColumnDesc[] descs, String viewName) throws SQLException {
        try {
            assign(context(viewName), descs);
        } catch (PersistenceException pe) {
            throw new SQLException(pe.getMessage(), pe);
        }
    }

    /** Drops the aliases of the context; aliases made afterwards reuse the dropped ones where free. */
    public void clear(String context) throws PersistenceException {
        Context c = context(context);
        for (Iterator it = c.aliases.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            c.previous.put(e.getKey(), ((KPIColumnDesc) e.getValue()).getAlias());
        }
        c.aliases.clear();
    }

    /** Sets the alias of each descriptor, making the missing ones. */
    public void generateKPIColumnAliases(KPIColumnDesc[] descs, String context) throws PersistenceException {
        assign(context(context), descs);
    }

    /** Stores the aliases of the context in place of the stored ones. */
    public void save(String context) throws PersistenceException {
        Context c = context(context);
        persister.clear(context);
        persister.save(context, new ArrayList(c.aliases.values()));
    }

    /** @return the aliases of the context as KPIColumnDesc (field name, entity name, alias) */
    public ArrayList getCurrentMappings(String context) throws PersistenceException {
        ArrayList list = new ArrayList();
        for (Iterator it = context(context).aliases.values().iterator(); it.hasNext();) {
            list.add(copy((KPIColumnDesc) it.next(), null));
        }
        return list;
    }

    private Context context(String context) throws PersistenceException {
        if (!contexts.containsKey(context)) {
            load(context);
        }
        return (Context) contexts.get(context);
    }

    /** Known fields keep their alias; fields with a previous alias still free come first, then new ones. */
    private void assign(Context c, KPIColumnDesc[] descs) {
        for (int pass = 1; pass < 3; pass++) {
            for (int i = 0; i < descs.length; i++) {
                Object key = key(descs[i]);
                KPIColumnDesc known = (KPIColumnDesc) c.aliases.get(key);
                if (known != null) {
                    descs[i].setAlias(known.getAlias());
                    continue;
                }
                Set taken = new HashSet(FIXED_COLUMNS);
                for (Iterator it = c.aliases.values().iterator(); unique && it.hasNext();) {
                    taken.add(((KPIColumnDesc) it.next()).getAlias().toUpperCase());
                }
                String previous = (String) c.previous.get(key);
                if (pass == 1 && previous != null && !taken.contains(previous.toUpperCase())) {
                    c.aliases.put(key, copy(descs[i], previous));
                } else if (pass == 2) {
                    String name = smasher.smash(descs[i].getFullName(), MAX_LENGTH);
                    String qualified = smasher.smash(descs[i].getEntityName() + "_" + descs[i].getFullName(), MAX_LENGTH);
                    c.aliases.put(key, copy(descs[i],
                            Mangler.makeUnique(new String[] {name, qualified}, taken, MAX_LENGTH, allowReserved)));
                }
                if (c.aliases.containsKey(key)) {
                    descs[i].setAlias(((KPIColumnDesc) c.aliases.get(key)).getAlias());
                }
            }
        }
    }

    private Object key(KPIColumnDesc desc) {
        String key = desc.getEntityName() + "\u0000" + desc.getFullName();
        return caseSensitive ? key : key.toUpperCase();
    }

    private static KPIColumnDesc copy(KPIColumnDesc desc, String alias) {
        KPIColumnDesc copy = new KPIColumnDesc();
        copy.setFullName(desc.getFullName());
        copy.setEntityName(desc.getEntityName());
        copy.setAlias(alias == null ? desc.getAlias() : alias);
        return copy;
    }
}
