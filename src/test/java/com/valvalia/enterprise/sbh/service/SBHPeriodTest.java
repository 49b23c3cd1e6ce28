/*
 * Builds SBHPeriods with the static factories and checks that their start and end fall on
 * midnights. It covers the days spanning two times, the week from a chosen first weekday, and the
 * calendar month, each ending at the following midnight. It also checks that periods sort by
 * start, and that two periods are equal, with equal hash codes, only when both start and end
 * match.
 */
package com.valvalia.enterprise.sbh.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** Days, weeks and months built by SBHPeriod, and its ordering and equality. */
public class SBHPeriodTest {

	/**
	 * Parses in the JVM's default time zone. The expected strings are parsed the same way, so
	 * assertions compare like instants.
	 */
	private static Date at(String text) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
	}

	private static void assertPeriod(String start, String end, SBHPeriod period) throws Exception {
		assertEquals(at(start), period.getStart());
		assertEquals(at(end), period.getEnd());
	}

	@Test
	public void dayContainingATime() throws Exception {
		Date d = at("2026-12-02 13:45");
		// A single instant gives its own day. From 09:00 on Dec 1 to exactly midnight on Dec 7,
		// the period still includes Dec 7 and so ends on Dec 8.
		assertPeriod("2026-12-02 00:00", "2026-12-03 00:00", SBHPeriod.getNormalisedPeriod(d, d));
		assertPeriod("2026-12-01 00:00", "2026-12-08 00:00",
			SBHPeriod.getNormalisedPeriod(at("2026-12-01 09:00"), at("2026-12-07 00:00")));
	}

	@Test
	public void weekStartingMondayOrSunday() throws Exception {
		// 2026-12-02 is a Wednesday, 2026-12-06 a Sunday
		assertPeriod("2026-11-30 00:00", "2026-12-07 00:00",
			SBHPeriod.getWeekContaining(at("2026-12-02 13:45"), Calendar.MONDAY));
		// Sunday 23:00, with weeks starting on Monday, still belongs to the week that began
		// Monday, Nov 30.
		assertPeriod("2026-11-30 00:00", "2026-12-07 00:00",
			SBHPeriod.getWeekContaining(at("2026-12-06 23:00"), Calendar.MONDAY));
		assertPeriod("2026-11-29 00:00", "2026-12-06 00:00",
			SBHPeriod.getWeekContaining(at("2026-12-02 13:45"), Calendar.SUNDAY));
		// An instant exactly at Sunday midnight, with weeks starting on Sunday, opens the new week
		// from Dec 6 to Dec 13 rather than closing the old one.
		assertPeriod("2026-12-06 00:00", "2026-12-13 00:00",
			SBHPeriod.getWeekContaining(at("2026-12-06 00:00"), Calendar.SUNDAY));
	}

	@Test
	public void monthContainingATime() throws Exception {
		// The last half hour of December gives a month whose end crosses into the next year.
		assertPeriod("2026-12-01 00:00", "2027-01-01 00:00", SBHPeriod.getMonthContaining(at("2026-12-31 23:30")));
		// An instant at the month's first midnight belongs to that month. February 2026 has 28
		// days, so the period ends on March 1.
		assertPeriod("2026-02-01 00:00", "2026-03-01 00:00", SBHPeriod.getMonthContaining(at("2026-02-01 00:00")));
	}

	@Test
	public void sortsByStartAndComparesByValue() throws Exception {
		SBHPeriod dec3 = SBHPeriod.getNormalisedPeriod(at("2026-12-03 10:00"), at("2026-12-03 10:00"));
		SBHPeriod dec1 = SBHPeriod.getNormalisedPeriod(at("2026-12-01 10:00"), at("2026-12-01 10:00"));
		SBHPeriod dec2 = new SBHPeriod(at("2026-12-02 00:00"), at("2026-12-03 00:00"));
		List periods = new ArrayList(Arrays.asList(new SBHPeriod[] {dec3, dec1, dec2}));
		// Sorting this raw list relies on SBHPeriod implementing Comparable; dec2, built by the
		// constructor, must land between the two normalised days.
		Collections.sort(periods);
		assertEquals(Arrays.asList(new SBHPeriod[] {dec1, dec2, dec3}), periods);

		// Normalising 23:59 on Dec 2 gives the same start and end as dec2, so contains, which uses
		// equals, finds it.
		SBHPeriod sameAsDec2 = SBHPeriod.getNormalisedPeriod(at("2026-12-02 23:59"), at("2026-12-02 23:59"));
		assertTrue(periods.contains(sameAsDec2));
		assertEquals(dec2.hashCode(), sameAsDec2.hashCode());
		// Same start but an end one day later is a different period.
		assertTrue(!periods.contains(new SBHPeriod(at("2026-12-02 00:00"), at("2026-12-04 00:00"))));
	}
}
