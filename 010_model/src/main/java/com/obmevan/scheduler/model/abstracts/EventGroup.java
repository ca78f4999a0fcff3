/*
 * Stores a recurring group's settings. Days are kept as lowercase names joined by semicolons and
 * converted to and from indices 0 (monday) to 6 (sunday). Times are kept as epoch milliseconds,
 * and each getter returns a new Date.
 */
package com.obmevan.scheduler.model.abstracts;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.Date;
import java.util.List;

public class EventGroup {

	private static final Joiner DAY_JOINER = Joiner.on(';');
	private static final List<String> DAYS = ImmutableList.of("monday","tuesday","wednesday",
			"thursday","friday","saturday","sunday");

	private String _id;
	private String _title;
	private String _days;
	private long _startTime;
	private long _stopTime;
	private String _titlePattern;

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
		// A null Date throws NullPointerException here.
		_startTime = startTime.getTime();
	}

	public Date getStopTime() {
		return new Date(_stopTime);
	}

	public void setStopTime(Date stopTime) {
		_stopTime = stopTime.getTime();
	}

	public String getTitlePattern() {
		return _titlePattern;
	}

	public void setTitlePattern(String titlePattern) {
		_titlePattern = titlePattern;
	}

	public int[] getDays() {
		// setDays must have run first, since _days starts null.
		final String [] dayNames = _days.split(";");
		final int [] days = new int[dayNames.length];
		for (int i=0; i<days.length; i++) {
			// A name not in DAYS maps to -1; "monday;friday" gives [0, 4].
			days[i] = DAYS.indexOf(dayNames[i]);
		}
		return days;
	}

	public void setDays(int [] days) {
		final String [] dayNames = new String[days.length];
		for (int i=0; i<days.length; i++) {
			// An index outside 0 to 6 throws IndexOutOfBoundsException.
			dayNames[i] = DAYS.get(days[i]);
		}
		_days = DAY_JOINER.join(dayNames);
	}
}
