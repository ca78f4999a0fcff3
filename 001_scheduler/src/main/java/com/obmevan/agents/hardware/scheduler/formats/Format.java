/*
 * Names the calendar formats the schedule can be read from and written to, each with three
 * operations: canParse to recognise text, parse to turn it into events with tasks, and build to
 * write events back. Its only constant, ICALENDAR, uses the biweekly library and maps each VEVENT
 * to a LocalEvent paired with a CaptureTask. The task's settings are stored as JSON in a custom
 * property and the owner in another, so a calendar built here and parsed again gives back the same
 * tasks and owners. Parsing never sets an event ID.
 */
package com.obmevan.agents.hardware.scheduler.formats;

import com.obmevan.agents.hardware.scheduler.model.local.LocalEvent;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTask;
import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.vos.EventWithTask;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.property.RawProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Calendar formats the schedule is read from and written to. Each event becomes a LocalEvent with a CaptureTask;
 * neither has an ID until scheduled.
 */
public enum Format {

	/**
	 * iCalendar (RFC 5545): one VEVENT per event (summary, start, end). The capture settings of its task ride along in
	 * an X-CAPTURE-TASK property as JSON, and its owner in X-CAPTURE-OWNER; events without them get a task with
	 * default settings and no template.
	 */
	ICALENDAR {
		// build writes these two property names and parse reads them, so both directions must keep
		// the same names.
		private static final String TASK_PROPERTY = "X-CAPTURE-TASK";
		private static final String OWNER_PROPERTY = "X-CAPTURE-OWNER";

		@Override
		public boolean canParse(String data) {
			// Case is ignored and leading whitespace is trimmed first; null gives false instead of
			// throwing.
			return data != null && data.trim().toUpperCase().startsWith("BEGIN:VCALENDAR");
		}

		/**
		 * Events without a start, or without an end or duration, are left out.
		 */
		@Override
		public List<EventWithTask> parse(String data) {
			final List<EventWithTask> events = Lists.newArrayList();
			// all() returns every VCALENDAR block in the text, so events from several blocks end
			// up in one list, in order.
			for (ICalendar calendar : Biweekly.parse(data).all()) {
				for (VEvent vevent : calendar.getEvents()) {
					if (vevent.getDateStart() == null || vevent.getDateStart().getValue() == null) {
						continue;
					}
					// Each value is copied into a plain java.util.Date.
					final Date start = new Date(vevent.getDateStart().getValue().getTime());
					final Date stop;
					if (vevent.getDateEnd() != null && vevent.getDateEnd().getValue() != null) {
						stop = new Date(vevent.getDateEnd().getValue().getTime());
					} else if (vevent.getDuration() != null && vevent.getDuration().getValue() != null) {
						// DTEND takes precedence; otherwise the stop time is the start plus
						// DURATION. For example, 09:00Z with PT1H30M gives 10:30Z, 5,400,000 ms
						// later.
						stop = new Date(start.getTime() + vevent.getDuration().getValue().toMillis());
					} else {
						continue;
					}
					final LocalEvent event = new LocalEvent();
					// A VEVENT without SUMMARY gives an event with a null title.
					event.setTitle(vevent.getSummary() != null ? vevent.getSummary().getValue() : null);
					event.setStartTime(start);
					event.setStopTime(stop);
					final RawProperty owner = vevent.getExperimentalProperty(OWNER_PROPERTY);
					event.setOwner(owner != null ? owner.getValue() : null);
					// A VEVENT without X-CAPTURE-TASK still gets a task, built from defaults by
					// parseTask.
					events.add(new EventWithTask(event, parseTask(vevent.getExperimentalProperty(TASK_PROPERTY))));
				}
			}
			return events;
		}

		@Override
		public String build(List<EventWithTask> events) {
			final ICalendar calendar = new ICalendar();
			for (EventWithTask eventWithTask : events) {
				final Event event = eventWithTask.getEvent();
				final VEvent vevent = new VEvent();
				// Events that have an ID get the UID "ID@sourceID"; events without one get a
				// random UUID, which changes on every export.
				vevent.setUid(event.getID() != null ? event.getID() + "@" + event.getSourceID() : UUID.randomUUID().toString());
				vevent.setSummary(event.getTitle());
				vevent.setDateStart(event.getStartTime());
				// DTEND is always written, so parsing an export never needs the DURATION branch.
				vevent.setDateEnd(event.getStopTime());
				if (event.getOwner() != null) {
					vevent.addExperimentalProperty(OWNER_PROPERTY, event.getOwner());
				}
				// Tasks of any other type are not written; parsing such an event gives it a
				// default CaptureTask.
				if (eventWithTask.getTask() instanceof CaptureTask) {
					vevent.addExperimentalProperty(TASK_PROPERTY, buildTask((CaptureTask) eventWithTask.getTask()));
				}
				calendar.addEvent(vevent);
			}
			return Biweekly.write(calendar).go();
		}

		private String buildTask(CaptureTask task) {
			// A LinkedHashMap keeps the JSON keys in this order. The keys must match the ones
			// parseTask reads.
			final Map<String, Object> fields = Maps.newLinkedHashMap();
			fields.put("template", task.getTemplateID());
			fields.put("tags", task.getTags());
			fields.put("titlePattern", task.getTitlePattern());
			fields.put("metadata", task.getMetadata());
			fields.put("publishingOverrides", task.getPublishingOverrides());
			fields.put("publishRedundantCopies", task.isPublishingRedundantCopies());
			fields.put("publishSpeakerFiles", task.isPublishingSpeakerFiles());
			fields.put("publishSpeakerInfo", task.isPublishingSpeakerInformation());
			fields.put("publishTOC", task.isPublishingTableOfContents());
			return JSON.JSON.stringify(fields).getOrRethrow();
		}

		private CaptureTask parseTask(RawProperty property) {
			final CaptureTask task = new CaptureTask();
			if (property == null) {
				return task;
			}
			// The JSON is read into an untyped map, and each value is cast as it is taken out.
			final Map<String, Object> fields = JSON.JSON.parse(property.getValue(), Map.class).getOrRethrow();
			task.setTemplateID((String) fields.get("template"));
			// Tags are set only when present, so the task keeps its own default otherwise. The
			// other fields are set even when they are null.
			if (fields.get("tags") != null) {
				task.setTags((List<String>) fields.get("tags"));
			}
			task.setTitlePattern((String) fields.get("titlePattern"));
			task.setMetadata((Map<String, Object>) fields.get("metadata"));
			task.setPublishingOverrides((Map<String, Map<String, Object>>) fields.get("publishingOverrides"));
			// Only an explicit false turns a flag off; a missing or null value gives true. For
			// example, "publishTOC":false gives false, and an absent key gives true.
			task.setPublishingRedundantCopies(!Boolean.FALSE.equals(fields.get("publishRedundantCopies")));
			task.setPublishingSpeakerFiles(!Boolean.FALSE.equals(fields.get("publishSpeakerFiles")));
			task.setPublishingSpeakerInformation(!Boolean.FALSE.equals(fields.get("publishSpeakerInfo")));
			task.setPublishingTableOfContents(!Boolean.FALSE.equals(fields.get("publishTOC")));
			return task;
		}
	};

	/**
	 * Whether the text looks like this format.
	 */
	public abstract boolean canParse(String data);

	/**
	 * Returns a new list of events with their tasks; none of the events has an ID.
	 */
	public abstract List<EventWithTask> parse(String data);

	/**
	 * Writes the events back out. For events carrying a CaptureTask, parse reverses this apart
	 * from IDs and UIDs.
	 */
	public abstract String build(List<EventWithTask> events);
}
