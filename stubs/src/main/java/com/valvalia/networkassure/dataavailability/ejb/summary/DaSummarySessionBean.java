/* Stand-in for the platform's data availability summary bean (home and session in one object, bound in the naming as "DaSummarySession"): summarises the rows of da_loaded_tables per table and day. */
package com.valvalia.networkassure.dataavailability.ejb.summary;

import com.valvalia.networkassure.dataavailability.engine.summary.impl.to.LoadedTablesTO;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.util.WmSqlUtil;
import com.watchmark.prospect.datasources.WmDataSourceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;

public class DaSummarySessionBean implements DaSummaryLocalHome, DaSummaryLocalSession {

    private static final String SELECT = "SELECT t.table_name, l.data_start, l.data_end, l.loaded_time"
            + " FROM da_loaded_tables l, wmd_dict_table t WHERE l.table_id = t.table_id AND UPPER(t.table_name) IN (";

    public DaSummaryLocalSession create() {
        return this;
    }

    /**
     * A day of a table is returned when a row of that table has data on that day and was loaded after since, or
     * the day and the row's data end after since. Its end time is the last second of the day (as the last available
     * time of a stored busy hour); its percentage counts all rows of the table on that day.
     */
    public List getLoadedTablePeriods(List tableNames, Date since) throws LocalizedException {
        List result = new ArrayList();
        if (tableNames == null || tableNames.isEmpty()) {
            return result;
        }
        StringBuffer sql = new StringBuffer(SELECT);
        for (int i = 0; i < tableNames.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(") ORDER BY t.table_name, l.data_start");

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = WmDataSourceUtil.getConnection("alarmDs");
            ps = conn.prepareStatement(sql.toString());
            for (int i = 0; i < tableNames.size(); i++) {
                ps.setString(i + 1, String.valueOf(tableNames.get(i)).toUpperCase());
            }
            rs = ps.executeQuery();
            String table = null;
            List rows = new ArrayList();
            Set days = new TreeSet();
            while (rs.next()) {
                String name = rs.getString(1);
                if (!name.equals(table)) {
                    addDays(result, rows, days);
                    table = name;
                    rows = new ArrayList();
                    days = new TreeSet();
                }
                Timestamp start = rs.getTimestamp(2);
                Timestamp end = rs.getTimestamp(3);
                Timestamp loaded = rs.getTimestamp(4);
                if (start == null || end == null || !end.after(start)) {
                    continue;
                }
                rows.add(new long[] {start.getTime(), end.getTime()});
                boolean loadedAfter = since == null || (loaded != null && loaded.after(since));
                if (loadedAfter || end.after(since)) {
                    Calendar day = Calendar.getInstance();
                    day.setTime(start);
                    day.set(Calendar.HOUR_OF_DAY, 0);
                    day.set(Calendar.MINUTE, 0);
                    day.set(Calendar.SECOND, 0);
                    day.set(Calendar.MILLISECOND, 0);
                    while (day.getTimeInMillis() < end.getTime()) {
                        Long dayStart = Long.valueOf(day.getTimeInMillis());
                        day.add(Calendar.DATE, 1);
                        // a row loaded after since brings all its days, otherwise only days ending after since
                        if (loadedAfter || day.getTimeInMillis() > since.getTime()) {
                            days.add(dayStart);
                        }
                    }
                }
            }
            addDays(result, rows, days);
        } catch (SQLException e) {
            throw new LocalizedException("Reading da_loaded_tables failed: " + e.getMessage());
        } finally {
            WmSqlUtil.close(rs, ps);
            WmSqlUtil.closeConnection(conn);
        }
        return result;
    }

    /** Adds a LoadedTablesTO for each day (start in ms): the share of it covered by the rows (sorted by start). */
    private static void addDays(List result, List rows, Set days) {
        for (Iterator it = days.iterator(); it.hasNext();) {
            long dayStart = ((Long) it.next()).longValue();
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(dayStart);
            next.add(Calendar.DATE, 1);
            long dayEnd = next.getTimeInMillis();

            long covered = 0;
            long curStart = dayStart;
            long curEnd = dayStart;
            for (int i = 0; i < rows.size(); i++) {
                long[] row = (long[]) rows.get(i);
                long s = Math.max(row[0], dayStart);
                long e = Math.min(row[1], dayEnd);
                if (s >= e) {
                    continue;
                }
                if (s > curEnd) {
                    covered += curEnd - curStart;
                    curStart = s;
                    curEnd = e;
                } else if (e > curEnd) {
                    curEnd = e;
                }
            }
            covered += curEnd - curStart;
            result.add(new LoadedTablesTO(new Date(dayEnd - 1000), covered * 100d / (dayEnd - dayStart)));
        }
    }

    public void remove(Object primaryKey) {
    }

    public EJBLocalHome getEJBLocalHome() {
        return this;
    }

    public Object getPrimaryKey() {
        throw new EJBException("A session bean has no primary key");
    }

    public void remove() {
    }

    public boolean isIdentical(EJBLocalObject obj) {
        return obj == this;
    }
}
