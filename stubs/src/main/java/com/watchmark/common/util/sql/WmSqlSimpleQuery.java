/* Stand-in for the platform's SQL helper that reads one value with a query. */
package com.watchmark.common.util.sql;

import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class WmSqlSimpleQuery {

    private String sql;

    public WmSqlSimpleQuery(String sql) {
        this.sql = sql;
    }

    /**
     * @param defaultIfNoRow value returned when the query gives no row
     * @return the first column of the first row as an int
     * @throws RuntimeException caused by the SQLException when the query fails
     */
    public int executeForInt(Connection conn, int defaultIfNoRow) {
        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery(sql);
            return rs.next() ? rs.getInt(1) : defaultIfNoRow;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            WmSqlUtil.close(st, rs);
        }
    }
}
