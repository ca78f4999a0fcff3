/*
 * Turns capture-scheduling notifications into scheduler changes, using the PureMVC command
 * pattern. Each command first turns the notification body into a Request, checks the user's
 * "schedule" permission and reads the posted Parameters. Save then builds a LocalEvent and a
 * CaptureTask from the post and creates or updates one event or a recurring group through
 * SchedulerProxy. Delete and DeleteGroup remove one event or a whole group. After scheduling, the
 * commands send "EMIT_EVENT" notifications with created, updated or deleted event objects, and
 * they answer the caller through request.respond or request.fail.
 */
package com.obmevan.agents.hardware.scheduler.controller.commands;

import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureTemplateProxy;
import com.obmevan.agents.configuration_module.model.vos.IncidentReport;
import com.obmevan.agents.configuration_module.model.vos.Request;
import com.obmevan.agents.configuration_module.model.vos.RequestLogger;
import com.obmevan.agents.configuration_module.model.vos.UserVO;
import com.obmevan.agents.configuration_module.model.vos.capture.TemplateGraph;
import com.obmevan.agents.hardware.scheduler.model.events.ScheduledEventsCreatedEvent;
import com.obmevan.agents.hardware.scheduler.model.events.ScheduledEventsDeletedEvent;
import com.obmevan.agents.hardware.scheduler.model.events.ScheduledEventsUpdatedEvent;
import com.obmevan.agents.hardware.scheduler.model.local.LocalEvent;
import com.obmevan.agents.hardware.scheduler.model.proxies.SchedulerProxy;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTask;
import com.obmevan.agents.hardware.scheduler.model.vos.LectureAssetVO;
import com.obmevan.cattura_commons.utilities.time.TimeManagement;
import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.scheduler.model.Scheduler;
import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.vos.EventWithTask;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Holds the three commands as nested classes so they can share the private Post key names; the
 * outer class itself has no state or behaviour.
 */
public final class CaptureEventCommands	{

	/**
	 * Handles both create and update, for single events and for groups; the notification name
	 * alone picks the branch, so the same post keys are read for every case.
	 */
	public static class Save extends SimpleCommand {
		public static final String NAME = Save.class.getSimpleName();

		/**
		 * One logger per command class, named after the class's simple name.
		 */
		private static final Logger LOGGER = Logger.getLogger(NAME);

		@Override
		public final void execute(final INotification notification) {

			// Ties log lines to this notification; the later logAction, logPermission, logSuccess
			// and logFailure calls all go through this wrapper.
			final RequestLogger requestLogger = new RequestLogger(LOGGER, notification);

			Request request = null;

			// Three body shapes are accepted: a ready Request is used as is, while a Map or
			// Parameters is wrapped as a request by UserVO.SYSTEM. A null body fails every
			// instanceof test and lands in the last branch, which returns with nothing to fail or
			// answer.
			if(notification.getBody() instanceof Request) {
				// The request object was passed in
				request = (Request)notification.getBody();

			} else if(notification.getBody() instanceof Map<?, ?>) {
				// A raw HTML POST was passed in
				request = new Request(UserVO.SYSTEM, new Parameters((Map<String, Object>)notification.getBody()));

			} else if(notification.getBody() instanceof Parameters) {
				// A raw HTML POST was passed in
				request = new Request(UserVO.SYSTEM, (Parameters)notification.getBody());

			} else {
				// Notification types do not match
				requestLogger.logFailure("Invalid parameter passed into " + notification.getName());
				return;
			}

			// Permission is checked before any parameter is read, so an unauthorised caller gets a
			// failed request and no proxy is touched.
			if(!request.getUser().can("schedule")) {
				requestLogger.logPermission("schedule");
				request.fail(new Exception("Requies schedule permission"));
				return;
			}

			requestLogger.logAction();

			final Parameters post = request.getParameters();

			// Every later step reads from post, so a missing parameter set ends the command here.
			if(post == null) {
				// Body not found, therefore null.
				requestLogger.logFailure("CreateCaptureEventCommand was called, but notification body was null!");
				request.fail(new Exception("CreateCaptureEventCommand was called, but notification body was null!"));
				return;
			}

			// Only these two exact names count as creation; every other name, including the update
			// names, is treated as an update of existing data.
			final boolean isCreatingEvent = Arrays.asList("CREATE_CAPTURE_EVENT", "CREATE_CAPTURE_EVENT_GROUP").contains(notification.getName());

			if(isCreatingEvent) {
				List<String> missingParams = Lists.newArrayList();
				// All missing required keys are collected before failing, so one message lists
				// them all; for example, a post with only "template" reports [presentationTitle,
				// startTime].
				for(String req : Arrays.asList(Post.TITLE, Post.TEMPLATE, Post.START_TIME)) {
					if(!post.has(req)) {
						missingParams.add(req);
					}
				}

				if(!missingParams.isEmpty()) {
					requestLogger.logFailure("CreateCaptureEventCommand was called, but the post was missing parameters: " + missingParams);
					request.fail(new Exception("CreateCaptureEventCommand was called, but the post was missing parameters: " + missingParams));
					return;
				}
			}

			Event existingEvent = null;
			// Only single-event updates load the stored event. An absent id becomes "", and both
			// null and Event.Option.INVALID from the proxy count as not found.
			if( !isCreatingEvent && !notification.getName().contains("GROUP")) {
				final String eventId = post.getString(Post.ID, "");
				SchedulerProxy proxy = (SchedulerProxy) getFacade().retrieveProxy(SchedulerProxy.NAME);
				existingEvent = proxy.getEvent(eventId);
				if(existingEvent == null || existingEvent == Event.Option.INVALID) {
					requestLogger.logFailure(notification.getName() + " was called, but event [" + eventId + "] was not found");
					request.fail(new Exception(notification.getName() + " was called, but event [" + eventId + "] was not found"));
					return;
				}
			}

			final CaptureTemplateProxy templates = ((CaptureTemplateProxy)getFacade().retrieveProxy(CaptureTemplateProxy.NAME));

			final String title = post.getString(Post.TITLE, null);
			// findTemplate returns an optional template, and orNull gives null when the key is
			// absent or unknown; on updates null means the current template is kept.
			final TemplateGraph template = templates.findTemplate(post.getString(Post.TEMPLATE, null)).orNull();

			if(isCreatingEvent && template == null) {
				requestLogger.logFailure("CreateCaptureEventCommand was called, but no valid template was given");
				request.fail(new Exception("CreateCaptureEventCommand was called, but no valid template was given"));
				return;
			}
			// The start comes from the post if given, otherwise from the stored event on a single
			// update; on a group update with no startTime it stays null.
			Date startDate = null;
			if (post.has(Post.START_TIME)) {
				startDate = new Date(post.getLong(Post.START_TIME, -1));
			} else if (existingEvent != null) {
				startDate = existingEvent.getStartTime();
			}

			// The owner is the user's id as text only when the user is a UserVO; otherwise the
			// event is created with a null owner.
			final String owner = (request.getUser() instanceof UserVO) ? "" + ((UserVO) request.getUser()).getId() : null;

			// Whenever a start date is known and a start, duration or stop time is posted, the
			// post must also carry a duration or a stop time. A group update with no start skips
			// this block and leaves stopDate null.
			Date stopDate = null;
			if (startDate != null && (post.has(Post.START_TIME) || post.has(Post.DURATION) || post.has(Post.STOP_TIME))) {
				if(post.has(Post.DURATION)) {
					// Duration is in minutes and may be fractional: 90 gives 90 * 60000 =
					// 5,400,000 ms and 1.5 gives 90,000 ms, added to the start. The cast to long
					// drops any fraction of a millisecond.
					stopDate = new Date(startDate.getTime() + (long)(post.getDouble(Post.DURATION) * 60000));
				} else if(post.has(Post.STOP_TIME)) {
					// Unlike duration, stopTime is an absolute time in epoch milliseconds, the
					// same unit as startTime.
					stopDate = new Date(post.getLong(Post.STOP_TIME, -1));
				} else {
					requestLogger.logFailure("Stop time or duration parameter must be given with start time");
					request.fail(new Exception("Stop time or duration parameter must be given with start time"));
					return;
				}
				// The start must be strictly earlier than the stop, so equal start and stop times
				// are rejected as well as reversed ones.
				if (!startDate.before(stopDate)) {
					requestLogger.logFailure("Cannot schedule a whose start time [" + startDate + "] is not before stop time [" + stopDate + "]");
					request.fail(new Exception("Cannot schedule a whose start time [" + startDate + "] is not before stop time [" + stopDate + "]"));
					return;
				}
			}
			// Tags come in one of three forms: a JSON array, a ready List, or a comma string split
			// without trimming, so "a, b" gives ["a", " b"]. If no form matches, tags stay null,
			// which means empty on create and unchanged on update.
			List<String> tags = null;
			if (post.isJSON(Post.TAGS)) {
				tags = Collections.unmodifiableList(post.getJSON(Post.TAGS));
			} else if (post.get(Post.TAGS) instanceof List<?>) {
				tags = (List<String>) post.get(Post.TAGS);
			} else if(post.containsKey(Post.TAGS)) {
				tags = Splitter.on(',').splitToList(post.getString(Post.TAGS));
			}

			List<LectureAssetVO> assets = null;
			// Assets have no plain-string form; if the key holds anything other than JSON or a
			// List, assets stay null.
			if (post.isJSON(Post.ASSETS)) {
				assets = Collections.unmodifiableList(post.getJSON(Post.ASSETS));
			} else if (post.get(Post.ASSETS) instanceof List<?>) {
				assets = (List<LectureAssetVO>) post.get(Post.ASSETS);
			}

			// Each publishing flag defaults to true when absent. The update paths write these
			// flags unconditionally, so leaving one out of an update sets it back to true.
			final boolean publishSpeakerInfo = post.getBoolean(Post.PUBLISH_SPEAKER_INFO, true);
			final boolean publishTOC = post.getBoolean(Post.PUBLISH_TOC, true);
			final boolean publishSpeakerFiles = post.getBoolean(Post.PUBLISH_SPEAKER_FILES, true);
			final boolean publishRedundantCopies = post.getBoolean(Post.PUBLISH_REDUNDANT_COPIES, true);

			// Although it is read through the Group keys, the title pattern is passed to the
			// single-event paths as well.
			String titlePattern = post.getString(Post.Group.TITLE_PATTERN, null);
			Map<String, Object> metadata = null;
			if(post.isJSON(Post.METADATA)) {
				metadata = post.getJSON(Post.METADATA);
			} else if (post.get(Post.METADATA) instanceof Map<?, ?>) {
				metadata = (Map<String, Object>) post.get(Post.METADATA);
			} else if(post.containsKey(Post.METADATA)) {
				// Turns a query-style string into a map, e.g. "room=A&lang=en" into {room=A,
				// lang=en}. Guava's map splitter throws IllegalArgumentException on an entry
				// without '=' or on a repeated key.
				metadata = Splitter.on('&').withKeyValueSeparator('=').split(post.getString(Post.METADATA)).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			}

			Map<String, Map<String, Object>> publishingOverrides = null;
			// Publishing overrides accept only JSON or a ready Map; any other value leaves them
			// null.
			if(post.isJSON(Post.PUBLISHING_OVERRIDES)) {
				publishingOverrides = post.getJSON(Post.PUBLISHING_OVERRIDES);
			} else if(post.get(Post.PUBLISHING_OVERRIDES) instanceof Map<?, ?>) {
				publishingOverrides = (Map<String, Map<String, Object>>) post.get(Post.PUBLISHING_OVERRIDES);
			}

			// Group work runs only for a GROUP name whose post has both the recurrence end and the
			// days keys. Otherwise a GROUP notification matches none of the single-event branches
			// below, and the command ends without responding.
			if (notification.getName().contains("GROUP") && post.has(Post.Group.END_TIME, Post.Group.RECUR_DAYS)) {
				// The recurrence end is read as epoch milliseconds, like the start and stop times.
				final Date recurrenceEnd = new Date(post.getLong(Post.Group.END_TIME));
				// Construct the array of recurrence days
				String[] dayValues = post.getString(Post.Group.RECUR_DAYS).split(",");

				// String.split drops trailing empty strings, so a value of only commas such as ","
				// gives length 0 and stops here, while "" gives one empty element and passes.
				if (dayValues.length == 0) {
					requestLogger.logFailure("UpdateCaptureEventGroupCommand was called, but CAPTURE_EVENT_GROUP_RECUR_DAYS was empty!");
					request.fail(new Exception("CreateCaptureEventCommand was called, but no stop time or duration parameter was given"));
					return;
				}

				// Convert the day strings into an array of recurrence days
				final int[] days = new int[dayValues.length];

				// Each day name is mapped by TimeManagement.getDay, in the same order as posted,
				// so "MON,WED" gives a two-element array.
				for (int i = 0; i < days.length; i++) {
					days[i] = TimeManagement.getDay(dayValues[i]);
				}

				// The create-group name is matched ignoring case, while the update-group name
				// below must match exactly.
				if (notification.getName().equalsIgnoreCase("CREATE_CAPTURE_EVENT_GROUP")) {

					final Scheduler.ScheduleResult result = createNewEventGroup(
							title, titlePattern, template, startDate, recurrenceEnd, stopDate, tags, assets, days, owner, publishSpeakerInfo, publishSpeakerFiles, publishTOC, publishRedundantCopies, metadata, publishingOverrides
					);

					if (result.isSuccessful()) {
						// A group result answers with the list of every scheduled occurrence
						// rather than a single event.
						request.respond(result.getScheduledEvents());
						requestLogger.logSuccess();
					} else {
						requestLogger.logFailure();
						request.fail(new Exception("Scheduled event \"" + title + "\" was not created successfully"));
						// Besides failing the request, a failed schedule raises an incident
						// through the HANDLE_EXCEPTION notification.
						sendNotification("HANDLE_EXCEPTION", new IncidentReport("Scheduled event \"" + title + "\" was not created successfully"));
					}
				}

				else if (notification.getName().equals("UPDATE_CAPTURE_EVENT_GROUP")) {
					// A group update needs the group's id; without it the branch does nothing and
					// no response is sent.
					if(post.has(Post.ID)){
						final String groupID = post.getString(Post.ID);
						final Scheduler.ScheduleResult result = updateExistingEventGroup(
								groupID, title, titlePattern, template, startDate, recurrenceEnd, stopDate, tags, assets, days, publishSpeakerInfo, publishSpeakerFiles, publishTOC, publishRedundantCopies, metadata, publishingOverrides
						);

						if (result.isSuccessful()) {
							request.respond(result.getScheduledEvents());
							requestLogger.logSuccess();
						} else {
							requestLogger.logFailure();
							request.fail(new Exception("Scheduled event \"" + title + "\" was not updated successfully"));
							sendNotification("HANDLE_EXCEPTION", new IncidentReport("Scheduled event \"" + title + "\" was not updated successfully"));
						}
					}
				}

			}

			else if (notification.getName().equalsIgnoreCase("CREATE_CAPTURE_EVENT")) {
				final Scheduler.ScheduleResult result = createNewEvent(title, titlePattern, template, startDate, stopDate, tags, assets, owner, publishSpeakerInfo, publishSpeakerFiles, publishTOC, publishRedundantCopies, metadata, publishingOverrides);

				if (result.isSuccessful()) {
					// On success the result is expected to hold the created event, which get()
					// unwraps.
					request.respond(result.getEvent().get());
					requestLogger.logSuccess();
				} else {
					requestLogger.logFailure();
					request.fail(new Exception("Scheduled event \"" + title + "\" was not created successfully"));
					sendNotification("HANDLE_EXCEPTION", new IncidentReport("Scheduled event \"" + title + "\" was not created successfully"));
				}
			}

			else if (notification.getName().equals("UPDATE_CAPTURE_EVENT") && post.has(Post.ID)) {
				// An empty Optional, returned when the stored event is not editable, becomes null
				// here and takes the failure path below.
				final Scheduler.ScheduleResult result = updateExistingEvent(existingEvent, title, titlePattern, template, startDate, stopDate, tags, assets, publishSpeakerInfo, publishSpeakerFiles, publishTOC, publishRedundantCopies, metadata, publishingOverrides).orElse(null);

				if (result != null && result.isSuccessful()) {
					request.respond(result.getEvent().get());
					requestLogger.logSuccess();
				} else {
					requestLogger.logFailure();
					request.fail(new Exception("Scheduled event \"" + title + "\" was not updated successfully"));
					sendNotification("HANDLE_EXCEPTION", new IncidentReport("Scheduled event \"" + title + "\" was not updated successfully"));
				}
			}
		}

		/**
		 * Builds a new event and task from the parsed values and schedules them. The template must
		 * be non-null, which the creation check in execute ensures. Null tags and assets become
		 * empty lists, and a null title pattern becomes "${title}".
		 */
		private Scheduler.ScheduleResult createNewEvent(final String title,
			String titlePattern,
			final TemplateGraph template, final Date startDate, final Date stopDate, final List<String> tags, final List<LectureAssetVO> assets, final String owner, final boolean publishSpeakerInfo, final boolean publishSpeakerFiles, final boolean publishTOC, final boolean publishRedundantCopies, Map<String, Object> metadata, Map<String, Map<String, Object>> publishingOverrides) {

			final SchedulerProxy proxy = (SchedulerProxy)getFacade().retrieveProxy(SchedulerProxy.NAME);

			final LocalEvent event = new LocalEvent();
			final CaptureTask task = new CaptureTask();

			task.setTags(tags != null ? tags : Collections.EMPTY_LIST);
			task.setAssets(assets != null ? assets : Collections.EMPTY_LIST);
			event.setStopTime(stopDate);
			event.setStartTime(startDate);
			task.setTemplate(template.getID());
			task.setPublishingSpeakerFiles(publishSpeakerFiles);
			task.setPublishingRedundantCopies(publishRedundantCopies);
			task.setPublishingSpeakerInformation(publishSpeakerInfo);
			task.setPublishingTableOfContents(publishTOC);
			task.setTitlePattern(MoreObjects.firstNonNull(titlePattern, "${title}"));
			task.setMetadata(metadata);
			task.setPublishingOverrides(publishingOverrides);
			event.setTitle(title);
			event.setOwner(owner);
			// A ScheduledEventsCreatedEvent is emitted for each entry in the result's scheduled
			// events, one event per notification; the loop runs whether or not the result reports
			// success.
			final Scheduler.ScheduleResult result = proxy.getScheduler().schedule(event, task);
			for(EventWithTask createdEvent : result.getScheduledEvents()) {
				getFacade().sendNotification("EMIT_EVENT", new ScheduledEventsCreatedEvent(ImmutableList.of(createdEvent)));
			}
			return result;
		}

		/**
		 * Builds the same template event and task as createNewEvent, but passes them to the proxy
		 * with the recurrence end and weekdays, so the proxy can create the occurrences of the
		 * group.
		 */
		private Scheduler.ScheduleResult createNewEventGroup(final String title,
															 String titlePattern,
															 final TemplateGraph template, final Date startDate, final Date recurrenceEnd, final Date stopDate, final List<String> tags, final List<LectureAssetVO> assets, final int[] days, final String owner, final boolean publishSpeakerInfo, final boolean publishSpeakerFiles, final boolean publishTOC, final boolean publishRedundantCopies, Map<String, Object> metadata, Map<String, Map<String, Object>> publishingOverrides) {

			final SchedulerProxy proxy = (SchedulerProxy)getFacade().retrieveProxy(SchedulerProxy.NAME);

			final LocalEvent event = new LocalEvent();
			final CaptureTask task = new CaptureTask();

			task.setTags(tags != null ? tags : Collections.EMPTY_LIST);
			task.setAssets(assets != null ? assets : Collections.EMPTY_LIST);
			event.setStopTime(stopDate);
			event.setStartTime(startDate);
			task.setTemplate(template.getID());
			task.setPublishingSpeakerFiles(publishSpeakerFiles);
			task.setPublishingRedundantCopies(publishRedundantCopies);
			task.setPublishingSpeakerInformation(publishSpeakerInfo);
			task.setPublishingTableOfContents(publishTOC);
			task.setTitlePattern(MoreObjects.firstNonNull(titlePattern, "${title}"));
			task.setMetadata(metadata);
			task.setPublishingOverrides(publishingOverrides);
			event.setTitle(title);
			event.setOwner(owner);
			// Unlike the single create, the created events are emitted in one notification
			// carrying the whole list, and only when the result reports success.
			final Scheduler.ScheduleResult result = proxy.createEventGroup(event, task, recurrenceEnd, days);
			if(result.isSuccessful()) {
				getFacade().sendNotification("EMIT_EVENT", new ScheduledEventsCreatedEvent(result.getScheduledEvents()));
			}
			return result;
		}

		/**
		 * Changes the stored event and its task in place. Each nullable argument overwrites a
		 * field only when non-null, but the four publishing flags are always written.
		 */
		private Optional<Scheduler.ScheduleResult> updateExistingEvent(final Event event, final String title,
			String titlePattern,
			final TemplateGraph templateVO, final Date startDate, final Date stopDate, final List<String> tags, final List<LectureAssetVO> assets, final boolean publishSpeakerInfo, final boolean publishSpeakerFiles, final boolean publishTOC, final boolean publishRedundantCopies, Map<String, Object> metadata, Map<String, Map<String, Object>> publishingOverrides) {

			final SchedulerProxy proxy = (SchedulerProxy) getFacade().retrieveProxy(SchedulerProxy.NAME);

			// Only editable events can be changed; any other kind gives an empty result instead of
			// an exception.
			if(!(event instanceof Event.Editable)) {
				LOGGER.info("UpdateCaptureEventCommand was called, but CAPTURE_EVENT_ID was an invalid event ID!");
				return Optional.empty();
			}

			final Event.Editable localEvent = (Event.Editable) event;

			// The task is fetched from the scheduler's task source for this event and cast to
			// CaptureTask, so the event is expected to carry a capture task.
			final CaptureTask task = (CaptureTask) proxy.getScheduler().getTaskSource().getTaskForEvent(event);

			if (tags != null) {
				task.setTags(tags);
			}

			if (assets != null) {
				task.setAssets(assets);
			}

			if (startDate != null) {
				localEvent.setStartTime(startDate);
			}

			if (stopDate != null) {
				localEvent.setStopTime(stopDate);
			}

			if (templateVO != null) {
				task.setTemplate(templateVO.getID());
			}

			task.setPublishingSpeakerFiles(publishSpeakerFiles);
			task.setPublishingRedundantCopies(publishRedundantCopies);
			task.setPublishingSpeakerInformation(publishSpeakerInfo);
			task.setPublishingTableOfContents(publishTOC);

			if (metadata != null) {
				task.setMetadata(metadata);
			}

			if (publishingOverrides != null) {
				task.setPublishingOverrides(publishingOverrides);
			}

			if (titlePattern != null) {
				task.setTitlePattern(titlePattern);
			}

			if (title != null) {
				localEvent.setTitle(title);
			}
			// After the proxy update, each updated event is emitted in its own
			// ScheduledEventsUpdatedEvent.
			Scheduler.ScheduleResult result = proxy.updateEvent(localEvent, task, false, true);
			for(EventWithTask updatedEvent : result.getScheduledEvents()) {
				getFacade().sendNotification("EMIT_EVENT", new ScheduledEventsUpdatedEvent(ImmutableList.of(updatedEvent)));
			}
			return Optional.of(result);
		}

		/**
		 * Unlike the single update, this starts from a fresh event and task holding only the
		 * supplied values, and passes them with the group id, recurrence end and days to the
		 * proxy. Fields left unset stay at the new objects' defaults.
		 */
		private Scheduler.ScheduleResult updateExistingEventGroup(final String groupID, final String title,
			String titlePattern,
			final TemplateGraph templateVO, final Date startDate, final Date recurrenceEnd, final Date stopDate, final List<String> tags, final List<LectureAssetVO> assets, final int[] days, final boolean publishSpeakerInfo, final boolean publishSpeakerFiles, final boolean publishTOC, final boolean publishRedundantCopies, Map<String, Object> metadata, Map<String, Map<String, Object>> publishingOverrides) {

			final SchedulerProxy proxy = (SchedulerProxy) getFacade().retrieveProxy(SchedulerProxy.NAME);

			final LocalEvent event = new LocalEvent();
			final CaptureTask task = new CaptureTask();

			if (tags != null) {
				task.setTags(tags);
			}

			if (assets != null) {
				task.setAssets(assets);
			}

			if (startDate != null) {
				event.setStartTime(startDate);
			}

			if (stopDate != null) {
				event.setStopTime(stopDate);
			}

			if (templateVO != null) {
				task.setTemplate(templateVO.getID());
			}

			task.setPublishingSpeakerFiles(publishSpeakerFiles);
			task.setPublishingRedundantCopies(publishRedundantCopies);
			task.setPublishingSpeakerInformation(publishSpeakerInfo);
			task.setPublishingTableOfContents(publishTOC);

			if (metadata != null) {
				task.setMetadata(metadata);
			}

			if (publishingOverrides != null) {
				task.setPublishingOverrides(publishingOverrides);
			}

			if (titlePattern != null) {
				task.setTitlePattern(titlePattern);
			}

			if (title != null) {
				event.setTitle(title);
			}
			// The updated events are emitted together, only when the update succeeds.
			Scheduler.ScheduleResult result = proxy.updateEventGroup(event, task, groupID, recurrenceEnd, days);
			if(result.isSuccessful()) {
				getFacade().sendNotification("EMIT_EVENT", new ScheduledEventsUpdatedEvent(result.getScheduledEvents()));
			}
			return result;
		}
	}

	/**
	 * Removes one scheduled event by its posted id. Body handling and the permission check match
	 * Save, but every early exit here only logs and returns, without calling request.fail or
	 * respond.
	 */
	public static final class Delete extends SimpleCommand {
		public static final String NAME = Delete.class.getSimpleName();

		private static final Logger LOGGER = Logger.getLogger(NAME);

		@Override
		public final void execute(final INotification notification) {
			
			final ApplicationFacade facade = (ApplicationFacade)getFacade();
			
			final RequestLogger requestLogger = new RequestLogger(LOGGER, notification);
			
			Request request = null;

			if(notification.getBody() instanceof Request) {
				// The request object was passed in
				request = (Request)notification.getBody();
				
			} else if(notification.getBody() instanceof Map<?, ?>) {
				// A raw HTML POST was passed in
				request = new Request(UserVO.SYSTEM, new Parameters((Map<String, Object>)notification.getBody()));
				
			} else if(notification.getBody() instanceof Parameters) {
				// A raw HTML POST was passed in
				request = new Request(UserVO.SYSTEM, (Parameters)notification.getBody());
				
			} else {
				// Notification types do not match
				requestLogger.logFailure("Invalid parameter passed into " + notification.getName());
				return;
			}

			if(!request.getUser().can("schedule")) {
				requestLogger.logPermission("schedule");
				return;
			}

			requestLogger.logAction();

			final Parameters post = request.getParameters();

			if(post == null) {
				// Body not found, therefore null.
				requestLogger.logFailure("DeleteCaptureEventCommand was called, but notification body was null!");
				return;
			}
			
			// The literal "id" is the same key string as Post.ID.
			if(!post.has("id")) {
				requestLogger.logFailure("DeleteCaptureEventCommand was called, but CAPTURE_EVENT_ID was null!");
				return;
			}
			
			final String captureID = post.getString("id");
			
			final SchedulerProxy proxy = (SchedulerProxy) facade.retrieveProxy(SchedulerProxy.NAME);
			final Event event = proxy.getEvent(captureID);
			// As in Save, both null and Event.Option.INVALID from the proxy mean no such event.
			if(event == null || event == Event.Option.INVALID) {
				requestLogger.logFailure("DeleteCaptureEventCommand was called, but CAPTURE_EVENT_ID was an invalid event ID!");
				return;
			}

			// Unschedule takes a list of event and task pairs; the task is null because the event
			// alone identifies what to remove. The first entry of the returned list is taken as
			// the removed event.
			final EventWithTask deletedEvent = proxy.getScheduler().unschedule(Arrays.asList(new EventWithTask(event, null))).get(0);
			// Listeners are told about the removal before the caller gets the removed event back.
			getFacade().sendNotification("EMIT_EVENT", new ScheduledEventsDeletedEvent(ImmutableList.of(deletedEvent)));
			request.respond(deletedEvent);
			requestLogger.logSuccess();
		}
	}

	/**
	 * Removes every event of a recurring group in one call; it checks the request the same way
	 * Delete does and only logs on an early exit.
	 */
	public static final class DeleteGroup extends SimpleCommand {
		public static final String NAME = DeleteGroup.class.getSimpleName();

		private static final Logger LOGGER = Logger.getLogger(NAME);

		@Override
		public final void execute(final INotification notification) {

			final ApplicationFacade facade = (ApplicationFacade)getFacade();

			final RequestLogger requestLogger = new RequestLogger(LOGGER, notification);

			Request request = null;

			if(notification.getBody() instanceof Request) {
				// The request object was passed in
				request = (Request)notification.getBody();

			} else if(notification.getBody() instanceof Map<?, ?>) {
				// A raw HTML POST was passed in
				request = new Request(UserVO.SYSTEM, new Parameters((Map<String, Object>)notification.getBody()));

			} else if(notification.getBody() instanceof Parameters) {
				// A raw HTML POST was passed in
				request = new Request(UserVO.SYSTEM, (Parameters)notification.getBody());

			} else {
				// Notification types do not match
				requestLogger.logFailure("Invalid parameter passed into " + notification.getName());
				return;
			}

			if(!request.getUser().can("schedule")) {
				requestLogger.logPermission("schedule");
				return;
			}

			requestLogger.logAction();

			final Parameters post = request.getParameters();

			if(post == null) {
				// Body not found, therefore null.
				requestLogger.logFailure("DeleteCaptureEventGroupCommand was called, but notification body was null!");
				return;
			}

			if(!post.has("id")) {
				requestLogger.logFailure("DeleteCaptureEventGroupCommand was called, but CAPTURE_EVENT_GROUP_ID was null!");
				return;
			}

			final String groupID = post.getString("id");

			final SchedulerProxy proxy = (SchedulerProxy) facade.retrieveProxy(SchedulerProxy.NAME);
			// The proxy returns the removed events, which are both emitted and sent back as the
			// response.
			List<EventWithTask> events = proxy.deleteEventGroup(groupID);

			getFacade().sendNotification("EMIT_EVENT", new ScheduledEventsDeletedEvent(events));
			request.respond(events);
			requestLogger.logSuccess();
		}
	}

	/**
	 * Parameter key names that Save reads from the post.
	 */
	private static final class Post {
		public static final String ID               = "id";
		public static final String TITLE            = "presentationTitle";
		public static final String TEMPLATE         = "template";
		public static final String SPEAKER          = "speaker";
		public static final String DURATION         = "duration";
		public static final String START_TIME       = "startTime";
		public static final String STOP_TIME        = "stopTime";
		public static final String TAGS             = "tags";
		public static final String ASSETS           = "assets";
		public static final String PUBLISH_SPEAKER_INFO = "publishSpeakerInfo";
		public static final String PUBLISH_TOC = "publishTOC";
		public static final String PUBLISH_SPEAKER_FILES = "publishSpeakerFiles";
		public static final String PUBLISH_REDUNDANT_COPIES = "publishRedundantCopies";
		public static final String METADATA = "metadata";
		public static final String PUBLISHING_OVERRIDES = "publishingOverrides";

		/**
		 * Group keys repeat the shared names with the same strings, and add the recurrence end,
		 * the comma-separated day list and the title pattern.
		 */
		private static final class Group {
			public static final String ID          = "id";
			public static final String TITLE       = "presentationTitle";
			public static final String TEMPLATE    = "template";
			public static final String SPEAKER     = "speaker";
			public static final String DURATION    = "duration";
			public static final String START_TIME  = "startTime";
			public static final String STOP_TIME   = "stopTime";
			public static final String END_TIME    = "recurrenceEnd";
			public static final String RECUR_DAYS  = "days";
			public static final String TAGS        = "tags";
			public static final String ASSETS      = "assets";
			public static final String TITLE_PATTERN      = "titlePattern";
		}
	}
}
