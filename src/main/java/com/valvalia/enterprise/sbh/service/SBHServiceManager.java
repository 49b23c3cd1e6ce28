/*
 * Runs one stored busy hour definition from start to finish. It builds an SBHContext from the
 * definition. Then, for the daily, weekly and monthly intervals, it finds the data periods that
 * need calculating, clears old results, computes the busy hour and its values, and writes one
 * history entry per interval. A single database connection opened in init is shared by every DAO
 * and helper and is committed after each period, so earlier periods stay saved when a later one
 * fails. The public runSBH must set the context field first, because the private per-interval
 * methods all read it. Values added to a definition since its last run are computed over all
 * available data as extras.
 */
package com.valvalia.enterprise.sbh.service;

import com.valvalia.enterprise.sbh.model.SBHModelManager;
import com.valvalia.enterprise.sbh.model.persist.ConnectionProvider;
import com.valvalia.enterprise.sbh.model.persist.GetSBHIdDAO;
import com.valvalia.enterprise.sbh.model.persist.SBHHistoryDAO;
import com.valvalia.enterprise.sbh.service.persist.ComplexKPIDAO;
import com.valvalia.enterprise.sbh.service.persist.SimpleKPIDAO;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.FieldHelper;
import com.valvalia.enterprise.sbh.util.FieldInfo;
import com.valvalia.enterprise.sbh.util.MergeContext;
import com.valvalia.enterprise.sbh.util.SBHContext;
import com.valvalia.enterprise.sbh.util.SBHExecutionException;
import com.valvalia.enterprise.sbh.util.SBHFieldInfoTableColumnAppender;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.enterprise.sbh.util.SBHServiceManagerHelper;
import com.valvalia.enterprise.sbh.util.SBHStatusHelper;
import com.valvalia.sbh.BusyHourAttributes;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDeterminer;
import com.valvalia.sbh.BusyHourValue;
import com.valvalia.sbh.BusyHourValues;
import com.valvalia.sbh.Status;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.LocalizedMessage;
import com.watchmark.prospect.common.dao.GetStartOfWeekDAO;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.system.ConfigurationException;

/**
 * This class runs a specific SBH and performs the calculations for the definition. It encapsulates the logic of finding
 * which data to calculate for, appending the table and column information for busy hour fields, and running the
 * various calculations to determine the busy hours and populate the busy hour and period data.
 *
 */

public class SBHServiceManager
{
	/**
	 * Opened once in init and passed to every DAO and helper below; all work and commits in this
	 * class go through it until release hands it back.
	 */
	private Connection conn = null;
	private DataAvailabilityAccess availability = DataAvailabilityAccessFactory.getInstance();
	/**
	 * Used for resolving fields/tables/columns used by the calculation
	 */
	private FieldHelper fieldHelper = null;
	/**
	 * Built in init with the connection and the week start. It decides whether a definition is
	 * required yet, which tables it reads, and how raw data periods become the periods run for an
	 * interval.
	 */
	private SBHServiceManagerHelper sbhServiceManagerHelper = null;
	/**
	 * Stores and returns the last run definition, which getExtraKPIs compares against to find
	 * newly added values.
	 */
	private SBHModelManager modelManager;
	/**
	 * 1 for Sunday, 2 for Monday, etc...
	 */
	private int naFirstDayOfWeek = 7;// defaulting to Saturday
	private WmProspectDictionary dictionary = null;
	private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH");

	/**
	 * DAO used to execute simple values (single-table)
	 */
	private SimpleKPIDAO simpleDAO = null;
	/**
	 * DAO used to hand off to the Report Engine
	 */
	private ComplexKPIDAO complexDAO = null;
	/**
	 * Initialised with the connection in init, and reset after each period so report engine state
	 * does not carry into the next one.
	 */
	private ReportingPipelineAccess reporting = ReportingPipelineAccessFactory.getInstance();

	/**
	 * Per-run context, replaced at the start of each public runSBH; the private methods read the
	 * definition, determiner, fields, tables and focal entity from it.
	 */
	private SBHContext sbh = null;
	/**
	 * The history object records the duration of the busy hour run
	 *
	 */
	private SBHHistoryDAO historyDAO = null;

	private static final Logger logger
	= LogHelper.getLogger(SBHServiceManager.class);

	/**
	 * Constructs a new instance of the SBH service manager and initializes its members
	 *
	 */
	public SBHServiceManager(SBHModelManager modelManager)
	{
		this.modelManager = modelManager;
		// All helpers are created eagerly, so a database failure surfaces from the constructor as
		// an IllegalStateException.
		this.init();
	}

	/**
	 * Initializes the connection used by the SBH service manager.
	 *
	 */
	public void init()
	{
		try
		{
			// The connection comes first because the dictionary, the field helper and every DAO
			// are built on it.
			this.conn = ConnectionProvider.getDirectConnection();
			this.dictionary = new WmProspectDictionary(conn);
			this.fieldHelper = new FieldHelper(conn, this.dictionary);

			// The week start is read from the database before any DAO is constructed, since each
			// one takes it as a constructor argument; this replaces the field's default.
			this.naFirstDayOfWeek = GetStartOfWeekDAO.execute(this.conn);
			this.simpleDAO = new SimpleKPIDAO(this.dictionary, this.fieldHelper, naFirstDayOfWeek);

			// The reporting access receives the connection before ComplexKPIDAO is given it.
			this.reporting.init(conn);

			this.complexDAO = new ComplexKPIDAO(this.reporting, this.dictionary, this.fieldHelper,
				naFirstDayOfWeek);

			this.sbhServiceManagerHelper = new SBHServiceManagerHelper(conn, this.fieldHelper, naFirstDayOfWeek);
			this.historyDAO = new SBHHistoryDAO(naFirstDayOfWeek);

		} catch (LocalizedException le)
		{
			ConnectionProvider.releaseConnection(this.conn);
			// Only the message is kept; the LocalizedException itself is not chained as a cause.
			throw new IllegalStateException(le.getMessage());
		} catch (SQLException sqle)
		{
			ConnectionProvider.releaseConnection(this.conn);
			logger.error("Exception instantiating SBH Service Manager", sqle);
			// The SQLException is logged here because the rethrown exception carries only a fixed
			// message.
			throw new IllegalStateException("Failed to instantiate the helpers for SBH Service");
		} catch (RuntimeException re)
		{
			ConnectionProvider.releaseConnection(this.conn);
			throw re;
		}
	}

	/**
	 * Initializes the context and starts calculating values for this manager.
	 *
	 * @param bhDef
	 *            the definition being calculated
	 * @param range
	 *            the "fixed" range to run the calculation on
	 * @exception SBHExecutionException
	 *                thrown if there is some problem
	 */
	public void runSBH(BusyHourDefinition bhDef, SBHPeriod range) throws SBHExecutionException
	{
		/**
		 * Verify our data set is correct. Grab the SBH definition and start parsing. This will give us all we need to
		 * continue.
		 *
		 */
		BusyHourAttributes bhAttrs = bhDef.getBusyHourAttributes();
		logger.info(new StringBuffer().append("Running stored busy hour for ").append(bhDef.getName()).toString());

		// A disabled definition returns before any context is built or any history is written.
		if (bhAttrs.getDisable())
		{
			logger.info(new StringBuffer().append(bhDef.getName()).append(" is disabled.").toString());
			return;
		}

		// When the helper reports that the first required date has not been reached, the run also
		// returns with no history entry.
		if (!this.sbhServiceManagerHelper.isRequired(bhDef))
		{
			logger.info(new StringBuffer().append("First required date [")
					.append(bhDef.getBusyHourAttributes().getFirstRequired()).append("]")
					.append("not reached yet.").toString());
			return;
		}

		// Everything the intervals need is resolved into the context inside this one try, so a
		// failure at any step means no interval runs.
		try
		{
			// initialize variables
			this.sbh = new SBHContext(bhDef);

			// find the SBH_ID
			this.sbh.setSbhId(GetSBHIdDAO.execute(this.conn, bhDef.getName()));

			BusyHourDeterminer determiner = bhDef.getBusyHourDeterminer();
			// The third argument is true when the determiner's entity differs from the
			// definition's focal entity.
			this.sbh.setDeterminer(this.fieldHelper.getFieldInfo(determiner, bhDef.getFocalEntity(),
				(!determiner.getEntity().equals(bhDef.getFocalEntity()))));

			// The value fields get their table and column information appended in place before
			// they are stored in the context, so the DAOs see the completed field infos.
			ArrayList fields = this.fieldHelper.getAllBhValueFields(bhDef);

			SBHFieldInfoTableColumnAppender tableColAppender = new SBHFieldInfoTableColumnAppender(conn);
			tableColAppender.appendTableColumnInformation(bhDef, fields);

			this.sbh.setFields(fields);
			this.sbh.setTables(this.sbhServiceManagerHelper.getTableList(bhDef));
			this.sbh.setFocalEntity(this.dictionary.findEntity(bhDef.getFocalEntity()));

		} catch (Exception e)
		{
			logger.error(e);
			// A setup failure is recorded as a failed history entry for each of the three
			// intervals with zero duration, and the method then returns normally instead of
			// throwing.
			long duration = 0;
			this.historyDAO.updateSBHHistory(bhDef, BusyHourInterval.DAILY, new Date(), duration, false,
				new LocalizedMessage("sbh.execution.exception", e.getMessage()),
				this.conn);

			this.historyDAO.updateSBHHistory(bhDef, BusyHourInterval.WEEKLY, new Date(), duration, false,
				new LocalizedMessage("sbh.execution.exception", e.getMessage()),
				this.conn);

			this.historyDAO.updateSBHHistory(bhDef, BusyHourInterval.MONTHLY, new Date(), duration, false,
				new LocalizedMessage("sbh.execution.exception", e.getMessage()),
				this.conn);
			try
			{
				this.conn.commit();
			} catch (Exception ex)
			{
				logger.error(ex);
			}

			return;
		}

		/**
		 * Get all the unrun periods for each interval and start calculating
		 *
		 */
		this.runSBH(range, BusyHourInterval.DAILY);
		// Each interval call throws on failure, so a failed daily run skips the weekly and monthly
		// runs and the last-run update below.
		this.runSBH(range, BusyHourInterval.WEEKLY);
		this.runSBH(range, BusyHourInterval.MONTHLY);
		try
		{
			// Saving the current definition as the last run gives getExtraKPIs its baseline for
			// the next run; this is reached only if all three intervals succeeded, and a failure
			// here is only logged.
			modelManager.updateLastRunDef(this.conn, 1, bhDef.getName(), bhDef);
			conn.commit();
		} catch (Exception e)
		{
			logger.error("Failed to set list of last run kpis", e);
		}
	}

	/**
	 * Runs one interval for the context set by the public runSBH and records exactly one history
	 * entry for it: success, not required, exception, or an error entry from the finally block
	 * when neither path managed to write one.
	 */
	private void runSBH(SBHPeriod range, BusyHourInterval interval) throws SBHExecutionException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(new StringBuffer().append("Running ").append(interval).append(" for ")
				.append(this.sbh.getDefinition().getName()).toString());
		}

		long start = System.currentTimeMillis();
		// Set once a history entry is written, so the finally block adds its fallback entry only
		// when both the normal path and the catch failed before their own write.
		boolean historyWritten = false;
		try
		{
			ArrayList dataPeriods = null;
			/*
			 * A non-null 'range' is a fixed date range that is only checked against the bounds. Otherwise the data
			 * periods are retrieved from the data availability and checked against the bounds.
			 */

			if (range != null)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug(new StringBuffer().append("Fixed date range for ").append(interval).append(": ")
						.append(range).toString());
				}
				// A fixed range becomes a single period that is only bounds-checked, not sorted or
				// matched against data availability. If it falls outside the first required date
				// and today, the list ends up empty and nothing runs.
				dataPeriods = new ArrayList();
				dataPeriods.add(range);
				this.enforceBounds(dataPeriods);
			} else
			{
				dataPeriods = getDataPeriods(this.sbh.getTables(), interval);
				logger.info(new StringBuffer().append("Periods that will be executed for ").append(interval)
					.append(": ").append(dataPeriods).toString());
			}

			// The helper turns the raw data periods into the periods actually run for this
			// interval; an empty result still reaches the history write below and is recorded as
			// not required.
			ArrayList runPeriods = this.sbhServiceManagerHelper.getDataPeriodsForCalculation(dataPeriods,
				interval);

			int size = runPeriods.size();
			for (int i = 0; i < size; i++)
			{
				SBHPeriod period = (SBHPeriod) runPeriods.get(i);

				// Before the busy hour is calculated, delete any previous results for the period.
				this.simpleDAO.clearTableForCalculation(this.conn, period, this.sbh.getSbhId(),
					this.sbh.getName(), interval);

				this.calculateBusyHour(period, interval);
				// Committing after each period keeps finished periods saved if a later period
				// fails, since the catch rolls back only the current uncommitted work; the
				// reporting state is then reset for the next period.
				this.conn.commit();
				this.reporting.reset();
			}
			// Update kpis for incremental additional predefined KPIs
			boolean extraValues = calculateBusyHourValuesExtra(
				SBHStatusHelper.getStatus(interval, this.sbh.getDefinition()), interval);

			long duration = System.currentTimeMillis() - start;

			if (logger.isDebugEnabled())
			{
				logger.debug(new StringBuffer().append("Executed busy hour in ").append(duration)
					.append(" milliseconds").toString());
			}
			// Not required means no period ran and no extra values were calculated, and it is
			// recorded with the success flag false. Example: zero run periods but extra fields
			// computed still records success.
			if (runPeriods.size() <= 0 && !extraValues)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("No calculation was required");
				}
				this.historyDAO.updateSBHHistory(this.sbh.getDefinition(), interval, new Date(start), duration,
					false, new LocalizedMessage("sbh.execution.notrequired"), this.conn);
			} else
			{
				this.historyDAO.updateSBHHistory(this.sbh.getDefinition(), interval, new Date(start), duration,
					true, new LocalizedMessage("sbh.execution.success"), this.conn);
			}
			historyWritten = true;
			this.conn.commit();
		} catch (Throwable e)
		{
			// The rollback discards the failing period's partial work; the exception history entry
			// is then written and committed on its own before the error is rethrown.
			logger.error(e);
			try
			{
				this.conn.rollback();
			} catch (SQLException se)
			{
				logger.error(se);
			}

			long duration = System.currentTimeMillis() - start;
			this.historyDAO.updateSBHHistory(this.sbh.getDefinition(), interval, new Date(start), duration, false,
				new LocalizedMessage("sbh.execution.exception", e), this.conn);

			historyWritten = true;
			try
			{
				this.conn.commit();
			} catch (Exception ex)
			{
				logger.error(ex);
			}

			throw new SBHExecutionException(e);
		} finally
		{
			// Reached only when no history entry was written, for example when the history write
			// inside the catch itself threw.
			if (!historyWritten)
			{
				long duration = System.currentTimeMillis() - start;
				this.historyDAO.updateSBHHistory(this.sbh.getDefinition(), interval, new Date(start), duration,
					false, new LocalizedMessage("sbh.execution.error"), this.conn);
				try
				{
					this.conn.commit();
				} catch (Exception ex)
				{
					logger.error(ex);
				}
			}
		}
	}

	/**
	 * Computes the data periods for this execution and returns a list. If the execution has never been
	 * successfully run, the periods are requested since the first required date, otherwise since the last
	 * successful run. It will be an ArrayList of SBHPeriod objects, sorted and within the bounds.
	 *
	 */
	private ArrayList getDataPeriods(List tables, BusyHourInterval interval) throws SBHExecutionException
	{
		BusyHourDefinition def = this.sbh.getDefinition();
		Status status = SBHStatusHelper.getStatus(interval, def);

		Date sinceDate = null;
		Date lastAvailable = null;
		Date lastSuccessful = null;

		// With no status yet, both dates stay null, so the request starts from the first required
		// date and no last available date is passed on.
		if (status != null)
		{
			lastSuccessful = status.getLastSuccessful();
			lastAvailable = status.getLastAvailable();
		}

		BusyHourAttributes bhAttrs = def.getBusyHourAttributes();

		if (lastSuccessful == null)
		{
			// set to calc from first required date for first time
			sinceDate = bhAttrs.getFirstRequired().toDate();
		} else
		{
			sinceDate = lastSuccessful;
		}
		ArrayList dataPeriods = new ArrayList();
		try
		{
			logger.info(new StringBuffer().append("Requesting loaded data for ").append(tables).append(" since ")
				.append(sinceDate).toString());
			// The availability lookup gets the since date, the last available date, the tables,
			// the late-data flag, the interval and the helper's week start; its
			// ConfigurationException is wrapped as an execution failure.
			dataPeriods = this.availability.getDataPeriods(sinceDate, lastAvailable, tables,
				bhAttrs.getCalculateLateData(), interval, this.sbhServiceManagerHelper.getFirstDayOfWeek());
		} catch (ConfigurationException ce)
		{
			throw new SBHExecutionException(ce);
		}
		// Out-of-bounds periods are dropped first, then the rest are sorted by SBHPeriod's natural
		// ordering.
		this.enforceBounds(dataPeriods);
		Collections.sort(dataPeriods);
		return dataPeriods;
	}

	/**
	 * For each <code>SBHPeriod</code> (from <code>dataPeriods</code>) check that it lies between the first required
	 * date and today, and remove the period from the list otherwise
	 *
	 * @param dataPeriods
	 *
	 */
	private void enforceBounds(ArrayList dataPeriods)
	{
		ListIterator iter = dataPeriods.listIterator();
		// Today is midnight at the start of the current day in the default time zone. A period
		// ending at 01:00 today is after that moment and is dropped, while one ending exactly at
		// midnight is kept.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date today = new Date(cal.getTimeInMillis());

		while (iter.hasNext())
		{
			SBHPeriod period = (SBHPeriod) iter.next();
			Date start = period.getStart();
			Date end = period.getEnd();

			// The first required date is reread for every period. A period survives only if both
			// its start and its end lie between firstRequired and today, with the endpoints
			// themselves allowed.
			Date firstRequired = this.sbh.getDefinition().getBusyHourAttributes().getFirstRequired().toDate();

			if (start.before(firstRequired) || start.after(today) || end.before(firstRequired) || end.after(today))
			{
				logger.info(new StringBuffer().append("Period ending ").append(period.getEnd())
					.append(" will not be run. It is not between ").append(firstRequired).append(" and ")
					.append(today).toString());
				// Removal goes through the iterator so the list can shrink while it is being
				// walked.
				iter.remove();
			}
		}
	}

	/**
	 * Releases the direct connection
	 *
	 */
	public void release()
	{
		if (this.conn != null)
		{
			// Every DAO built in init uses this same connection, so release belongs after the last
			// run of this manager.
			ConnectionProvider.releaseConnection(this.conn);
		}
	}

	/**
	 * Call to calculate busyhour values for the extra fields. These are fields that have been added to
	 * the SBH definition after it was last run. The code assumes that the user will never remove existing
	 * busyhourvalues and so finds the delta between the last run definition compared to the current definition and
	 * creates a field info for these new "extra" fields
	 *
	 * @param status
	 *            the status of the interval being run
	 * @param interval
	 *            the interval being calculated
	 * @return true if extra values were calculated
	 * @exception SBHExecutionException
	 *                thrown on any error
	 */

	private boolean calculateBusyHourValuesExtra(Status status, BusyHourInterval interval)
		throws SBHExecutionException
	{
		BusyHourAttributes bhAttrs = this.sbh.getDefinition().getBusyHourAttributes();
		boolean extraValues = false;

		// Without a status there is nothing to calculate
		if (status == null)
		{
			// Without a status, false is returned, so extras alone never make this interval count
			// as run.
			return extraValues;
		}

		// Extras are searched for only when the last available data predates the definition's last
		// update. Example: data last available at 10:00 and a definition updated at 12:00 triggers
		// the search; an update at 09:00 does not.
		Date lastAvailable = status.getLastAvailable();
		org.exolab.castor.types.Date lastUpdated = bhAttrs.getLastUpdated();
		/*
		 * Extra KPIs are only looked for if the last available data is before the definition was last updated. If
		 * lastAvailable or last updated is not available then assume no new values to calculate
		 */
		if ((lastAvailable != null) && (lastUpdated != null)
			&& lastAvailable.before(bhAttrs.getLastUpdated().toDate()))
		{
			try
			{
				List extraDataFieldsToCalculate = getExtraKPIs(this.sbh.getDefinition());
				if (extraDataFieldsToCalculate.isEmpty())
				{
					// no extra kpis to calculate
					return extraValues;
				}

				List extraDataPeriods = null;

				ArrayList extraDailyDataPeriods = new ArrayList();
				// the period covers all the available data
				Date start = status.getFirstAvailable();
				Date end = status.getLastAvailable();

				// One period spans everything from first to last available, so extra fields are
				// computed across all stored data, not just newly loaded periods.
				SBHPeriod dailyDataPeriod = new SBHPeriod(start, end);
				extraDailyDataPeriods.add(dailyDataPeriod);
				// get the period for sub intervals

				if (interval.equals(BusyHourInterval.DAILY))
				{

					extraDataPeriods = extraDailyDataPeriods;
				} else
				{
					// For weekly and monthly intervals the helper splits that span into the
					// periods for the interval.
					extraDataPeriods = this.sbhServiceManagerHelper.getDataPeriodsForCalculation(
						extraDailyDataPeriods, interval);
				}

				int size = extraDataPeriods.size();

				for (int i = 0; i < size; i++)
				{
					// Unlike the main loop, no table clearing or busy hour determination happens
					// here; only the extra fields' values are computed for each period.
					calculateBusyHourValues(this.sbh.getRollup(), extraDataFieldsToCalculate,
						(SBHPeriod) extraDataPeriods.get(i), interval);
				}
				// This is true even when the period list was empty, which makes runSBH record
				// success rather than not required.
				extraValues = true;

			} catch (SQLException e)
			{
				throw new SBHExecutionException(e);
			} catch (WmDictionaryException e)
			{
				throw new SBHExecutionException(e);
			}
		}
		return extraValues;
	}

	/**
	 * Calculates the busy hour values. Peg fields are grouped by their merge context and calculated by the simple
	 * DAO; the other fields are grouped by entity and handed to the report engine.
	 *
	 * @param rollupValues
	 *            if the values are rolledup
	 * @param bhFields
	 *            list of FieldInfos to calculate
	 * @param period
	 *            the period being run
	 * @param interval
	 *            the interval being calculated
	 * @exception SBHExecutionException
	 *                on any error
	 * @exception WmDictionaryException
	 *                on dictionary object errors
	 */
	private void calculateBusyHourValues(boolean rollupValues, List bhFields, SBHPeriod period,
		BusyHourInterval interval) throws SBHExecutionException, WmDictionaryException
	{
		// Peg fields are keyed by MergeContext, so fields whose contexts are equal share one list;
		// the grouping therefore depends on MergeContext's equality.
		Map tablePegFields = new HashMap();
		// Non-peg fields are keyed by entity name, giving one list per entity.
		Map entityNonPegFields = new HashMap();

		// In order to support rolled-up tables, we must calculate each value separately,
		// based on its direct rollup tag and column.
		for (int i = 0; i < bhFields.size(); i++)
		{
			FieldInfo bhFieldInfo = (FieldInfo) bhFields.get(i);

			if (bhFieldInfo.isPeg())
			{
				String intoTableName = bhFieldInfo.getTableName();
				String fromTableName = null;

				// Only the first traffic table is used as the source. With none, the source stays
				// null and only a warning is logged.
				if ((bhFieldInfo.getTrafficTables() != null) && (bhFieldInfo.getTrafficTables().size() > 0))
				{
					fromTableName = (String) bhFieldInfo.getTrafficTables().get(0);
				}

				if (null == fromTableName)
				{
					logger.warn(new StringBuffer().append("field ").append(bhFieldInfo.prettyPrint())
						.append(" does not seem to have a source traffic table").toString());
				}

				// A rollup requires both the field's own flag and the caller's flag. The
				// destination then becomes the focal entity's table for the column, and a missing
				// table aborts the whole calculation.
				boolean rollup = bhFieldInfo.isRollup() && rollupValues;

				MergeContext context;
				if (rollup)
				{
					intoTableName = this.fieldHelper.getEntityTable(bhFieldInfo.getFocalEntity().entityId(),
						bhFieldInfo.getColumnName());

					if (intoTableName == null)
					{
						throw new SBHExecutionException(new StringBuffer()
							.append("Could not find destination table for ")
							.append(bhFieldInfo.getFieldName()).append(". (Column name: ")
							.append(bhFieldInfo.getColumnName()).append(")").toString());
					}

					context = new MergeContext(intoTableName, fromTableName);
					context.setRollup(true);
				} else
				{
					context = new MergeContext(intoTableName, fromTableName);
				}
				// The focal entity is set before the map lookup, so it is already part of the
				// context when the context is used as a key.
				context.setFocalEntity(this.sbh.getFocalEntity());
				List tableFields = (List) tablePegFields.get(context);

				if (tableFields == null)
				{
					tableFields = new ArrayList();
					tablePegFields.put(context, tableFields);
				}
				tableFields.add(bhFieldInfo);
			} else
			{
				String bhFieldEntityName = bhFieldInfo.getEntity().entityName();

				// group the field by the name of its entity
				List entityFields = (List) entityNonPegFields.get(bhFieldEntityName);

				if (entityFields == null)
				{
					entityFields = new ArrayList();
					entityNonPegFields.put(bhFieldEntityName, entityFields);
				}
				entityFields.add(bhFieldInfo);
			}
		}

		try
		{
			logger.info("Calling Report Engine to calculate complex KPIs.");
			// Complex fields go to the report engine first, then peg fields go to the simple DAO;
			// either map may be empty.
			this.complexDAO.calculateBusyHourValuesComplex(this.conn, this.sbh, entityNonPegFields, period,
				interval);
			logger.info("Complex KPIs complete. Starting simple KPIs.");
			this.simpleDAO.calculateBusyHourValuesSimple(this.conn, this.sbh, tablePegFields, period, interval);
		} catch (SQLException e)
		{
			throw new SBHExecutionException(e);
		} catch (WmDictionaryException e)
		{
			throw new SBHExecutionException(e);
		}
	}

	/**
	 * Returns the FieldInfo for additional fields that need to be calculated
	 *
	 *
	 * @param bhDef
	 * @return List list of FieldInfo
	 * @exception SQLException
	 * @exception WmDictionaryException
	 */
	private List getExtraKPIs(BusyHourDefinition bhDef) throws SQLException, WmDictionaryException
	{

		List extraKPIs = new ArrayList();
		BusyHourDefinition lastRunDef = null;

		try
		{
			// A failure to read the last run definition is treated as having no extras rather than
			// as an error.
			lastRunDef = this.modelManager.getLastRunDef(this.conn, 1, bhDef.getName());
		} catch (SBHModelException e)
		{
			logger.error("Failed to get last run definition assuming no new KPIs were added", e);
			return extraKPIs;
		}
		if (lastRunDef == null)
		{
			logger.info("This is the first time this definition was run so extra KPIS N/A");
			return extraKPIs;
		}

		// user is expected to just add KPIs
		int lastRunCount = 0;
		int currentCount = 0;
		BusyHourValues lastRunValues = lastRunDef.getBusyHourValues();
		// last run KPIs
		if (lastRunValues != null)
		{
			lastRunCount = lastRunValues.getBusyHourValueCount();
		}
		// current KPIs
		BusyHourValues currentRunValues = bhDef.getBusyHourValues();
		if (currentRunValues != null)
		{
			currentCount = currentRunValues.getBusyHourValueCount();
		}

		// for each current value see if it matches the last run value
		for (int curIndx = 0; curIndx < currentCount; curIndx++)
		{

			// Values are matched by field name only, so a renamed value counts as new and a
			// removed one is ignored. Example: last run A, B and current A, B, C yields only C.
			boolean found = false;
			BusyHourValue curValue = bhDef.getBusyHourValues().getBusyHourValue(curIndx);
			for (int lastRunIndx = 0; lastRunIndx < lastRunCount; lastRunIndx++)
			{
				BusyHourValue lastRunValue = lastRunDef.getBusyHourValues().getBusyHourValue(lastRunIndx);
				if (curValue.getFieldName().equals(lastRunValue.getFieldName()))
				{
					found = true;
					break;
				}
			}
			// if no matching value was found then add it
			if (!found)
			{
				// findField resolves the new value from its field name, field id, entity, the
				// focal entity and the definition's rollup setting.
				FieldInfo info = this.fieldHelper.findField(curValue.getFieldName(),
					curValue.getTpFieldId(), curValue.getEntity(), bhDef.getFocalEntity(),
					bhDef.getRollup());

				// Only add the field if its entity is valid for the focal entity
				if (this.fieldHelper.isValid(this.sbh.getFocalEntity(), info.getEntity()))
				{
					// Fields whose entity is not valid for the focal entity are logged and left
					// out.
					extraKPIs.add(info);
				} else
				{
					logger.warn(new LocalizedMessage("sbh.kpi.ignored.relationship",
						bhDef.getName(), info.getEntity().entityName(), info.getFieldName(),
						this.sbh.getFocalEntity().entityName()));
				}

			}
		}
		return extraKPIs;
	}

	/**
	 * Sets the parameters for this execution and either performs the calculation locally or hands over to the report
	 * engine.
	 *
	 * @param period
	 *            data period being calculated for.
	 * @param interval
	 *            the interval being calculated.
	 * @exception SBHExecutionException
	 *                thrown if there is some problem
	 */
	private void calculateBusyHour(SBHPeriod period, BusyHourInterval interval) throws SBHExecutionException
	{
		FieldInfo determiner = this.sbh.getDeterminer();

		if (logger.isDebugEnabled())
		{
			logger.debug(new StringBuffer().append("Calculating busy hour for ")
				.append(this.sbh.getDeterminer().getFieldName()).toString());
		}

		try
		{
			// Daily intervals pick the determiner path by field type: peg determiners run in the
			// simple DAO and all others in the report engine. Non-daily intervals always use the
			// simple DAO, and values are calculated after the determiner in every case.
			if (interval.equals(BusyHourInterval.DAILY))
			{
				if (determiner.isPeg())
				{
					logger.info("The determiner is a Peg.");
					// Run the busy hour determiner
					this.simpleDAO.calculateSimpleBusyHour(this.conn, this.sbh, period);

					// Run the BH Values
					calculateBusyHourValues(this.sbh.getRollup(), this.sbh.getFields(), period, interval);
				} else
				{
					logger.info("The determiner is a PCalc or UDC. The report engine will be used.");
					this.complexDAO.calculateComplexBusyHour(this.conn, this.sbh, period);
					calculateBusyHourValues(this.sbh.getRollup(), this.sbh.getFields(), period, interval);
				}
			} else
			{
				logger.info("The interval is not daily. The report engine is not required.");
				this.simpleDAO.calculateNonDailyBusyHour(conn, sbh, period, interval);
				calculateBusyHourValues(sbh.getRollup(), sbh.getFields(), period, interval);
			}
		} catch (WmDictionaryException wde)
		{
			throw new SBHExecutionException(wde);
		}
	}
}
