/* Stand-in for the platform's week start lookup: wm_settings row FIRST_DAY_OF_WEEK, 1=Monday .. 7=Sunday. */
package com.watchmark.prospect.common.dao;

import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class GetStartOfWeekDAO {

    private static final Logger logger = LogHelper.getLogger(GetStartOfWeekDAO.class);

    /** Value used when the setting is missing or out of range: Monday. */
    private static final int MONDAY = 1;

    /**
     * @return the platform's first day of the week, 1=Monday .. 7=Sunday
     * @throws IllegalStateException when the setting cannot be read
     */
    public static int execute(Connection conn) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("SELECT \"VALUE\" FROM wm_settings WHERE name = ?");
            ps.setString(1, "FIRST_DAY_OF_WEEK");
            rs = ps.executeQuery();
            String value = rs.next() ? rs.getString(1) : null;
            try {
                int day = Integer.parseInt(value.trim());
                if (day >= 1 && day <= 7) {
                    return day;
                }
            } catch (RuntimeException e) {
                // missing or not a number: reported below
            }
            logger.warn("wm_settings FIRST_DAY_OF_WEEK is " + value + ", not 1 (Monday) .. 7 (Sunday); using Monday");
            return MONDAY;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the first day of the week: " + e.getMessage(), e);
        } finally {
            WmSqlUtil.close(ps, rs);
        }
    }
}
