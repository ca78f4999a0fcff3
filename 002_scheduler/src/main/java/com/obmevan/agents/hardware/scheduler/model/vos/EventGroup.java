package com.obmevan.agents.hardware.scheduler.model.vos;

import com.obmevan.agents.hardware.scheduler.model.local.LocalEvent;
import com.obmevan.cattura_commons.utilities.time.TimeManagement;
import com.obmevan.scheduler.model.abstracts.Event;
import com.google.common.collect.Lists;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

/**
 * A recurring capture stored as a table: one event on each of its weekdays from its start time until its stop time
 * (the recurrence end). Its events carry its ID as their group ID.
 */
@DatabaseTable(tableName = "EventGroup")
public class EventGroup extends com.obmevan.scheduler.model.abstracts.EventGroup {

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
			event.setGroupID(getID());
			events.add(event);
		}
		return events;
	}
}
