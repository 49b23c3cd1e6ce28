/* Stand-in for the application server's data sources: "alarmDs" is the database named by system property alarmDs.url, reached through the database stand-in. */
package com.watchmark.prospect.datasources;

import com.watchmark.common.exception.LocalizedException;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;

public class WmDataSourceUtil {

    private static final String ALARM_DS = "alarmDs";

    /** @return a connection of the named data source, autocommit off */
    public static Connection getConnection(String dataSourceName) throws LocalizedException {
        if (!ALARM_DS.equals(dataSourceName)) {
            throw new LocalizedException("Unknown data source: " + dataSourceName);
        }
        return open();
    }

    /** @return a new connection to the alarmDs database, autocommit off */
    public static Connection getNewConnection() throws LocalizedException {
        return open();
    }

    private static Connection open() throws LocalizedException {
        String url = System.getProperty(ALARM_DS + ".url");
        if (url == null || url.length() == 0) {
            throw new LocalizedException("Data source " + ALARM_DS + " is not configured (system property "
                    + ALARM_DS + ".url)");
        }
        try {
            OracleDataSource ds = new OracleDataSource();
            ds.setURL(url);
            Connection conn = ds.getConnection();
            conn.setAutoCommit(false);
            return conn;
        } catch (SQLException e) {
            throw new LocalizedException("Cannot connect to " + ALARM_DS + ": " + e.getMessage());
        }
    }
}
