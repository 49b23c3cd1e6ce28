package com.valvalia.enterprise.sbh.service.persist;

import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.watchmark.common.logging.LogHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class is the base class contains some common utility methods for
 * the SBH DAO.  This consist of helper methods for creating
 * SQL statements.
 * 
 */
public class SBHBaseDAO {
	private static final Logger logger = LogHelper.getLogger(SBHBaseDAO.class);

	protected SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
	
	/**
	 * Generates one or more date constraints based on SBH periods, joined by OR.  The value is based
	 * on the column and periods passed as parameters.  Typically the constraint is placed on
	 * a date or timestamp, however, it doesn't have to be.
	 * @param periods
	 * @param column
	 */
	protected String generateDateClauses(List periods, String column) {
	    StringBuffer buffer = new StringBuffer();
	    int size = periods.size();
	    for (int i = 0; i < size; i++) {
	        SBHPeriod period = (SBHPeriod)periods.get(i);
	        
	        if (i > 0)
	        	buffer.append(" OR \n   ");
	        
	        buffer.append("( ").append(column).append(" >= ") 
	        	.append(getToDate(period.getStart()))
	        	.append(" AND ").append(column).append(" < ")
	        	.append(getToDate(period.getEnd()))
	        .append(") ");
	    }
	    
	    return buffer.toString();
	} // end generateDateClauses

	/**
	 * Generates a date constraint based on the SBH period.  The constraint is placed
	 * on the column passed as a parameter, e.g. <em>bh_busy_hour</em> or <em>tstamp</em>.
	 * 
	 * @param period
	 * @param column
	 */
	protected String generateDateClause(SBHPeriod period, String column) {
		StringBuffer buffer = new StringBuffer();
		
        buffer.append(" ( ").append(column).append(" >= ") 
        	.append(getToDate(period.getStart()))
        	.append(" AND ").append(column).append(" < ")
        	.append(getToDate(period.getEnd()))
        .append(") ");
	    
	    return buffer.toString(); 
	} // end generateDateClause()

	/** Prepare a date string for SQL insertion.  This is in the 
	 * form "to_date('02-01-07 00:00:01', 'DD-MM-YY HH24:MI:SS')". */
	protected String getToDate(Date date) {
		return new StringBuffer("to_date('")
			.append(formatter.format(date))
			.append("', 'DD-MM-YY HH24:MI:SS')").toString();
	} // end getToDate()

	/** Makes text safe to place inside an SQL block comment. */
	protected static String toCommentText(String text) {
		if (text == null)
			return null;
		return text.replace("*/", "* /");
	}
	
} // end SBHBaseDAO
