package com.valvalia.enterprise.sbh;

import java.sql.Connection;
import java.sql.SQLException;

import com.valvalia.enterprise.sbh.model.tasks.UpdateUUIDsBusyHourTask;

import oracle.jdbc.pool.OracleDataSource;

/**
 * Test helper: a new in-memory database with the sample techpack, uuids and the SBH schema,
 * made the application server's data source (alarmDs.url).
 */
public class SampleDatabase {

	/** Creates the database <code>name</code> and returns its URL. */
	public static String create(String name) throws Exception {
		String url = "jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
		Connection conn = connect(url);
		conn.createStatement().execute("RUNSCRIPT FROM 'classpath:oracle/sample-techpack.sql'");
		conn.close();
		UpdateUUIDsBusyHourTask task = new UpdateUUIDsBusyHourTask();
		task.setDbConnection(url);
		task.updateUUIDs(true);
		System.setProperty("alarmDs.url", url);
		return url;
	}

	public static Connection connect(String url) throws SQLException {
		OracleDataSource ds = new OracleDataSource();
		ds.setURL(url);
		return ds.getConnection();
	}
}
