/*
 * Exercises SBHDefinitionDAO in one ordered scenario on a fresh in-memory H2 database in Oracle
 * mode. The steps are create, select by LIKE pattern, read and update of the last-run definition,
 * update, history read with the definition, and a delete that takes history and busy hours with
 * it. Each step relies on rows that earlier steps left, so the steps cannot be reordered or split
 * into separate tests without rebuilding that state.
 */
package com.valvalia.enterprise.sbh.model.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import com.valvalia.util.uuid.impl.UpdateService;

import oracle.jdbc.pool.OracleDataSource;

import org.junit.Test;

/** Definitions stored in and read back from the database stand-in through SBHDefinitionDAO. */
public class SBHDefinitionDAOTest {

	private static final String NAME = "Cell busy hour";

	/**
	 * Reads the single COUNT(*) row. The table name is concatenated into the SQL, so only fixed
	 * names from this test are passed.
	 */
	private static int count(Statement st, String table) throws Exception {
		ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void createSelectLastRunAndDelete() throws Exception {
		OracleDataSource ds = new OracleDataSource();
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its connections close,
		// which is why the schema is dropped before it is created.
		ds.setURL("jdbc:h2:mem:sbhdefinitiondao;MODE=Oracle;DB_CLOSE_DELAY=-1");
		Connection conn = ds.getConnection();
		UpdateService schema = new UpdateService(conn);
		// Dropping first replaces any schema an earlier run in the same JVM left behind.
		schema.dropSBHSchema();
		schema.createSBHSchema();
		schema.applySBHConstraints();

		SBHDefinitionDAO dao = new SBHDefinitionDAO(conn);
		SBHDTO dto = new SBHDTO();
		dto.setSbhName(NAME);
		dto.setUserID(7);
		dto.setSbhDefinition("<busy-hour-definition-list><busy-hour-definition name=\"" + NAME
			+ "\"/></busy-hour-definition-list>");
		dao.createSBHDefinition(dto, conn);

		// Cell% is a LIKE pattern that matches NAME by its prefix.
		List found = dao.selectSBHDefinitions("Cell%", conn);
		assertEquals(1, found.size());
		SBHDTO read = (SBHDTO) found.get(0);
		assertEquals(NAME, read.getSbhName());
		assertEquals(7, read.getUserID());
		assertEquals(dto.getSbhDefinition(), read.getSbhDefinition());
		assertNotNull(read.getLastUpdated());
		// The database generates the id; the raw inserts below need it to attach history and
		// busy-hour rows to this definition.
		int id = read.getSbhID();
		assertTrue(id > 0);

		// Before any update, the last-run definition reads as an empty string, not null.
		assertEquals("", dao.getLastRunDef(NAME, conn));
		dao.updateLastRunDef(NAME, "<busy-hour-definition-list/>", conn);
		assertEquals("<busy-hour-definition-list/>", dao.getLastRunDef(NAME, conn));

		dto.setSbhDefinition("<busy-hour-definition-list>v2</busy-hour-definition-list>");
		dao.updateSBHDefinition(dto, conn);
		assertEquals(dto.getSbhDefinition(), ((SBHDTO) dao.selectSBHDefinitions(NAME, conn).get(0)).getSbhDefinition());

		// history is read with the definition; deleting the definition removes history and busy hours
		Statement st = conn.createStatement();
		// Plain SQL puts in the rows that the DAO is only tested for reading; the history row with
		// run type 0 comes back as the daily status.
		st.execute("INSERT INTO sbh_history (sbh_id, sbh_run_type, last_run_secs, last_run_result, last_run_text)"
			+ " VALUES (" + id + ", 0, 12, 1, 'done')");
		st.execute("INSERT INTO sbh_busy_hour_daily VALUES (" + id + ", 2, 201, 11, 'CELL11', 1,"
			+ " TIMESTAMP '2026-12-01 10:00:00', 1021)");
		SBHStatusDTO daily = ((SBHDTO) dao.selectSBHDefinitions(NAME, conn).get(0)).getDailyStatus();
		assertEquals("done", daily.getResultTxt());
		assertEquals(12, daily.getLastRunSecs());

		// Returns the number of definitions removed, 1 here. The counts that follow show that the
		// history and daily busy-hour rows went with it.
		assertEquals(1, dao.deleteSBHDefinition("Cell%", conn));
		assertEquals(0, dao.selectSBHDefinitions("%", conn).size());
		assertEquals(0, count(st, "sbh_history"));
		assertEquals(0, count(st, "sbh_busy_hour_daily"));
		conn.close();
	}
}
