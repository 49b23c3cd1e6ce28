package com.watchmark.common.expressions.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmStoredField;
import com.watchmark.common.expressions.WmUDCField;
import com.watchmark.common.expressions.basic.WmExpNamedAttributeNode;
import com.watchmark.common.expressions.basic.WmExpOperatorNode;
import com.watchmark.common.expressions.exception.WmEntityNotFoundException;
import com.watchmark.common.expressions.nc.WmNCField;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The dictionary stand-in over the sample techpack: expression trees, NC paths, rejected rows. */
public class WmProspectDictionaryTest {

    private Connection conn;

    @Before
    public void setUp() throws Exception {
        conn = DriverManager.getConnection("jdbc:h2:mem:dicttest;MODE=Oracle", "sa", "");
        conn.createStatement().execute("RUNSCRIPT FROM 'classpath:oracle/sample-techpack.sql'");
    }

    @After
    public void tearDown() throws Exception {
        conn.close();
    }

    @Test
    public void parsesExpressions() throws Exception {
        WmProspectDictionary d = new WmProspectDictionary(conn);
        WmEntity cell = d.findEntity("CELL");
        WmCalcField peg = d.getKPIField(cell, "TCH_ATTEMPTS");
        WmStoredField stored = (WmStoredField) ((WmExpNamedAttributeNode) peg.getExpression()).getAttribute();
        assertEquals("CELL_TAB", stored.getTable().tableName());
        assertTrue(stored.getTable().isTimeSeries());
        assertEquals("C_TCH_ATT", stored.tableColumn());
        assertEquals(peg, d.getKPIFieldGivenID(cell, "C_TCH_ATT"));
        assertNull(d.getKPIFieldGivenID(d.findEntity("BSC"), "C_TCH_ATT"));

        // 100 * {TCH_DROPS} / {TCH_ATTEMPTS} is ((100 * {TCH_DROPS}) / {TCH_ATTEMPTS})
        WmExpOperatorNode rate = (WmExpOperatorNode) d.getKPIField(cell, "TCH_DROP_RATE").getExpression();
        assertEquals("/", rate.getOperator());
        assertEquals(peg, ((WmExpNamedAttributeNode) rate.getChildren().get(1)).getAttribute());
        assertEquals("*", ((WmExpOperatorNode) rate.getChildren().get(0)).getOperator());
        assertEquals("AVG", d.getKPIField(cell, "TCH_DROP_RATE").aggregationType().time());
        assertTrue(d.getKPIField(cell, "TCH_SUCCESSES") instanceof WmUDCField);
        assertNull(d.getKPIField(cell, "NO_SUCH_FIELD"));
    }

    @Test
    public void walksEntityPaths() throws Exception {
        WmProspectDictionary d = new WmProspectDictionary(conn);
        WmEntity bsc = d.findEntity("BSC");
        WmEntity cell = d.findEntity("CELL");
        WmNCField[] path = d.isEntityAbove(bsc, cell).getPath();
        assertEquals(1, path.length);
        assertEquals("NC_CELL.BSC_NAME", path[0].fieldName());
        assertEquals(cell, path[0].entity());
        assertEquals("NC_CELL", path[0].getTable().tableName());
        assertNull(d.isEntityAbove(cell, bsc));
        assertNull(d.isEntityAbove(cell, cell));
        try {
            d.findEntity("MSC");
            fail();
        } catch (WmEntityNotFoundException e) {
            // expected
        }
    }

    @Test
    public void rejectsBadDictionaries() throws Exception {
        String[] sources = {"{&CELL_TAB.NO_COLUMN}", "{TCH_ATTEMPTS} +", "{LOOP_B} + 1"};
        for (int i = 0; i < sources.length; i++) {
            conn.createStatement().execute("DELETE FROM wmd_dict_field WHERE field_id >= 900");
            conn.createStatement().execute("INSERT INTO wmd_dict_field (field_id, entity_id, field_name, field_type, source)"
                    + " VALUES (900, 2, 'LOOP_A', 'C', '" + sources[i] + "'), (901, 2, 'LOOP_B', 'C', '{LOOP_A} * 2')");
            try {
                new WmProspectDictionary(conn);
                fail(sources[i]);
            } catch (WmDictionaryException e) {
                // expected
            }
        }
    }
}
