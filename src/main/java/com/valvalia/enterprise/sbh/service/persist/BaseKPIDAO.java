/*
 * Builds and runs Oracle SQL text for busy-hour KPI computation. It empties sbh_bh_to_compute_tmp
 * and fills it with the busy-hour rows of one definition and period. It then merges KPI values
 * from a source table into a destination table, taking the source rows that fall in the minute
 * window after each stored busy hour. The join helpers walk the dictionary's entity path from a
 * child entity up to a parent, returning AND-joined predicates and adding the needed tables to a
 * caller-supplied FROM buffer. The merge reads the rows that populateGlobalTempTable wrote, so it
 * is called after it, and both use the inherited generateDateClause for their half-open date
 * ranges.
 */
package com.valvalia.enterprise.sbh.service.persist;

import com.valvalia.enterprise.sbh.SBHConstants;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.FieldHelper;
import com.valvalia.enterprise.sbh.util.FieldInfo;
import com.valvalia.enterprise.sbh.util.MergeContext;
import com.valvalia.enterprise.sbh.util.SBHExecutionException;
import com.valvalia.enterprise.sbh.util.SBHServiceManagerHelper;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.types.DeterminerType;
import com.watchmark.common.expressions.EntityConnection;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.expressions.nc.WmNCField;
import com.watchmark.common.logging.LogHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The BaseKPIDAO is a Data Access Object used to manipulate and merge
 * busy hour data during KPI creation.
 * 
 */
public class BaseKPIDAO extends SBHBaseDAO {
    /**
     * One logger per class; the debug calls below check isDebugEnabled first so the large SQL
     * strings are only concatenated when they will be logged.
     */
    private static final Logger logger = LogHelper.getLogger(BaseKPIDAO.class);
    protected WmProspectDictionary dictionary = null;
    
    /**
     * Sort directions returned by getMinOrMax: a MAX determiner orders the largest value first
     * (DESC), a MIN determiner the smallest first (ASC).
     */
    private static final String DETERMINER_MAX = "DESC";
    private static final String DETERMINER_MIN = "ASC";
    
    protected FieldHelper fieldHelper = null;
    protected final String truncWeekAlias = " WEEK_START ";
    /**
     * Not final because it depends on the first day of the week passed to the constructor, which
     * fills it in.
     */
    protected String truncWeek = null;
    protected final String truncMonthAlias = " MONTH ";
    /**
     * Selects the two-digit month of bh_busy_hour, for example '03', under the MONTH alias.
     */
    protected final String truncMonth = " to_char(bh_busy_hour, 'MM') " + truncMonthAlias;
    protected String firstDayOfWeek = null;
    
    protected final static String NC_ID        = "nc_id";
    protected final static String INSTANCE_ID = "instance_id";
    
    public BaseKPIDAO(WmProspectDictionary dictionary, FieldHelper fieldHelper, int firstDayOfWeek) {
        this.dictionary = dictionary;
        this.fieldHelper = fieldHelper;
        
        // The int from the caller is turned into the day string that Oracle's NEXT_DAY expects
        // inside the truncWeek expression.
        this.firstDayOfWeek = SBHServiceManagerHelper.getDayStr(firstDayOfWeek);
        // NEXT_DAY returns the first given weekday strictly after bh_busy_hour, subtracting 7
        // steps back to the latest such weekday on or before it, and trunc drops the time. With
        // Monday as first day, Wednesday 14:00 gives next Monday, then this Monday 14:00, then
        // Monday 00:00; Monday 10:00 itself gives the same Monday.
        this.truncWeek = new StringBuffer()
            .append(" trunc(NEXT_DAY(bh_busy_hour, '")
            .append(this.firstDayOfWeek).
            append("')  - 7) ")
            .append(truncWeekAlias).toString();
        
    } // end constructor

    /**
     * Populates the bh compute table with data from the sbh data table which needs
     * calculation for the given SBH definition and period.
     */
    public void populateGlobalTempTable(Connection conn, int sbhId, String bhName,
        SBHPeriod period, BusyHourInterval interval) throws SQLException {
        
        if (logger.isDebugEnabled())
            logger.debug("Deleting from temp table");
        // The table is emptied first so busy hours from an earlier definition or period do not
        // join into the next merge.
        String deleteSql = "DELETE FROM sbh_bh_to_compute_tmp";
        Statement psDelete = null;
        try {
            psDelete = conn.createStatement();
            psDelete.executeUpdate(deleteSql);   
        } finally {
            if (psDelete != null)
                psDelete.close();
        }

        StringBuffer sql = new StringBuffer()
        	.append("\nINSERT INTO sbh_bh_to_compute_tmp ")
        	.append("\nSELECT bh_nc_id, bh_key, bh_busy_hour ")
            .append("\nFROM ").append(SBHConstants.getSBHTable(interval)).append(" ")
            .append("\nWHERE sbh_id = ").append(sbhId).append(" /* ")
            .append(toCommentText(bhName)).append(" */").append("\n AND (")
            .append(generateDateClause(period, "bh_busy_hour"))
            .append(")");
        
        if (logger.isDebugEnabled())
            logger.debug(new StringBuffer().append("Temp table SQL: ").append(sql).toString());
        
        Statement psInsert = null;
        
        try {
            psInsert = conn.createStatement(); 
            // If the first insert throws, the connection is committed (which also commits the
            // delete above) and the insert is tried once more; a second failure propagates, and
            // finally still closes the statement.
            try {
                psInsert.executeUpdate(sql.toString());   
            } catch (Exception e) {
                // On failure, commit and retry the insert once
                conn.commit();
                psInsert.executeUpdate(sql.toString()); 
            }
            
        } finally {
            if (psInsert != null)
                psInsert.close();
        }
    } // end populateGlobalTempTable
    
    /**
     * Builds the join fields from the traffic table's NC entity up to the parent entity.
     * The tables needed for the join are appended to ncTables.
     */
    protected String getSBHDailyJoin(WmEntity parent, WmEntity child, 
        String trafficTable, StringBuffer ncTables) throws WmDictionaryException, SBHExecutionException {
        
        // Returns the connection path when parent lies above child in the dictionary, otherwise
        // null, which is turned into an exception naming both entities.
        EntityConnection ec = dictionary.isEntityAbove(parent, child);
        if (ec == null)
            throw new SBHExecutionException(new StringBuffer()
                .append("No relationship found for parent [")
                .append(parent.entityName()).append("] and child [")
                .append(child.entityName()).append("]").toString());
        
        // The path runs from the child's side upward; fields[0] is the bottom field used for the
        // traffic-table join below, so an empty path throws ArrayIndexOutOfBoundsException there.
        WmNCField[] fields = ec.getPath();
        StringBuffer join = new StringBuffer();
        
        // Each path field is equated with the key column of the next field's entity table, and the
        // last one with the parent's key column. For fields a (table T0) and b (table T1) and
        // parent table P this gives "AND a = E1.key AND b = P.key", where E1 is b's entity table,
        // and ncTables gains ", T0, P, T1".
        for (int i = 0; i < fields.length; i++) {
            join.append(" \n  AND ").append(fields[i].fieldName()).append(" = "); 
            if (i + 1 == fields.length) {
                join.append(parent.getEntTable()).append(".").append(parent.getFdnAttr());
                ncTables.append(", ").append(parent.getEntTable());
            } else {
                join.append(fields[i+1].entity().getEntTable()).append(".").
                append(fields[i+1].entity().getFdnAttr());
            }

            ncTables.append(", ").append(fields[i].tableName());
        }
        
        // Join the traffic table to the bottom NC table
        join.insert(0, new StringBuffer("\n  AND ")
            .append(trafficTable).append(".INSTANCE_ID = ")
            .append(fields[0].getTable().tableName()).append(".NC_ID "));
        
        // The result starts with AND so it can follow an existing WHERE condition, just as
        // ncTables entries start with a comma so they can follow an existing FROM list.
        return join.toString();
    } // end getSBHDailyJoin()

    /**
     * Builds the join fields from the traffic table's NC entity up to the parent entity,
     * also joining the traffic table's key to the bottom entity's key.
     * The tables needed for the join are appended to ncTables.
     */
    protected String getNonRollupJoin(WmEntity parent, WmEntity child, String trafficTable, StringBuffer ncTables)
        throws WmDictionaryException, SBHExecutionException {
        
        // Same path walk as getSBHDailyJoin; the difference is the extra key predicate added after
        // the loop.
        EntityConnection ec = dictionary.isEntityAbove(parent, child);
        if (ec == null)
            throw new SBHExecutionException(new StringBuffer()
                .append("No relationship found for parent [")
                .append(parent.entityName()).append("] and child [")
                .append(child.entityName()).append("]").toString());
        
        WmNCField[] fields = ec.getPath();
        StringBuffer join = new StringBuffer();
        
        // Get the join needed to get from the source table NC entity to the parent entity
        for (int i = 0; i < fields.length; i++) {
            join.append(" \n  AND ").append(fields[i].fieldName()).append(" = "); 
            if (i + 1 == fields.length) {
                join.append(parent.getEntTable()).append(".").append(parent.getFdnAttr());
                ncTables.append(", ").append(parent.getEntTable());
            } else {
                join.append(fields[i+1].entity().getEntTable()).append(".").
                append(fields[i+1].entity().getFdnAttr());
            }

            ncTables.append(", ").append(fields[i].tableName());
        }
        
        // Besides INSTANCE_ID = NC_ID at the front, the traffic table's column named like the
        // bottom entity's key is equated with that key in the bottom NC table, so each traffic row
        // links to exactly its own entity instance rather than to every instance on the same NC.
        WmNCField bottom = fields[0];
        // Join the traffic table to the bottom NC table on instance id and entity key
        join.insert(0, new StringBuffer("\n  AND ")
                .append(trafficTable).append(".INSTANCE_ID = ")
                .append(bottom.getTable().tableName()).append(".NC_ID "))
            .append("\n  AND ").append(trafficTable)
            .append(".").append(bottom.entity().getFdnAttr()).append(" = ")
            .append(bottom.getTable().tableName()).append(".").append(bottom.entity().getFdnAttr());
        
        return join.toString();
    } // end getNonRollupJoin()
    
    /**
     * Performs source table merge based on some parameters.
     */
    protected void mergeGlobalTempTable(Connection conn, List kpis, SBHPeriod dataPeriod, BusyHourInterval interval,
        MergeContext context)
        throws SQLException, WmDictionaryException, SBHExecutionException {   
        
        // Set when any KPI is not a peg; it then keeps measurement_seconds out of the merged
        // select.
        boolean complexCalculation = false;
        String src = "src";
        String dst = "dst";
        
        String mergeIntoTable = context.getIntoTable();
        String mergeFromTable = context.getFromTable();
        
        // This is used to get the entity which contains
        // the BH field in question (definition's bh_entity)
        FieldInfo firstBhField = (FieldInfo) kpis.get(0);
        WmEntity entity = firstBhField.getEntity();
        
        // This is used to get the entity which contains the instance-level primary key.
        // This is the instance's entity.
        WmEntity focalEntity = context.getFocalEntity();
        
        StringBuffer entityJoin = new StringBuffer();
        StringBuffer ncTables = new StringBuffer();
        
        String focalTable = focalEntity.getEntTable();
        String dstPK = null;
        String sourcePK = entity.getFdnAttr(); // Source table PK is based on BH entity's field
        String ncId = null;
        String entityId = null;
        
        // Each branch sets four values the SQL below relies on: dstPK, the destination key column
        // used in ON and INSERT; entityId, the select expression exported as bh_key and grouped
        // on; ncId, exported as nc_id; and entityJoin, which ties src rows to the sbh busy-hour
        // rows.
        if (focalEntity.entityId() != entity.entityId()) {
            
            if (interval.equals(BusyHourInterval.DAILY)) {
                
                // Daily rollup: nc id and key come from the focal table, so source rows of many
                // BH-entity instances are grouped up to their focal ancestor, which must match the
                // busy-hour row's nc id and key.
                if (context.isRollup()) {
                    dstPK = focalEntity.getFdnAttr();
                    ncId = new StringBuffer().append(focalTable).append(".nc_id").toString();
                    entityId = new StringBuffer().append(focalTable).append(".")
                            .append(dstPK).toString();
                    
                    entityJoin.append(getNonRollupJoin(focalEntity, entity, src, ncTables));
                    
                    entityJoin
                        .append("\n   AND ").append(focalTable)
                            .append(".").append(NC_ID).append(" = ").append("sbh.bh_nc_id ").append(" ")
                        .append("\n   AND ").append(entityId)
                            .append(" = ").append("sbh.bh_key ").append(" ");
                } else {
                    
                    // Daily without rollup: rows keep the source key, and the dictionary join only
                    // keeps source rows whose focal ancestor owns the busy hour in sbh.
                    dstPK = sourcePK;
                    entityId = new StringBuffer().append("src.").append(sourcePK).toString();
                    
                    entityJoin.append(getNonRollupJoin(focalEntity, entity, src, ncTables));
                    
                    entityJoin
                        .append("\n   AND ").append(focalTable)
                            .append(".").append(NC_ID).append(" = ").append("sbh.bh_nc_id ").append(" ")
                        .append("\n   AND ").append(focalTable)
                            .append(".").append(focalEntity.getFdnAttr()).append(" = ")
                            .append("sbh.bh_key ").append(" ");
        
                    ncId = "src.instance_id";
                }
            } else {
                // Non-daily rollup: src already carries the focal key column, so it matches sbh
                // directly with no dictionary join and ncTables stays empty.
                if (context.isRollup()) {
                    dstPK = focalEntity.getFdnAttr();
                    entityId = new StringBuffer().append("src.").append(dstPK).toString();
                    
                    entityJoin = new StringBuffer()
                        .append("\n   AND ").append(src).append(".").append(INSTANCE_ID)
                                .append(" = sbh.bh_nc_id AND ")
                            .append(src).append(".").append(dstPK)
                            .append(" = sbh.bh_key");
                    
                    ncId = "src.instance_id";
                    
                } else {
                    // Non-daily without rollup builds the same ancestor filter as the daily case;
                    // only the field and GROUP BY handling below differ.
                    dstPK = sourcePK;
                    entityId = new StringBuffer().append("src.").append(sourcePK).toString();
                    
                    entityJoin.append(getNonRollupJoin(focalEntity, entity, src, ncTables));
                    
                    entityJoin
                        .append("\n   AND ").append(focalTable)
                            .append(".").append(NC_ID).append(" = ").append("sbh.bh_nc_id ").append(" ")
                        .append("\n   AND ").append(focalTable)
                            .append(".").append(focalEntity.getFdnAttr()).append(" = ")
                            .append("sbh.bh_key ").append(" ");
        
                    ncId = "src.instance_id";
                }
            }

        } else {
            // Focal and BH entity are the same, so src matches sbh directly on instance id and key
            // and no extra tables are joined.
            if (interval.equals(BusyHourInterval.DAILY)) {
                dstPK = entity.getFdnAttr();
                entityId = new StringBuffer().append("src.").append(sourcePK).toString();
                
                entityJoin = new StringBuffer()
                    .append("\n   AND ").append(src).append(".").append(INSTANCE_ID)
                            .append(" = sbh.bh_nc_id AND ")
                        .append(src).append(".").append(sourcePK)
                        .append(" = sbh.bh_key");
            } else {          
                dstPK = focalEntity.getFdnAttr();
                entityId = new StringBuffer().append("src.").append(dstPK).toString();
                
                entityJoin = new StringBuffer()
                    .append("\n   AND ").append(src).append(".").append(INSTANCE_ID)
                        .append(" = sbh.bh_nc_id AND ")
                    .append(src).append(".").append(dstPK)
                    .append(" = sbh.bh_key");

            }

            // Every branch except daily rollup reads nc id from src.instance_id.
            ncId = "src.instance_id";
        }

        // Contains aggregated fields
        StringBuffer fieldAggregationSql = new StringBuffer();
        // Contains update's SET clause
        StringBuffer updateSql = new StringBuffer("UPDATE SET ");
        // Contains insert statement
        StringBuffer insertFieldsSql = new StringBuffer("\nINSERT(")
        	.append(dst).append(".").append(INSTANCE_ID).append(", ").append(dst).append(".").append(dstPK)
        		.append(", ").append(dst).append(".").append("tstamp").append(", ");
        // Contains insert values clause
        StringBuffer insertValuesSql = new StringBuffer("\nVALUES(t.nc_id, t.bh_key, t.bh_busy_hour, ");

        // Get field list
        for (int i = 0; i < kpis.size(); i++) {
            // Every KPI adds one select expression, one SET assignment, one INSERT column and one
            // VALUES item, all using the destination column name, so the four lists stay aligned
            // position by position.
            FieldInfo kpiFieldInfo = (FieldInfo)kpis.get(i);
            
            // SQL comment holding the field name
            StringBuffer nameComment = new StringBuffer()
            	.append(" /* ").append(kpiFieldInfo.getFieldName()).append(" */");
            
            String kpiColumnName;
            String kpiDestColumnName;
            
            // A peg is read from the source column named by its uuid and written under its column
            // name; any other field is read and written under its column name and marks the merge
            // as complex.
            if (kpiFieldInfo.isPeg()) {
                kpiColumnName = kpiFieldInfo.getUuid();
                kpiDestColumnName = kpiFieldInfo.getColumnName();       
            } else {
                kpiColumnName = kpiFieldInfo.getColumnName();
                kpiDestColumnName = kpiColumnName;
                
                complexCalculation = true;
            }

            fieldAggregationSql.append("\n   "); 
            
            // Daily data is aggregated per busy hour, for example SUM(src.U) C for a peg with SUM
            // aggregation, uuid U and column C. Other intervals copy one value per row, and rollup
            // reads the destination column name from src.
            if (interval.equals(BusyHourInterval.DAILY))
            	fieldAggregationSql.append(kpiFieldInfo.getAggregation()).append("(")
                	.append(src).append(".")
                	.append(kpiColumnName).append(") ").append(kpiDestColumnName);
            else {
                
                if (context.isRollup())
                    fieldAggregationSql.append(src).append(".").append(kpiDestColumnName).
                    	append(" ").append(kpiDestColumnName);
                else
                    fieldAggregationSql.append(src).append(".").append(kpiColumnName).
                		append(" ").append(kpiDestColumnName);
            }
            fieldAggregationSql.append(" /* ").append(kpiFieldInfo.getFieldName()).append(" */ ");
                        
            updateSql.append("\n ").append(dst).append(".").append(kpiDestColumnName).append(" = t.").
            	append(kpiDestColumnName).append(nameComment);
            insertFieldsSql.append("\n ").append(dst).append(".").append(kpiDestColumnName).
            	append(nameComment);
            insertValuesSql.append("\n t.").append(kpiDestColumnName).append(nameComment);
            
            // Every entry but the last adds a comma; the last closes the INSERT and VALUES
            // parentheses opened above, so the statement is only well formed when kpis holds at
            // least one field.
            if (i + 1 < kpis.size()) {
                fieldAggregationSql.append(", ");
                updateSql.append(", ");
                insertFieldsSql.append(", ");
                insertValuesSql.append(", ");
            } else {
                fieldAggregationSql.append(" ");
                updateSql.append(" ");
                insertFieldsSql.append(") ");
                insertValuesSql.append(") ");
            }
        }
        
        // measurement_seconds is only selected when no complex calculation is done
        StringBuffer measurementSecondsSql = new StringBuffer();
        // Contains "group by" clause
        StringBuffer groupBySql = null;
        
        // Daily rows are grouped by nc id, key and busy hour, giving one row per instance and busy
        // hour to match the ON clause; other intervals add no GROUP BY. The measurement_seconds
        // text ends in a comma because it sits before the KPI list.
        if (interval.equals(BusyHourInterval.DAILY)) {
            // Include SUM(measurement_seconds) only if no complex calculation was done
            if (!complexCalculation)
                measurementSecondsSql.append("SUM(").append(src).append(".measurement_seconds) measurement_seconds,");
            
        	groupBySql = new StringBuffer()
        		.append("\n   GROUP BY ").append(ncId).append(",").append(entityId)
	            	.append(", sbh.bh_busy_hour ");
        } else {
            // Include measurement_seconds only if no complex calculation was done
            if (!complexCalculation)
                measurementSecondsSql.append(src).append(".measurement_seconds measurement_seconds,");
            
            groupBySql = new StringBuffer();
        }

        // Source rows are limited to dataPeriod on tstamp, the entity join, and tstamp from
        // bh_busy_hour to bh_busy_hour + 59/1440 days, that is 59 minutes, so a busy hour at 10:00
        // takes rows stamped 10:00 through 10:59. Rows matching on key, instance id and tstamp are
        // updated, the rest inserted.
        StringBuffer sql = new StringBuffer()
            .append("\nMERGE ")
            .append("INTO ").append(mergeIntoTable).append(" ").append(dst).append(" USING \n")
            .append(" (SELECT ").append(ncId).append(" nc_id, ").append(entityId).append(" bh_key, ")
            .append("sbh.bh_busy_hour").append(" bh_busy_hour, ")
            .append(measurementSecondsSql)
            .append(fieldAggregationSql).append("\n")
            .append("  FROM ").append(mergeFromTable).append(" ").append(src).append(", ")
            .append("sbh_bh_to_compute_tmp").append(" ").append("sbh").append(" ")
            .append(ncTables).append("\n")
            .append("  WHERE ").append("(").append(generateDateClause(dataPeriod, "tstamp")).append(")")
            .append(entityJoin)
            .append("\n   AND ")
                .append(src).append(".tstamp >= ").append("sbh.bh_busy_hour ")
            .append("\n   AND ")
            	.append(src).append(".tstamp <= ").append("sbh.bh_busy_hour").append(" + 59 / 1440 ")
            .append(groupBySql)
            .append(") t ")
            .append("\nON (").append(dst).append(".").append(dstPK).append(" = t.bh_key AND ")
            	.append(dst).append(".").append(INSTANCE_ID).append(" = t.nc_id")
            	.append(" AND ").append(dst).append(".tstamp = t.bh_busy_hour) ").append("\n")
            .append("WHEN MATCHED THEN ").append(updateSql).append("\n")
            .append("WHEN NOT MATCHED THEN ").append(insertFieldsSql).append(insertValuesSql);
        
        if (logger.isDebugEnabled())
        	logger.debug(new StringBuffer().append("Merge SQL: ").append(sql).toString());
        
        // The statement is closed whatever the outcome; no commit is issued here.
        Statement ps = null;
        try {
            ps = conn.createStatement();
            ps.executeUpdate(sql.toString());
        } finally {
           	if (ps != null)
           		ps.close();
        }
        
    } // end mergeGlobalTempTable
    
    /**
     * Deletes the SBH data of the period before recalc.  This is to prevent duplicates.
     */
    public void clearTableForCalculation(Connection conn, SBHPeriod period, int sbhId, String sbhName,
        BusyHourInterval interval)         
        throws SQLException {
        
        // Removes one definition's rows with period.start <= bh_busy_hour < period.end from the
        // interval's SBH table, so recalculated rows do not appear twice.
        String sql = new StringBuffer()
        	.append("\nDELETE FROM ").append(SBHConstants.getSBHTable(interval.getOrdinal()))
            .append("\nWHERE sbh_id = ").append(sbhId).append(" /* ")
            .append(toCommentText(sbhName)).append(" */ \n AND (")
            .append(generateDateClause(period, "bh_busy_hour")).append(")").toString();
        
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            if (logger.isDebugEnabled())
                logger.debug(sql);
            stmt.executeUpdate(sql);
        } finally {
            if (stmt != null)
                stmt.close();
        }
    } // end clearTableForCalculation()
    
    /**
     * Returns the name of the key attribute of the entity found in the dictionary by name.
     */
    public String getEntityPkName(String entityName) throws WmDictionaryException {
        WmEntity entity = dictionary.findEntity(entityName);
        return entity.getFdnAttr();
    }
    
    /**
     * Replaces the single character after the last underscore with the second character of the
     * interval's table suffix. If the suffix were "_w", "abc_dy" would become "abc_wy"; with no
     * underscore, index 0 is replaced.
     */
    protected String getEntityBusyHourTableName(String table, BusyHourInterval interval) {
        int underScore = table.lastIndexOf("_");
        char[] charTable = table.toCharArray();
        charTable[underScore+1] = SBHConstants.getTableSuffix(interval).charAt(1);
        return new String(charTable);
    }
    
    /**
     * Swaps a trailing replace for with, or appends with when the value does not end with it. For
     * example, ("KPI_D", "_D", "_W") gives "KPI_W", and ("KPI", "_D", "_W") gives "KPI_W".
     */
    protected String replaceSuffix(String value, String replace, String with) {
        int end = value.length();
        if (value.endsWith(replace)) {
            end -= replace.length();
        }
        return new StringBuffer(value.substring(0, end)).append(with).toString();
    } // end replaceSuffix()

    /**
     * Only a MIN determiner gives ASC; a missing determiner type or any other type gives DESC.
     */
    protected String getMinOrMax(BusyHourDefinition bhDef) {
        if (bhDef.getDeterminerType() != null && 
                bhDef.getDeterminerType().getType() == DeterminerType.MIN.getType())
            return DETERMINER_MIN;
        
        return DETERMINER_MAX;
        
    }
    
} // end BaseKPIDAO
