package com.obmevan.agents.hardware.scheduler.model.vos;

import com.obmevan.scheduler.model.abstracts.Event;

import biweekly.util.Recurrence;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Excludes the events that start on one of the days from its start date to its end date (both included), in the
 * system time zone.
 */
public class LocalDateExclusion implements Predicate<Event> {

	private final String _id;

	private final String _label;

	private final LocalDate _startDate;

	private final LocalDate _endDate;

	/**
	 * A new exclusion, with a generated ID.
	 */
	public LocalDateExclusion(String label, LocalDate startDate, LocalDate endDate) {
		this(UUID.randomUUID().toString(), label, startDate, endDate);
	}

	public LocalDateExclusion(String id, String label, LocalDate startDate, LocalDate endDate) {
		_id = id;
		_label = label;
		_startDate = startDate;
		_endDate = endDate;
	}

	public String getId() {
		return _id;
	}

	public String getLabel() {
		return _label;
	}

	public LocalDate getStartDate() {
		return _startDate;
	}

	public LocalDate getEndDate() {
		return _endDate;
	}

	@Override
	public boolean test(Event event) {
		return isWithin(localDateOf(event.getStartTime()), _startDate, _endDate);
	}

	protected static LocalDate localDateOf(Date date) {
		return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	protected static Date startOf(LocalDate date) {
		return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	private static boolean isWithin(LocalDate date, LocalDate start, LocalDate end) {
		return !date.isBefore(start) && !date.isAfter(end);
	}

	/**
	 * Repeats its span of days by a recurrence rule: each time the rule repeats the start date, the same number of days
	 * from there is excluded too. For example 24 to 26 December, yearly.
	 */
	public static class Recurring extends LocalDateExclusion {

		private final Recurrence _recurrence;

		public Recurring(String label, LocalDate startDate, LocalDate endDate, Recurrence recurrence) {
			super(label, startDate, endDate);
			_recurrence = recurrence;
		}

		public Recurring(String id, String label, LocalDate startDate, LocalDate endDate, Recurrence recurrence) {
			super(id, label, startDate, endDate);
			_recurrence = recurrence;
		}

		public Recurrence getRecurrence() {
			return _recurrence;
		}

		@Override
		public boolean test(Event event) {
			final LocalDate date = localDateOf(event.getStartTime());
			final long length = ChronoUnit.DAYS.between(getStartDate(), getEndDate());
			final DateIterator occurrences = _recurrence.getDateIterator(startOf(getStartDate()), TimeZone.getDefault());
			// Occurrences that start earlier than this cannot reach the event's day
			occurrences.advanceTo(startOf(date.minusDays(length)));
			while (occurrences.hasNext()) {
				final LocalDate occurrence = localDateOf(occurrences.next());
				if (occurrence.isAfter(date)) {
					return false;
				}
				if (isWithin(date, occurrence, occurrence.plusDays(length))) {
					return true;
				}
			}
			return false;
		}
	}
}
