package com.valvalia.enterprise.sbh.model.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import oracle.jdbc.pool.OracleDataSource;

import org.junit.Test;

/** The update-uuids job on a new database holding the sample techpack. */
public class UpdateUUIDsBusyHourTaskTest {

	private static final String URL = "jdbc:h2:mem:updateuuids;MODE=Oracle;DB_CLOSE_DELAY=-1";

	private static String queryString(Statement st, String sql) throws SQLException {
		ResultSet rs = st.executeQuery(sql);
		return rs.next() ? rs.getString(1) : null;
	}

	@Test
	public void createsTheSchemaAndGivesFieldsUuids() throws Exception {
		OracleDataSource ds = new OracleDataSource();
		ds.setURL(URL);
		Connection conn = ds.getConnection();
		Statement st = conn.createStatement();
		st.execute("RUNSCRIPT FROM 'classpath:oracle/sample-techpack.sql'");

		UpdateUUIDsBusyHourTask task = new UpdateUUIDsBusyHourTask();
		task.setDbConnection(URL);
		// the drop rate ('C') and the user defined field ('U') had no uuid; no busy hour field yet
		assertEquals(Arrays.asList(new Integer[] {new Integer(1), new Integer(1), new Integer(0)}),
			task.updateUUIDs(true));
		String uuid = queryString(st, "SELECT uuid FROM vmm_tp_field_mapping WHERE field_id = 204");
		assertTrue(uuid, uuid.matches("[A-Z][A-Z0-9]{29}"));
		assertEquals("2", queryString(st, "SELECT COUNT(*) FROM vmm_tp_field_mapping WHERE field_id IN (204, 301)"));
		assertEquals("1", queryString(st, "SELECT sbh_id_seq.nextval FROM dual"));

		// constraints applied: history needs its definition
		try {
			st.execute("INSERT INTO sbh_history (sbh_id, sbh_run_type) VALUES (99, 0)");
			fail("history without definition accepted");
		} catch (SQLException expected) {
		}

		// a stale busy hour field uuid is brought up to date
		st.execute("INSERT INTO sbh_entity_col_mappings (entity_id, table_name, column_name, field_name, field_uuid, entity_name)"
			+ " VALUES (2, 'CELL_DBH', 'C_TCH_ATT', 'TCH_ATTEMPTS', 'OLD_UUID', 'CELL')");
		assertEquals(Arrays.asList(new Integer[] {new Integer(0), new Integer(0), new Integer(1)}),
			task.updateUUIDs(false));
		assertEquals("C_TCH_ATT", queryString(st, "SELECT field_uuid FROM sbh_entity_col_mappings"));

		// schema=true starts the SBH schema again
		task.updateUUIDs(true);
		assertEquals("0", queryString(st, "SELECT COUNT(*) FROM sbh_entity_col_mappings"));
		conn.close();
	}
}
