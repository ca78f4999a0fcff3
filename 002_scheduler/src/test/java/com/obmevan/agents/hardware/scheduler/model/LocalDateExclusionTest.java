/*
 * Checks that a recurring date exclusion covers each day of every repeated span and nothing
 * outside it, with both an open yearly rule and a rule limited to one count.
 */
package com.obmevan.agents.hardware.scheduler.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.agents.hardware.scheduler.model.vos.LocalDateExclusion;
import com.obmevan.agents.hardware.scheduler.utils.ICalendarRecurrenceUtils;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class LocalDateExclusionTest {

	/**
	 * The one-hour event starts at 23:30 and ends on the next day; only its start day counts for
	 * the exclusion.
	 */
	private static boolean excludes(LocalDateExclusion $exclusion, LocalDate $day) {
		long start = $day.atTime(23, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		return $exclusion.test(Host.event("E", start, start + 3600000));
	}

	@Test
	void aRecurringSpanExcludesEachRepetitionOfAllItsDays() {
		LocalDate start = LocalDate.of(2030, 12, 24);
		LocalDateExclusion yearly = new LocalDateExclusion.Recurring("Holidays", start, start.plusDays(2), ICalendarRecurrenceUtils.fromString("FREQ=YEARLY"));
		assertTrue(excludes(yearly, start));
		// For 2032-12-26 the rule is advanced to 2032-12-24, whose span runs from the 24th to the
		// 26th; for the 27th the next occurrence, 2033-12-24, is already past that day.
		assertTrue(excludes(yearly, LocalDate.of(2032, 12, 26)));
		assertFalse(excludes(yearly, LocalDate.of(2032, 12, 27)));
		assertFalse(excludes(yearly, LocalDate.of(2030, 12, 23)));
		LocalDateExclusion once = new LocalDateExclusion.Recurring("Once", start, start.plusDays(2), ICalendarRecurrenceUtils.fromString("FREQ=YEARLY;COUNT=1"));
		assertTrue(excludes(once, LocalDate.of(2030, 12, 26)));
		assertFalse(excludes(once, LocalDate.of(2031, 12, 25)));
	}
}
