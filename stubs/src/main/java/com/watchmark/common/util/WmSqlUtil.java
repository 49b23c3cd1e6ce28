/* Stand-in for the platform's JDBC helpers: null-safe closing that logs and swallows SQLException. */
package com.watchmark.common.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class WmSqlUtil {

    private static final Logger logger = Logger.getLogger(WmSqlUtil.class);

    public static void close(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                logger.warn("Could not close result set", e);
            }
        }
    }

    public static void close(Statement st) {
        if (st != null) {
            try {
                st.close();
            } catch (SQLException e) {
                logger.warn("Could not close statement", e);
            }
        }
    }

    public static void close(Statement st, ResultSet rs) {
        close(rs);
        close(st);
    }

    public static void close(ResultSet rs, Statement st) {
        close(rs);
        close(st);
    }

    public static void closeStatement(Statement st) {
        close(st);
    }

    public static void closeConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                logger.warn("Could not close connection", e);
            }
        }
    }
}
