/*
 * Starts an H2 TCP server on port 1521 in a temporary folder and points comnitel.env.HOSTNAME at
 * localhost. It then opens a connection through an OracleDataSource and fills the database from a
 * sample script. Next it runs PopulateLoadedData.update for the day 2026-11-03 on column C_TCH_ATT
 * of CELL_TAB. Finally it checks the da_loaded_tables row that update wrote, and that only that
 * day's column sum was scaled.
 */
package com.valvalia.enterprise.sbh.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;

import oracle.jdbc.pool.OracleDataSource;

import org.h2.tools.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PopulateLoadedData against the database server named by comnitel.env.HOSTNAME (port 1521, vtdb). */
public class PopulateLoadedDataTest {

	/**
	 * Gives each test a fresh directory to use as the server's base directory, so databases
	 * created through -ifNotExists start empty on every run.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The day is spliced into a DATE literal, so it must be in yyyy-MM-dd form. When no row
	 * matches, SUM is NULL and getLong returns 0.
	 */
	private static long sum(Statement st, String day) throws Exception {
		ResultSet rs = st.executeQuery("SELECT SUM(C_TCH_ATT) FROM CELL_TAB WHERE TRUNC(tstamp) = DATE '" + day + "'");
		rs.next();
		return rs.getLong(1);
	}

	@Test
	public void recordsTheLoadAndScalesTheColumns() throws Exception {
		// port 1521 must be free: this test runs its own database server there
		Server server = Server.createTcpServer(new String[] {"-tcp", "-tcpPort", "1521", "-ifNotExists",
			"-baseDir", folder.getRoot().getAbsolutePath()}).start();
		// Keeps the previous value so the finally block can restore it for later tests in the same
		// JVM.
		String oldHost = System.getProperty("comnitel.env.HOSTNAME");
		System.setProperty("comnitel.env.HOSTNAME", "localhost");
		try {
			OracleDataSource ds = new OracleDataSource();
			ds.setURL("jdbc:oracle:thin:@localhost:1521:vtdb");
			Connection conn = ds.getConnection();
			Statement st = conn.createStatement();
			st.execute("RUNSCRIPT FROM 'classpath:oracle/sample-techpack.sql'");
			// These sums are the baseline taken before update, for the two days compared at the
			// end.
			long day1 = sum(st, "2026-11-02");
			long day2 = sum(st, "2026-11-03");

			PopulateLoadedData loader = new PopulateLoadedData();
			loader.setTableName("CELL_TAB");
			loader.setColumns(Collections.singletonList("C_TCH_ATT"));
			loader.setDataStart(Timestamp.valueOf("2026-11-03 00:00:00"));
			loader.setDataEnd(Timestamp.valueOf("2026-11-04 00:00:00"));
			loader.setLoadedTime(Timestamp.valueOf("2026-11-04 01:30:00"));
			loader.update();

			// Only the first row is read; the assertTrue makes the test fail when update wrote no
			// row at all.
			ResultSet rs = st.executeQuery("SELECT table_id, entity_id, key_name, data_start, data_end, loaded_time,"
				+ " granularity FROM da_loaded_tables");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals(2, rs.getInt(2));
			assertEquals("Key", rs.getString(3));
			assertEquals(Timestamp.valueOf("2026-11-03 00:00:00"), rs.getTimestamp(4));
			assertEquals(Timestamp.valueOf("2026-11-04 00:00:00"), rs.getTimestamp(5));
			assertEquals(Timestamp.valueOf("2026-11-04 01:30:00"), rs.getTimestamp(6));
			assertEquals(30, rs.getInt(7));
			// The day before dataStart must be unchanged, while the loaded day is multiplied by
			// ten. For example, a baseline of 7 must become 70.
			assertEquals(day1, sum(st, "2026-11-02"));
			assertEquals(day2 * 10, sum(st, "2026-11-03"));
			conn.close();
		} finally {
			// System.setProperty throws NullPointerException on a null value, so a property that
			// was absent has to be cleared instead.
			if (oldHost == null) {
				System.clearProperty("comnitel.env.HOSTNAME");
			} else {
				System.setProperty("comnitel.env.HOSTNAME", oldHost);
			}
			// Stopping the server in finally frees port 1521 even when an assertion fails.
			server.stop();
		}
	}
}
