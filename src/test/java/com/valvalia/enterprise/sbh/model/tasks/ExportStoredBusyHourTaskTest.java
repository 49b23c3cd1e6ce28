/*
 * Exports the busy hours and values of CELL_TCH_BH to CSV and compares each file with lines
 * rebuilt from the tables. Class setup runs the calculation once on a shared database. It then
 * adds a daily busy hour at the midnight that ends the loaded range, which tests the range bounds.
 * Every test exports through a fresh task into a temporary file or folder. expected() builds the
 * same lines from EXPECTED: an empty line, the entity, a header, then one row per busy hour. The
 * tests share the database and only read it.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.valvalia.enterprise.sbh.SBHSession;
import com.valvalia.enterprise.sbh.SampleDatabase;
import com.valvalia.enterprise.sbh.util.FileUtil;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Busy hours and values of CELL_TCH_BH (run on the sample traffic of 2026-11-02..04) exported as CSV. */
public class ExportStoredBusyHourTaskTest {

	/** What the export must hold: busy hours with the values at them, by day (newest first; one week and month here). */
	private static final String EXPECTED = "SELECT b.bh_key, b.bh_rank, TO_CHAR(b.bh_busy_hour, 'YYYY-MM-DD HH24:MI:SS'),"
		+ " b.bh_value, v.C_TCH_ATT, v.C_TCH_DROP FROM sbh_busy_hour_%s b LEFT JOIN CELL_%s v ON v.instance_id = b.bh_nc_id"
		+ " AND v.tstamp = b.bh_busy_hour WHERE b.bh_busy_hour >= ? AND b.bh_busy_hour < ?"
		+ " ORDER BY %s b.bh_key, b.bh_rank";
	/**
	 * The export range is half open: FROM included, TO excluded.
	 */
	private static final Timestamp FROM = Timestamp.valueOf("2026-11-03 00:00:00");
	private static final Timestamp TO = Timestamp.valueOf("2026-11-05 00:00:00");

	/**
	 * Shared by all tests, opened before the first and closed after the last.
	 */
	private static Connection conn;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void runBusyHours() throws Exception {
		conn = SampleDatabase.connect(SampleDatabase.create("export"));
		PreparedStatement ps = conn.prepareStatement("INSERT INTO da_loaded_tables VALUES (1, 2, 'Key', ?, ?, ?, 30)");
		ps.setTimestamp(1, Timestamp.valueOf("2026-11-02 00:00:00"));
		ps.setTimestamp(2, TO);
		ps.setTimestamp(3, Timestamp.valueOf("2026-11-05 01:00:00"));
		ps.executeUpdate();
		SBHSession session = task("daily").getSBHSession();
		session.createSBH(1, FileUtil.fileToString(System.getProperty("virtuo.home") + "/examples/busyhours.xml"), "x");
		session.setSystemProperty("test.now", "01-12-2026-00-00");
		session.runSBH("CELL_TCH_BH", null);
		// Cleared so the fixed now does not carry into other tests.
		System.clearProperty("test.now");
		// a busy hour at midnight belongs to the day it starts
		ps = conn.prepareStatement("INSERT INTO sbh_busy_hour_daily SELECT sbh_id, 2, 203, 11, 'CELL11', 1, ?, 1 FROM"
			+ " sbh_definition WHERE sbh_name = 'CELL_TCH_BH'");
		// Bound to TO, the midnight after the loaded days, so it lies just outside the FROM to TO
		// range.
		ps.setTimestamp(1, TO);
		ps.executeUpdate();
	}

	@AfterClass
	public static void close() throws Exception {
		conn.close();
	}

	private static ExportStoredBusyHourTask task(String scope) {
		ExportStoredBusyHourTask t = new ExportStoredBusyHourTask();
		t.setProject(new Project());
		t.setJndiURL("localhost:1099");
		// The expected lines carry the attempts and drops at each busy hour, which is what this
		// mode exports.
		t.setMode(ExportStoredBusyHourTask.MODE_VALUE);
		t.setScope(scope);
		return t;
	}

	private static List expected(String scope, String table, Timestamp from, Timestamp to) throws Exception {
		// The daily export lists the newest day first, then key and rank; weekly and monthly order
		// by key and rank only.
		PreparedStatement ps = conn.prepareStatement(String.format(EXPECTED, scope, table,
			"daily".equals(scope) ? "TRUNC(b.bh_busy_hour) DESC," : ""));
		ps.setTimestamp(1, from);
		ps.setTimestamp(2, to);
		ResultSet rs = ps.executeQuery();
		// The three lines each file starts with, before any busy hour row.
		List lines = new ArrayList(Arrays.asList(new String[] {"", "CELL",
			"CELL,RANK,BUSY_HOUR,BUSY_VALUE,TCH_ATTEMPTS,TCH_DROPS"}));
		while (rs.next()) {
			// The LEFT JOIN keeps busy hours that have no value row; append writes their value
			// columns as "null".
			StringBuilder line = new StringBuilder(rs.getString(1));
			for (int i = 2; i <= 6; i++) {
				line.append(',').append(rs.getString(i));
			}
			lines.add(line.toString());
		}
		ps.close();
		return lines;
	}

	private List export(String scope, String startDate, String endDate) throws Exception {
		File file = folder.newFile();
		ExportStoredBusyHourTask t = task(scope);
		t.setSearchKey("CELL_TCH_BH");
		t.setFileName(file.getPath());
		t.setStartDate(startDate);
		t.setEndDate(endDate);
		t.execute();
		// String.split drops trailing empty strings, so a final newline in the file adds no line.
		return Arrays.asList(FileUtil.fileToString(file.getPath()).split("\n"));
	}

	@Test
	public void exportsBusyHoursWithTheirValues() throws Exception {
		Timestamp all = Timestamp.valueOf("2026-01-01 00:00:00");
		Timestamp end = Timestamp.valueOf("2027-01-01 00:00:00");
		List daily = expected("daily", "DBH", all, end);
		// 3 header lines plus 30 calculated rows plus the midnight row.
		assertEquals(3 + 31, daily.size());
		assertEquals(daily, export("daily", null, null));
		// The oldest day comes last, since days descend.
		assertEquals("CELL22,2,2026-11-02 12:00:00,33.13,994,8", daily.get(daily.size() - 1));
		assertEquals(expected("weekly", "WBH", all, end), export("weekly", null, null));
		List monthly = expected("monthly", "MBH", all, end);
		assertEquals(3 + 10, monthly.size());
		assertEquals(monthly, export("monthly", null, null));

		// 3 and 4 November, without the busy hour at midnight of the 5th
		List range = expected("daily", "DBH", FROM, TO);
		// Two days of 5 cells times 2 ranks; the end date's whole day is exported, but not the
		// midnight that follows it.
		assertEquals(3 + 20, range.size());
		assertEquals(range, export("daily", "03/11/26", "04/11/26"));
	}

	@Test
	public void exportsOneFilePerDefinitionToADirectory() throws Exception {
		ExportStoredBusyHourTask t = task("weekly");
		// "%" matches every definition, and a directory gets one file per definition named after
		// it.
		t.setSearchKey("%");
		t.setDirName(folder.getRoot().getPath());
		t.execute();
		String[] files = folder.getRoot().list();
		// Sorted because File.list gives no fixed order.
		Arrays.sort(files);
		assertEquals(Arrays.asList(new String[] {"BSC_TCH_BH.csv", "CELL_TCH_BH.csv"}), Arrays.asList(files));
		assertEquals(expected("weekly", "WBH", FROM, TO),
			Arrays.asList(FileUtil.fileToString(folder.getRoot().getPath() + "/CELL_TCH_BH.csv").split("\n")));
		// Compared whole without splitting, because split would drop the trailing empty line.
		assertEquals("\nBSC\n\n", FileUtil.fileToString(folder.getRoot().getPath() + "/BSC_TCH_BH.csv"));
	}

	@Test
	public void refusesAnInvalidScope() throws Exception {
		ExportStoredBusyHourTask t = task("hourly");
		t.setFileName(folder.newFile().getPath());
		try {
			t.execute();
			fail("hourly exported");
		} catch (BuildException e) {
			// Any scope other than daily, weekly or monthly fails the build with this message.
			assertEquals("Invalid scope: use daily, weekly or monthly.", e.getMessage());
		}
	}
}
