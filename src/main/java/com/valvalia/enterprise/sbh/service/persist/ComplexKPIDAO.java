package com.valvalia.enterprise.sbh.service.persist;

import com.valvalia.enterprise.sbh.SBHConstants;
import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.service.ReportingPipelineAccess;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.BusyHourTO;
import com.valvalia.enterprise.sbh.util.FieldHelper;
import com.valvalia.enterprise.sbh.util.FieldInfo;
import com.valvalia.enterprise.sbh.util.MergeContext;
import com.valvalia.enterprise.sbh.util.ResultFilter;
import com.valvalia.enterprise.sbh.util.SBHContext;
import com.valvalia.enterprise.sbh.util.SBHExecutionException;
import com.valvalia.enterprise.sbh.util.SBHServiceManagerHelper;
import com.valvalia.enterprise.sbh.util.SecondaryKeyGroup;
import com.valvalia.sbh.BusyHourDefinition;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.EntityConnection;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.expressions.nc.WmNCField;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;
import com.watchmark.prospect.enterprise.api.WmCommonField;
import com.watchmark.prospect.enterprise.api.reportDefClient.WmFilterExpRow;
import com.watchmark.prospect.enterprise.api.reportDefClient.WmFilterExpression;
import com.watchmark.prospect.enterprise.api.reportDefClient.WmStoredBusyHour;
import com.watchmark.prospect.enterpriseRP.api.ReportResult;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Overrides some of the methods for the complex BH workflow
 */

public class ComplexKPIDAO extends BaseKPIDAO {
	private static final Logger logger = LogHelper.getLogger(ComplexKPIDAO.class);
	
	// contains a map of the Entity Name => EntityFDNAttr
	// this is temporary only, to speed our sql generation in 'getFiltersForExtraKPIs'
	private Map entityIdentifiers = new HashMap();
	
	// reporting pipeline access for interface the report engine
	private ReportingPipelineAccess reporting = null;
	
	/**
	 * Creates the complex KPI DAO
	 * @param reporting
	 * @param dictionary
	 * @param fieldHelper
	 * @param firstDayOfWeek
	 */
	public ComplexKPIDAO(ReportingPipelineAccess reporting, WmProspectDictionary dictionary, FieldHelper fieldHelper, int firstDayOfWeek) {
		super(dictionary, fieldHelper, firstDayOfWeek);
		this.reporting = reporting;
	}

	public void calculateComplexBusyHour(Connection conn, SBHContext sbh, SBHPeriod period) throws SBHExecutionException {
		WmStoredBusyHour busyHour = SBHServiceManagerHelper.makeWmStoredBusyHour(conn, sbh, sbh.getDeterminer().getEntity().entityId());
		ArrayList focalList = new ArrayList();
		focalList.add(sbh.getDeterminer());
		
		// calculate the busy hour using the report engine
		reporting.calculateBusyHour(sbh.getFocalEntity().entityName(), focalList, period, busyHour);
	}

	public void mergeGlobalTempTableComplex(Connection conn, 
										    List kpis, 
										    SBHPeriod dataPeriod, 
										    BusyHourInterval interval,
										    WmEntity entity, 
										    boolean rollup) 
				throws SQLException, WmDictionaryException, SBHExecutionException 
	{  						   
		
		// no need to merge the daily in the global tmp table
		if (interval.equals(BusyHourInterval.DAILY)) {
			return;
		}
		
		// key =>  MergeContext, value => List of Fields that have this sbh_busy_hour_*m/hour table as the mrg from table (in query)
		Map tables = new HashMap();
  	
		// for each field, sort by the source table name and target table name (appropriate sbh_busy_hour table)
		int size = kpis.size();
		for (int i = 0; i < size; i++) {
			FieldInfo info = (FieldInfo) kpis.get(i);
			String mergeFromTable = info.getTableName();
			String mergeIntoTable = getEntityBusyHourTableName(mergeFromTable, interval);
			
			if (logger.isDebugEnabled()){
				logger.debug(new StringBuffer("Field: ").append(info.prettyPrint()).toString());
				logger.debug(new StringBuffer("Merge Context: from table=").append(mergeFromTable).toString());
				logger.debug(new StringBuffer("Merge Context: to table=").append(mergeIntoTable).toString());
			}
			
			MergeContext context = new MergeContext(mergeIntoTable, mergeFromTable);	
			context.setFocalEntity(entity);	
			context.setRollup(rollup);	
			List tableKpis = (List) tables.get(context);
		
			// haven't encountered this merge context yet
			if (tableKpis == null) {
				tableKpis = new ArrayList();
				tables.put(context, tableKpis);
			}
		
			tableKpis.add(info);
		}
		
		// for each source table and KPIs that it contains, create a context for the merge	
		Iterator iter = tables.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			List runList = (List) entry.getValue();
			int size1 = runList.size();
			int mergeCount = SBHConfig.getInstance().getMergeValueCount();

			// merge KPIs in groupings
			for (int i = 0; i < size1; i = i + mergeCount) {
   				int to = i + mergeCount;
   				if (to > size1) {
   					to = size1;
   				}
   				
   				mergeGlobalTempTable(conn, runList.subList(i, to), dataPeriod, interval, (MergeContext) entry.getKey());
			}
		}
		
	}
	
	public void insertComplexBusyHour(Connection conn, 
									  BusyHourDefinition bhDef, 
									  WmEntity focalEntity,
									  int fieldId,
									  ArrayList kpis,
									  ReportResult result) 
			throws SQLException, WmDictionaryException, SBHExecutionException 
	{
		Collection rows = result.getRows();										  	
		if (rows.size() == 0) {
			logger.info("Report engine did not return any busy hours");
			return;
		}
		
		// sbh_busy_hour_daily
		StringBuffer buffer = new StringBuffer()
					.append("\n").append("INSERT INTO sbh_busy_hour_daily").append(" \n")
					.append(" (SBH_ID, ENTITY_ID, FIELD_ID, BH_NC_ID, BH_KEY, BH_RANK, BH_BUSY_HOUR, BH_VALUE)").append(" \n").append(" VALUES")
					.append(" ((SELECT sbh_id FROM sbh_definition WHERE sbh_name = ").append("'").append(escapeSql(bhDef.getName())).append("'), ").append("\n")
					.append(" ").append(focalEntity.entityId()).append(", ").append("\n")
					.append(" ").append(fieldId).append(", ").append("/*").append(bhDef.getBusyHourDeterminer().getFieldName()).append(" */");
					
			
		// parse the busy hour report result into useful format
		Map parsedbusyHours = parseBusyHourReportResult(result, bhDef.getBusyHourDeterminer().getFieldName(), bhDef.getBusyHourDeterminer().getEntity(), kpis);
		
		/*
		 * Iterate a map containing:
		 * 	key => entity name
		 *  value => Map: key => day, value => List of BH TOs (each containing the BH values mapped to field info TOs).
		 */
		Iterator entityIter = parsedbusyHours.entrySet().iterator();
		while (entityIter.hasNext()) {
			Map.Entry entityEntry = (Map.Entry) entityIter.next();
			Map dayMap = (Map) entityEntry.getValue();
			Iterator dayIter = dayMap.entrySet().iterator();
			while (dayIter.hasNext()) {
				ArrayList busyHours = new ArrayList();
				busyHours.addAll((List) ((Map.Entry) dayIter.next()).getValue());
				Collections.sort(busyHours);
				
				// insert a busy hour for each entry of the day, ranked by the sort order
 				for (int i = 0; i < busyHours.size(); i++) {
					BusyHourTO bh = (BusyHourTO) busyHours.get(i);
					StringBuffer sql = new StringBuffer(buffer.toString());
					sql.append("\n").append(" ").append(bh.getInstanceId()).append(", ")
					   .append("\n").append(" ").append("'").append(escapeSql(bh.getEntityName())).append("', ")
					   .append("\n").append(" ").append(i+1).append(", ")
					   .append("\n").append(" ").append("to_date('").append(bh.getHour()).append("', 'YYYY-MM-DD HH24'), ")
					   .append("\n").append(" ").append(bh.getValue()).append(")");
				   	
				   	Statement stmt = null; 
					try {
						stmt = conn.createStatement();
						logger.debug(sql);
						stmt.executeUpdate(sql.toString()); 
					} 
					finally {
		            	// close the statement whether we succeed or not
						if ( stmt != null ) {
			   				stmt.close();
						}
					}
					
					// also merge the whole day (not just busy hour for this entity)
					mergeComplexDailyBusyHourValues(
							conn,
							focalEntity.entityName(),
							bh.getInstanceId(),
							getEntityPkName(focalEntity.entityName()),  // ex: wcdmaBSC_ID or wcdmaCell_ID
							bh.getEntityName(),
							bh.getTstamp(),
							bh.getBhValues());
				}
			}
		}
	}

	public void mergeComplexDailyBusyHourValues(Connection conn,
									   			String entityName,
									   			int instanceId,
									   			String instanceColumnName,
									   			String instanceColumnValue,
									   			Timestamp time,
									   			Map kpiBhValues) 
					throws SQLException, SBHExecutionException 
	{
		
		if (kpiBhValues.entrySet().isEmpty()) {
			return;
		}
		
		// map the kpi's to the table they live on
		HashMap tables = sortValuesByTable(kpiBhValues);
		
		Iterator iter = tables.entrySet().iterator(); 
		while (iter.hasNext()) {       	    	    	
			Map.Entry tableEntry = (Map.Entry) iter.next();
			String tableName = (String) tableEntry.getKey();
			
			StringBuffer fieldListSql = new StringBuffer();
			StringBuffer updateSql = new StringBuffer("\n").append("UPDATE SET ");			
    		StringBuffer insertFieldsSql = new StringBuffer("\n")
    									        .append("INSERT(dbh.instance_id, ").append("dbh.").append(instanceColumnName).append(", dbh.tstamp, ");
    		StringBuffer insertValuesSql = new StringBuffer("\n").
    										append("VALUES(t.instance_id, t.").append(instanceColumnName).append(", t.bh_busy_hour, ");
			
			List kpiValuesToPrepare = new ArrayList();
			List busyHourValues = (List)tableEntry.getValue();
			int size = busyHourValues.size();
			
			for (int i = 0; i < size; i++) {
				FieldInfo valueInfo = (FieldInfo) busyHourValues.get(i);
				String field = valueInfo.getColumnName();
				
				String fieldComment = new StringBuffer(" /* ").append(valueInfo.getFieldName()).append("*/ ").toString();
				
				Object kpiValue = kpiBhValues.get(valueInfo);
				
				fieldListSql.append("\n ").append(kpiValue).append(" as ").append(field).append(" ").append(fieldComment);
 				updateSql.append("\n ").append("dbh.").append(field).append(" = ").append("t.").append(field).append(fieldComment);
 				insertFieldsSql.append("\n ").append("dbh.").append(field);
 				insertValuesSql.append("\n ").append("t.").append(field).append(fieldComment);
  				kpiValuesToPrepare.add(kpiValue);
  				
  				if (i + 1 < size) {
  					fieldListSql.append(", ");
 	 				updateSql.append(", ");
 	 				insertFieldsSql.append(", ");
 	 				insertValuesSql.append(", ");
				} else {
  					fieldListSql.append(" ");
 	 				updateSql.append(" ");
 	 				insertFieldsSql.append(") ");
 	 				insertValuesSql.append(") ");
 	 			}
	  		}  // for

            	StringBuffer sql = new StringBuffer()
            		.append("\n").append("MERGE INTO ").append(tableName).append(" dbh USING ")
             		.append("\n").append("(SELECT ").append(new StringBuffer().append(instanceId).append(" as instance_id,\n '").toString()).append(escapeSql(instanceColumnValue)).append("' as ").append(instanceColumnName).append(",\n ").append(getToDate(time)).append(" as bh_busy_hour, ")
        			.append(fieldListSql).append(" FROM DUAL) t ")
        			.append("\n").append("ON (dbh.").append(instanceColumnName).append(" = t.").append(instanceColumnName).append(" AND dbh.tstamp = t.bh_busy_hour)")
        			.append("\n").append("WHEN MATCHED THEN ").append(updateSql)
            		.append("\n").append("WHEN NOT MATCHED THEN ").append(insertFieldsSql)
        			.append(insertValuesSql);
            		
            	if (logger.isDebugEnabled()) {
        			logger.debug(new StringBuffer("Merge SQL: ").append(sql).toString());
        		}
   		
 	        Statement stmt = null; 
	        try{
	        	stmt = conn.createStatement();   
 	        	stmt.executeUpdate(sql.toString()); 
 	        } 
	        finally {
            	// close the statement whether we succeed or not
	        	if ( stmt != null )
	   				stmt.close();
			}
          
		}
	}  // mergeComplexDailyBusyHourValues()
	
	private Map parseBusyHourReportResult(ReportResult result, String determinerName, String detEntity, ArrayList kpis) 
			throws SBHExecutionException
	{
		Map rankSorter = new HashMap();
		Iterator iter = result.getRows().iterator();
		while (iter.hasNext()) {
				Map row = (Map) iter.next();
				
				// always come back from the report engine in normalized form
				String entityName = (String) row.get(result.getInstanceColumnName());
				Integer instanceId = (Integer) row.get(result.getPrimaryKeyInstanceColumnName());
				
				// create map value if it doesn't exist for this entity
				Map days = (Map) rankSorter.get(entityName);
				if (days == null) {
					days = new HashMap();
					rankSorter.put(entityName, days);
				}

				// rip the day (date) out of the timestamp , which will be the key
				String hour = (String) row.get(result.getTimeRollupColumnName());
				String day = hour.split(" ")[0];
				
				List values = (List) days.get(day);
				if (values == null) {
					values = new ArrayList();
					days.put(day, values);
				}
				
				/*
				  For each record in result, we will create a BusyHourTO with the busy hour that it
				  represents for one or more multiple kpi values
				 */
				BusyHourTO bh = new BusyHourTO(instanceId, entityName, hour);
							 
				//
				// Iterate through each KPI for the rollup, populating
				// the busy hour TO
				//
				String fieldName;
				Iterator fieldIt = result.getFields().iterator();
				while (fieldIt.hasNext()) {
					fieldName = (String) fieldIt.next();
					String fieldValue = (String) row.get(fieldName);
					String fieldId = null;
					if (fieldValue == null){
						fieldValue = "0";
					}
					/*
					 * Find the FieldInfo associated with this NC field name mapped result value
					 */
					FieldInfo info = null;
					for(int i = 0; i < kpis.size(); i++){
						info = (FieldInfo)kpis.get(i);
						if (new StringBuffer().append(info.getEntity().entityName()).append(".").append(info.getFieldName()).toString().equalsIgnoreCase(fieldName)){
							fieldId = new StringBuffer().append(info.getFieldID()).append("").toString();
							break;
						}
					}
					
					if (fieldName.equalsIgnoreCase(new StringBuffer().append(detEntity).append(".").append(determinerName).toString())){
						bh.setFieldId(fieldId);
						// the determiner is found 
						bh.setValue(Double.parseDouble(fieldValue));
					}else{
						bh.addBHValue(info, fieldValue);	
					}	
				}
				values.add(bh);
		}
		
		return rankSorter;
	}
	
	public Map getFiltersForExtraKPIs(Connection conn, 
										   BusyHourDefinition bhDef, 
										   List kpis, 
										   SBHPeriod period)
			throws SQLException, WmDictionaryException, SBHExecutionException  
	{
		Map filters = new HashMap();
		List entities = new ArrayList();
		int size = kpis.size();
		

		// for the list of given KPIs, create a list of the different entities that they deal with
		for (int i = 0; i < size; i++) {
			String entityName = ((FieldInfo) kpis.get(i)).getEntity().entityName();
			
			if (!entities.contains(entityName)) {
					entities.add(entityName);
			}
		}
		
		// generate a filter for each entity that we query on
		ResultFilter resultFilter = null;
		boolean found = false;
		Iterator iter = entities.iterator(); 
		while (iter.hasNext()) {
			found = false;
			String entityId = (String) iter.next();  // ex: GAN
			resultFilter = new ResultFilter();
			Map finalFilters = new HashMap();
			
			// property filter expression
			WmFilterExpression filter = new WmFilterExpression();

			// focal entity is the parent
			WmEntity parent = dictionary.findEntity(bhDef.getFocalEntity());
			WmEntity child = dictionary.findEntity(entityId);
			
			// key: EntityId field, value: List => values of the bh_busy_hour for that ent id
	
			StringBuffer ncTables = new StringBuffer();
			String join = "";
			if (parent.entityId() != child.entityId()) {
				// get the join for the entities, and the tables that will be needed
				join = getEntityJoin(parent, child, ncTables);
			} else {
				ncTables.append(", ").append(parent.getEntTable());
			}
			
			String entityIdentifier = (String) entityIdentifiers.get(entityId);
			if (entityIdentifier == null) {
				entityIdentifier = dictionary.getEntityIdentifier(entityId);
				entityIdentifiers.put(entityId, entityIdentifier);
			}
			
			WmCommonField entityFDNAttr = new WmCommonField();
			entityFDNAttr.setEntityName(entityId);
			entityFDNAttr.setFieldName(entityIdentifier);
			entityFDNAttr.setDataType("String");
	
			// execute query to get the busy hours: join to the focal entity table and any needed relationships
			String sql = 
				new StringBuffer()
					.append("\n").append("SELECT ").append(child.getFdnAttr()).append(", bh_busy_hour ")  // ex: name, time
					.append("\n").append("FROM sbh_busy_hour_daily ").append(ncTables.toString()) // ex: bcs
					.append("\n").append("WHERE sbh_id = (SELECT sbh_id FROM sbh_definition WHERE sbh_name = '").append(escapeSql(bhDef.getName())).append("') ")
					.append("\n").append(" AND (").append(generateDateClause(period, "bh_busy_hour")).append(")")
					.append(join)
					.append(" AND sbh_busy_hour_daily.bh_nc_id = ").append(parent.getEntTable()).append(".nc_id")
					.toString();
			
			Statement stmt = null;
			ResultSet rs = null;
			
			try {
				stmt = conn.createStatement(); 
				if(logger.isDebugEnabled()){
					logger.debug(sql);
				}
			    rs = stmt.executeQuery(sql); 
	            while (rs.next()) {
                    found = true;
                    String entityIdValue = rs.getString(1);
                    Date time = new Date(rs.getTimestamp(2).getTime());
                    
                    WmFilterExpRow row = filter.createRow();
                    row.setField(entityFDNAttr);
                    row.setOperator("=");
                    row.setValue(entityIdValue);         
                    row.setLogicalOp("OR");

                    // maintain the correct 1-1 relationship between the value and its key
                    List times = (List) finalFilters.get(entityIdValue);
                    if (times == null) {
                         times = new ArrayList();
                         finalFilters.put(entityIdValue, times);
                    }
                    times.add(time);
     
                    try {
						filter.addRow(row);
					} catch (LocalizedException le) {
						logger.error(le);
					}
			 	}
			}
			finally {
				WmSqlUtil.close(rs);
				WmSqlUtil.close(stmt);
			}
			
            // only add if there are some entries in the filter
            if (found) {
            	resultFilter.setFilterExp(filter);
            	resultFilter.setFinalFilters(finalFilters);
            	filters.put(entityId, resultFilter);
            }
     
		} // end: for each of the entities
	
		if (filters.size() == 0) return null;
		return filters;		
	}
	
	/**
	 * Returns a map with a key being the table that has KPIs of the list,
	 * and the value being the list of KPI values for that table
	 */
	private HashMap sortValuesByTable(Map values) throws SBHExecutionException {
		HashMap map = new HashMap();
		Iterator iter = values.keySet().iterator();
		while (iter.hasNext()) {
			FieldInfo info = (FieldInfo) iter.next();
			String tableName = null;
						
			// PEG field?
			if (info.isPeg()) {
				// only the first traffic table is used for PEG fields
				tableName = (String)info.getTrafficTables().get(0);
			} else {     // non-PEG field, <entity>_TAB table that contains the mapping to the target KPI table
				tableName = fieldHelper.getEntityTable(info.getEntity().entityId(), info.getColumnName());
				
				if (tableName == null) {
					throw new SBHExecutionException(
							new StringBuffer("Could not find destination table for ").append(info.getFieldName())
							.append(". (Column name: ").append(info.getColumnName()).append(")").toString());
				}
			}
			
			// KPIs live on <entity>_TAB table, the target table is "underneath" and contains the KPIs
			if (tableName.indexOf("_TAB") > -1) {
				tableName = replaceSuffix(tableName, "_TAB", SBHConstants.getTableSuffix(BusyHourInterval.DAILY));
			}
			
			List kpis = (List) map.get(tableName);
			if (kpis == null) {
				kpis = new ArrayList();
				map.put(tableName, kpis);
			}
			kpis.add(info);
		}		
		
		return map;
	}
	
 	
 	/**
 	 * Creates in the table name StringBuffer all the needed tables, and string for
 	 * where clause to include needed joins for two tables that are in relationship
 	 * @param parent the parent entity
 	 * @param child the child entity
 	 * @param ncTables In, out- buffer that will contain all the necessary tables
 	 * @return String representing the joins to put in a where clause
 	 */
 	private String getEntityJoin(WmEntity parent, WmEntity child, StringBuffer ncTables)
 		throws WmDictionaryException, SBHExecutionException
 	{
        EntityConnection ec = dictionary.isEntityAbove(parent, child);
 	        	        	        
        if (ec == null) {
        	throw new SBHExecutionException(new StringBuffer("No relationship found for parent [") 
					.append(parent.entityName()).append("] and child [").append(child.entityName()).append("]").toString());
        }
 	 
     		// required nc tables:  names from ent to child of WmNCField.tableName() 
     		// join: map these up with the next entry on the way to parent
     		WmNCField [ ] fields = ec.getPath();
     		StringBuffer join = new StringBuffer();
     		for (int i = 0; i < fields.length; i++) {
     			join.append(" \n  AND ").append(fields[i].fieldName()).append(" = ");
     			if ((i+1) == fields.length) {
     				join.append(parent.getEntTable()).append(".").append(parent.getFdnAttr());
     				ncTables.append(", ").append(parent.getEntTable());
     			} else { 
         			join.append(fields[i+1].entity().getEntTable()).append(".").append(fields[i+1].entity().getFdnAttr());
     			}
     			ncTables.append(", ").append(fields[i].tableName()); 
     		}
 	   
     	return join.toString();
 	}

 	// doubles single quotes so the value can be placed inside an SQL string literal
 	private static String escapeSql(String value) {
 		return value == null ? null : value.replace("'", "''");
 	}

 	public void calculateBusyHourValuesComplex(Connection conn, 
			                                   SBHContext sbh,
											   Map bhEntityKpis, 
								  		       SBHPeriod dataPeriod, 
								  		       BusyHourInterval interval)
				throws SBHExecutionException, WmDictionaryException, SQLException 
	{
		// nothing to process
		if (bhEntityKpis.isEmpty()) {
			return;
		}
  		
		// number of KPIs to be processed in each report engine execution, contains both KPI and PEG fields
		int kpisPerReport = SBHConfig.getInstance().getKpisPerReport();
		
		// iterate each of the entities being aggregated per busy hour, each entity will be processed with
		// the executions of the report engine and database merges
		Set bhEntityKpiEntries = bhEntityKpis.entrySet();
		Iterator it = bhEntityKpiEntries.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			List kpis = (List) entry.getValue();
			
			if (interval.equals(BusyHourInterval.DAILY)) {
				WmEntity entity = ((FieldInfo) kpis.get(0)).getEntity();
				String entityName = null;
				
				// make sure we are using the focal entity if we are rolling up
				if(sbh.getRollup())
					entityName = sbh.getFocalEntity().entityName();
				else 
					entityName = entity.entityName();
				
				WmStoredBusyHour determiner = SBHServiceManagerHelper.makeWmStoredBusyHour(conn, sbh, entity.entityId());
				
				// group the KPIs by secondary key group, each report engine run only gets fields of one group
				Map keyGroups = new HashMap();
				
				// key map of the field infos that are in the same key groups
				int size = kpis.size();
				for(int i = 0; i < size; i++) {
					FieldInfo field = (FieldInfo)kpis.get(i);
					SecondaryKeyGroup skGroup = fieldHelper.getSecondaryKeyGroup(field.getTrafficTables());
					List skGroupKpis = (List)keyGroups.get(skGroup);
					if(skGroupKpis == null) {
						skGroupKpis = new ArrayList();
						keyGroups.put(skGroup, skGroupKpis);
					}
					
					skGroupKpis.add(field);
				}
				
				/*
				 * Prep the KPI runs for each secondary key grouping
				 */
				Iterator keyGroupIter = keyGroups.entrySet().iterator();
				while(keyGroupIter.hasNext()) {
					Map.Entry skGroupEntry = (Map.Entry)keyGroupIter.next();
					List skGroupKpis = (List)skGroupEntry.getValue();
					
					int size1 = skGroupKpis.size();
					for (int i = 0; i < size1; i = i + kpisPerReport) {
						int to = i + kpisPerReport;
						if (to > size1) {
							to = size1;
						}
						
						List subList = skGroupKpis.subList(i, to);
						
						// Map must be keyed on table name, we will need to group kpis to be run for
						// each target table
						HashMap targetTables = new HashMap();
						int subSize = subList.size();
						for (int j = 0; j < subSize; j++) {
							FieldInfo info = (FieldInfo)subList.get(j);
							String targetTable = fieldHelper.getEntityTable(
									sbh.getRollup()?sbh.getFocalEntity().entityId():info.getEntity().entityId(), info.getColumnName());
							List targetKpis = (List) targetTables.get(targetTable);
							if (targetKpis == null) {
								targetKpis = new ArrayList();
								targetTables.put(targetTable, targetKpis);
							}
										
							targetKpis.add(info);
						}
						
			  			Iterator targetIter = targetTables.entrySet().iterator();
			  			while (targetIter.hasNext()) {
			  				Map.Entry target = (Map.Entry) targetIter.next();
			  				String table = (String)target.getKey();
			  				List runList = (List) target.getValue();
			  						  				
			  				if(logger.isDebugEnabled()){
				  				StringBuffer buffer = new StringBuffer();
				  				buffer.append(((FieldInfo)runList.get(0)).getFieldName());
				  				int kpiListSize = runList.size();
				  				for (int kpiCount = 1; kpiCount < kpiListSize; kpiCount++) {
				  					buffer.append(", ").append(((FieldInfo)runList.get(kpiCount)).getFieldName());
				  					//new line every 4 kpi's - for debugging
									if ((kpiCount%4) == 0) {
										buffer.append("\n");
									}
				  				}
				  				logger.debug(new StringBuffer("Calling report engine for KPIs: ").append(buffer).toString());
			  				}

			  				ArrayList periods = new ArrayList();
			  				periods.add(dataPeriod);
			  				
			  				determiner.setTargetTable(table);
			  				// call report engine to get KPI values for the entire day
			  				// for the table that contains these KPIs associated with PEGs 
			  				reporting.calculateSBHValues(
			  							entityName,
			  							runList,
			  							periods, 
			  							determiner);
			  			}
					}
				}
			} else {
				// populate the global temp table with multiple selects, each with
				// the KPI aggregation for an hour of the busy hour period
				populateGlobalTempTable(conn, sbh.getSbhId(), sbh.getName(), dataPeriod, interval);
									
				// merge all the sbh_busy_hour tables (hourly, weekly, monthly) 
				// with source data from dbh_calc_result_global table. 
				mergeGlobalTempTableComplex(conn, kpis, dataPeriod, interval, sbh.getFocalEntity(), sbh.getRollup());
			}
		}
	}
}
