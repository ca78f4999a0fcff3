/*
 * Defines the read-only contract for a scheduled event, an editable variant that adds setters and
 * reports isEditable as true, and a placeholder with fixed values. The base equals and hashCode
 * read no fields, so two Events that keep them compare equal and both hash to 1. A hashed
 * collection of such Events therefore holds at most one of them.
 */
package com.obmevan.scheduler.model.abstracts;

import java.util.Date;

public abstract class Event {

	public abstract String getID();

	public abstract String getGroupID();

	public abstract String getTitle();

	public abstract String getOwner();

	public abstract Date getStartTime();

	public abstract Date getStopTime();

	public abstract String getSourceID();

	public boolean isEditable() {
		return false;
	}

	public static abstract class Editable extends Event {

		@Override
		public boolean isEditable() {
			return true;
		}

		public abstract void setTitle(String title);

		public abstract void setStartTime(Date startTime);

		public abstract void setStopTime(Date stopTime);

		public abstract void setID(String id);

		public abstract void setGroupID(String groupID);

		public abstract void setOwner(String owner);
	}

	@Override
	public String toString() {
		return "Event()";
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Event)) return false;
		final Event other = (Event)o;
		// Asking the other object lets a subclass that narrows canEqual refuse equality from
		// either side, which keeps equals symmetric.
		if (!other.canEqual(this)) return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof Event;
	}

	@Override
	public int hashCode() {
		int result = 1;
		return result;
	}

	// Placeholder event with fixed values and only a title of its own
	public static class Option extends Event {

		/**
		 * Shared placeholder that code can hand out instead of null.
		 */
		public static final Event INVALID = new Option("Invalid Event");

		private String _title;

		public Option(String title) {
			_title = title;
		}

		@Override
		public String getID() {
			return "<option>";
		}

		@Override
		public String getGroupID() {
			return "<option>";
		}

		@Override
		public String getTitle() {
			return _title;
		}

		@Override
		public String getOwner() {
			return "<option>";
		}

		@Override
		public Date getStartTime() {
			// Start and stop are both epoch zero, so the placeholder spans no time.
			return new Date(0);
		}

		@Override
		public Date getStopTime() {
			return new Date(0);
		}

		@Override
		public String getSourceID() {
			return "<option>";
		}
	}
}
