package com.obmevan.agents.hardware.scheduler.model.vos;

import com.obmevan.agents.hardware.scheduler.model.local.LocalEvent;
import com.obmevan.cattura_commons.utilities.time.TimeManagement;
import com.obmevan.scheduler.model.abstracts.Event;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

/**
 * A recurring capture: one event on each of its weekdays from its start time until its stop time (the recurrence
 * end). Its events carry its ID as their group ID.
 */
@DatabaseTable(tableName = "EventGroup")
public class EventGroup {

	private static final Joiner DAY_JOINER = Joiner.on(';');
	private static final Splitter DAY_SPLITTER = Splitter.on(';').omitEmptyStrings();
	private static final List<String> DAYS = ImmutableList.of("monday","tuesday","wednesday",
			"thursday","friday","saturday","sunday");

	@DatabaseField(id = true, columnName = "id")
	private String _id;

	@DatabaseField(columnName = "title")
	private String _title;

	@DatabaseField(columnName = "startTime")
	private long _startTime;

	@DatabaseField(columnName = "stopTime")
	private long _stopTime;

	/**
	 * Day names joined by ';', e.g. "monday;friday".
	 */
	@DatabaseField(columnName = "days")
	private String _days = "";

	public EventGroup() {
	}

	public String getID() {
		return _id;
	}

	public void setID(String id) {
		_id = id;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public Date getStartTime() {
		return new Date(_startTime);
	}

	public void setStartTime(Date startTime) {
		_startTime = startTime.getTime();
	}

	/**
	 * The recurrence end: no event of the group starts after it.
	 */
	public Date getStopTime() {
		return new Date(_stopTime);
	}

	public void setStopTime(Date stopTime) {
		_stopTime = stopTime.getTime();
	}

	/**
	 * Day indexes from 0 (monday) to 6 (sunday).
	 */
	public int[] getDays() {
		final List<String> dayNames = DAY_SPLITTER.splitToList(_days);
		final int[] days = new int[dayNames.size()];
		for (int i = 0; i < days.length; i++) {
			days[i] = DAYS.indexOf(dayNames.get(i));
		}
		return days;
	}

	/**
	 * Any index outside 0 to 6 throws.
	 */
	public void setDays(int[] days) {
		final String[] dayNames = new String[days.length];
		for (int i = 0; i < days.length; i++) {
			dayNames[i] = DAYS.get(days[i]);
		}
		_days = DAY_JOINER.join(dayNames);
	}

	/**
	 * One event per day of the group's weekdays between its start and stop times, at the template's time of day and
	 * with its duration, title and owner.
	 */
	public List<Event> generateEvents(Event template) {
		final Date templateStart = template.getStartTime();
		final long duration = template.getStopTime().getTime() - templateStart.getTime();
		final List<Event> events = Lists.newArrayList();
		for (Date date : TimeManagement.getDatesBetweenRange(getStartTime(), getStopTime(), getDays())) {
			final Date start = TimeManagement.setMinutes(TimeManagement.setHours(date, TimeManagement.getHours(templateStart)), TimeManagement.getMinutes(templateStart));
			final LocalEvent event = new LocalEvent();
			event.setTitle(template.getTitle());
			event.setOwner(template.getOwner());
			event.setStartTime(start);
			event.setStopTime(new Date(start.getTime() + duration));
			event.setGroupID(_id);
			events.add(event);
		}
		return events;
	}
}
