/* Stand-in for the platform's SQL helper that runs one DDL/DML statement. */
package com.watchmark.common.util.sql;

import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class WmSqlUpdate {

    private String sql;

    public WmSqlUpdate(String sql) {
        this.sql = sql;
    }

    /**
     * Runs the statement on the connection (no commit).
     *
     * @return the update count
     * @throws RuntimeException caused by the SQLException when the statement fails
     */
    public int execute(Connection conn) {
        Statement st = null;
        try {
            st = conn.createStatement();
            return st.executeUpdate(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            WmSqlUtil.close(st);
        }
    }
}
