package com.valvalia.enterprise.sbh.service;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.valvalia.enterprise.sbh.SampleDatabase;
import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.SBHServiceManagerHelper;

import org.junit.After;
import org.junit.Test;

/**
 * The periods a run calculates: days with loaded data (DataAvailabilityAccessImpl, late data and availability
 * thresholds), and the weeks and months they fall in (SBHServiceManagerHelper).
 */
public class DataPeriodsTest {

	private static final List TABLES = Collections.singletonList("CELL_TAB");
	private static final Date SINCE = Timestamp.valueOf("2026-11-01 00:00:00");
	private static final List NONE = Collections.EMPTY_LIST;

	private final SBHConfig config = SBHConfig.getInstance();
	private final int[] settings = {config.getCalculateLateData(), config.getMinLataDataRecalcDaily(),
		config.getMinLataDataRecalcWeekly(), config.getMinLataDataRecalcMonthly()};
	private final DataAvailabilityAccessImpl availability = new DataAvailabilityAccessImpl();

	@After
	public void restore() {
		config.setCalculateLateData(settings[0]);
		config.setMinLataDataRecalcDaily(settings[1]);
		config.setMinLataDataRecalcWeekly(settings[2]);
		config.setMinLataDataRecalcMonthly(settings[3]);
		System.clearProperty("test.now");
	}

	/** Loads CELL_TAB data from bounds[i] to bounds[i + 1] (i even), each loaded an hour after its end; gives the URL. */
	private static String load(String name, String... bounds) throws Exception {
		String url = SampleDatabase.create(name);
		Connection conn = SampleDatabase.connect(url);
		PreparedStatement ps = conn.prepareStatement("INSERT INTO da_loaded_tables VALUES (1, 2, 'Key', ?, ?, ?, 30)");
		for (int i = 0; i < bounds.length; i += 2) {
			Timestamp end = Timestamp.valueOf(bounds[i + 1] + ":00");
			ps.setTimestamp(1, Timestamp.valueOf(bounds[i] + ":00"));
			ps.setTimestamp(2, end);
			ps.setTimestamp(3, new Timestamp(end.getTime() + 3600000));
			ps.executeUpdate();
		}
		conn.close();
		return url;
	}

	private static SBHPeriod period(String start, String end) {
		return new SBHPeriod(Timestamp.valueOf(start + " 00:00:00"), Timestamp.valueOf(end + " 00:00:00"));
	}

	/** The days of November given. */
	private static List days(int... days) {
		List periods = new ArrayList();
		for (int i = 0; i < days.length; i++) {
			periods.add(period("2026-11-0" + days[i], "2026-11-0" + (days[i] + 1)));
		}
		return periods;
	}

	/** The periods found for CELL_TAB since 1 November; weeks start on Monday unless firstDayOfWeek is given. */
	private List periods(Date lastAvailable, boolean lateData, BusyHourInterval interval, int... firstDayOfWeek)
		throws Exception {
		List periods = availability.getDataPeriods(SINCE, lastAvailable, TABLES, lateData, interval,
			firstDayOfWeek.length > 0 ? firstDayOfWeek[0] : Calendar.MONDAY);
		Collections.sort(periods);
		return periods;
	}

	private static List calculated(int firstDayOfWeek, SBHPeriod period, BusyHourInterval interval) throws Exception {
		return new SBHServiceManagerHelper(null, null, firstDayOfWeek).getDataPeriodsForCalculation(
			new ArrayList(Collections.singletonList(period)), interval);
	}

	@Test
	public void daysWithLateDataAndThreshold() throws Exception {
		// 2, 3 November whole, 4 November half, 5 November a quarter
		load("days", "2026-11-02 00:00", "2026-11-04 12:00", "2026-11-05 00:00", "2026-11-05 06:00");
		BusyHourInterval daily = BusyHourInterval.DAILY;
		assertEquals(days(2, 3, 4, 5), periods(null, false, daily));

		// days up to the last available one are late data
		Date lastAvailable = Timestamp.valueOf("2026-11-04 23:59:59");
		assertEquals(days(5), periods(lastAvailable, false, daily));
		assertEquals(days(2, 3, 4, 5), periods(lastAvailable, true, daily));
		config.setMinLataDataRecalcDaily(60);
		assertEquals(days(2, 3, 5), periods(lastAvailable, true, daily));
		// the global setting overrides the definition's
		config.setCalculateLateData(SBHConfig.LATEDATE_DISABLED);
		assertEquals(days(5), periods(lastAvailable, true, daily));
		config.setCalculateLateData(SBHConfig.LATEDATE_ENABLED);
		assertEquals(days(2, 3, 5), periods(lastAvailable, false, daily));

		// a run's days one by one
		System.setProperty("test.now", "01-12-2026-00-00");
		assertEquals(days(2, 3, 4), calculated(1, period("2026-11-02", "2026-11-05"), daily));
	}

	@Test
	public void weeksAndMonthsForTheFirstDayOfWeek() throws Exception {
		// Monday 2 to Wednesday 4 November
		load("weeks", "2026-11-02 00:00", "2026-11-05 00:00");
		BusyHourInterval weekly = BusyHourInterval.WEEKLY;
		BusyHourInterval monthly = BusyHourInterval.MONTHLY;
		// a period is given by its last day
		List sunday = Arrays.asList(new SBHPeriod[] {period("2026-11-08", "2026-11-09")});
		List saturday = Arrays.asList(new SBHPeriod[] {period("2026-11-07", "2026-11-08")});
		List november = Arrays.asList(new SBHPeriod[] {period("2026-11-30", "2026-12-01")});
		assertEquals(sunday, periods(null, false, weekly));
		assertEquals(saturday, periods(null, false, weekly, Calendar.SUNDAY));
		assertEquals(november, periods(null, false, monthly));

		// a week up to the last available day is late data; 3 of its 7 days are available
		Date lastAvailable = Timestamp.valueOf("2026-11-08 23:59:59");
		assertEquals(NONE, periods(lastAvailable, false, weekly));
		config.setMinLataDataRecalcWeekly(40);
		assertEquals(sunday, periods(lastAvailable, true, weekly));
		config.setMinLataDataRecalcWeekly(50);
		assertEquals(NONE, periods(lastAvailable, true, weekly));

		// the week or month of that day (1 = Monday, 7 = Sunday), when it has ended by now
		System.setProperty("test.now", "01-12-2026-00-00");
		assertEquals(Collections.singletonList(period("2026-11-02", "2026-11-09")),
			calculated(1, (SBHPeriod) sunday.get(0), weekly));
		assertEquals(Collections.singletonList(period("2026-11-01", "2026-11-08")),
			calculated(7, (SBHPeriod) saturday.get(0), weekly));
		assertEquals(Collections.singletonList(period("2026-11-01", "2026-12-01")),
			calculated(1, (SBHPeriod) november.get(0), monthly));
		System.setProperty("test.now", "08-11-2026-12-00");
		assertEquals(NONE, calculated(1, (SBHPeriod) sunday.get(0), weekly));
		assertEquals(NONE, calculated(1, (SBHPeriod) november.get(0), monthly));
	}

	@Test
	public void weeksAndMonthsAvailableOverTheirDaysAndTables() throws Exception {
		Date since = Timestamp.valueOf("2025-12-01 00:00:00");
		Date lastAvailable = Timestamp.valueOf("2026-03-31 23:59:59");
		config.setMinLataDataRecalcWeekly(100);
		config.setMinLataDataRecalcMonthly(100);
		// Monday 29 December 2025 to Sunday 4 January 2026, a week across the year end, all loaded
		load("yearend", "2025-12-29 00:00", "2026-01-05 00:00");
		assertEquals(Collections.singletonList(period("2026-01-04", "2026-01-05")),
			availability.getDataPeriods(since, lastAvailable, TABLES, true, BusyHourInterval.WEEKLY, Calendar.MONDAY));
		// all of February 2026
		load("february", "2026-02-01 00:00", "2026-03-01 00:00");
		assertEquals(Collections.singletonList(period("2026-02-28", "2026-03-01")),
			availability.getDataPeriods(since, lastAvailable, TABLES, true, BusyHourInterval.MONTHLY, Calendar.MONDAY));

		// the week of 2 November: CELL_TAB all 7 days, BSC_TAB 3 of them, so 10 of 14 days are available
		Connection conn = SampleDatabase.connect(load("tables", "2026-11-02 00:00", "2026-11-09 00:00"));
		conn.createStatement().execute("INSERT INTO wmd_dict_table VALUES (2, 'BSC_TAB', 1, 1)");
		conn.createStatement().execute("INSERT INTO da_loaded_tables VALUES (2, 1, 'Key', TIMESTAMP '2026-11-02 00:00:00',"
			+ " TIMESTAMP '2026-11-05 00:00:00', TIMESTAMP '2026-11-05 01:00:00', 30)");
		conn.close();
		List tables = Arrays.asList(new String[] {"CELL_TAB", "BSC_TAB"});
		lastAvailable = Timestamp.valueOf("2026-11-08 23:59:59");
		config.setMinLataDataRecalcWeekly(70);
		assertEquals(Collections.singletonList(period("2026-11-08", "2026-11-09")),
			availability.getDataPeriods(SINCE, lastAvailable, tables, true, BusyHourInterval.WEEKLY, Calendar.MONDAY));
		config.setMinLataDataRecalcWeekly(75);
		assertEquals(NONE, availability.getDataPeriods(SINCE, lastAvailable, tables, true, BusyHourInterval.WEEKLY,
			Calendar.MONDAY));
	}
}
