package com.valvalia.enterprise.sbh.service;

import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.SBHExecutionException;
import com.valvalia.networkassure.dataavailability.ejb.summary.DaSummaryLocalSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jboss.system.ConfigurationException;

public interface DataAvailabilityAccess {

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
	public ArrayList getDataPeriods(Date sinceDate, Date lastAvailable, List tables, boolean recalcLateData, BusyHourInterval interval, int firstDayOfWeek) throws ConfigurationException, SBHExecutionException;

	public DaSummaryLocalSession getSummaryLocalSession() throws ConfigurationException;

}
