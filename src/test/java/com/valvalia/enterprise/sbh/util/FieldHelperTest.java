package com.valvalia.enterprise.sbh.util;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import com.valvalia.enterprise.sbh.SampleDatabase;
import com.valvalia.enterprise.sbh.model.SBHXMLModelHandler;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The busy hour value fields one field helper (as one execution task holds it) finds for definitions in turn. */
public class FieldHelperTest {

	private Connection conn;

	@Before
	public void setUp() throws Exception {
		conn = SampleDatabase.connect(SampleDatabase.create("fieldhelper" + System.nanoTime()));
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	@Test
	public void keepsValueFieldsByEachDefinitionsFocalEntity() throws Exception {
		// a SITE entity beside CELL under BSC: the CELL drops roll up to a BSC, not to a SITE
		conn.createStatement().execute("INSERT INTO wmd_dict_entity (entity_id, entity_name, ent_table, fdn_attr,"
			+ " entity_identifier, parent_entity_id) VALUES (3, 'SITE', 'NC_SITE', 'SITE_NAME', 'SITE', 1)");
		String def = "<busy-hour-definition rollup=\"true\"><name>%s_TCH_BH</name><focal-entity>%1$s</focal-entity>"
			+ "<busy-hour-determiner><entity>CELL</entity><field-name>TCH_TRAFFIC</field-name></busy-hour-determiner>"
			+ "<busy-hour-values><busy-hour-value><entity>CELL</entity><field-name>TCH_DROPS</field-name>"
			+ "</busy-hour-value></busy-hour-values></busy-hour-definition>";
		BusyHourDefinitionList list = (BusyHourDefinitionList) new SBHXMLModelHandler(BusyHourDefinitionList.class)
			.stringToModel("<busy-hour-definition-list>" + String.format(def, "SITE") + String.format(def, "BSC")
				+ "</busy-hour-definition-list>");
		FieldHelper helper = new FieldHelper(conn, new WmProspectDictionary(conn));

		assertEquals(0, helper.getAllBhValueFields(list.getBusyHourDefinition(0)).size());
		assertEquals(1, helper.getAllBhValueFields(list.getBusyHourDefinition(1)).size());
	}
}
