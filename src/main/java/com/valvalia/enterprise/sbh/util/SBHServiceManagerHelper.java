/*
 * Gathers the time periods and table data that busy-hour calculations run over. Daily periods are
 * split into single days; for weekly or monthly intervals each period is mapped to the distinct
 * weeks or months it touches, up to but not including the one containing the current time. The
 * current time normally comes from the system clock but can be overridden by a system property.
 * The week start given to the constructor is used by every weekly calculation, and other helpers
 * look up fields, tables, day names and the stored busy-hour descriptor for a definition.
 */
package com.valvalia.enterprise.sbh.util;

import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.sbh.BusyHourDefinition;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.prospect.enterprise.api.WmApiEntity;
import com.watchmark.prospect.enterprise.api.WmModuleVersionField;
import com.watchmark.prospect.enterprise.api.reportDefClient.WmStoredBusyHour;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

public class SBHServiceManagerHelper {
	private static final Logger logger = LogHelper.getLogger(SBHServiceManagerHelper.class);

	/**
	 * System property that, when set and non-empty, replaces the real current time in getNow; it
	 * is parsed with TEST_NOW_DATE_FORMAT_STRING.
	 */
	public static final String TEST_NOW_PROPERTY_NAME = "test.now";

	public static final String TEST_NOW_DATE_FORMAT_STRING = "dd-MM-yyyy-HH-mm";
	/**
	 * Holds a Calendar day constant converted from the 1=Monday to 7=Sunday numbering, and is
	 * applied to every Calendar used for weekly periods.
	 */
	private int firstDayOfWeek;
	private FieldHelper fieldHelper = null;


	/**
	 * One static formatter shared by all calls to getNow.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat(TEST_NOW_DATE_FORMAT_STRING);


	public SBHServiceManagerHelper(Connection conn, FieldHelper fh, int firstDayOfWeek) throws SQLException
	{
		this.firstDayOfWeek = convertToCalendarDay(firstDayOfWeek);
		this.fieldHelper = fh;
	}

	public int getFirstDayOfWeek() {
		return firstDayOfWeek;
	}
	/**
	 * For DAILY, each input period yields one normalised period per day from its start while the
	 * date is before its end. For example, a period from day 1 00:00 to day 3 00:00 gives day 1
	 * and day 2, and a period whose start equals its end gives none. Duplicates across input
	 * periods are kept in the daily case but dropped for weeks and months.
	 */
	public ArrayList getDataPeriodsForCalculation(ArrayList dailyDataPeriods, BusyHourInterval bhInterval)
	throws SBHExecutionException
	{
		ArrayList periods = new ArrayList();
		Calendar now = getNow();
		if (bhInterval.equals(BusyHourInterval.DAILY)) {
			SBHPeriod period = null;
			for (int i=0;i<dailyDataPeriods.size();i++) {
				period = (SBHPeriod)dailyDataPeriods.get(i);
				Calendar end = Calendar.getInstance();
				end.setTime(period.getEnd());
				
				Calendar start = Calendar.getInstance();
				start.setTime(period.getStart());
				while (start.before(end)) {
					periods.add(SBHPeriod.getNormalisedPeriod(start.getTime(),start.getTime()));
					start.add(Calendar.DATE, 1);
				}
			}
			return periods;
		}

		int size = dailyDataPeriods.size();

		for (int i=0;i<size;i++) {
			SBHPeriod period = (SBHPeriod)dailyDataPeriods.get(i);
			// The same now Calendar is passed on every iteration; getPeriodsContaining truncates
			// it each time to the same instant, so repeated calls see the same limit.
			List calendarPeriodList = getPeriodsContaining(period,now,bhInterval);
			for (int j=0;j<calendarPeriodList.size(); j++) {
				SBHPeriod calendarPeriod = (SBHPeriod)(calendarPeriodList.get(j));
				if (!periods.contains(calendarPeriod)) periods.add(calendarPeriod);
			}
		}
		return periods;
	}


	/**
	 * An empty property is treated as unset, and an unparsable value is rethrown as
	 * SBHExecutionException instead of falling back to the real time.
	 */
	public static Calendar getNow() throws SBHExecutionException
	{
		Calendar now = Calendar.getInstance();
		String testDate = System.getProperty(TEST_NOW_PROPERTY_NAME);
		if (testDate != null && testDate.length() > 0) {
			logger.info("Not running in real time now is set to " + testDate);
			try {
				now.setTime(formatter.parse(testDate));
			} catch (ParseException pe)
			{
				throw new SBHExecutionException(pe);
			}
		}
		return now;
	}
	/**
	 * Modifies the caller's until Calendar: it is truncated to midnight, with day 1 of the week or
	 * month set. Only units whose stepped start is strictly before that limit and before the
	 * period end are returned. For example, monthly with a period from the 15th of January to the
	 * 10th of March and until in early April, the limit is the 1st of April and the result is
	 * January, February and March; with until in early March, only January and February.
	 */
	public List getPeriodsContaining(SBHPeriod period, Calendar until, BusyHourInterval sbhInterval)
	{
		List periodList = new ArrayList();

		int step;
		int stepUnit;
		until.setFirstDayOfWeek(firstDayOfWeek);
        
        if (sbhInterval.equals(BusyHourInterval.WEEKLY)) { step = Calendar.WEEK_OF_YEAR; stepUnit = Calendar.DAY_OF_WEEK; }
        else { step = Calendar.MONTH; stepUnit = Calendar.DAY_OF_MONTH; }
        
        // Setting DAY_OF_MONTH to 1 gives the first of the month; setting DAY_OF_WEEK to 1 selects
        // Calendar.SUNDAY inside the week bounded by firstDayOfWeek.
        until.set(stepUnit, 1);

        until.set(Calendar.HOUR_OF_DAY, 0);
 		until.set(Calendar.MINUTE, 0);
		until.set(Calendar.SECOND, 0);
		until.set(Calendar.MILLISECOND, 0);
		Date untilDate = until.getTime();
		
		
		Calendar calendarIterator = Calendar.getInstance();
        calendarIterator.setFirstDayOfWeek(firstDayOfWeek);
        
        calendarIterator.setTime(period.getStart());

        // The iterator is aligned the same way but keeps the time of day from the period start.
        calendarIterator.set(stepUnit, 1);

		Calendar end = Calendar.getInstance();
        end.setFirstDayOfWeek(firstDayOfWeek);
        
		end.setTime(period.getEnd());
        			
		Date counter = calendarIterator.getTime();
		while ((untilDate.after(counter)) && (counter.before(period.getEnd()))) {
			SBHPeriod calendarUnit = null;
            if (sbhInterval.equals(BusyHourInterval.WEEKLY)) {
				calendarUnit = SBHPeriod.getWeekContaining(calendarIterator.getTime(),firstDayOfWeek);
            } else {
            	calendarUnit = SBHPeriod.getMonthContaining(calendarIterator.getTime());
            }
            		
			if (!periodList.contains(calendarUnit)) periodList.add(calendarUnit);
			// Each step moves one week or one month; periodList.contains drops a unit that is
			// reached twice.
			calendarIterator.add(step,1);
			counter = calendarIterator.getTime();
 
		}
		return periodList;
	}

	/**
	 * Maps 1 to 7 onto Monday to Sunday; any other value, including 0, becomes Monday.
	 */
	private int convertToCalendarDay(int day) {
		switch (day) {
			case 1:return Calendar.MONDAY;
			case 2:return Calendar.TUESDAY;
			case 3:return Calendar.WEDNESDAY;
			case 4:return Calendar.THURSDAY;
			case 5:return Calendar.FRIDAY;
			case 6:return Calendar.SATURDAY;
			case 7:return Calendar.SUNDAY;
			default: return Calendar.MONDAY;
		}
	}

	/**
	 * Uses the same numbering as convertToCalendarDay, and unknown values also give MON.
	 */
	public static String getDayStr(int day) {
		switch (day) {
			case 1:return "MON";
			case 2:return "TUE";
			case 3:return "WED";
			case 4:return "THU";
			case 5:return "FRI";
			case 6:return "SAT";
			case 7:return "SUN";
			default: return "MON";
		}

	}


	/**
	 * Compares the real clock, not getNow, against one millisecond before midnight at the start of
	 * the first-required day. It becomes true from that midnight onward, whatever time of day
	 * firstRequired held.
	 */
	public boolean isRequired(BusyHourDefinition bhDef) {
		Date now = new Date();

		Calendar firstRequired = Calendar.getInstance();
		firstRequired.setTimeInMillis(bhDef.getBusyHourAttributes().getFirstRequired().toLong());
		firstRequired.set(Calendar.MILLISECOND, 0);
					firstRequired.set(Calendar.SECOND, 0);
					firstRequired.set(Calendar.MINUTE, 0);
					firstRequired.set(Calendar.HOUR_OF_DAY, 0);				
		Date endOfFirstRequiredDate = new Date(firstRequired.getTimeInMillis() - 1);
		
		return endOfFirstRequiredDate.before(now);
	}


	/**
	 * The traffic tables of all busy-hour fields are merged in a HashSet, so each table appears
	 * once and the order of the returned list is not defined.
	 */
	public ArrayList getTableList(BusyHourDefinition bhDef) throws SBHExecutionException {
		HashSet tables = new HashSet();
		try {
			List kpis = fieldHelper.getAllBhFields(bhDef);
			for (int i=0; i<kpis.size();i++) {
				FieldInfo valueInfo = (FieldInfo) kpis.get(i);
				if (!tables.containsAll(valueInfo.getTrafficTables())) tables.addAll(valueInfo.getTrafficTables());
			}
		} catch (WmDictionaryException wde) {
			throw new SBHExecutionException(wde);
		} catch (SQLException sqle)
		{
			throw new SBHExecutionException(sqle);
		}
		return new ArrayList(tables);
	}

	/**
	 * True as soon as one field is not a peg; an empty list gives false.
	 */
	public boolean hasComplex(List kpis) throws SBHExecutionException
	{
		for (int i=0; i < kpis.size(); i++) {
			FieldInfo info = (FieldInfo)kpis.get(i);
			if (!info.isPeg()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The determiner field of the context supplies the entity, field name and field id, and its
	 * vendor id is looked up through conn to get the vendor name. The frequency and sliding
	 * frequency ids are fixed values for every descriptor built here.
	 */
	public static WmStoredBusyHour makeWmStoredBusyHour(Connection conn,SBHContext sbh, int entityId) throws SBHExecutionException
	{
		FieldInfo determiner = sbh.getDeterminer();
		WmModuleVersionField focalField = new WmModuleVersionField();
		focalField.setEntityName(determiner.getEntity().entityName());
		focalField.setFieldName(determiner.getFieldName());
		focalField.setVendor(GetVendorNameDAO.execute(conn,determiner.getVendorId()));
		WmStoredBusyHour busyHour = new WmStoredBusyHour();
		busyHour.setSbhId(sbh.getSbhId());
		busyHour.setField(focalField);
		busyHour.setEntityId(entityId);
		busyHour.setFieldId(determiner.getFieldID());
		busyHour.setClusterEntity(new WmApiEntity(sbh.getFocalEntity().entityName()));
		busyHour.setFrequencyId(8);
		busyHour.setSlidingFrequencyId(7);
		busyHour.setRank(sbh.getRank());
		busyHour.setRollupValues(sbh.getRollup());
		return busyHour;

	}

	

}
