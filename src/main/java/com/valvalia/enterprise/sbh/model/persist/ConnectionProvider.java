/*
 * Hands out and takes back JDBC connections in one of two modes, chosen once when the class loads.
 * If the system property com.valvalia.test.sbh.db.url is non-empty, connections are opened
 * straight to that Oracle URL with the matching username and password properties. Otherwise they
 * come from the platform data source helpers and are closed through WmSqlUtil. releaseConnection
 * follows the same mode, so it is the matching close for either get method.
 */
package com.valvalia.enterprise.sbh.model.persist;

import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.util.WmSqlUtil;
import com.watchmark.prospect.datasources.WmDataSourceUtil;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;

/**
 * Acquires and releases db connections. Handles the case where connections
 * are acquired from an app server or directly from a test database.
 *
 */

public class ConnectionProvider {


	
	/**
	 * In server mode this borrows from the data source named alarmDs. In test mode the two get
	 * methods behave the same.
	 */
	public static Connection getNewConnection() throws LocalizedException {
		Connection connection = null;
		if (runningInServer)
			connection = WmDataSourceUtil.getConnection("alarmDs");
		else {
			try {
			final OracleDataSource ods = new OracleDataSource();
			String url = System.getProperty("com.valvalia.test.sbh.db.url");
			String userName = System.getProperty("com.valvalia.test.sbh.db.username");
			String password = System.getProperty("com.valvalia.test.sbh.db.password");

			ods.setURL(url);
			ods.setUser(userName);
			ods.setPassword(password);

			connection = ods.getConnection();
			// Test connections do not auto-commit, so the caller has to commit or roll back before
			// release.
			connection.setAutoCommit(false);
			}
			catch (SQLException e) {
				e.printStackTrace();
				throw new LocalizedException(e.getMessage());
			}

		}
			
		return connection;
		
	}
	/**
	 * This differs from getNewConnection only in server mode, where it asks
	 * WmDataSourceUtil.getNewConnection rather than for the alarmDs source.
	 */
	public static Connection getDirectConnection() throws LocalizedException {
		Connection connection = null;
		if (runningInServer)
			connection = WmDataSourceUtil.getNewConnection();
		else {
			try {
			final OracleDataSource ods = new OracleDataSource();
			String url = System.getProperty("com.valvalia.test.sbh.db.url");
			String userName = System.getProperty("com.valvalia.test.sbh.db.username");
			String password = System.getProperty("com.valvalia.test.sbh.db.password");

			ods.setURL(url);
			ods.setUser(userName);
			ods.setPassword(password);

			connection = ods.getConnection();
			connection.setAutoCommit(false);
			}
			catch (SQLException e) {
				e.printStackTrace();
				throw new LocalizedException(e.getMessage());
			}

		}
			
		return connection;
		
	}
	/**
	 * In test mode a null connection is skipped, and a close failure is printed and swallowed
	 * rather than thrown.
	 */
	public static void releaseConnection(Connection conn) {
		if (runningInServer)
			WmSqlUtil.closeConnection(conn);
		else {
			try {
			if (conn != null)
				conn.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
				
		}
		
	}

	private static boolean runningInServer = true;
static {
	
	// A missing property defaults to the empty string, which keeps server mode.
	String url = System.getProperty("com.valvalia.test.sbh.db.url","");
	if (url.length() > 0)
		runningInServer = false;
	
	
}

}
