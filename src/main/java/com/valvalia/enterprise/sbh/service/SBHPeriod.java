package com.valvalia.enterprise.sbh.service;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A period of time from start (included) to end (excluded). Periods sort by start, then end, and
 * are equal when both start and end are the same instants (a java.sql.Timestamp equals a Date). The static factories give whole days, weeks and
 * months in the default time zone, from midnight to midnight.
 */
public class SBHPeriod implements Serializable, Comparable {

	private final Date start;
	private final Date end;

	public SBHPeriod(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	/**
	 * From midnight of the day of start to midnight after the day of end; (d, d) is the day
	 * containing d.
	 */
	public static SBHPeriod getNormalisedPeriod(Date start, Date end) {
		Calendar to = midnight(end);
		to.add(Calendar.DATE, 1);
		return new SBHPeriod(midnight(start).getTime(), to.getTime());
	}

	/**
	 * The seven days containing date, starting on firstDayOfWeek, a java.util.Calendar day
	 * constant (Calendar.MONDAY, Calendar.SUNDAY...).
	 */
	public static SBHPeriod getWeekContaining(Date date, int firstDayOfWeek) {
		Calendar cal = midnight(date);
		cal.add(Calendar.DATE, -((cal.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7));
		Date from = cal.getTime();
		cal.add(Calendar.DATE, 7);
		return new SBHPeriod(from, cal.getTime());
	}

	/**
	 * The calendar month containing date.
	 */
	public static SBHPeriod getMonthContaining(Date date) {
		Calendar cal = midnight(date);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		Date from = cal.getTime();
		cal.add(Calendar.MONTH, 1);
		return new SBHPeriod(from, cal.getTime());
	}

	private static Calendar midnight(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	public int compareTo(Object o) {
		SBHPeriod other = (SBHPeriod) o;
		int c = Long.compare(start.getTime(), other.start.getTime());
		return c != 0 ? c : Long.compare(end.getTime(), other.end.getTime());
	}

	public boolean equals(Object o) {
		if (!(o instanceof SBHPeriod)) {
			return false;
		}
		SBHPeriod other = (SBHPeriod) o;
		return start.getTime() == other.start.getTime() && end.getTime() == other.end.getTime();
	}

	public int hashCode() {
		return (int) (start.getTime() * 31 + end.getTime());
	}

	public String toString() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return "[" + format.format(start) + ", " + format.format(end) + ")";
	}
}
