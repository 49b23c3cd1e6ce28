/*
 * Builds and runs SQL that picks each entity's busy hours by ranking hourly values, then moves KPI
 * values for those hours into interval tables. calculateSimpleBusyHour aggregates one determiner
 * field by hour from a traffic table and inserts the top-ranked hours into sbh_busy_hour_daily.
 * calculateNonDailyBusyHour re-ranks those daily rows over a longer period, so it reads what the
 * daily step wrote. calculateBusyHourValuesSimple fills a global temp table once, then renames
 * each merge context's tables for the interval and merges its KPI list in batches through
 * inherited helpers.
 */
package com.valvalia.enterprise.sbh.service.persist;

import com.valvalia.enterprise.sbh.SBHConstants;
import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.FieldHelper;
import com.valvalia.enterprise.sbh.util.FieldInfo;
import com.valvalia.enterprise.sbh.util.MergeContext;
import com.valvalia.enterprise.sbh.util.SBHContext;
import com.valvalia.enterprise.sbh.util.SBHExecutionException;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.logging.LogHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Uses SQL helpers from BaseKPIDAO such as populateGlobalTempTable, mergeGlobalTempTable,
 * generateDateClause and getMinOrMax.
 */
public class SimpleKPIDAO extends BaseKPIDAO {
    private static final Logger logger = LogHelper
            .getLogger(SimpleKPIDAO.class);

    public SimpleKPIDAO(WmProspectDictionary dictionary, FieldHelper fHelper,
            int firstDayOfWeek) {
        super(dictionary, fHelper, firstDayOfWeek);
    }

    /**
     * Keys of bhPegTables are MergeContext objects and values are Lists of KPIs to merge for that
     * context.
     */
    public void calculateBusyHourValuesSimple(Connection conn, SBHContext sbh,
                                              Map bhPegTables, SBHPeriod dataPeriod, BusyHourInterval interval)
            throws SQLException, WmDictionaryException, SBHExecutionException {
        // An empty map skips all work, including the temp table fill.
        if (!bhPegTables.isEmpty()) {
            // The temp table is filled once, before the loop, so every context's merge runs after
            // it.
            populateGlobalTempTable(conn, sbh.getSbhId(), sbh.getName(),
                    dataPeriod, interval);

            Set bhPegTableEntries = bhPegTables.entrySet();
            Iterator it = bhPegTableEntries.iterator();
            while (it.hasNext()) {
                Map.Entry bhPegTableEntry = (Map.Entry) it.next();
                MergeContext context = (MergeContext) bhPegTableEntry.getKey();
                List bhPegValues = (List) bhPegTableEntry.getValue();
                // This call changes the context's into and from table names, so the map's keys are
                // altered afterwards.
                mergeGlobalTempTableSimple(conn, context, bhPegValues,
                        dataPeriod, interval);
            }
        }

    }

    /**
     * Runs one INSERT ... SELECT with three nested levels: the innermost groups by entity id and
     * the hour of tstamp and aggregates the determiner column; the middle numbers rows per entity
     * with row_number, ordered by value in the definition's direction with the earlier hour
     * winning ties; the outer keeps rows whose rank is at most sbh.getRank(). With rank 2, DESC
     * and hourly values 50, 80, 80, the two 80 hours get ranks 1 and 2 and the 50 hour is dropped.
     */
    public void calculateSimpleBusyHour(Connection conn, SBHContext sbh,
                                        SBHPeriod period) throws SBHExecutionException, WmDictionaryException {
        if (logger.isDebugEnabled()) {
            logger
                    .debug("Calculating simple busy hour for " + sbh.getName());
        }

        long start = System.currentTimeMillis();

        String entIdField = sbh.getFocalEntity().getFdnAttr();
        FieldInfo determiner = sbh.getDeterminer();
        WmEntity focalEntity = sbh.getFocalEntity();
        // Only the first traffic table is read; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        String trafficTable = (String) determiner.getTrafficTables().get(0);
        String direction = getMinOrMax(sbh.getDefinition());

        StringBuffer buffer;

        String entitySourceTable = null;
        StringBuffer ncTables = new StringBuffer();
        String join = null;
        String havingClause = null;
        String instanceId = null;
        String instanceIdGroupBy = null;
        // Rollup takes the instance id and grouping column from the focal entity's table, which
        // getSBHDailyJoin joins to the traffic table while appending the extra tables to ncTables;
        // no availability filter applies.
        if (determiner.isRollup()) {
            // The trailing dot lets column names be appended to form qualified names.
            entitySourceTable = new StringBuffer().append(focalEntity.getEntTable()).append(".").toString();
            instanceId = new StringBuffer().append(entitySourceTable).append("nc_id").toString();
            instanceIdGroupBy = new StringBuffer().append(entitySourceTable).append(entIdField).toString();
            join = getSBHDailyJoin(focalEntity, determiner.getEntity(), "tab", ncTables);
            havingClause = "";
        } else {
            entitySourceTable = " tab.";
            instanceId = new StringBuffer().append(entitySourceTable).append("instance_id").toString();
            instanceIdGroupBy = new StringBuffer().append(entitySourceTable).append(entIdField).toString();
            join = "";
            // Non-rollup hours must have enough measured time: with a configured minimum of 2700,
            // an hour with four 900-second rows sums to 3600 and is kept, while one with two such
            // rows sums to 1800 and is dropped.
            havingClause = new StringBuffer().
                    append("\n    HAVING SUM(tab.measurement_seconds) >= ").
                    append(SBHConfig.getInstance().getMinimumDataAvailability()).toString();
        }

        // nc_id is the smallest instance id in each entity-hour group, so an entity with several
        // instances in an hour stores the lowest one.
        buffer =
                new StringBuffer("\nINSERT INTO sbh_busy_hour_daily ").
                append("\n(").append("SELECT ").append(sbh.getSbhId()).
                append(" AS sbh_id /* ").append(toCommentText(sbh.getName())).append("*/").
                append(",\n ").append(focalEntity.entityId()).append(" AS entity_id").
                append(",\n ").append(determiner.getFieldID()).append(" AS field_id").
                append(",\n ").append("nc_id").
                append(",\n ").append(entIdField).
                append(",\n rank").
                append(",\n candidate busy_hour").
                append(",\n bh_value ").
                append("\n FROM ").
                append("\n  (SELECT ").append("nc_id").
                append(", ").append(entIdField).
                append(", candidate, bh_value, row_number() over").append("\n   (PARTITION BY ").
                append(entIdField).append("\n    ORDER BY bh_value ").
                append(direction).append(", candidate ASC) AS rank").append("\n   FROM").
                append("\n   (SELECT min(").append(instanceId).append(")").
                append("nc_id").append(",").append(entitySourceTable).
                append(entIdField).append(", TRUNC(tab.tstamp, 'HH24') candidate,").append("\n     ").
                append(determiner.getAggregation()).append("(tab.").
                append(determiner.getUuid()).append(") bh_value /* ").
                append(determiner.getFieldName()).append(" */").append("\n    FROM ").
                append(trafficTable).append(" tab").
                append(ncTables).append("\n    WHERE (").
                append(generateDateClause(period, "tab.tstamp")).append(")").append("\n    ").
                append(" AND ").append(determiner.getUuid()).append(" is not NULL ").
                append(join).append("\n    GROUP BY ").append( instanceIdGroupBy).
                append(", TRUNC(tab.tstamp, 'HH24') ").append(havingClause).
                append(" ) T \n  ) U ").append("\n WHERE rank <= ").
                append(sbh.getRank()).append(")");

        Statement stmt = null;
        try {
            if (logger.isDebugEnabled())
                logger.debug(buffer.toString());
            stmt = conn.createStatement();
            // The INSERT's selected columns carry no target column list, so they match
            // sbh_busy_hour_daily by position.
            stmt.execute(buffer.toString());

            if (logger.isDebugEnabled()) {
                logger.debug("Calculated daily stored busy hour in "
                        + (System.currentTimeMillis() - start) + " millis");
            }
        } catch (SQLException sqle) {
            // Wrapping lets callers handle only SBHExecutionException.
            throw new SBHExecutionException(sqle);
        } finally {
            // A failure on close is also rethrown as SBHExecutionException.
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException sqle) {
                    throw new SBHExecutionException(sqle);
                }
        }
    }


    /**
     * Ranks rows already stored in sbh_busy_hour_daily for this sbh_id within the period,
     * partitioned by bh_key, and inserts the best ones into the interval's table, so daily rows
     * for the period must exist first. With rank 1 over a week, seven daily winners for an entity
     * shrink to the single best of them.
     */
    public void calculateNonDailyBusyHour(Connection conn, SBHContext sbh,
                                          SBHPeriod period, BusyHourInterval interval)
            throws SBHExecutionException {
        if (logger.isDebugEnabled()) {
            logger.debug("Calculating " + interval + " busy hour for "
                    + sbh.getName());
        }

        long start = System.currentTimeMillis();

        WmEntity entity = sbh.getFocalEntity();
        FieldInfo determiner = sbh.getDeterminer();
        // The target table is chosen from the interval's ordinal.
        String tableName = SBHConstants.getSBHTable(interval.getOrdinal());
        String direction = getMinOrMax(sbh.getDefinition());

        // No HAVING filter is applied here; availability was checked when the daily rows were
        // built from non-rollup data.
        StringBuffer buffer = new StringBuffer(
                "\nINSERT INTO ").append(tableName).append("\n(").append(
                        "SELECT ").append(sbh.getSbhId()).append(" AS sbh_id").
                append(" /* ").
                append(toCommentText(sbh.getName())).append(" */").append(",\n ").append(
                        entity.entityId()).append(" AS entity_id").append(",\n ").
                append(determiner.getFieldID()).append(" AS field_id").
                append(",\n bh_nc_id").
                append(",\n bh_key").
                append(",\n rank").
                append(",\n candidate busy_hour").
                append(",\n bh_value ").append("\n FROM").
                append("\n  (SELECT bh_nc_id, bh_key, candidate,  bh_value, row_number() over").
                append("\n   (PARTITION BY bh_key").append("\n    ORDER BY bh_value ").
                append(direction).append(", candidate ASC) AS rank").append("\n   FROM ").
                append("\n   (SELECT bh_nc_id, bh_key, bh_busy_hour candidate, bh_value").
                append("\n    FROM sbh_busy_hour_daily ").append("\n    WHERE ( ").
                append(generateDateClause(period, "bh_busy_hour")).append(")").
                append("\n     AND sbh_id = ").append(sbh.getSbhId()).
                append(" ) T \n  ) U ").append("\n WHERE rank <= ").
                append(sbh.getRank()).append(")");

        Statement stmt = null;
        try {
            if (logger.isDebugEnabled())
                logger.debug(buffer.toString());
            stmt = conn.createStatement();
            stmt.execute(buffer.toString());

            if (logger.isDebugEnabled()) {
                logger.debug("Calculated " + interval
                        + " stored busy hour in "
                        + (System.currentTimeMillis() - start) + " millis");
            }
        } catch (SQLException sqle) {
            throw new SBHExecutionException(sqle);
        } finally {
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException sqle) {
                    throw new SBHExecutionException(sqle);
                }
        }
    }

    /**
     * Rewrites the context's table names for the interval, then merges the KPI list in chunks of
     * the configured merge count.
     */
    public void mergeGlobalTempTableSimple(Connection conn,
            MergeContext context, List kpis, SBHPeriod dataPeriod,
            BusyHourInterval interval) throws SQLException,
            WmDictionaryException, SBHExecutionException {

        // Upper-casing lets a lower-case "_tab" match, and the replacement is built from the
        // upper-cased name, so the into table ends up upper case.
        String intoTable = context.getIntoTable().toUpperCase();
        if (intoTable.indexOf("_TAB") > -1) {
            context.setIntoTable(replaceSuffix(context.getIntoTable()
                    .toUpperCase(), "_TAB",
                    SBHConstants.getTableSuffix(interval)));
        }

        // For weekly or monthly runs the into table is mapped to the entity busy hour table; a
        // rollup context then reads from the interval-suffixed table, while others read from their
        // own table with "_TAB" swapped for the daily suffix.
        if (!interval.equals(BusyHourInterval.DAILY)) {

            String table = context.getIntoTable().toUpperCase();
            String nonDailyTable = getEntityBusyHourTableName(table, interval);
            context.setIntoTable(nonDailyTable);

            if (context.isRollup()) {
                context.setFromTable(table);
                context.setIntoTable(nonDailyTable);
            } else {
                context.setFromTable(replaceSuffix(context.getFromTable()
                        .toUpperCase(), "_TAB", SBHConstants.getTableSuffix(
                        BusyHourInterval.DAILY).toUpperCase()));
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("interval " + interval + " has from table="
                    + context.getFromTable() + " and into table="
                    + context.getIntoTable());
        }

        int size = kpis.size();
        int mergeCount = SBHConfig.getInstance().getMergeValueCount();

        // merge the values in batches of mergeCount
        for (int i = 0; i < size; i += mergeCount) {
            // With 25 KPIs and a merge count of 10, the sublists are 0 to 10, 10 to 20 and 20 to
            // 25, as the last end is capped at size.
            int to = i + mergeCount;
            if (to > size) {
                to = size;
            }
            mergeGlobalTempTable(conn, kpis.subList(i, to), dataPeriod,
                    interval, context);
        }
    }


}
