/*
 * Builds and runs Oracle SQL for busy-hour reporting. It checks and adds table columns, creates
 * and drops views over per-interval busy hour tables, and composes SELECT statements that join a
 * busy-hour result table to those busy hour tables. The constructor loads the GLOBAL naming
 * context into the Mangler, which later shortens definition names into view names.
 * FieldNameMangler supplies column aliases, keyed by view name, and both manglers share one
 * persister on the dictionary connection. Queries and metadata lookups use the caller's
 * connection. DDL runs on a separate connection that each DDL method opens lazily and then
 * releases and clears.
 */
package com.valvalia.enterprise.sbh.model.persist;

import com.valvalia.enterprise.sbh.SBHConstants;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.EntityTablesMapping;
import com.valvalia.enterprise.sbh.util.FieldHelper;
import com.valvalia.enterprise.sbh.util.FieldInfo;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.enterprise.sbh.util.SBHNamingUtils;
import com.valvalia.enterprise.sbh.util.SBHServiceManagerHelper;
import com.valvalia.util.mangler.DefaultSQLPersister;
import com.valvalia.util.mangler.DefaultSmasher;
import com.valvalia.util.mangler.FieldNameMangler;
import com.valvalia.util.mangler.KPIColumnDesc;
import com.valvalia.util.mangler.Mangler;
import com.valvalia.util.mangler.ManglingPersister;
import com.valvalia.util.mangler.PersistenceException;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.EntityConnection;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.expressions.nc.WmNCField;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;
import com.watchmark.prospect.common.dao.GetStartOfWeekDAO;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds two connections: the supplied one stays open across calls, while DDLconn lives only for
 * the duration of a single DDL method.
 */
public class SBHDefinitionDDL {

  private static final Logger logger = LogHelper.getLogger(SBHDefinitionDDL.class);

  /**
   * Mangler context that getViewName uses to shorten definition names; it is loaded in the
   * constructor so view names can be produced right away.
   */
  public static final String GLOBAL_NAME_CONTEXT = "GLOBAL";
  
  /**
   * Shortens definition names into view names; it only knows the contexts that have been loaded
   * into it, through the constructor or loadMangler.
   */
  private Mangler mangler;

  /**
   * Generates, saves and looks up column aliases, using a busy hour view name as the context.
   */
  private FieldNameMangler fieldNameMangler; 
  /**
   * Shared by mangler and fieldNameMangler, so both read and write name mappings through the
   * dictionary's connection.
   */
  private ManglingPersister manglePersist;

  /**
   * Set by getDDLConnection and reset to null by every method that uses it, so each DDL statement
   * gets its own connection, which is released afterwards.
   */
  private Connection DDLconn;

  /**
   * Day name placed inside NEXT_DAY when weekly results are ordered; the constructor replaces this
   * default with the database's start-of-week setting.
   */
  private String startOfWeek = "SUN";

  private FieldHelper fieldHelper = null;

  private WmProspectDictionary dictionary = null;

  /**
   * Caller-owned connection used for metadata, queries and the week-start lookup; this class never
   * closes it.
   */
  private Connection conn = null;

  /**
   * Reads the start-of-week day and loads the GLOBAL context before any other method runs; a
   * persistence failure becomes a RuntimeException, so no half-built instance is returned.
   */
  public SBHDefinitionDDL(Connection conn, WmProspectDictionary dictionary, FieldHelper fieldHelper) {
	 mangler = new Mangler(new DefaultSmasher(true, false), true, false, false);
	 manglePersist = null;
    this.conn = conn; 
    int firstDayOfWeek = Calendar.SATURDAY;
    try {
      firstDayOfWeek = GetStartOfWeekDAO.execute(this.conn);
	   manglePersist = new DefaultSQLPersister(dictionary.getConnection());
     	fieldNameMangler = new FieldNameMangler(manglePersist, true, false, false);
		 
		// Without this load, getViewName would mangle definition names without the stored GLOBAL
		// mappings.
		mangler.load(GLOBAL_NAME_CONTEXT, manglePersist);
		 
	 } catch (PersistenceException pe) {
      logger.error("Failed to connect and load mangling persistence", pe);
		throw new RuntimeException(pe);
	  }

    this.dictionary = dictionary;
    this.fieldHelper = fieldHelper;
    
    // Converts the Calendar day constant into the day string that the weekly ORDER BY passes to
    // NEXT_DAY.
    startOfWeek = SBHServiceManagerHelper.getDayStr(firstDayOfWeek);
  }


  /**
   *  Tests whether a field exists in the given table of the database.
   * @param tableName - The table to inspect.
   * @param field - The field to check.
   * @return  boolean - True if the field exists.
   * @throws SQLException
   */
  public boolean verifyFieldExists(String tableName, String field) throws SQLException {

    boolean exists = false;

    if (logger.isDebugEnabled()) {
      logger.debug("Verifying that field [" +
          field + "] of table [" + tableName + "] exists");
    }

    ResultSet rSet = null;
    try {
      DatabaseMetaData met = conn.getMetaData();
      // Both names are uppercased because Oracle keeps unquoted identifiers in upper case. The
      // schema is null, so matching tables in any visible schema are searched. The column argument
      // is a LIKE pattern in which '_' matches any character, so FIELD_A would also return
      // FIELDXA; the name comparison below filters such rows out.
      rSet = met.getColumns(null, null, tableName.toUpperCase(), field.toUpperCase());

      while (rSet.next()) {
        // Column 4 of the getColumns result set is COLUMN_NAME.
        String colN = rSet.getString(4);
        // So that we don't get false-positives.
        if (colN.equalsIgnoreCase(field)) {
          exists = true;
        }
      }
    } finally {
      if (rSet != null) {
        rSet.close();
      }
    }

    if (!exists) {
      logger.info("Field [" + field + "] of table [" +
          tableName + "] does not exist.");
    }

    return exists;

  }

  /**
   *
   * @param tableName The table
   * @return columns List<String>
   * @throws SQLException
   */
  public List getcolumns(String tableName) throws SQLException {

    if (logger.isDebugEnabled()) {
      logger.debug("Getting columns" +
          " of table " + tableName +
          " exists");
    }

    List columns = new ArrayList();
    ResultSet rSet = null;
    try {
      DatabaseMetaData met = conn.getMetaData();
      rSet = met.getColumns(null, null, tableName.toUpperCase(), "%");
      while (rSet.next()) {
        String colN = rSet.getString(4);
        columns.add(colN);
      }
    } finally {
      if (rSet != null) {
        rSet.close();
      }
    }
    return columns;
  }

  /**
   * Adds the field's column to the table as a NUMBER, whatever the field holds, using the DDL
   * connection. The finally block releases that connection even when the ALTER fails, and the
   * query is logged only on success.
   */
  public void addField(String tableName, FieldInfo field) throws SQLException {

    if (logger.isDebugEnabled()) {
      logger.debug("Adding field [" +
          field.getFieldName() + "] to table [" + tableName + "]");
    }

    String prefixedName = field.getColumnName();

    String query = "ALTER TABLE " + tableName +
        " ADD " + prefixedName + "  NUMBER";

    Statement stmt = null;
    try {
      stmt = getDDLConnection().createStatement();
      stmt.execute(query);
    } finally {
      if (stmt != null) {
        stmt.close();
      }
      // Releasing and nulling here forces the next DDL call to open a fresh connection instead of
      // reusing a released one.
      ConnectionProvider.releaseConnection(DDLconn);
      DDLconn = null;
    }

    if (logger.isDebugEnabled()) {
      logger.debug(query);
    }
  }

  /**
   * Executes the given SQL statement.
   * @param query String The statement in question.
   * @throws SQLException
   */
  public void executeQuery(String query) throws SQLException {

    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      stmt.execute(query);
    } finally {
      if (stmt != null) {
        stmt.close();
      }
    }
  }

  /**
   * Opens the DDL connection lazily and retries once if the first attempt throws. If the retry
   * fails with a LocalizedException, that failure becomes an SQLException carrying the first
   * error's message. The caller must release the connection and null the field afterwards.
   */
  private Connection getDDLConnection() throws SQLException {
    if (DDLconn == null) {
      try {
        DDLconn = ConnectionProvider.getNewConnection();
      } catch (Exception e) {
        try {
          DDLconn = ConnectionProvider.getNewConnection();
        } catch (LocalizedException e1) {
          e1.printStackTrace();  
          throw new SQLException(e.getMessage());  
        }
      }
    }

    return DDLconn;
  }

  // Doubles single quotes so the value can be embedded in a SQL string literal.
  private static String quoteLiteral(String value) {
    // Null stays null, which string concatenation would render as the text null; for example, it's
    // becomes it''s.
    return value == null ? null : value.replace("'", "''");
  }
  
  /**
   * Builds the report query for a busy-hour definition. When the first field belongs to an entity
   * other than the focal one (compared by entityId) and this is not a rollup, the child-entity
   * variant is built instead. An empty field list skips that check and yields only the base
   * busy-hour columns. Timescope adds two bind placeholders, and interval chooses the ordering.
   */
  public String getSelectStatement(String sbhName, List fields, BusyHourInterval interval,
		  SBHPeriod timescope, WmEntity focalEntity, boolean rollup) throws SQLException, WmDictionaryException {
	
	if (fields.size() >0) {
		WmEntity child = ((FieldInfo) fields.get(0)).getEntity();
		if (child.entityId()!=focalEntity.entityId() && !rollup) {
			
			return buildFBHSelectStatement (sbhName, fields, interval, timescope, focalEntity, rollup);
		
		} 
	}

    String query = null;
    
    StringBuffer ncTables = new StringBuffer();
    Map fullToShort = new HashMap();
    Map shortToFull = new HashMap();

    // The focal entity table goes into FROM so that its nc_id can be tied to the busy-hour rows in
    // WHERE.
    ncTables.append(", ").append(focalEntity.getEntTable());
	String focalEntityIdentifier = dictionary.getEntityIdentifier(focalEntity.entityName());
    // Base columns: bh_key is named after the focal entity's identifier, and the busy hour is
    // formatted as text, so callers get strings rather than dates.
    query = "\n SELECT sbh.bh_key "+focalEntityIdentifier+", bh_rank rank, to_char(sbh.bh_busy_hour, 'YYYY-MM-DD HH24:MI:SS') busy_hour,"  + 
    		"sbh.bh_value busy_value ";
    

    
    // Map of keys: sbhViewName; values: list of KPIColumnDesc

    Map kpiColDescListMap = new HashMap();
    ArrayList fieldInfoList = new ArrayList();
    ArrayList shortNamesList = new ArrayList();
    ArrayList kpiColDescList = new ArrayList();
    
    int counter = 0;
    Iterator it;
    
    for (it = fields.iterator(); it.hasNext();) {    	
      FieldInfo info = (FieldInfo) it.next();
      String sbhTableName = null;
      String sbhViewName = null;      
      // With rollup, fields not on the focal entity are read from the focal entity's table
      if (rollup) {
        // In a rollup, only pegged fields of the focal entity keep their own table; every other
        // field is looked up through fieldHelper under the focal entity's id, so its values come
        // from the focal entity's busy hour table.
        if (info.isPeg() && info.getEntity().equals(focalEntity)) {
          // This was the focal entity so simple
          sbhTableName = getSBHTableName(info.getTableName(), interval);
        } else {
          // Need to find the underlying table
          sbhTableName = getEntityBusyHourTableName(fieldHelper.getEntityTable(focalEntity.entityId(),info.getColumnName()), interval);
        }       
      } else if (info.isPeg()) {
        // Pegged fields carry their raw table name, which getSBHTableName turns into the
        // interval's busy hour table.
        sbhTableName = getSBHTableName(info.getTableName(), interval);
      } else {
    	// Non-pegged fields are mapped to their entity table first, and then the letter that marks
    	// the interval is swapped in.
    	sbhTableName = getEntityBusyHourTableName(fieldHelper.getEntityTable(info.getEntity().entityId(),
        		info.getColumnName()), interval);
      }
      // The view name serves as the alias context for fieldNameMangler, so fields that read the
      // same table share one context.
      sbhViewName = sbhTableName + "_V";

      // Each distinct busy hour table gets one short alias, and counter only grows for new tables.
      // The prefix comes from the field that first introduced the table. For example, fields on T1
      // (pegged), T2 (not pegged) and T1 get dbh1, entity_dbh2 and dbh1.
      String shortName = (String) fullToShort.get(sbhTableName);
      if (shortName == null) {
        counter++;
        if (!info.isPeg()) {
          shortName = "entity_dbh" + counter;
        } else {
          shortName = "dbh" + counter;
        }
        fullToShort.put(sbhTableName, shortName);

        TableInfo tInfo = new TableInfo();
        tInfo.setJoinKey(info.getTableJoinKey());
        tInfo.setTableName(sbhTableName);

        shortToFull.put(shortName, tInfo);
      }
      
      // Collect the data for the views that we have to alias
      fieldInfoList.add(info);
      shortNamesList.add(shortName);

      // The same descriptor object is placed both in the per-field list and in its view's list, so
      // an alias assigned through the view list can be read back per field.
      KPIColumnDesc kpiCol = new KPIColumnDesc();

      kpiCol.setEntityName(info.getEntity().entityName());
      kpiCol.setFullName(info.getFieldName());
      kpiColDescList.add(kpiCol);

      ArrayList viewKPIColDescList = (ArrayList) kpiColDescListMap.get(sbhViewName);

      if (viewKPIColDescList == null) {
    	  viewKPIColDescList = new ArrayList();
    	  kpiColDescListMap.put(sbhViewName, viewKPIColDescList);
      }
      // adding newly created kpicolDesc to the existing list of kpiColDesc      
      viewKPIColDescList.add(kpiCol);
    }

    // Now, look up the respective set of aliases for each view and on to the query
    for (Iterator kpiColDescListMapItr = kpiColDescListMap.keySet().iterator(); kpiColDescListMapItr.hasNext();) {
        // One alias lookup per view context; the select list below reads the aliases back from
        // these same descriptors, so this loop must finish first.
        String sbhViewName = (String) kpiColDescListMapItr.next();
        ArrayList viewKPIColDescList = (ArrayList) kpiColDescListMap.get(sbhViewName);
        fieldNameMangler.getColumnAliases((KPIColumnDesc[])viewKPIColDescList.toArray(new KPIColumnDesc[viewKPIColDescList.size()]), sbhViewName);
    }
 
    for (int i = 0; i < kpiColDescList.size(); ++i) {
      FieldInfo info = (FieldInfo) fieldInfoList.get(i);
      String alias = (info.isUDC() ? info.getColumnName() : ((KPIColumnDesc)kpiColDescList.get(i)).getAlias());
      query = query + ",\n " + shortNamesList.get(i) + "." + info.getColumnName() + " " + alias + " /* " + info.getFieldName() + " */";
    }

    // The interval's busy-hour result table is aliased sbh, and every later condition refers to it
    // by that alias.
    query = query + "\n FROM  " + SBHConstants.getSBHTable(interval) + " sbh " + ncTables.toString();

    // Tables with the given short names/alias (e.g. dbh1, entity_dbh1, etc.)

    for (it = shortToFull.keySet().iterator(), counter = 0; it.hasNext(); ) {

      ++counter;
      String shortName = (String) it.next();

      TableInfo tInfo = (TableInfo) shortToFull.get(shortName);

      query = query + ",\n " + tInfo.getTableName() + "  " + shortName;
    }

    query = query + "\n WHERE  \n ";

    // Ties each busy-hour row to its focal entity instance through nc_id.
    query = query + focalEntity.getEntTable() + ".nc_id = sbh.bh_nc_id" +
        " \n ";

    // And here once more - so ugly.
    boolean first = true;
    for (it = shortToFull.keySet().iterator(), counter = 0; it.hasNext(); ) {
      ++counter;
      String shortName = (String) it.next();

      // Outer join each busy hour table to the sbh table on instance and busy hour
      first = false;
      // Oracle's (+) marks each busy hour table as the optional side, so a busy-hour row is kept
      // even when a table has no row for that instance and hour; its columns are then null.
      query = query + " AND " + shortName + ".instance_id(+) = sbh.bh_nc_id" +
          	" AND ";
      query = query + " " + shortName + ".tstamp(+) = sbh.bh_busy_hour \n ";
      
      
    }

    // Restricts the rows to the named definition; the name is escaped because it is embedded as a
    // literal.
    query = query + " AND sbh.sbh_id in (select sbh_id from sbh_definition where sbh_name =  '" +
        quoteLiteral(sbhName) +
        "')\n ";

    if (timescope != null) {
      // These placeholders appear only when timescope is given; the caller must then bind the
      // start and end of the period, in that order.
      query = query + " AND bh_busy_hour between ? and ?";
    }

    // Newest period first, then key and rank. Daily rows are truncated to the day and monthly rows
    // to the month. Weekly rows go to the week start: NEXT_DAY returns the next named day strictly
    // after the date, so with SUN a Wednesday maps to the Sunday three days before and a Sunday
    // maps to itself. Any interval other than daily or weekly is ordered by month.
    if (interval.getOrdinal() == BusyHourInterval.DAILY.getOrdinal()) {
      query = query + " order by TRUNC(bh_busy_hour) desc, bh_key, rank" ;
    } else if (interval.getOrdinal() == BusyHourInterval.WEEKLY.getOrdinal()) {
      query = query + " order by trunc(NEXT_DAY(bh_busy_hour, '" +
          startOfWeek + "') - 7) desc, bh_key, rank" ;
    } else {
      query = query + " order by TRUNC(bh_busy_hour , 'MM') desc, bh_key, rank" ;
    }

    return query;
  }
  

  /**
   * Builds the query for fields of a child entity below the focal entity. An inner query links
   * each busy-hour row through the entity path to the child rows valid at that busy hour and
   * exposes the child FDN. Busy hour tables are then outer-joined on that FDN and the hour. Relies
   * on the caller having checked that fields is not empty.
   */
  private String buildFBHSelectStatement(String sbhName, List fields, BusyHourInterval interval,
	      SBHPeriod timescope, WmEntity focalEntity, boolean rollup) throws SQLException, WmDictionaryException {
	Map fullToShort = new HashMap();
	Map shortToFull = new HashMap();
	
	String query = null;
	
	WmEntity child = ((FieldInfo) fields.get(0)).getEntity();
	String childFDN = "";
	String join = "";
	StringBuffer ncTables = new StringBuffer();
	String sbhTable = SBHConstants.getSBHTable(interval);
	StringBuffer innerTable = new StringBuffer();
	
	
	childFDN = child.getEntTable()+"."+child.getFdnAttr();
	// Fills ncTables with every table on the path from child to focal entity and returns the
	// matching join conditions.
	join = getEntityJoin(focalEntity, child, ncTables);
	String focalEntityIdentifier = dictionary.getEntityIdentifier(focalEntity.entityName());
	String childEntityIdentifier = dictionary.getEntityIdentifier(child.entityName());
	// The derived table is aliased sbh, so the outer query refers to its columns just as the other
	// builder refers to the result table. A child row matches only while timestamp <= busy hour <
	// endstamp; a row valid from 10:00 to 12:00 matches 11:00 but not 12:00.
	innerTable.append("\n   (SELECT ").append(childFDN).append(" ").append(child.getFdnAttr()).append(", bh_key, bh_busy_hour, bh_value, bh_rank")
	.append("\n   FROM ").append(sbhTable).append(ncTables).append("\n   WHERE ").append(join).append("\n    AND ")
	.append(child.getEntTable()).append(".timestamp <= ").append(sbhTable)
	.append(".bh_busy_hour AND ").append(child.getEntTable())
	.append(".endstamp > ").append(sbhTable).append(".bh_busy_hour")
	.append("\n    AND ").append(focalEntity.getEntTable())
	.append(".nc_id = ").append(sbhTable).append(".bh_nc_id")
	.append("\n    AND ").append(sbhTable)
	.append(".sbh_id in (select sbh_id from sbh_definition where sbh_name =  '").append(quoteLiteral(sbhName)).append("')) sbh");
	
	
	StringBuffer select = new StringBuffer();
	
	// Returns both the focal identifier (from bh_key) and the child identifier (the child FDN).
	// Here the busy value is named value, while the other builder names it busy_value.
	select.append("\nSELECT bh_key ").append(" ").append(focalEntityIdentifier).append(", sbh.")
	.append(child.getFdnAttr()).append(" ").append(childEntityIdentifier).append(", bh_rank rank, to_char(bh_busy_hour, 'YYYY-MM-DD HH24:MI:SS') busy_hour, bh_value value ");
	
    query = select.toString();

    
    // Map of keys: sbhViewName; values: list of KPIColumnDesc
    Map kpiColDescListMap = new HashMap();
    ArrayList fieldInfoList = new ArrayList();
    ArrayList shortNamesList = new ArrayList();
    ArrayList kpiColDescList = new ArrayList();
    
    
    int counter = 0;
    Iterator it;
    
    for (it = fields.iterator(); it.hasNext();) {    	
      FieldInfo info = (FieldInfo) it.next();
      String sbhTableName = null;
      String sbhViewName = null;      
      
      // No rollup branch is needed here, because this path is only taken when rollup is false.
      if (info.isPeg()) {
        sbhTableName = getSBHTableName(info.getTableName(), interval);
      } else {
    	sbhTableName = getEntityBusyHourTableName(fieldHelper.getEntityTable(info.getEntity().entityId(),
        		info.getColumnName()), interval);
      }
      sbhViewName = sbhTableName + "_V";

      String shortName = (String) fullToShort.get(sbhTableName);
      if (shortName == null) {
        counter++;
        if (!info.isPeg()) {
          shortName = "entity_dbh" + counter;
        } else {
          shortName = "dbh" + counter;
        }
        fullToShort.put(sbhTableName, shortName);

        TableInfo tInfo = new TableInfo();
        tInfo.setJoinKey(info.getTableJoinKey());
        tInfo.setTableName(sbhTableName);

        shortToFull.put(shortName, tInfo);
      }
      
      // Collect the data for the views that we have to alias
      fieldInfoList.add(info);
      shortNamesList.add(shortName);

      KPIColumnDesc kpiCol = new KPIColumnDesc();

      kpiCol.setEntityName(info.getEntity().entityName());
      kpiCol.setFullName(info.getFieldName());
      kpiColDescList.add(kpiCol);

      ArrayList viewKPIColDescList = (ArrayList) kpiColDescListMap.get(sbhViewName);

      if (viewKPIColDescList == null) {
    	  viewKPIColDescList = new ArrayList();
    	  kpiColDescListMap.put(sbhViewName, viewKPIColDescList);
      }
      // adding newly created kpicolDesc to the existing list of kpiColDesc
      viewKPIColDescList.add(kpiCol);
    }

    // Now, look up the respective set of aliases for each view and on to the query
    for (Iterator kpiColDescListMapItr = kpiColDescListMap.keySet().iterator(); kpiColDescListMapItr.hasNext();) {
        String sbhViewName = (String) kpiColDescListMapItr.next();
        ArrayList viewKPIColDescList = (ArrayList) kpiColDescListMap.get(sbhViewName);
        fieldNameMangler.getColumnAliases((KPIColumnDesc[])viewKPIColDescList.toArray(new KPIColumnDesc[viewKPIColDescList.size()]), sbhViewName);
    }
 
    for (int i = 0; i < kpiColDescList.size(); ++i) {
      FieldInfo info = (FieldInfo) fieldInfoList.get(i);
      String alias = (info.isUDC() ? info.getColumnName() : ((KPIColumnDesc)kpiColDescList.get(i)).getAlias());
      query = query + ",\n " + shortNamesList.get(i) + "." + info.getColumnName() + " " + alias + " /* " + info.getFieldName() + " */";
    }

    // The busy hour tables are listed after the derived table, each under its dbhN or entity_dbhN
    // alias.
    query = query + "\n FROM  " + innerTable.toString();

    // Tables with the given short names/alias (e.g. dbh1, entity_dbh1, etc.)

    for (it = shortToFull.keySet().iterator(), counter = 0; it.hasNext(); ) {

      ++counter;
      String shortName = (String) it.next();

      TableInfo tInfo = (TableInfo) shortToFull.get(shortName);

      query = query + ",\n " + tInfo.getTableName() + "  " + shortName;
    }

    query = query + "\n WHERE  \n ";


    boolean first = true;
    // first controls the AND between tables. Each table is outer-joined on the child FDN column
    // and tstamp, so a child without data still appears with null values.
    for (it = shortToFull.keySet().iterator(), counter = 0; it.hasNext(); ) {

      ++counter;
      String shortName = (String) it.next();

      
      // Outer join each busy hour table to the inner query on child FDN and busy hour
      if (!first) {
        query = query +  " AND ";
      }

      first = false;
      query = query + " " + shortName + "." + child.getFdnAttr() + 
            "(+) = " + "sbh." + child.getFdnAttr() + " \n AND ";
        
      query = query + " " + shortName + ".tstamp(+) = sbh.bh_busy_hour \n ";
    }

        

    if (timescope != null) {
      // bh_busy_hour here is the derived table's column; the caller binds the period start and
      // end.
      query = query + " AND bh_busy_hour between ? and ?";
    }

    if (interval.getOrdinal() == BusyHourInterval.DAILY.getOrdinal()) {
      query = query + " order by TRUNC(bh_busy_hour) desc, bh_key, rank" ;
    } else if (interval.getOrdinal() == BusyHourInterval.WEEKLY.getOrdinal()) {
      query = query + " order by trunc(NEXT_DAY(bh_busy_hour, '" +
          startOfWeek + "') - 7) desc, bh_key, rank" ;
    } else {
      query = query + " order by TRUNC(bh_busy_hour , 'MM') desc, bh_key, rank" ;
    }

    return query;
  }



  /**
   * Drops the definition's view for one interval. A missing view is logged and ignored; any other
   * SQL error is rethrown. The return inside the catch still runs the finally block, which
   * releases the DDL connection.
   */
  public void deleteView(String sbhName, BusyHourInterval interval) throws SQLException {

    String viewName = getViewName(sbhName, interval);


    String query = "DROP VIEW " + viewName;
    logger.info("Deleting view " + query);

    Statement stmt = null;
    try {
      // This local conn hides the field, so the DROP runs on the DDL connection, not the shared
      // one.
      Connection conn = getDDLConnection();
      stmt = conn.createStatement();
      stmt.execute(query);
    } catch (SQLException e) {
      if (e.getErrorCode() == 942) {
        /* Means the view did not exist */

        logger.info("Was asked to delete view that did not exist " + viewName);
        return;
      } else {
        throw e;
      }
    } finally {
      if (stmt != null) {
        stmt.close();
      }
      ConnectionProvider.releaseConnection(DDLconn);
      DDLconn = null;
    }
  }

  /**
   * Returns one descriptor for each mapped column that exists in the table, joining Oracle's
   * all_tab_columns to the mapping table. Mappings without a field name, uuid or entity name are
   * skipped. The filter compares the stored table name exactly as given, while the join uppercases
   * it. Aliases are not set here; createEntityView assigns them.
   */
  public List getColumnsForView(WmEntity entity, String tableName) throws SBHModelException {
    String sql = new StringBuffer()
            .append(" SELECT sbh.column_name, field_name, entity_name ")
            .append(" FROM all_tab_columns ora ")
            .append(" JOIN sbh_entity_col_mappings sbh ")
            .append("ON ( ora.table_name = upper( sbh.table_name ) ")
            .append("AND ora.column_name = sbh.column_name ")
            .append(") ")
            .append(" WHERE sbh.table_name =")
            .append("'" + quoteLiteral(tableName) + "'")
            .append(" AND field_name IS NOT NULL AND field_uuid IS NOT NULL AND entity_name IS NOT NULL")
            .toString();

    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuffer().append("Looking for view columns: ").append(sql).toString());
    }

    Statement stmt = null;
    ResultSet rs = null;

    List cols = new ArrayList();

    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);

      while (rs.next()) {
        KPIColumnDesc col = new KPIColumnDesc();
        col.setSourceName(rs.getString(1));

        String fieldName = rs.getString(2);
        String entityName = rs.getString(3);

        col.setFullName(fieldName);
        col.setEntityName(entityName);

        cols.add(col);

        if (logger.isDebugEnabled()) {
          logger.debug(new StringBuffer().append("found column: ").append(col.getSourceName()).append(" (from field: ").append(fieldName).append(")").toString());
        }
      }
    } catch (SQLException e) {
      logger.error(new StringBuffer()
              .append("Error while executing: ")
              .append(sql)
              .append(". Reason: ")
              .append(e.getMessage())
              .toString(), e);
      // SQL failures are logged with the statement and rethrown as a model exception naming the
      // entity.
      throw new SBHModelException("sbh.lookup.entity.bhtable", new Object[]{entity.entityName()}, e);
    } finally {
      WmSqlUtil.close(rs, stmt);
    }

    return cols;
  }

  /**
   * First regenerates and saves the aliases for this view context: clear, generate, save. Then it
   * builds CREATE OR REPLACE VIEW, which selects the entity FDN, tstamp as busy_hour and each
   * source column under its new alias. With an empty column list the aliases are left alone and
   * the view has just the two base columns.
   */
  public void createEntityView(WmEntity entity, String viewName, String tableName, List cols) throws SBHModelException {
    logger.info(new StringBuffer().append("Updating view ").append(viewName).toString());

    try {
      // set up mangler for the view context
      if (cols.size() > 0) {
        KPIColumnDesc[] kpiCols = (KPIColumnDesc[]) cols.toArray(new KPIColumnDesc[cols.size()]);

        fieldNameMangler.clear(viewName);
        fieldNameMangler.generateKPIColumnAliases(kpiCols, viewName);
        fieldNameMangler.save(viewName);
      }
    } catch (PersistenceException pe) {
      logger.error(pe);
      throw new SBHModelException("sbh.entity.view.create", new Object[]{entity.entityName()}, pe);
    }

    StringBuffer ddlBuffer = new StringBuffer("CREATE OR REPLACE VIEW ");
    ddlBuffer.append(viewName);
    ddlBuffer.append("\n AS SELECT ");

    ddlBuffer.append(entity.getFdnAttr()).append(", tstamp busy_hour ");

    for (int j = 0; j < cols.size(); j++) {
      KPIColumnDesc kpiCol = (KPIColumnDesc) cols.get(j);

      ddlBuffer.append(", ")
              .append(kpiCol.getSourceName())
              .append(" ")
              .append(kpiCol.getAlias());

      // Only a line break in the DDL text: a newline follows the 1st, 5th, 9th and later columns
      // (j = 0, 4, 8).
      if (j % 4 == 0) {
        ddlBuffer.append("\n");
      }
    }

    ddlBuffer.append(new StringBuffer().append("\nFROM ").append(tableName).toString());

    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuffer().append("Executing view create SQL \n[").append(ddlBuffer).append("]").toString());
    }

    Statement s = null;

    try {
      s = getDDLConnection().createStatement();
      s.execute(ddlBuffer.toString());
    } catch (SQLException sqle) {
      logger.error(sqle);
      throw new SBHModelException("sbh.entity.view.create", new Object[]{entity.entityName()}, sqle);
    } finally {
      // The DDL connection is released whether the CREATE succeeds or fails.
      WmSqlUtil.closeStatement(s);
      ConnectionProvider.releaseConnection(DDLconn);
      DDLconn = null;
    }
  }

  /**
   * For each entity table, builds daily, weekly and monthly views. The column list is read once
   * from the source table name and reused for all three. Each createEntityView call regenerates
   * the aliases on those shared descriptors for its own view before writing its DDL.
   */
  public void createEntityViews(Connection conn, Map entityTables) throws SBHModelException {

    Iterator iter = entityTables.values().iterator();

    while (iter.hasNext()) {
      EntityTablesMapping m = (EntityTablesMapping) iter.next();
      WmEntity entity = m.getEntity();
      List tables = m.getTables();
      int size = tables.size();
      for (int i = 0; i < size; i++) {
        String tableName = (String) tables.get(i);

        List cols = getColumnsForView(entity, tableName);

        // daily view
        String dbhTable = getEntityBusyHourTableName(tableName, BusyHourInterval.DAILY);
        String dbhView = SBHNamingUtils.convertToViewName(dbhTable);
        createEntityView(entity, dbhView, dbhTable, cols);

        // weekly view
        String wbhTable = SBHNamingUtils.convertToWBH(dbhTable);
        String wbhView = SBHNamingUtils.convertToViewName(wbhTable);
        createEntityView(entity, wbhView, wbhTable, cols);

        // monthly view
        String mbhTable = SBHNamingUtils.convertToMBH(dbhTable);
        String mbhView = SBHNamingUtils.convertToViewName(mbhTable);
        createEntityView(entity, mbhView, mbhTable, cols);
      }
    }
  }

  /**
   * Loads a stored naming context into the mangler, which is needed before names in that context
   * are mangled consistently.
   */
  protected void loadMangler(String context) throws SBHModelException {
    try {
    	mangler.load(context, manglePersist);
    } catch (PersistenceException pe) {
      logger.error(pe);
      throw new SBHModelException("sbh.mangle.load.failed", new Object[0], pe);
    }
  }

  /**
   * Removes the stored mappings of a context through the shared persister.
   */
  protected void clearMangler(String context) throws SBHModelException {
    try {
    	mangler.clearPersistence(context, manglePersist);
    } catch (PersistenceException pe) {
      logger.error(pe);
      throw new SBHModelException("sbh.mangle.persist.failed", new Object[0], pe);
    }
  }

  /**
   * Saves the pending mangler updates.
   */
  protected void persistMangler() throws SBHModelException {
    try {
    	mangler.saveUpdates(manglePersist);
    } catch (PersistenceException pe) {
      logger.error(pe);
      throw new SBHModelException("sbh.mangle.persist.failed", new Object[0], pe);
    }
  }

  /**
   * Cuts the name at its last underscore and appends the interval suffix, so ABC_RAW becomes ABC
   * followed by the suffix. A name without an underscore makes substring throw
   * StringIndexOutOfBoundsException.
   */
  private String getSBHTableName(String tableName, BusyHourInterval interval) {

    int lastUnder = tableName.lastIndexOf("_");

    String start = tableName.substring(0, lastUnder);
    start = start + SBHConstants.getTableSuffix(interval);
    return start;
  }

  private String getViewName(String sbhName, BusyHourInterval interval) {

	 // Depends on the GLOBAL context loaded in the constructor, so the same definition name gives
	 // the same view name on every call.
	 return mangler.mangle(GLOBAL_NAME_CONTEXT,sbhName,24) + SBHConstants.getViewSuffix(interval);
  }

  /**
   * Replaces only the character right after the last underscore with the second character of the
   * interval suffix. If that character is W, T_DBH becomes T_WBH. Without an underscore the first
   * character is replaced; a trailing underscore causes an array index error.
   */
  private String getEntityBusyHourTableName(String table, BusyHourInterval interval) {

    int underScore = table.lastIndexOf("_");
    char[] charTable = table.toCharArray();
    charTable[underScore+1] = SBHConstants.getTableSuffix(interval).charAt(1);
    String retVal = new String(charTable);

    return retVal;
  }

  /**
   * Returns the base name (up to the last underscore) joined with each suffix, for every interval
   * that the iterator from DAILY yields.
   */
  public List getSBHTableNames(String tableName) {

    int lastUnder = tableName.lastIndexOf("_");

    String start = tableName.substring(0, lastUnder);

    List tableNames = new ArrayList();
    Iterator iter = BusyHourInterval.DAILY.iterator();
    while (iter.hasNext()) {
      tableNames.add(start + SBHConstants.getTableSuffix((BusyHourInterval) iter.next()));
    }

    return tableNames;
  }

  private String getEntityJoin(WmEntity parent, WmEntity child, StringBuffer ncTables) throws WmDictionaryException {
    /*
     * Builds the join along the connection path from child to parent entity,
     * collecting the tables involved in ncTables. Results are of the form
     * field1 = table2.fdn2 AND field2 = table3.fdn3 AND ... AND fieldN = parent.fdn
     */
    EntityConnection ec = dictionary.isEntityAbove(parent, child);
    // Entities with no connection path cannot be joined, so the caller gets an
    // IllegalArgumentException instead of malformed SQL.
    if (ec == null) {
        throw new IllegalArgumentException("No relationship found for parent [" + parent.entityName() + "] and child [" + child.entityName() + "]");
    }

    WmNCField[] fields = ec.getPath();
    StringBuffer join = new StringBuffer();
    // For path fields f0 (table A) and f1 (table B) this gives "f0 = E.fdn AND f1 = parent.fdn",
    // where E is the entity of f1. ncTables receives ", A, PARENT, B", and the inner FROM of the
    // child query uses exactly this list.
    for (int i = 0; i < fields.length; ++i)  {
      if (i != 0) {
        join.append(" AND ");
      }

      join.append(fields[i].fieldName()).append(" = ");
      if ((i+1) == fields.length) {
        // Last element of the path joins to the parent entity table
        join.append(parent.getEntTable()).append(".").append(parent.getFdnAttr());
        ncTables.append(", ").append(parent.getEntTable());
      } else {
        // So we are going to do more NC table lookups
        join.append(fields[i+1].entity().getEntTable()).append(".").append(fields[i+1].entity().getFdnAttr());
      }
      ncTables.append(", ").append(fields[i].tableName());
    }

    return join.toString();
  }

  // Table name and join key of a busy hour table referenced in a select.
  private class TableInfo {

    private String tableName;

    private String joinKey;

    public String getJoinKey() {
      return joinKey;
    }

    public void setJoinKey(String joinKey) {
      this.joinKey = joinKey;
    }



    public String getTableName() {
      return tableName;
    }

    public void setTableName(String tableName) {
      this.tableName = tableName;
    }

  }


}
