/*
 * Gives each busy-hour field a generated column alias and maps it to a set of daily, weekly and
 * monthly tables, starting new tables when the current daily one is full. getTableNames makes sure
 * the field has an alias through the field mangler, then looks up its table in
 * sbh_entity_col_mappings. With no mapping, getEntityTable picks the current daily table from
 * sbh_entity_table_counter and records the mapping. If that table already has the configured
 * maximum number of columns, addEntityTable advances the counter, creates three new tables and
 * registers them for partition maintenance. getSBHTableNames expands one daily name into its three
 * sibling names.
 */
package com.valvalia.enterprise.sbh.model.persist;

import com.valvalia.enterprise.sbh.SBHConstants;
import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.FieldInfo;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.util.mangler.DefaultSQLPersister;
import com.valvalia.util.mangler.FieldNameMangler;
import com.valvalia.util.mangler.KPIColumnDesc;
import com.valvalia.util.mangler.Mangler;
import com.valvalia.util.mangler.PersistenceException;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class SBHEntityTableManager
{
	private static final Logger logger = LogHelper.getLogger(SBHEntityTableManager.class);
	/**
	 * Loads, extends and saves alias mappings for a context through manglePersister, which wraps
	 * the connection passed to the constructor.
	 */
	FieldNameMangler 	fieldMangler = null;
    Mangler				mangler = null;
    DefaultSQLPersister	manglePersister = null;
	
	/**
	 * The persister is bound to this connection, so alias mappings are always read and written
	 * through it, even when later calls pass another connection.
	 */
	public SBHEntityTableManager(Connection conn) throws PersistenceException
	{
		manglePersister = new DefaultSQLPersister(conn);
		fieldMangler = new FieldNameMangler(manglePersister, true, false, false);
	    mangler = new Mangler(true, false, false);
	}
		
	/**
	 * Get the list of table names used by the entity.
	 * @return ArrayList containing the daily, weekly, and monthly tables
	 * @throws SBHModelException
	 */
	public ArrayList getTableNames(Connection conn, FieldInfo field, WmEntity entity)
			throws SBHModelException
	{
		ArrayList list = new ArrayList();
		String colName = field.getColumnName();
		
		// A null column name means the field has no alias yet; one is generated and stored on the
		// field before the mapping query below uses it.
		if(colName == null)
		{
			// This hasn't been added.  Create a column name. 
			KPIColumnDesc[] descriptors = null;
			
			try
			{
				// The context is the entity table name minus its first three characters, plus
				// _DBH, so all fields of one entity share one alias namespace.
				String context = entity.getEntTable().substring(3)  + "_DBH";
			
				fieldMangler.load(context);
				
				ArrayList current = fieldMangler.getCurrentMappings(context);
				// The array is one slot longer than the existing mappings, leaving the last slot
				// for the new field so aliases are generated for all of them together.
				descriptors = (KPIColumnDesc[]) current.toArray(new KPIColumnDesc[current.size()+1]);
			
				// Set the last element to class and field that was passed in
				KPIColumnDesc desc = new KPIColumnDesc();
				desc.setFullName(field.getFieldName());
				desc.setEntityName(field.getEntity().entityName());
				descriptors[descriptors.length-1] = desc;
			
				// Generate KPI Aliases
				fieldMangler.generateKPIColumnAliases(descriptors, context);
			
				// Save the column map
				fieldMangler.save(context);
			}
			catch (PersistenceException pe)
			{
				// Mangler failures are wrapped with the original message and no message arguments.
				throw new SBHModelException(pe.getMessage(), null, pe);
			}
		
			field.setColumnName(descriptors[descriptors.length-1].getAlias());
		}
		
		// The alias goes inside quotes as a literal, so this query relies on the column name set
		// by the branch above or by an earlier call.
		String query = 
			"\nSELECT table_name FROM sbh_entity_col_mappings " +
			"\nWHERE entity_id = " + entity.entityId() + "\n AND column_name = '" + field.getColumnName() + "'";
		
		if (logger.isDebugEnabled())
			logger.debug(query);
			
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			// An existing mapping wins; otherwise getEntityTable chooses a daily table and inserts
			// the mapping, so a later call for the same field normally takes this first branch.
			if(rs.next()) 
			{
				String table = rs.getString(1);
				// For example, a stored name ABC_DBH2 yields ABC_DBH2, ABC_WBH2 and ABC_MBH2.
				list = getSBHTableNames(table);
			}
			else
			{
				String table = getEntityTable(conn, field, entity);
				list = getSBHTableNames(table);
			}
		}
		catch(SQLException sqle)
		{
			throw new SBHModelException("sbh.tablenames.failed", new Object[] {field.getFieldName()}, sqle);
		}
		finally
		{
			WmSqlUtil.close(rs);
			WmSqlUtil.close(stmt);
		}

		return list;
	}
	
	private String getEntityTable(Connection conn, FieldInfo field, WmEntity entity) throws SBHModelException
	{
		// substring(3) needs an entity table name of at least three characters; a shorter one
		// throws StringIndexOutOfBoundsException.
		String entityTableRoot = entity.getEntTable().substring(3);
		// maxCols caps how many columns a daily table may hold before a new variant table is
		// started.
		int maxCols = SBHConfig.getInstance().getEntityTableColumns();
		
		// Get value for table_count for given entityTableRoot...
		String query = 
			"\nSELECT table_count FROM sbh_entity_table_counter " +
			"\nWHERE entity_table_root = '" + entityTableRoot + "'";
		
		if (logger.isDebugEnabled())
			logger.debug(query);
			
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			
			if(rs.next())
			{
				// A counter row exists for this entity table root.
				int counter = rs.getInt(1);
				String variant = null;
				
				// If the counter is 0, don't use a variant.
				if(counter == 0)
				{
					// Counter 0 means the base table with no suffix; later tables append the
					// counter in hexadecimal, so counter 10 gives suffix a.
					variant = "";
				}
				else
				{
					variant = Integer.toHexString(counter);
				}
				
				String name = entityTableRoot + SBHConstants.getTableSuffix(BusyHourInterval.DAILY) + variant;
				ResultSet cols = null;
				int colCount = 0;
				
				try
				{
					// Counts the table's columns through JDBC metadata, matching the upper-cased
					// name in any catalog or schema; if no table matches, colCount stays 0.
					cols = conn.getMetaData().getColumns(null, null, name.toUpperCase(), "%");
					while(cols.next())
					{
						colCount++;
					}
				}
				catch(SQLException sqle)
				{
					throw new SBHModelException("sbh.tablenames.failed.columncount", new Object[] {name}, sqle);
				}
				finally
				{
					WmSqlUtil.close(cols);
				}
				
				// Example: with maxCols 200 and 200 columns already present, counter 1 becomes 2,
				// the name gets suffix 2, and addEntityTable creates the new tables before the
				// mapping below is inserted.
				if(colCount >= maxCols)
				{
					counter++;
					variant = Integer.toHexString(counter);
					name = entityTableRoot + SBHConstants.getTableSuffix(BusyHourInterval.DAILY) + variant;
					addEntityTable(conn, field, entity, counter);
				}
				
				String insert = 
					"INSERT INTO sbh_entity_col_mappings (entity_id, table_name, column_name) " +
					"\nVALUES (" + entity.entityId() + 
					", '" + name +
					"', '" + field.getColumnName() + "')";
				
				Statement insertStmt = null;
				try
				{
					if (logger.isDebugEnabled())
						logger.debug(insert);
					
					insertStmt = conn.createStatement();
					insertStmt.executeUpdate(insert);
				}
				catch (SQLException sqle)
				{
					// A failed mapping insert fails the lookup, as in the branch below.
					logger.error(sqle);
					throw new SBHModelException("sbh.tablenames.failed.mapping", new Object[] { field.getFieldName() }, sqle);
				}
				finally
				{
					if (insertStmt != null)
						insertStmt.close();
				}
				
				return name;
			}
			else
			{
				// No counter row exists yet for this entity table root.
				String insert =
					"INSERT INTO sbh_entity_table_counter (entity_table_root, table_count) VALUES ('" +
					entityTableRoot + "', 0)";
				
				String tableName = entityTableRoot + SBHConstants.getTableSuffix(BusyHourInterval.DAILY);
				Statement insertStmt = null;
				
				try
				{
					insertStmt=conn.createStatement();
					insertStmt.executeUpdate(insert);
					// The first statement is closed before the variable is reused, because the
					// finally block closes only the last statement.
					insertStmt.close();
					
					insert =
						"INSERT INTO sbh_entity_col_mappings (entity_id, table_name, column_name) " +
						"\nVALUES (" + entity.entityId() + ", '" +
						tableName + "', '" + field.getColumnName() + "')";
					
					if (logger.isDebugEnabled())
						logger.debug(insert);
					
					insertStmt = conn.createStatement();
					insertStmt.executeUpdate(insert);					
				}
				catch (SQLException sqle)
				{
					// Either insert failing ends here; if the counter insert succeeded, its row
					// remains and later calls take the counter branch.
					throw new SBHModelException("sbh.tablenames.failed.mapping", new Object[] { field.getFieldName() }, sqle);
				}
				finally
				{
					WmSqlUtil.close(insertStmt);
				}
				
				return tableName;
			}
		}
		catch(SQLException sqle)
		{
			// Failures reading the counter, and any SQLException from the nested blocks that is
			// not caught there, are reported under the entity name.
			throw new SBHModelException("sbh.tablenames.failed.tablecount", new Object[] { field.getEntity().entityName() }, sqle);
		}
		finally
		{
			WmSqlUtil.close(rs);
			WmSqlUtil.close(stmt);
		}
	}
	
	private void addEntityTable(Connection conn, FieldInfo field, WmEntity focalEntity, int newCount) throws SBHModelException
	{
		String entityTableRoot = focalEntity.getEntTable().substring(3);
		
		// The counter row is updated on the caller's connection; the DDL below runs on a separate
		// connection from ConnectionProvider.
		String update =
			"UPDATE sbh_entity_table_counter \n SET table_count = " + newCount + 
			"\n WHERE entity_table_root = '" + entityTableRoot + "'";
		
		Statement updateStmt = null;
		try
		{
			updateStmt = conn.createStatement();
			updateStmt.executeUpdate(update);
		}
		catch(SQLException sqle)
		{
			throw new SBHModelException("sbh.tablenames.failed.tablecount.update", new Object[]{field.getEntity().entityName()}, sqle);
		}
		finally
		{
			WmSqlUtil.close(updateStmt);
		}
		
		try
		{
			// The CREATE statements run on this connection, which the finally of the create block
			// closes (the metadata catch below when the lookup fails).
			Connection ddlConn = ConnectionProvider.getNewConnection();
			
			/**
			 * Look up the data type and size of the FDN column for the
			 * CREATE TABLE statement.
			 */
			ResultSet cols = null;
			int type = 0;
			int size = 0;
			try
			{
				// The FDN column's type and size are copied from this root's base _DBH table; if
				// no column is found, type 0 maps to NUMBER and size stays 0.
				cols = conn.getMetaData().getColumns(null, null, entityTableRoot.toUpperCase() + "_DBH", focalEntity.getFdnAttr().toUpperCase());
				if(cols.next())
				{
					type = cols.getInt(5); 	// DATA_TYPE Col
					size = cols.getInt(7); 	// COLUMN_SIZE
				}
			}
			catch (SQLException sqle)
			{
				logger.error(sqle);
				WmSqlUtil.closeConnection(ddlConn);
				throw new SBHModelException("", new Object[] {}, sqle);
			}
			finally
			{
				WmSqlUtil.close(cols);
			}
			
			String fdnDataType = getDataType(type);
			
			String variant = Integer.toHexString(newCount);
			// Names are upper-cased, and the counter goes in as hexadecimal: root abc with
			// newCount 2 gives ABC_DBH2, ABC_WBH2 and ABC_MBH2.
			String dbhTableName = entityTableRoot.toUpperCase() + "_DBH" + variant;
			String wbhTableName = entityTableRoot.toUpperCase() + "_WBH" + variant;
			String mbhTableName = entityTableRoot.toUpperCase() + "_MBH" + variant;
			
			String dailyTablespace = SBHConfig.getInstance().getDailyTableSpace();
			String weeklyTablespace = SBHConfig.getInstance().getWeeklyTableSpace();
			String monthlyTablespace = SBHConfig.getInstance().getMonthlyTableSpace();			
			
			// partNameFormat builds partition names from year, month, day and hour;
			// partValueFormat builds the literal that the TO_DATE mask in the SQL parses.
			SimpleDateFormat partNameFormat = new SimpleDateFormat("yyyyMMddHH");
			SimpleDateFormat partValueFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			
			/**
			 * DAILY - Lets create a partition that is less than week old
			 */
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());			
			String partHighValue = partValueFormat.format(cal.getTime());
			
			cal.add(Calendar.DAY_OF_YEAR, -7);
			String partName = partNameFormat.format(cal.getTime());
			
			// A single range partition on TSTAMP: its upper bound is the computed midnight, and
			// its name comes from the date seven days before that.
			String dailyPartition = "PARTITION BY RANGE (\"TSTAMP\")\n (" +
				"PARTITION P" + partName +
				" VALUES LESS THAN (TO_DATE('" + partHighValue + "', 'YYYY-MM-DD HH24:MI:SS')) ) ";

			/**
			 * WEEKLY & MONTHLY - Lets create a partition that is less than or equal to a month old
			 */
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			partName = partNameFormat.format(cal.getTime());
			cal.add(Calendar.MONTH, 1);
			partHighValue = partValueFormat.format(cal.getTime());
			
			String weeklyPartition = "PARTITION BY RANGE (\"TSTAMP\")\n (" +
				"PARTITION P" + partName +
				" VALUES LESS THAN (TO_DATE('" + partHighValue + "', 'YYYY-MM-DD HH24:MI:SS')) ) ";
			
			/** 
			 * Composite Create
			 */
			StringBuffer create = new StringBuffer("CREATE TABLE {0} (\n ")
				.append(focalEntity.getFdnAttr()).append(" ").append(fdnDataType).append("(").append(size).append(") NOT NULL,")
				.append("\n INSTANCE_ID NUMBER NOT NULL,")
				.append("\n TSTAMP DATE NOT NULL,")
				.append("\n MEASUREMENT_SECONDS NUMBER(10), ")
				.append("\n CONSTRAINT \"{0}\" PRIMARY KEY (")
				.append(focalEntity.getFdnAttr())
				.append(", TSTAMP, INSTANCE_ID) ENABLE")
				.append("\n) ORGANIZATION INDEX OVERFLOW ")
				.append("\n {1}")
				.append("\n TABLESPACE {2}")
				.append("\n PCTFREE 5");
			
			String createDaily = MessageFormat.format(create.toString(), new Object[] {dbhTableName, dailyPartition, dailyTablespace});
			String createWeekly = MessageFormat.format(create.toString(), new Object[] {wbhTableName, weeklyPartition, weeklyTablespace});
			String createMonthly = MessageFormat.format(create.toString(), new Object[] {mbhTableName, weeklyPartition, monthlyTablespace});
			
			Statement createStmt = null;
			
			try
			{
				// Each CREATE gets a fresh statement after the previous one is closed; a failure
				// stops the remaining creates and is rethrown with the entity name and variant.
				createStmt = ddlConn.createStatement();
				if(logger.isDebugEnabled())
					logger.debug(createDaily);
				createStmt.execute(createDaily);
				
				createStmt.close();
				if(logger.isDebugEnabled())
					logger.debug(createWeekly);
				createStmt = ddlConn.createStatement();
				createStmt.execute(createWeekly);
				
				createStmt.close();
				if(logger.isDebugEnabled())
					logger.debug(createMonthly);
				createStmt = ddlConn.createStatement();
				createStmt.execute(createMonthly);
			}
			catch(SQLException sqle)
			{
				logger.error(sqle);
				throw new SBHModelException("sbh.tablenames.failed.create", 
					new Object[] {field.getEntity().entityName(), variant}, sqle);
			}
			finally
			{
				WmSqlUtil.close(createStmt);
				WmSqlUtil.closeConnection(ddlConn);
			}
			
			// Copies the part_tables settings of the base table ({2}) into a new row for the
			// variant table; doubled single quotes are MessageFormat's escape for one literal
			// quote.
			StringBuffer partMaintInsert = new StringBuffer("INSERT INTO part_tables (\n")
				.append("part_table_id, table_name, tablespace_name, period, data_retention, past_retention,")
				.append("future_retention, needs_move, needs_export, needs_purge, needs_analyze,\n ")
				.append(" analyze_mask, add_sproc, drop_sproc, pre_drop_sproc)\n ")
				.append("(SELECT part_table_seq.nextval, ''{0}'' as table_name, ")
				.append("''{1}'' as tablespace_name, period, data_retention, past_retention, ")
				.append("future_retention,\n needs_move, needs_export, needs_purge, needs_analyze, ")
				.append("analyze_mask, add_sproc, drop_sproc, pre_drop_sproc ")
				.append("\nFROM part_tables \nWHERE table_name = ''{2}'')");
			
			// Links a subclass_table entry, found by name, to the part_tables id of the named
			// table.
			StringBuffer subclassMapInsert = new StringBuffer("INSERT INTO subclass_map (subclass_id, object_id) (\n")
				.append("SELECT ID, part_table_id FROM subclass_table st, part_tables pt ")
				.append("WHERE st.name = ''{0}'' ")
				.append("AND pt.table_name = ''{1}'' )");
			
			Statement partitionStmt = null;
			try
			{
				// These inserts run on the caller's connection, unlike the CREATE statements
				// above.
				partitionStmt = conn.createStatement();
				
				String dailyPM = MessageFormat.format(partMaintInsert.toString(), 
					new Object[] { dbhTableName.toUpperCase(), dailyTablespace, entityTableRoot + "_DBH" }); 

				if (logger.isDebugEnabled())
					logger.debug(dailyPM);
				
				partitionStmt.execute(dailyPM);				
				
				String weeklyPM = MessageFormat.format(partMaintInsert.toString(), 
					new Object[] {wbhTableName.toUpperCase(), weeklyTablespace, entityTableRoot + "_WBH"}); 
				
				if (logger.isDebugEnabled())
					logger.debug(weeklyPM);
				
				partitionStmt.execute(weeklyPM);				

				String monthlyPM = MessageFormat.format(partMaintInsert.toString(), 
					new Object[] {mbhTableName.toUpperCase(), monthlyTablespace, entityTableRoot + "_MBH"}); 
				
				if (logger.isDebugEnabled())
					logger.debug(monthlyPM);
				
				partitionStmt.execute(monthlyPM);				
				
				String mapmonthlyPM = MessageFormat.format(subclassMapInsert.toString(), 
					new Object[] {"sBHMonthly", mbhTableName.toUpperCase()}); 
				
				if (logger.isDebugEnabled())
					logger.debug(mapmonthlyPM);
				
				partitionStmt.execute(mapmonthlyPM);				
			}
			catch(SQLException sqle)
			{
				// Partition maintenance failures are logged only; the tables are already created.
				logger.error(sqle);
			}
			finally
			{
				WmSqlUtil.close(partitionStmt);
			}
		}
		catch(LocalizedException le)
		{
			logger.error(le);
			throw new SBHModelException("sbh.tablenames.failed.addtable",
				new Object[] {field.getFieldName()}, le);
		}
		finally 
		{
			WmSqlUtil.close(updateStmt);
		}
	}
	
	/**
	 * Same lookup as in getTableNames but with no fallback: returns null when the field has no
	 * mapping, and SQL errors propagate unwrapped.
	 */
	public String findEntityTable(Connection conn, FieldInfo field, WmEntity entity) throws SQLException
	{
		ArrayList list = new ArrayList();
		
		String query = 
			"\nSELECT table_name FROM sbh_entity_col_mappings " +
			"\nWHERE entity_id = " + entity.entityId() + "\n AND column_name = '" + field.getColumnName() + "'";
		
		if (logger.isDebugEnabled())
			logger.debug(query);
			
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			if(rs.next()) 
			{
				return rs.getString(1);				
			}
			else
				return null;
		}
		finally
		{
			WmSqlUtil.close(rs);
			WmSqlUtil.close(stmt);
		}
	}
	
	/**
	 * Builds the weekly and monthly names by replacing the character after the last underscore
	 * with W and then M. With no underscore, the first character is replaced; a name ending in an
	 * underscore throws ArrayIndexOutOfBoundsException.
	 */
	public ArrayList getSBHTableNames(String tableName)
	{
		int underScore = tableName.lastIndexOf("_");
		
		char[] characters = tableName.toCharArray();
		
		ArrayList tableNames = new ArrayList();
		tableNames.add(tableName);
		
		characters[underScore + 1] = 'W';
		tableNames.add(new String(characters));
		
		characters[underScore + 1] = 'M';
		tableNames.add(new String(characters));
		
		return tableNames;
	}
	
	/**
	 * Maps JDBC character types to VARCHAR2 and every other type, including 0 when no metadata was
	 * found, to NUMBER for the FDN column definition.
	 */
	private String getDataType(int type)
	{
		String dataType = null;
		
		switch(type)
		{
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
				dataType = "VARCHAR2";
				break;
			default:
				dataType = "NUMBER";
				break;
		}
		
		return dataType;
	}
}
