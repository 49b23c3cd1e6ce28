package com.valvalia.util.mangler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Aliases: valid SQL names of at most 30 characters, unique per context, stable through save and load. */
public class FieldNameManglerTest {

    private static final String LONG = "Average number of dropped traffic channel calls per hour";

    private Connection conn;
    private ManglingPersister persister;

    @Before
    public void setUp() throws Exception {
        conn = DriverManager.getConnection("jdbc:h2:mem:manglertest;MODE=Oracle", "sa", "");
        conn.createStatement().execute("CREATE TABLE mangler_names (context VARCHAR2(128), full_name VARCHAR2(256),"
                + " entity_name VARCHAR2(64), alias VARCHAR2(30))");
        persister = new DefaultSQLPersister(conn);
    }

    @After
    public void tearDown() throws Exception {
        conn.close();
    }

    private static KPIColumnDesc desc(String entity, String field) {
        KPIColumnDesc d = new KPIColumnDesc();
        d.setEntityName(entity);
        d.setFullName(field);
        return d;
    }

    @Test
    public void aliasesAreShortUniqueAndStable() throws Exception {
        KPIColumnDesc[] descs = {desc("CELL", LONG), desc("CELL", LONG + " again"), desc("BSC", LONG),
            desc("CELL", "Date"), desc("CELL", "Busy hour"), desc("CELL", "3G calls")};
        FieldNameMangler m = new FieldNameMangler(persister, true, false, false);
        m.clear("CELL_DBH_V");
        m.generateKPIColumnAliases(descs, "CELL_DBH_V");
        m.save("CELL_DBH_V");
        Set seen = new HashSet();
        for (int i = 0; i < descs.length; i++) {
            String alias = descs[i].getAlias();
            assertTrue(alias, alias.length() <= 30 && alias.matches("[A-Z][A-Z0-9_]*"));
            assertTrue(alias, seen.add(alias));
        }
        assertFalse(seen.contains("DATE"));
        assertFalse(seen.contains("BUSY_HOUR"));

        // another mangler reads the saved aliases; a new field gets a free one
        FieldNameMangler other = new FieldNameMangler(persister, true, false, false);
        KPIColumnDesc again = desc("BSC", LONG);
        KPIColumnDesc added = desc("CELL", LONG + " too");
        other.getColumnAliases(new KPIColumnDesc[] {added, again}, "CELL_DBH_V");
        assertEquals(descs[2].getAlias(), again.getAlias());
        assertFalse(seen.contains(added.getAlias()));

        // regenerating a cleared context keeps the aliases of the fields still there
        other.clear("CELL_DBH_V");
        KPIColumnDesc[] fewer = {desc("CELL", LONG + " again"), desc("CELL", LONG)};
        other.generateKPIColumnAliases(fewer, "CELL_DBH_V");
        assertEquals(descs[1].getAlias(), fewer[0].getAlias());
        assertEquals(descs[0].getAlias(), fewer[1].getAlias());
        assertEquals(2, other.getCurrentMappings("CELL_DBH_V").size());
    }

    @Test
    public void mangledNamesAreUniquePerContext() throws Exception {
        Mangler m = new Mangler(new DefaultSmasher(true, false), true, false, false);
        m.load("GLOBAL", persister);
        String a = m.mangle("GLOBAL", "Daily busy hour of region north", 24);
        String b = m.mangle("GLOBAL", "Daily busy hour of region south", 24);
        assertTrue(a.length() <= 24 && b.length() <= 24 && !a.equals(b));
        assertEquals(a, m.mangle("GLOBAL", "Daily busy hour of region north", 24));
        m.saveUpdates(persister);
        Mangler reloaded = new Mangler(true, false, false);
        reloaded.load("GLOBAL", persister);
        assertEquals(b, reloaded.mangle("GLOBAL", "Daily busy hour of region south", 24));
    }
}
