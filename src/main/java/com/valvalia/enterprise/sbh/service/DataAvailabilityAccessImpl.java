package com.valvalia.enterprise.sbh.service;

import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.SBHExecutionException;
import com.valvalia.networkassure.dataavailability.ejb.summary.DaSummaryLocalHome;
import com.valvalia.networkassure.dataavailability.ejb.summary.DaSummaryLocalSession;
import com.valvalia.networkassure.dataavailability.engine.summary.impl.to.LoadedTablesTO;
import com.watchmark.common.ejb.EJBHomeFactory;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.logging.LogHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.jboss.system.ConfigurationException;

/**
 * This is the default implementation for access to the DataAvailability system
 * Other tasks will declare the interface but a different class will be created
 * by the factory to override their behaviour for specific interval SBH
 */
public class DataAvailabilityAccessImpl implements DataAvailabilityAccess {

	public static final String TEST_NOW_PROPERTY_NAME = "test.now";
	public static final String TEST_NOW_DATE_FORMAT_STRING = "dd-MM-yyyy-HH-mm";
	private static final Logger logger = LogHelper.getLogger(DataAvailabilityAccessImpl.class);
	// ~ Instance fields
	// --------------------------------------------------------
	private DaSummaryLocalSession session = null;

	// ~ Constructors
	// ---------------------------------------------------------
	protected DataAvailabilityAccessImpl() {
	}

	// ~ Methods
	// ---------------------------------------------------------

	/**
	 * @param sinceDate
	 *            You want data periods since this date
	 * @param lastAvailable
	 *            You only include intervals upto and including this date
	 * @param tables
	 *            Get periods for these tables
	 * @param recalcLateData
	 *            Use this or the global flag that overrides it
	 * @param interval
	 *            A list of intervals will be returned for this interval (Daily,
	 *            weekly etc)
	 * @param firstDayOfWeek
	 *            Set Calendar.getInstance().setFirstDayOfWeek() with this value
	 *            when grouping intervals by week
	 */
	public ArrayList getDataPeriods(Date sinceDate, Date lastAvailable, List tables, boolean recalcLateData, BusyHourInterval interval, int firstDayOfWeek) throws ConfigurationException, SBHExecutionException {

		boolean considerLateData = considerLateData(recalcLateData);

		Date cutOff = null;
		if (lastAvailable != null)
			cutOff = new Date(lastAvailable.getTime() + 1000);

		HashMap periodGroups = new HashMap();
		ArrayList periods = new ArrayList();

		DaSummaryLocalSession session = getSummaryLocalSession();
		try {
			List list = session.getLoadedTablePeriods(tables, sinceDate);
			periodGroups = groupPeriodsByInterval(list, interval, firstDayOfWeek);
			if (interval.getOrdinal() == BusyHourInterval.DAILY.getOrdinal()) {
				periods = getRequiredDays(periodGroups, cutOff, considerLateData, tables.size());
			} else {
				periods = getRequiredPeriods(periodGroups, cutOff, considerLateData, interval, firstDayOfWeek, tables.size());
			}
			return periods;
		} catch (LocalizedException le) {
			throw new SBHExecutionException(le);
		}
	}

	/**
	 * for a list of LoadedTablesTO Group by the supplied period
	 */
	private HashMap groupPeriodsByInterval(List list, BusyHourInterval interval, int firstDayOfWeek) {

		HashMap map = new HashMap();
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(firstDayOfWeek);

		int size = list.size();
		for (int i = 0; i < size; i++) {
			LoadedTablesTO loadedTable = (LoadedTablesTO) list.get(i);
			Object key = null;
			Date end = loadedTable.getEndTime();
			if (interval.getOrdinal() == BusyHourInterval.DAILY.getOrdinal()) {
				key = end;
			} else if (interval.getOrdinal() == BusyHourInterval.WEEKLY.getOrdinal()) {
				cal.setTime(end);
				key = new StringBuffer().append(cal.getWeekYear()).append(".").append(cal.get(Calendar.WEEK_OF_YEAR)).toString();
			} else if (interval.getOrdinal() == BusyHourInterval.MONTHLY.getOrdinal()) {
				cal.setTime(end);
				key = new StringBuffer().append(cal.get(Calendar.YEAR)).append(".").append(cal.get(Calendar.MONTH)).toString();
			}
			ArrayList loadedTables = (ArrayList) map.get(key);
			if (loadedTables == null) {
				loadedTables = new ArrayList();
				map.put(key, loadedTables);
			}
			loadedTables.add(loadedTable);
		}
		return map;
	}

	/**
	 * @param periodGroups
	 *            Map contains a list of Period=>ArrayList<LoadTablesTO>
	 * @param cutOff
	 *            Periods ending before this date must meet the required
	 *            availability. Returns a list of the days when they can be
	 *            run. Only supports daily
	 */
	private ArrayList getRequiredDays(HashMap periodGroups, Date cutOff, boolean considerLateData, int numExpectedTables) {
		ArrayList periods = new ArrayList();
		double percentageRequired = getPercentageRequired(BusyHourInterval.DAILY);

		for (Iterator iter = periodGroups.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			ArrayList loadedTables = (ArrayList) entry.getValue();
			Date periodEnd = (Date) entry.getKey();

			if (cutOff != null) {
				// Check if this is a day that can be done
				// Get lowest percentage over all
				double lowestAvailability = 100d;
				// We compare to the stop date to the date in data

				if (periodEnd.before(cutOff)) {

					if (!considerLateData) {
						logger.info("Period ending [" + periodEnd + "] is excluded because late data is disabled");
						continue;
					}
					// Some data is missing
					if (loadedTables.size() < numExpectedTables) {
						logger.info("Period ending [" + periodEnd + "] is excluded because DA only returned " + loadedTables.size() + " and we expected " + numExpectedTables);
						continue;
					}
					int size = loadedTables.size();
					for (int i = 0; i < size; i++) {
						LoadedTablesTO loadedTable = (LoadedTablesTO) loadedTables.get(i);
						if (lowestAvailability > loadedTable.getPercentageAvailableData()) {
							lowestAvailability = loadedTable.getPercentageAvailableData();
						}
					}

				}
				// Run only at the percentage required
				if (lowestAvailability < percentageRequired) {
					logger.info("Period ending [" + periodEnd + "] is excluded because its lowest availability is [" + lowestAvailability + "]");
					continue;
				}
			}
			// Only returns one period
			SBHPeriod period = SBHPeriod.getNormalisedPeriod(periodEnd, periodEnd);
			if (!periods.contains(period)) {
				periods.add(period);
			}
		}
		return periods;
	}

	/**
	 * @param periodGroups
	 *            Map contains a list of Period=>ArrayList<LoadTablesTO>
	 * @param cutOff
	 *            Periods ending before this date must meet the required
	 *            availability. Returns a list periods that can be done
	 */
	private ArrayList getRequiredPeriods(HashMap periodGroups, Date cutOff, boolean considerLateData, BusyHourInterval interval, int firstDayOfWeek, int numExpectedTables) {
		ArrayList periods = new ArrayList();

		double percentageRequired = getPercentageRequired(interval);
		double daysInPeriod = 0d;

		if (interval.getOrdinal() == BusyHourInterval.WEEKLY.getOrdinal()) {
			daysInPeriod = 7d;
		}
		for (Iterator iter = periodGroups.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			ArrayList loadedTables = (ArrayList) entry.getValue();
			// First entry in the list of loaded data gives you a date that is
			// in the week required
			Date loadedTime = ((LoadedTablesTO) loadedTables.get(0)).getEndTime();

			// Makes the period a normal period containing the date
			SBHPeriod period = null;
			if (interval.getOrdinal() == BusyHourInterval.WEEKLY.getOrdinal()) {
				period = SBHPeriod.getWeekContaining(loadedTime, firstDayOfWeek);
			}
			if (interval.getOrdinal() == BusyHourInterval.MONTHLY.getOrdinal()) {
				period = SBHPeriod.getMonthContaining(loadedTime);
				Calendar month = Calendar.getInstance();
				month.setTime(loadedTime);
				daysInPeriod = month.getActualMaximum(Calendar.DAY_OF_MONTH);
			}

			Date periodEnd = period.getEnd();

			if (cutOff != null) {
				// Check if this is a period that can be done
				// Sum the availability over all loaded data
				double totalAvailability = 0;
				// We compare to the stop date to the date in data
				if (!periodEnd.after(cutOff)) { // the end is exclusive: a period ending at the cut off is done
					if (!considerLateData) {
						logger.info("Period ending [" + periodEnd + "] is excluded because late data is disabled");
						continue;
					}

					int size = loadedTables.size();
					for (int i = 0; i < size; i++) {
						LoadedTablesTO loadedTable = (LoadedTablesTO) loadedTables.get(i);

						// Sum the percentage for each day for each table
						totalAvailability = totalAvailability + loadedTable.getPercentageAvailableData();
					}
					// Run only at the percentage required
					if ((totalAvailability / (daysInPeriod * numExpectedTables)) < percentageRequired) {
						logger.info(interval + " period [" + period + "] is excluded because its availability is [" + (totalAvailability / (daysInPeriod * numExpectedTables)) + "]");
						continue;
					}
				}
			}
			// Only get the period if has the required availability
			// You have already take into account the availability
			// The day normalised is the period's last day: its end is exclusive.
			Date lastDay = new Date(periodEnd.getTime() - 1);
			SBHPeriod normalised = SBHPeriod.getNormalisedPeriod(lastDay, lastDay);
			if (!periods.contains(normalised)) {
				periods.add(normalised);
			}
		}
		return periods;
	}

	/**
	 * Looks up the summary session once and caches it
	 * 
	 * @return Summarization Session object
	 */
	public DaSummaryLocalSession getSummaryLocalSession() throws ConfigurationException {
		if (session != null)
			return session;

		try {
			DaSummaryLocalHome home = (DaSummaryLocalHome) EJBHomeFactory.getInstance().lookupLocale("DaSummarySession", DaSummaryLocalHome.class);
			session = home.create();
		} catch (NamingException e) {
			String message = "Failed to create session for DaSummarySession";
			throw new ConfigurationException(message, e);
		} catch (CreateException e) {
			String message = "Failed to create session for DaSummarySession";
			throw new ConfigurationException(message, e);
		}
		return session;

	}

	public boolean considerLateData(boolean individual) {
		int globalValue = SBHConfig.getInstance().getCalculateLateData();
		if (globalValue == SBHConfig.LATEDATE_ENABLED) {
			return true;
		} else if (globalValue == SBHConfig.LATEDATE_DISABLED) {
			return false;
		} else {
			return individual;
		}
	}

	public double getPercentageRequired(BusyHourInterval interval) {
		// Run only at the percentage required
		if (interval.getOrdinal() == BusyHourInterval.DAILY.getOrdinal()) {
			return SBHConfig.getInstance().getMinLataDataRecalcDaily();
		} else if (interval.getOrdinal() == BusyHourInterval.WEEKLY.getOrdinal()) {
			return SBHConfig.getInstance().getMinLataDataRecalcWeekly();
		} else if (interval.getOrdinal() == BusyHourInterval.MONTHLY.getOrdinal()) {
			return SBHConfig.getInstance().getMinLataDataRecalcMonthly();
		} else {
			return 100d;
		}

	}
}
