/*
 * Reads and writes rows of the Oracle table sbh_definition, whose definition and last_rundef
 * columns are XMLType, and offers generic helpers to list a view's columns, run raw SQL and export
 * a query's rows as strings. To write XML, the text is copied into a session-scoped temporary CLOB
 * by buildCLOB and bound through XMLTYPE(?). Each writer then frees that CLOB. No method commits,
 * so transaction control stays with the caller's connection.
 */
package com.valvalia.enterprise.sbh.model.persist;

import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.SBHServiceManagerHelper;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.prospect.common.dao.GetStartOfWeekDAO;
import com.watchmark.prospect.enterprise.util.WmJBossConnectionUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.jdbc.driver.OracleClobWriter;
import oracle.sql.CLOB;
import oracle.xdb.XMLType;

import org.apache.log4j.Logger;

/**
 * Data access for SBH definitions
 *
 */
public class SBHDefinitionDAO {

	/**
	 * Building the DAO already queries the start of week, so the connection must be open.
	 */
	public SBHDefinitionDAO(Connection conn) {
		startOfWeek = SBHServiceManagerHelper.getDayStr(GetStartOfWeekDAO.execute(conn));
	}
	
	/**
	 * Returns the column names of every table or view whose name matches the upper-cased argument.
	 * Column 4 of the getColumns metadata is COLUMN_NAME. With a null schema pattern, same-named
	 * objects in other schemas also add their columns.
	 */
	public List getcolumns(String view, Connection conn) throws SQLException { 
		
		if (logger.isDebugEnabled()) {
			logger.debug("Getting columns of table " + view + " exists");
		}
		List columns = new ArrayList();
		
		ResultSet rSet = null;
		try {
			DatabaseMetaData met = conn.getMetaData();
			rSet = met.getColumns(null,null,view.toUpperCase(),"%");
		
			while (rSet.next()) {
				String colN = rSet.getString(4);
				columns.add(colN);
						
			 }
		}finally {
			if (rSet != null)
				rSet.close();
		}
	
		return columns;

		
	}
	 
	/**
	 * Returns a list whose element 0 is the column labels and each later element is one row of
	 * values read as strings. With a non-null timescope, the query's first two placeholders are
	 * bound to the period start and end. The name is used only for logging.
	 */
	public List exportView(String select, String name, BusyHourInterval bhi, SBHPeriod timescope, Connection conn) throws SQLException {
		logger.info("Exporting values for [" + name + "]");
		ResultSet rSet = null;
		ArrayList exportedData = new ArrayList();
		ArrayList colNames = new ArrayList();
		// The label list is added before any row, so it stays at index 0 and is empty when the
		// query returns no rows.
		exportedData.add(colNames);
		//build select
		String query = select;
		
		//narrow the query time scope:
		logger.info("Narrowing selection to " + timescope);
		

 		
		PreparedStatement stmt = null;
		try {

			logger.info("Executing query " + query);
			stmt = conn.prepareStatement(query);

			if (timescope != null) {
				stmt.setTimestamp(1,new java.sql.Timestamp(timescope.getStart().getTime()));
				// One second is taken off the end so that a BETWEEN leaves out the end instant; an
				// end of 3600000 ms binds 3599000 ms.
				stmt.setTimestamp(2,new java.sql.Timestamp(timescope.getEnd().getTime() - 1000)); // between: end excluded
			}
			rSet = stmt.executeQuery();

			ResultSetMetaData metaData = rSet.getMetaData();

		    int colCount = metaData.getColumnCount();
		    boolean first = true;
			while (rSet.next()) {
				ArrayList exportedRow = new ArrayList();
				for (int x = 1; x <= colCount; x++) {
					String value = rSet.getString(x);
					exportedRow.add(value);
					if (first)
						colNames.add(metaData.getColumnLabel(x));
				}
				first = false;
				exportedData.add(exportedRow);
			}
		}finally {
			if (rSet != null)
				rSet.close();
			if (stmt != null)
				stmt.close();
		}


		
		return exportedData;
	}
	
	/**
	 * Runs the SQL text as-is, with no parameters, and discards any result. The statement is
	 * closed even on failure.
	 */
	public void executeQuery(String query, Connection conn) throws SQLException { 
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.execute(query);
		}finally {
			if (stmt != null)
				stmt.close();
		}
		
	}
	
	private static final Logger logger = LogHelper.getLogger(SBHDefinitionDAO.class);
	
	/**
	 * searchKey goes into a LIKE, so the caller supplies any % or _ wildcards. Each matching row
	 * becomes an SBHDTO, and after the result set and statement are closed, each DTO is passed to
	 * historyDAO.readHistory on the same connection.
	 */
	public List selectSBHDefinitions(String searchKey, Connection conn)
			throws SQLException {
		// A fresh history reader is built on each call from the current start-of-week value,
		// replacing any earlier one.
		historyDAO = new SBHHistoryDAO(GetStartOfWeekDAO.execute(conn));
		List retList = new ArrayList();
		
		if (logger.isDebugEnabled())
			logger.debug("Searching SBH definitions for " + searchKey);
	
		PreparedStatement pstmt = null;
		ResultSet rSet = null;
		try {		
			String query = "select sbh_name , sbh_id, user_id, definition , last_updated from sbh_definition where sbh_name like ?";
			pstmt = conn.prepareStatement(query);
			pstmt.setString(1,searchKey);
			rSet = pstmt.executeQuery();
			
			while (rSet.next()) {
				SBHDTO output = new SBHDTO();
				output.setSbhName(rSet.getString(1));
				output.setSbhID(rSet.getInt(2));
				output.setUserID(rSet.getInt(3));
				// The definition column comes back as an Oracle XMLType and is stored in the DTO
				// as plain text.
				XMLType xml = (XMLType)rSet.getObject(4);
				output.setSbhDefinition(xml.getStringVal());
				output.setLastUpdated(rSet.getDate(5));
				
				retList.add(output);
			}
		}finally {
			if (rSet != null)
				rSet.close();
			if (pstmt != null)
				pstmt.close();
		}
		Iterator it = retList.iterator();
		while (it.hasNext()) {
			SBHDTO info = (SBHDTO)it.next();
			historyDAO.readHistory(info.getSbhName(),info,conn);	
		}

		
		return retList;
	}
	
	/**
	 * Returns the last_rundef XML text of the exactly named definition, or an empty string when no
	 * row matches or the column is null.
	 */
	public String getLastRunDef(String sbhName, Connection conn)
	throws SQLException {
		String lastRunDef = "";
			
			if (logger.isDebugEnabled())
				logger.debug("Searching SBH definitions for " + sbhName);
			PreparedStatement pstmt = null;
			ResultSet rSet = null;
			try {
			String query = "select  last_rundef  from sbh_definition where sbh_name = ?";
			pstmt = conn.prepareStatement(query);
			
			pstmt.setString(1,sbhName);
			rSet = pstmt.executeQuery();
				
			if (rSet.next()) {
				XMLType xml = (XMLType)rSet.getObject(1);
				if (xml != null)
					lastRunDef = xml.getStringVal();
			}
			
		}finally {
			if (rSet != null)
				rSet.close();
			if (pstmt != null)
				pstmt.close();
		}
		return lastRunDef;
	}
	
	/**
	 * Replaces last_rundef for the named definition and returns the input text unchanged. An
	 * unknown name updates no rows and raises nothing.
	 */
	public String updateLastRunDef(String sbhName, String lastRunDef, Connection conn)
		throws SQLException, IOException {
	
		
		if (logger.isDebugEnabled())
			logger.debug("Searching SBH definitions for " + sbhName);
		PreparedStatement pstmt = null;
		CLOB clob = null;
		try {

			String query = "update sbh_definition set last_rundef = XMLTYPE(?) where sbh_name = ?";
			
			clob = buildCLOB(lastRunDef, conn);
			
			pstmt = conn.prepareStatement(query);
			pstmt.setClob(1,clob);
			pstmt.setString(2, sbhName);
			pstmt.executeUpdate();
			
		}finally {		
			if (pstmt != null)
				pstmt.close();
			// Freeing releases the temporary CLOB's session-duration storage instead of holding it
			// until the session ends.
			if (clob != null)
				clob.free();
		}
		return lastRunDef;
	}
	
	/**
	 * Takes the next value of the sequence sbh_id_seq. The result stays 0 only if the select
	 * yields no row.
	 */
	private long createUniqueSBHID(Connection conn) throws SQLException {
		String query = "select sbh_id_seq.nextval from dual ";
		Statement stmt = null;
		ResultSet rSet = null;
		long uniqueID = 0;
		try {
			stmt = conn.createStatement();
			rSet = stmt.executeQuery(query);
			while (rSet.next()) { //should only be 1
				uniqueID = rSet.getLong(1);
			}
		}finally {
			if (rSet != null)
				rSet.close();
			if (stmt != null)
				stmt.close();
		}
		return uniqueID;
	}
	/**
	 * Inserts a row with an id taken from the sequence rather than the DTO, plus the DTO's name,
	 * user id and text, and the current time as last_updated. The generated id is not written back
	 * to the DTO.
	 */
	public void createSBHDefinition(SBHDTO sbhDTO, Connection conn)
		throws SQLException, IOException {
		
		PreparedStatement pstmt = null;
		CLOB clob = null;
			
		if (logger.isDebugEnabled())
			logger.debug("Create a SBH definition name = " + sbhDTO.getSbhName() + " definition = " + sbhDTO.getSbhDefinition());

		try {
			clob = buildCLOB(sbhDTO.getSbhDefinition(), conn);	
			
			long sbhID = createUniqueSBHID(conn);
			//insert the object			
			String query = "INSERT INTO sbh_definition ( sbh_id, sbh_name, user_id , definition, last_updated) values (?,?,?,XMLTYPE(?), ?) ";

			pstmt = conn.prepareStatement(query);
			pstmt.setLong(1,sbhID);
			pstmt.setString(2, sbhDTO.getSbhName());
			pstmt.setInt(3, sbhDTO.getUserID());
			pstmt.setClob(4,clob);
			pstmt.setTimestamp(5,new Timestamp(System.currentTimeMillis()));

			if (pstmt.executeUpdate() == 1) {
				logger.info("Successfully inserted a SBH definition " + sbhDTO.getSbhName());
			}

			
		}finally {		
			if (pstmt != null)
				pstmt.close();
			if (clob != null)
				clob.free();
		}
		
	}
	
	/**
	 * sbhName is a LIKE pattern, so a wildcard can delete several definitions. The return value is
	 * the number of rows removed, and the success message is logged only when that number is 1.
	 */
	public int deleteSBHDefinition(String sbhName, Connection conn)
	throws SQLException {
		int numDeleted = 0;
		PreparedStatement pstmt = null;	
		
		if (logger.isDebugEnabled()) 
			logger.debug("Delete a SBH definition name like " + sbhName );
		try {
			String query = "DELETE from sbh_definition  where sbh_name like ?";
			pstmt = conn.prepareStatement(query);
			pstmt.setString(1, sbhName);
			numDeleted = pstmt.executeUpdate();
			if (numDeleted == 1 ) {
				logger.info("Successfully deleted a SBH definition " + sbhName);
			}
		}finally {		
			if (pstmt != null)
				pstmt.close();
		}
		return numDeleted;
	}
	
	/**
	 * Rewrites the definition and last_updated of the row with the DTO's exact name. The owner and
	 * id are left unchanged, and a name with no row updates nothing.
	 */
	public void updateSBHDefinition(SBHDTO sbhDTO, Connection conn)
		throws SQLException, IOException {
		
		
		PreparedStatement pstmt = null;
		CLOB clob = null;

		try {
			clob = buildCLOB(sbhDTO.getSbhDefinition(), conn);
		
			String query = "UPDATE sbh_definition set definition = XMLTYPE(?), last_updated = ? where sbh_name = ?";
			pstmt = conn.prepareStatement(query);
			// The placeholders are bound out of order but match the query: 1 is the CLOB, 2 the
			// timestamp and 3 the name.
			pstmt.setString(3,sbhDTO.getSbhName());
			pstmt.setClob(1,clob);
			pstmt.setTimestamp(2,new Timestamp(System.currentTimeMillis()));
			
			
			
			if (pstmt.executeUpdate() == 1) {
				logger.info("Successfully updated the SBH definition " + sbhDTO.getSbhName());
			}
			
		}finally {
			if (pstmt != null)
				pstmt.close();
			if (clob != null)
				clob.free();
		}
		
	}
	
	/**
	 * Copies the text into a new session-duration temporary CLOB and returns it closed but not
	 * freed. Callers bind it and then call free.
	 */
	public CLOB buildCLOB (String xmlData, Connection conn) throws SQLException, IOException {
		/* Create a temporary clob */

		
		CLOB tempClob = null;
		Connection oraConn = WmJBossConnectionUtil.getNativeConnection(conn);
		try {
			tempClob = CLOB.createTemporary(oraConn, true, CLOB.DURATION_SESSION);
			

			tempClob.open(CLOB.MODE_READWRITE);

			/* Write the data into the temporary CLOB */
			OracleClobWriter tempClobWriter = new OracleClobWriter(tempClob);


			tempClobWriter.write(xmlData);

			tempClobWriter.flush();
			tempClobWriter.close();
		}finally {
			// Closing ends the read-write mode opened above. The temporary LOB itself lasts until
			// it is freed or the session ends.
			if (tempClob != null)
				tempClob.close();
		}
		
		return tempClob;
	}

	private String startOfWeek = null;
	/**
	 * Package-visible, and null until selectSBHDefinitions first runs.
	 */
	SBHHistoryDAO historyDAO = null;
}
