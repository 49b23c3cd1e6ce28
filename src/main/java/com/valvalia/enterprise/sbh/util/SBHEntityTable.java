/*
 * Creates the daily, weekly and monthly busy-hour tables for one entity and registers them for
 * partition maintenance. Call setTablespaces first, then create with an open connection. create
 * reads the key column's JDBC type and size from the existing base _DBH table and derives two
 * range-partition clauses from the current time. It fills one CREATE TABLE pattern three times and
 * runs it. It then copies part_tables settings from each base table's row and adds a subclass_map
 * row.
 */
package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.util.WmSqlUtil;
import com.watchmark.common.util.sql.WmSqlUpdate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This class is responsible for creating DBH, WBH, and MBH tables for
 * busy hour entities and registering them in the part maintenance tables.
 */
public class SBHEntityTable {
	/**
	 * Upper-cased and given _DBH, _WBH or _MBH plus variant to name the new tables, but used as
	 * given when finding the template rows in part_tables.
	 */
	private String baseName;
	/**
	 * Written as given in the CREATE statement, but upper-cased for the metadata lookup.
	 */
	private String primaryKey;
	private String variant; // suffix appended to the table names
	/**
	 * The tablespaces stay null until setTablespaces runs, and MessageFormat writes a null
	 * argument as the text null.
	 */
	private String dailyTablespace;
	private String weeklyTablespace;
	private String monthlyTablespace = null;
	
	/**
	 * Assigns tablespaces to the daily, weekly, and monthly table being created.
	 * 
	 * @param dailyTablespace		daily tablespace
	 * @param weeklyTablespace		weekly tablespace
	 * @param monthlyTablespace		monthly tablespace
	 */
	public void setTablespaces(String dailyTablespace, String weeklyTablespace, String monthlyTablespace) {
		this.dailyTablespace = dailyTablespace;
		this.weeklyTablespace = weeklyTablespace;
		this.monthlyTablespace = monthlyTablespace;
	}

	public SBHEntityTable(String baseName, String primaryKey, String variant) {
		this.baseName = baseName;
		this.primaryKey = primaryKey;
		this.variant = variant;
	}

	/**
	 * Creates DBH, WBH, and MBH tables, as well as appropriate records in the
	 * part maintenance system for monitoring them.
	 * 
	 * @param c 	connection
	 */
	public void create(Connection c) {
		// create tables
		String tableName = new StringBuffer().append(baseName.toUpperCase())
											 .append("_DBH")
											 .toString();
		// Type and size come from the base table without variant, so that table must already have
		// this column. If no row is found, both values stay 0, and getDataType turns that into
		// NUMBER(0).
		String columnName = primaryKey.toUpperCase();
		int[] dataTypeAndSize = getColumnDataTypeAndSize(c, tableName, columnName);
		String fdnDataType = getDataType(dataTypeAndSize[0]);
		String dbhTableName = new StringBuffer().append(baseName.toUpperCase())
												.append("_DBH")
												.append(variant)
												.toString();
		String wbhTableName = new StringBuffer().append(baseName.toUpperCase())
												.append("_WBH")
												.append(variant)
												.toString();
		String mbhTableName = new StringBuffer().append(baseName.toUpperCase())
												.append("_MBH")
												.append(variant)
												.toString();
		SimpleDateFormat partNameFormat = new SimpleDateFormat("yyyyMMddHH");
		SimpleDateFormat partValueFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Daily bound: midnight of the first day of this week is the upper limit.
		// The partition is named yyyyMMddHH after the instant seven days earlier.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		String partHighValue = partValueFormat.format(cal.getTime());
		cal.add(Calendar.DAY_OF_YEAR, 0 - 7);
		String partName = partNameFormat.format(cal.getTime());
		String dailyPartition = new StringBuffer().append("PARTITION BY RANGE (\"TSTAMP\")\n")
								.append(" (PARTITION P")
								.append(partName).append(" VALUES LESS THAN (TO_DATE('")
								.append(partHighValue).append("', 'YYYY-MM-DD HH24:MI:SS')) ) ")
								.toString();
		// Monthly bound: midnight of the first of this month names the partition, and midnight of
		// the first of next month is the upper limit.
		cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		partName = partNameFormat.format(cal.getTime());
		cal.add(Calendar.MONTH, 1);
		partHighValue = partValueFormat.format(cal.getTime());
		String weeklyPartition = new StringBuffer().append("PARTITION BY RANGE (\"TSTAMP\")\n")
											       .append(" (PARTITION P")
											       .append(partName).append(" VALUES LESS THAN (TO_DATE('")
											       .append(partHighValue)
											       .append("', 'YYYY-MM-DD HH24:MI:SS')) ) ")
											       .toString();
		
		// {0} is the table name and also the primary-key constraint name, {1} the partition clause
		// and {2} the tablespace. Each is inserted verbatim, so quotes inside the partition clause
		// pass through.
		StringBuffer create = new StringBuffer("CREATE TABLE {0} (\n ").append(primaryKey).append(" ")
				.append(fdnDataType).append("(").append(dataTypeAndSize[1]).append(") NOT NULL,")
				.append("\n INSTANCE_ID NUMBER NOT NULL,").append("\n TSTAMP DATE NOT NULL,")
				.append("\n MEASUREMENT_SECONDS NUMBER(10), ")
				.append("\n CONSTRAINT \"{0}\" PRIMARY KEY (").append(primaryKey)
				.append(", TSTAMP, INSTANCE_ID) ENABLE").append("\n)")
				.append(" ORGANIZATION INDEX OVERFLOW ").append("\n {1}")
				.append("\n TABLESPACE {2}").append("\n PCTFREE 5");

		String createDaily = MessageFormat.format(create.toString(),
				dbhTableName, dailyPartition, dailyTablespace);

		String createWeekly = MessageFormat.format(create.toString(),
				wbhTableName, weeklyPartition, weeklyTablespace);

		String createMonthly = MessageFormat.format(create.toString(),
				mbhTableName, weeklyPartition, monthlyTablespace);
		
		
		new WmSqlUpdate(createDaily).execute(c);
		new WmSqlUpdate(createWeekly).execute(c);
		new WmSqlUpdate(createMonthly).execute(c);

		// create part maintenance table entries
		String partMaintInsert = new StringBuffer("INSERT INTO part_tables (\n")
									.append("part_table_id, table_name, tablespace_name, period, data_retention, past_retention,")
									.append("future_retention, needs_move, needs_export, needs_purge, needs_analyze,\n ")
									.append(" analyze_mask, add_sproc, drop_sproc, pre_drop_sproc)\n ").append("(SELECT part_table_seq.nextval, ")
									.append("''{0}'' as table_name, ")
									.append("''{1}'' as tablespace_name, period, data_retention, past_retention, ")
									.append("future_retention,\n needs_move, needs_export, needs_purge, needs_analyze, ")
									.append("analyze_mask, add_sproc, drop_sproc, pre_drop_sproc ")
									.append("\nFROM part_tables \nWHERE table_name = ''{2}'')").toString();
		
		// In the pattern, doubled quotes become single SQL quotes. Each new row takes an id from
		// part_table_seq and copies period, retention, flags and procedures from the base table's
		// row. If that row is missing, nothing is inserted.
		String dailyPM = MessageFormat.format(partMaintInsert, dbhTableName
				.toUpperCase(), dailyTablespace, new StringBuffer().append(
				baseName).append("_DBH").toString());

		new WmSqlUpdate(dailyPM).execute(c);

		String weeklyPM = MessageFormat.format(partMaintInsert, wbhTableName
				.toUpperCase(), weeklyTablespace, new StringBuffer().append(
				baseName).append("_WBH").toString());

		new WmSqlUpdate(weeklyPM).execute(c);

		String monthlyPM = MessageFormat.format(partMaintInsert, mbhTableName
				.toUpperCase(), monthlyTablespace, new StringBuffer().append(
				baseName).append("_MBH").toString());

		new WmSqlUpdate(monthlyPM).execute(c);

		// TODO - fix to not use hardcoded values
		String subclassMapInsert = new StringBuffer("INSERT INTO subclass_map (subclass_id, object_id) (\n")
									.append("SELECT ID, part_table_id FROM subclass_table st, part_tables pt ")
									.append("WHERE st.name = ''{0}'' ")
									.append("AND pt.table_name = ''{1}'' )").toString();
		// Joins the part_tables row just inserted for the monthly table, so it must run after
		// monthlyPM. If that row is missing, no mapping is added.
		String mapmonthlyPM = MessageFormat.format(subclassMapInsert, "sBHMonthly",
				mbhTableName.toUpperCase());

		new WmSqlUpdate(mapmonthlyPM).execute(c);
	}

	/**
	 * Retrieves the data type and size for the given column.
	 * 
	 * @param c 				connection
	 * @param tableName			table name
	 * @param columnName		column name
	 * 
	 * @return integer data type and column size
	 */
	private int[] getColumnDataTypeAndSize(Connection c, String tableName, String columnName) {
		System.out.println(new StringBuffer().append("getting data type and size from table=")
											 .append(tableName)
											 .append(" and column=")
											 .append(columnName)
											 .toString());
		ResultSet rs = null;
		int[]dataTypeAndSize = new int[2];
		try {
			// Columns 5 and 7 of getColumns are DATA_TYPE, a java.sql.Types code, and COLUMN_SIZE.
			// Null catalog and schema match any, and only the first row is read.
			rs = c.getMetaData().getColumns(null, null, tableName, columnName);
			if (rs.next()) {
				dataTypeAndSize[0] = rs.getInt(5);
				dataTypeAndSize[1] = rs.getInt(7);
			}
		} catch (Exception e) {
			// Any failure is rethrown unchecked with the table, column and original message,
			// keeping the cause.
			throw new RuntimeException(new StringBuffer().append("unable to get metadata for column ")
													     .append(tableName)
														 .append(".")
														 .append(columnName)
														 .append(". Reason: ")
														 .append(e.getMessage())
														 .toString(), e);
		} finally {
			WmSqlUtil.close(rs);
		}
		
		return dataTypeAndSize;
	}

	/**
	 * Converts the integer data type to the corresponding string data type
	 * for mapping.
	 * 
	 * @param type		integer data type
	 * 
	 * @return string data type
	 */
	private String getDataType(int type) {
		String dataType = null;

		// VARCHAR, CHAR and LONGVARCHAR become VARCHAR2; every other code, dates
		// included, falls back to NUMBER.
		switch (type) {
		case Types.VARCHAR:
		case Types.CHAR:
		case Types.LONGVARCHAR:
			dataType = "VARCHAR2";
			break;
		default:
			dataType = "NUMBER";
			break;
		}

		return dataType;
	}
}
