/*
 * Links a list of actions to an event through the event's ID. Each Action pairs a type and a
 * Runnable with a function that picks its run time from an event. Lombok @Data generates the
 * getter, equals and hashCode for _eventID.
 */
package com.obmevan.scheduler.model.abstracts;

import java.util.Date;
import java.util.List;
import java.util.function.Function;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
public abstract class Task {

	public abstract List<Action> getActions();

	private String _eventID;

	public void setEventID(String eventID) {_eventID = eventID;}

	@ToString
	@EqualsAndHashCode
	public static class Action {

		/**
		 * Ready-made time selectors for actions that run at an event's start or stop.
		 */
		public static final Function<Event,Date> EVENT_START = (event)->event.getStartTime();
		public static final Function<Event,Date> EVENT_STOP = (event)->event.getStopTime();

		private Runnable _runnable;
		private String _type;
		private Function<Event,Date> _time;

		public Action(String type, Runnable runnable, Function<Event,Date> time) {
			_type = type;
			_runnable = runnable;
			_time = time;
		}

		public Runnable getRunnable() {
			return _runnable;
		}

		/**
		 * The time is computed from whatever event is passed, so one action can serve any event.
		 */
		public Date getTime(Event event) {
			return _time.apply(event);
		}

		public String getType() {
			return _type;
		}
	}
}
