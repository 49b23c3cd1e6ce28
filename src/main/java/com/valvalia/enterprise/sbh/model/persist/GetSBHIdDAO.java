/*
 * Looks up a definition's numeric id by exact name in sbh_definition. It returns -1 when no row
 * matches and wraps SQL errors in SBHExecutionException.
 */
package com.valvalia.enterprise.sbh.model.persist;

import com.valvalia.enterprise.sbh.util.SBHExecutionException;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Get the SBH ID from the DB, returns -1 if the name does not exist
 *
 */
public class GetSBHIdDAO {
	public static int execute(Connection connection,
			String name)
	throws SBHExecutionException {
		if (connection == null) {
			throw new NullPointerException();
		}
		final String SQL = "SELECT sbh_id FROM sbh_definition "
						   + "WHERE sbh_name = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(SQL);			

			ps.setString(1, name);
			rs = ps.executeQuery();
			// If several rows share the name, the id of whichever row the database returns first
			// is used.
			if (rs.next()) {
				return rs.getInt(1);
			}
		return -1;
		} catch (SQLException ex) {
			throw new SBHExecutionException(
					"Could not get SBH Id for " + name ,
					ex);
		} finally {
			// Resources are closed on both the found path and the -1 path.
			WmSqlUtil.close(ps, rs);
		}
	}
}
