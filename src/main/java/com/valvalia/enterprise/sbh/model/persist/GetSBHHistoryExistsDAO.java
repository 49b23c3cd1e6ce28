/*
 * Answers whether sbh_history holds any row for a given definition id and run type. Any SQL
 * failure becomes an SBHExecutionException that names both values.
 */
package com.valvalia.enterprise.sbh.model.persist;

import com.valvalia.enterprise.sbh.util.SBHExecutionException;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Checks if the SBH has history for the given run type
 *
 */
public class GetSBHHistoryExistsDAO {
	public static boolean execute(Connection connection, int sbhId,
			int runType) throws SBHExecutionException {
		if (connection == null) {
			throw new NullPointerException();
		}
		final String SQL = "SELECT sbh_id FROM sbh_history "
						   + "WHERE sbh_id = ? and sbh_run_type = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(SQL);			
			ps.setInt(1, sbhId);
			ps.setInt(2, runType);
			rs = ps.executeQuery();
			// Only the first row is checked, so several matching rows still give true.
			if (rs.next()) {
				return true;
			}
		return false;
		} catch (SQLException ex) {
			throw new SBHExecutionException(
					"Could not check SBH history for id " 
					+ sbhId 
					+ " and period " 
					+ runType,
					ex);
		} finally {
			// The statement and result set are closed on every path, including the early true
			// return.
			WmSqlUtil.close(ps, rs);
		}
	}
}
