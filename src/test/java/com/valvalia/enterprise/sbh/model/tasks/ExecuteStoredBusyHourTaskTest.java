/*
 * Runs the stored busy hour calculation on sample traffic and checks its stored rows against the
 * same data ranked again in SQL. Each test gets its own sample database and records the traffic
 * table as loaded over three days. It then creates the example definitions through a session taken
 * from a task, before any run. The helpers bind parameters by position and flatten results into
 * strings, so each check compares whole rows at once. MATCHED counts the stored rows that agree
 * with RANKED on key, hour, rank and value. When that count equals the definition's row count,
 * every stored row is the recomputed one.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;

import com.valvalia.enterprise.sbh.SBHSession;
import com.valvalia.enterprise.sbh.SampleDatabase;
import com.valvalia.enterprise.sbh.service.SBHSorterFactory;
import com.valvalia.enterprise.sbh.util.FileUtil;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.watchmark.common.exception.LocalizedException;

import org.apache.tools.ant.Project;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Busy hours of the sample traffic (loaded 2026-11-02..04) computed by the execute task and the session bean. */
public class ExecuteStoredBusyHourTaskTest {

	/** Busy hours ranked from the traffic rows: per instance and day (or per BSC), by the sum of C_TCH_TRAF. */
	private static final String RANKED = "SELECT k, tstamp, traf, ROW_NUMBER() OVER (PARTITION BY k, TRUNC(tstamp)"
		+ " ORDER BY traf %1$s) rk FROM (SELECT %2$s k, tstamp, SUM(C_TCH_TRAF) traf FROM CELL_TAB t, NC_CELL c"
		+ " WHERE c.nc_id = t.instance_id GROUP BY %2$s, tstamp)";
	/**
	 * The format takes the ranking order (DESC for a max determiner, ASC for min) and the key
	 * column (CELL_NAME or BSC_NAME); the one parameter is the definition name; bh_value must
	 * equal the summed traffic exactly.
	 */
	private static final String MATCHED = "SELECT COUNT(*) FROM (" + RANKED + ") r, sbh_busy_hour_daily b, sbh_definition d"
		+ " WHERE d.sbh_name = ? AND b.sbh_id = d.sbh_id AND b.bh_key = r.k AND b.bh_busy_hour = r.tstamp"
		+ " AND b.bh_rank = r.rk AND b.bh_value = r.traf";

	/**
	 * DISTINCT collapses all history rows, so a single result row means every row agrees on result
	 * and both run times.
	 */
	private static final String RUNS = "SELECT DISTINCT last_run_result, last_run, last_success_run FROM sbh_history";

	private Connection conn;
	private SBHSession session;

	@Before
	public void setUp() throws Exception {
		// The name carries System.nanoTime so no two tests share a database.
		conn = SampleDatabase.connect(SampleDatabase.create("execute" + System.nanoTime()));
		// The loaded range ends at midnight after the third day; the daily history later reports
		// its last_avail one second before that end.
		update("INSERT INTO da_loaded_tables VALUES (1, 2, 'Key', ?, ?, ?, 30)", Timestamp.valueOf("2026-11-02 00:00:00"),
			Timestamp.valueOf("2026-11-05 00:00:00"), Timestamp.valueOf("2026-11-05 01:00:00"));
		session = task().getSBHSession();
		session.createSBH(1, FileUtil.fileToString(System.getProperty("virtuo.home") + "/examples/busyhours.xml"), "x");
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("test.now");
		System.clearProperty("test.sbh.loadlatedata");
		conn.close();
	}

	/**
	 * Binds params[i] to placeholder i + 1, since JDBC placeholders count from 1.
	 */
	private PreparedStatement prepare(String sql, Object[] params) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	private void update(String sql, Object... params) throws Exception {
		prepare(sql, params).executeUpdate();
	}

	/** The rows found, columns joined by ',' and rows by ';'. */
	private String query(String sql, Object... params) throws Exception {
		ResultSet rs = prepare(sql, params).executeQuery();
		StringBuilder b = new StringBuilder();
		while (rs.next()) {
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				// The first column of the first row gets no separator, the first column of each
				// later row gets ';', others ','; rows (a,b),(c,d) give "a,b;c,d", a SQL null
				// appends "null" and no rows give "".
				b.append(i > 1 ? "," : b.length() > 0 ? ";" : "").append(rs.getString(i));
			}
		}
		return b.toString();
	}

	/**
	 * The table name is concatenated into the SQL, and the join through sbh_id keeps only rows of
	 * the named definition.
	 */
	private String count(String table, String sbh) throws Exception {
		return query("SELECT COUNT(*) FROM " + table + " b, sbh_definition d WHERE d.sbh_id = b.sbh_id AND d.sbh_name = ?",
			sbh);
	}

	/**
	 * An Ant task needs a Project before it runs; each call builds a new task.
	 */
	private static ExecuteStoredBusyHourTask task() {
		ExecuteStoredBusyHourTask t = new ExecuteStoredBusyHourTask();
		t.setProject(new Project());
		t.setJndiURL("localhost:1099");
		return t;
	}

	/**
	 * now is given as day-month-year-hour-minute and the range dates as day/month/two-digit year;
	 * null for both leaves the range to the task.
	 */
	private void execute(String now, String startDate, String endDate) {
		ExecuteStoredBusyHourTask t = task();
		t.setSearchKey("CELL_TCH_BH");
		t.setNow(now);
		t.setTestLateData("");
		t.setStartDate(startDate);
		t.setEndDate(endDate);
		t.execute();
	}

	@Test
	public void computesBusyHoursValuesAndHistoryAndRunsAgain() throws Exception {
		execute("01-12-2026-00-00", null, null);

		// the two hours of highest traffic per cell and day, e.g. CELL11 on 2 Nov at 10:00 (1021 attempts / 30)
		assertEquals("30", count("sbh_busy_hour_daily", "CELL_TCH_BH"));
		// 30 rows is 5 cells times 3 days times 2 ranks, and all 30 match the recomputed ranking.
		assertEquals("30", query(String.format(MATCHED, "DESC", "c.CELL_NAME"), "CELL_TCH_BH"));
		// TRUNC limits the match to the day of the bound midnight timestamp.
		String rank1 = "SELECT bh_busy_hour, bh_value FROM sbh_busy_hour_daily WHERE bh_key = ? AND bh_rank = 1"
			+ " AND TRUNC(bh_busy_hour) = ?";
		assertEquals("2026-11-02 10:00:00,34.03", query(rank1, "CELL11", Timestamp.valueOf("2026-11-02 00:00:00")));
		assertEquals("2026-11-04 17:00:00,34.63", query(rank1, "CELL22", Timestamp.valueOf("2026-11-04 00:00:00")));
		// the values at those hours; the week's and the month's best two of the daily busy hours
		String values = "SELECT COUNT(*) FROM %s b, CELL_%s v, CELL_TAB t WHERE v.instance_id = b.bh_nc_id"
			+ " AND v.tstamp = b.bh_busy_hour AND t.instance_id = b.bh_nc_id AND t.tstamp = b.bh_busy_hour"
			+ " AND v.C_TCH_ATT = t.C_TCH_ATT AND v.C_TCH_DROP = t.C_TCH_DROP";
		// Each busy hour must find a value row and a traffic row at the same instance and hour
		// with equal attempts and drops, so the stored values are the traffic at that hour; 10
		// weekly and monthly rows are 5 cells times 2 ranks.
		assertEquals("30", query(String.format(values, "sbh_busy_hour_daily", "DBH")));
		assertEquals("10", query(String.format(values, "sbh_busy_hour_weekly", "WBH")));
		assertEquals("10", query(String.format(values, "sbh_busy_hour_monthly", "MBH")));
		// Ordered by rank, so the higher of the two weekly values comes first.
		assertEquals("2026-11-04 16:00:00,34.23;2026-11-03 13:00:00,34.13", query("SELECT bh_busy_hour, bh_value"
			+ " FROM sbh_busy_hour_weekly WHERE bh_key = 'CELL11' ORDER BY bh_rank"));
		// Result 1 with last run and last success both at the given now.
		assertEquals("1,2026-12-01 00:00:00,2026-12-01 00:00:00", query(RUNS));
		// The run type 0 row spans the loaded days, and the type 2 row spans the whole calendar
		// month.
		assertEquals("2026-11-02 00:00:00,2026-11-04 23:59:59;2026-11-01 00:00:00,2026-11-30 23:59:59", query(
			"SELECT first_avail, last_avail FROM sbh_history WHERE sbh_run_type IN (0, 2) ORDER BY sbh_run_type"));

		// nothing new loaded: the second run is recorded, not required
		execute("02-12-2026-00-00", null, null);
		// Result drops to 0 and last_run moves to the new now, while last_success_run keeps the
		// first run's time; the count staying 30 shows nothing was added twice.
		assertEquals("0,2026-12-02 00:00:00,2026-12-01 00:00:00", query(RUNS));
		assertEquals("30", count("sbh_busy_hour_daily", "CELL_TCH_BH"));
	}

	@Test
	public void runsOnlyTheGivenRangeBetweenFirstRequiredAndToday() throws Exception {
		// A one-day range yields 10 rows, 5 cells times 2 ranks, all on that day.
		execute("01-12-2026-00-00", "03/11/26", "03/11/26");
		assertEquals("2026-11-03 00:00:00,10", query("SELECT TRUNC(bh_busy_hour), COUNT(*) FROM sbh_busy_hour_daily"
			+ " GROUP BY TRUNC(bh_busy_hour)"));

		// a range starting before the first required day (1 Nov) or ending after today is not run
		update("DELETE FROM sbh_busy_hour_daily");
		// Starts one day before the first required day, so nothing is stored.
		execute("01-12-2026-00-00", "31/10/26", "03/11/26");
		assertEquals("0", count("sbh_busy_hour_daily", "CELL_TCH_BH"));
		// Ends after the given now, so nothing is stored either.
		execute("01-12-2026-00-00", "01/11/26", "31/12/2099");
		assertEquals("0", count("sbh_busy_hour_daily", "CELL_TCH_BH"));
		// After the refused runs every history row holds result 0.
		assertEquals("0", query("SELECT DISTINCT last_run_result FROM sbh_history"));
	}

	@Test
	public void runsAllByFocalEntity() throws Exception {
		// The format takes name, determiner field, determiner type and first required date; each
		// definition keeps one rank.
		String def = "<busy-hour-definition><name>%s</name><focal-entity>CELL</focal-entity><busy-hour-determiner>"
			+ "<entity>CELL</entity><field-name>%s</field-name></busy-hour-determiner><determiner-type>%s"
			+ "</determiner-type><busy-hour-attributes><rank-count>1</rank-count><first-required>%s</first-required>"
			+ "</busy-hour-attributes></busy-hour-definition>";
		session.createSBH(1, "<busy-hour-definition-list>"
			+ String.format(def, "CELL_MIN_BH", "TCH_TRAFFIC", "min", "2026-11-01")
			+ String.format(def, "CELL_RATE_BH", "TCH_DROP_RATE", "max", "2026-11-01")
			+ String.format(def, "CELL_LATER_BH", "TCH_TRAFFIC", "max", "2099-01-01")
			+ String.format(def, "CELL */ MAX BH", "TCH_TRAFFIC", "max", "2026-11-01")
			+ "</busy-hour-definition-list>", "y");
		BusyHourDefinitionList all = session.listSBH(1, "%");
		// Two focal entities; CELL holds the example's CELL_TCH_BH plus the four added here.
		HashMap groups = SBHSorterFactory.getSorter().groupSBHs(all);
		assertEquals(2, groups.size());
		assertEquals(5, ((BusyHourDefinitionList) groups.get("CELL")).getBusyHourDefinitionCount());
		assertEquals("BSC_TCH_BH", ((BusyHourDefinitionList) groups.get("BSC")).getBusyHourDefinition(0).getName());

		// Without a search key runSBH runs every definition, under this now.
		session.setSystemProperty("test.now", "01-12-2026-00-00");
		session.runSBH();

		assertEquals("30", count("sbh_busy_hour_daily", "CELL_TCH_BH"));
		// per BSC: the hour whose traffic summed over the BSC's cells is highest, with its cells' drops added up
		assertEquals("6", count("sbh_busy_hour_daily", "BSC_TCH_BH"));
		assertEquals("6", query(String.format(MATCHED, "DESC", "c.BSC_NAME"), "BSC_TCH_BH"));
		assertEquals("6", query("SELECT COUNT(*) FROM BSC_DBH v WHERE C_TCH_DROP = (SELECT SUM(C_TCH_DROP)"
			+ " FROM CELL_TAB t, NC_CELL c WHERE c.nc_id = t.instance_id AND c.BSC_NAME = v.BSC_NAME"
			+ " AND t.tstamp = v.tstamp)"));
		// the hour of least traffic
		assertEquals("15", count("sbh_busy_hour_daily", "CELL_MIN_BH"));
		// One rank per cell and day gives 5 times 3 rows, ranked in ascending order.
		assertEquals("15", query(String.format(MATCHED, "ASC", "c.CELL_NAME"), "CELL_MIN_BH"));
		// a name that closes an SQL comment, as the statements carry it in one
		assertEquals("15", query(String.format(MATCHED, "DESC", "c.CELL_NAME"), "CELL */ MAX BH"));
		// One weekly row per cell.
		assertEquals("5", count("sbh_busy_hour_weekly", "CELL */ MAX BH"));
		// a calculated determiner goes to the report engine, which finds no data
		assertEquals("0", count("sbh_busy_hour_daily", "CELL_RATE_BH"));
		// The run still records result 1 though it stores no rows.
		assertEquals("1", query("SELECT DISTINCT last_run_result FROM sbh_history h, sbh_definition d"
			+ " WHERE d.sbh_id = h.sbh_id AND d.sbh_name = ?", "CELL_RATE_BH"));
		// not required before its first required date
		assertEquals("0", count("sbh_history", "CELL_LATER_BH"));
	}

	@Test
	public void runWithoutTheSchemaFails() throws Exception {
		// Points the data source at a database holding none of the SBH tables, so both runs below
		// must throw.
		System.setProperty("alarmDs.url", "jdbc:h2:mem:execute_noschema;MODE=Oracle;DB_CLOSE_DELAY=-1");
		try {
			session.runSBH("CELL_TCH_BH", null);
			fail("run of CELL_TCH_BH without the SBH tables");
		} catch (LocalizedException e) {
			// Only the text before the first colon is compared, so any detail after it is ignored.
			assertEquals("Failed to find the stored busy hours matching CELL_TCH_BH", e.getMessage().split(":")[0]);
		}
		try {
			session.runSBH();
			fail("run of all without the SBH tables");
		} catch (LocalizedException e) {
			// A run of all definitions searches with "%".
			assertEquals("Failed to find the stored busy hours matching %", e.getMessage().split(":")[0]);
		}
	}
}
