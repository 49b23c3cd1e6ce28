/*
 * Looks up one vendor's name in wm_vendor by id with a parameterised query. Returns "Neutral" when
 * no row matches and wraps any SQLException in SBHExecutionException.
 */
package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Gets a vendor name given a vendor's id.
 */
public class GetVendorNameDAO {

	public static String execute(Connection connection, int id) 
	throws SBHExecutionException {
		
		if ( connection == null ) {
			throw new NullPointerException();
		}
		
		String SQL = "SELECT vendor_name FROM wm_vendor WHERE vendor_id = ?";
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = connection.prepareStatement(SQL);
			ps.setInt(1, id);
			
			rs = ps.executeQuery();
			if ( !rs.next() ) {
				return "Neutral";
			}
			return rs.getString(1);
		}
		catch (SQLException ex) {
			throw new SBHExecutionException("Could not get Vendor Name for " + id, ex);
		}
		finally {
			// Runs on every path, including the early "Neutral" return, so the statement and
			// result set are released.
			WmSqlUtil.close(ps, rs);
		}
	}

}
