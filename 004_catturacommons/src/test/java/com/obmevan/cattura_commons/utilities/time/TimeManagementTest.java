/*
 * Checks TimeManagement's weekday lookups and hour and minute setters against fixed local dates
 * that the `at` helper builds in December 2025, all taken on the hour.
 */
package com.obmevan.cattura_commons.utilities.time;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

class TimeManagementTest {

	private static Date at(int $day, int $hour) {
		// December 2025: the 1st is a Monday
		return new GregorianCalendar(2025, Calendar.DECEMBER, $day, $hour, 0).getTime();
	}

	@Test
	void daysCountFromMondayAndRangesFilterByDay() {
		assertEquals(TimeManagement.MONDAY, TimeManagement.getDay(at(1, 10)));
		assertEquals(TimeManagement.SUNDAY, TimeManagement.getDay(at(7, 10)));
		assertEquals(TimeManagement.THURSDAY, TimeManagement.getDay("Thursday"));
		// Besides full names, a short prefix such as "tu" and a bare digit are accepted; "7" and
		// unknown text both give -1.
		assertEquals(TimeManagement.TUESDAY, TimeManagement.getDay("tu"));
		assertEquals(5, TimeManagement.getDay("5"));
		assertEquals(-1, TimeManagement.getDay("7"));
		assertEquals(-1, TimeManagement.getDay("xyz"));

		// From 1 to 14 December only the two Wednesdays, the 3rd and the 10th, come back, and each
		// keeps the 10:00 time of the range start.
		assertEquals(List.of(at(3, 10), at(10, 10)), TimeManagement.getDatesBetweenRange(at(1, 10), at(14, 10), TimeManagement.WEDNESDAY));
	}

	@Test
	void settersReturnAdjustedDates() {
		// The setters return a Date, so the hour result feeds straight into the minute setter.
		final Date noon = TimeManagement.setMinutes(TimeManagement.setHours(at(1, 10), 12), 30);
		assertEquals(12, TimeManagement.getHours(noon));
		assertEquals(30, TimeManagement.getMinutes(noon));
		// Hour 25 is not refused: it carries into the next day, so 1 December 00:00 becomes 2
		// December 01:00.
		assertEquals(at(2, 1), TimeManagement.setHours(at(1, 0), 25));
	}
}
