/*
 * Runs the capture scheduler as a PureMVC proxy and manages recurring event groups stored through
 * the ORM. The scheduler and its event and task sources are built in onRegister, so every other
 * method assumes registration has happened. Group definitions are written to the EventGroup table
 * and cached by id. Group create, update and delete expand a group into single events and schedule
 * or unschedule each with its own copy of the capture task. Single-event edits, group deletion and
 * unscheduling synchronize on one lock, while date exclusions are handed to the exclusionary event
 * source.
 */
package com.obmevan.agents.hardware.scheduler.model.proxies;

import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.obmevan.agents.configuration_module.model.proxies.DataStorageProxy;
import com.obmevan.agents.configuration_module.model.proxies.ORMProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureSessionProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.agents.hardware.scheduler.model.CaptureScheduler;
import com.obmevan.agents.hardware.scheduler.model.builders.CaptureTaskActionBuilder;
import com.obmevan.agents.hardware.scheduler.model.local.FilterEventSource;
import com.obmevan.agents.hardware.scheduler.model.local.LocalEventSource;
import com.obmevan.agents.hardware.scheduler.model.local.LocalExclusionaryEventSource;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTask;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTaskSource;
import com.obmevan.agents.hardware.scheduler.model.vos.EventGroup;
import com.obmevan.agents.hardware.scheduler.model.vos.LocalDateExclusion;
import com.obmevan.agents.hardware.scheduler.utils.DateTimeUtils;
import com.obmevan.cattura_commons.utilities.time.TimeManagement;
import com.obmevan.scheduler.model.Scheduler;
import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.abstracts.EventSource;
import com.obmevan.scheduler.model.abstracts.Task;
import com.obmevan.scheduler.model.vos.EventWithTask;
import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class SchedulerProxy extends Proxy {

	public static final String NAME = SchedulerProxy.class.getSimpleName();
	private final static Logger LOGGER = Logger.getLogger(SchedulerProxy.NAME);
	/**
	 * Only deleteEventGroup, both updateEvent overloads and unscheduleCapture synchronize on this;
	 * createEventGroup and updateEventGroup run inside an ORM batch without it.
	 */
	private final Object LOCK = new Object();
	private DataStorageProxy.Store _store;
	private LocalExclusionaryEventSource _excluder;
	private CaptureScheduler _scheduler;
	private ORMProxy.ORM _orm;
	/**
	 * Guava cache with no size or expiry limit, so entries stay until invalidated or overwritten.
	 * Absent results are cached too, so an unknown id stays absent until
	 * createOrUpdateEventGroupEntry puts a group under it or deleteEventGroup invalidates it.
	 */
	private Cache<String, Optional<EventGroup>> _eventGroups;
	
	
	/**
	 * Only the store and the cache are set here; _orm, _excluder and _scheduler stay null until
	 * onRegister runs.
	 */
	public SchedulerProxy(DataStorageProxy.Store $store) {
		super(NAME);
		
                this._eventGroups = CacheBuilder.newBuilder().build();
		
                User.Role.add("SCHEDULER", new User.Role("Scheduler", "view", "start capture", "schedule"));
		
                this._store = $store;
	}
	
	
	@Override
	public void onRegister() {
		// The CaptureTask and EventGroup tables are set up before the migrations below run their
		// raw ALTER TABLE statements against CaptureTask. Each migration carries its own version
		// number (1, 2, 3) and returns true after its statements.
		ORMProxy database = (ORMProxy) getFacade().retrieveProxy(ORMProxy.NAME);
		database.setup(CaptureTask.class);
		database.setup(EventGroup.class);
		
		// Migrate CaptureTask to version 1 to add the errorMessage column
		_orm = database.getORM();
		_orm.migrate(new ORMProxy.Migration.Default(CaptureTask.class, 1) {
			@Override
			protected boolean migrate(ORMProxy.ORM $orm) {
				ORMProxy.ORM.UseTable<CaptureTask> table = $orm.using(CaptureTask.class);
				table.executeRaw("ALTER TABLE \"CaptureTask\" ADD COLUMN \"errorMessage\" VARCHAR(255)");
				return true;
			}
		});
		// Migrate CaptureTask to version 2 to add the titlePattern and metadata columns
		_orm.migrate(new ORMProxy.Migration.Default(CaptureTask.class, 2) {
			@Override
			protected boolean migrate(ORMProxy.ORM $orm) {
				ORMProxy.ORM.UseTable<CaptureTask> table = $orm.using(CaptureTask.class);
				table.executeRaw("ALTER TABLE \"CaptureTask\" ADD COLUMN \"titlePattern\" VARCHAR(255)");
				table.executeRaw("ALTER TABLE \"CaptureTask\" ADD COLUMN \"metadata\" TEXT");
				return true;
			}
		});
		// Migrate CaptureTask to version 3 to add the publishingOverrides column
		_orm.migrate(new ORMProxy.Migration.Default(CaptureTask.class, 3) {
			@Override
			protected boolean migrate(ORMProxy.ORM $orm) {
				ORMProxy.ORM.UseTable<CaptureTask> table = $orm.using(CaptureTask.class);
				table.executeRaw("ALTER TABLE \"CaptureTask\" ADD COLUMN \"publishingOverrides\" TEXT");
				return true;
			}
		});
		
                	
		CaptureSessionProxy captureSessionProxy = (CaptureSessionProxy) getFacade().retrieveProxy(CaptureSessionProxy.NAME);
		MediaPackageProxy mediaPackageProxy = (MediaPackageProxy) getFacade().retrieveProxy(MediaPackageProxy.NAME);
		CaptureStateProxy captureStateProxy = (CaptureStateProxy) getFacade().retrieveProxy(CaptureStateProxy.NAME);
		
                // The scheduler gets the excluder as its event source, so every getEventSource()
                // call in this class goes through the LocalExclusionaryEventSource that wraps the
                // ORM-backed source.
                LocalEventSource eventSource = new LocalEventSource(_orm);
		
                this._excluder = new LocalExclusionaryEventSource(_store, eventSource);
		
                // The action builder is given this proxy, so capture task actions can call back
                // into it.
                this._scheduler = new CaptureScheduler(_excluder, new CaptureTaskSource(
							_orm, 
							new CaptureTaskActionBuilder()
                                                                .withFacade(getFacade())
								.withCaptureSessionProxy(captureSessionProxy)
								.withMediaPackageProxy(mediaPackageProxy)
								.withCaptureStateProxy(captureStateProxy)
								.withSchedulerProxy(this)
					), mediaPackageProxy, captureStateProxy, captureSessionProxy);
		
		
		// A throwable escaping the scheduler is passed on as the body of a HANDLE_EXCEPTION
		// notification.
		this._scheduler.setUncaughtExceptionHandler(($thread, $throwable) -> {
			sendNotification("HANDLE_EXCEPTION", $throwable);
		});
	}
	
	
        /**
         * Writes the group row, expands the base event into one event per occurrence, and
         * schedules each occurrence with its own copy of $task. Only the scheduled events of each
         * call are collected; conflicts reported by the individual schedule calls are not copied
         * into the returned result. For example, passing days 1 and 3 stores them on the group,
         * and generateEvents decides which dates they produce.
         */
        public Scheduler.ScheduleResult createEventGroup(Event $event, CaptureTask $task, Date $recurrenceEnd, int... $days) {
		return _orm.using(EventGroup.class).callBatchTasks(() -> {
			// The id is the 32-character MD5 hex of the current nanoTime joined with the event's
			// identity hash.
			String groupId = DigestUtils.md5Hex(String.valueOf(System.nanoTime()) + System.identityHashCode($event));
			EventGroup group = createOrUpdateEventGroupEntry(groupId, $event.getTitle(), $event.getStartTime(), $recurrenceEnd, $days);
			List<Event> events = group.generateEvents($event);
                        List<EventWithTask> createdEvents = Lists.newArrayList();
			for (Event event : events) {
				for(EventWithTask createdEvent : _scheduler.schedule(event, new CaptureTask($task)).getScheduledEvents()) {
					createdEvents.add(createdEvent);
				}
			}
			Scheduler.ScheduleResult retval = new Scheduler.ScheduleResult();
			retval.setScheduledEvents(createdEvents);
			return retval;
		});
	}
        
        
        /**
         * Writes the new group definition first, so the group row and the cache already hold it
         * when the existing events are read. Events still carry the group id at that point, so
         * they make up the old group. Every new capture and every kept old capture is then
         * scheduled in one call.
         */
        public Scheduler.ScheduleResult updateEventGroup(Event $event, CaptureTask $task, String $groupId, Date $recurrenceEnd, int... $days) {
            return _orm.using(EventGroup.class).callBatchTasks(() -> {
            Date recurrenceStart = $event.getStartTime();
            List<Integer> dayList = new ArrayList<>();
            for (int day : $days) {
                dayList.add(day);
            }
            EventGroup group = createOrUpdateEventGroupEntry($groupId, $event.getTitle(), $event.getStartTime(), $recurrenceEnd, $days);
            List<Event> currentGroup = getAllEventsInGroup($groupId);

            // Compute the old days and recurrence period
            Date oldRecurrenceStart = currentGroup.isEmpty() ? recurrenceStart : currentGroup.get(0).getStartTime();
            Date oldRecurrenceEnd = currentGroup.isEmpty() ? recurrenceStart : getLatestOccuringEvent(currentGroup).getStartTime();
            // With no old captures this array is empty, so the day test below fails for every new
            // capture and all of them are scheduled.
            int[] oldDays = getDaysFromCaptureGroup(currentGroup);
            List<Integer> oldDayList = new ArrayList<>();
            for (int day : oldDays) {
                oldDayList.add(day);
            }

            // Schedule the new captures that fall outside the old period or days.
            // Old captures no longer covered by the new group are unscheduled below.
            List<Event> newCaptures = group.generateEvents($event);
            List<EventWithTask> eventsToUpdate = Lists.newArrayList();
            for (Event newCapture : newCaptures) {
                // Dates are compared by calendar day only. A new capture is added only where no
                // old capture could cover it. For example, if the old period ended on a Friday and
                // the new end is two weeks later, only the captures in those added two weeks are
                // new; the rest come from retimed old captures.
                if (beforeDate(newCapture.getStartTime(), oldRecurrenceStart) || afterDate(newCapture.getStartTime(), oldRecurrenceEnd)
                        || !(oldDayList.contains(TimeManagement.getDay(newCapture.getStartTime())))) {
                    eventsToUpdate.add(new EventWithTask(newCapture, new CaptureTask($task)));
                }
            }

            for (Event oldCapture : currentGroup) {
                // Old captures outside the new date range or days are removed both from the event
                // source and from the task schedule.
                if (beforeDate(oldCapture.getStartTime(), recurrenceStart) || afterDate(oldCapture.getStartTime(), $recurrenceEnd)
                        || !(dayList.contains(TimeManagement.getDay(oldCapture.getStartTime())))) {
                    _scheduler.getEventSource().unschedule(oldCapture);
                    _scheduler.unscheduleTaskForEvent(oldCapture);
                } else {
                    // Update the capture start and stop times based on the modified base capture
                    long duration = $event.getStopTime().getTime() - $event.getStartTime().getTime();
                    // Keeps the old capture's date but takes the hours and minutes from the base
                    // event, then adds the base event's duration. For example, with a base event
                    // from 09:00 to 10:30, an old capture on a Tuesday at 14:00 becomes Tuesday
                    // 09:00 to 10:30.
                    Date newStartTime = TimeManagement.setMinutes(TimeManagement.setHours(oldCapture.getStartTime(), TimeManagement.getHours(recurrenceStart)), TimeManagement.getMinutes(recurrenceStart));
                    Date newStopTime = new Date(newStartTime.getTime() + duration);
                    // Captures that are not editable keep their times but are still rescheduled
                    // with a fresh copy of the task.
                    if (oldCapture instanceof Event.Editable) {
                        Event.Editable captureAsLocalEvent = (Event.Editable)oldCapture;
                        captureAsLocalEvent.setTitle($event.getTitle());
                        captureAsLocalEvent.setStartTime(newStartTime);
                        captureAsLocalEvent.setStopTime(newStopTime);
                        captureAsLocalEvent.setGroupID($groupId);
                    }
                    eventsToUpdate.add(new EventWithTask(oldCapture, new CaptureTask($task)));
                }
            }

            // Now finally schedule all the new tasks
            Scheduler.ScheduleResult result = _scheduler.schedule(eventsToUpdate);
            // The group is read again so that newly created events are included. Each one is
            // passed through updateEvent, which validates it, saves it and refreshes its timer.
            if (result.isSuccessful()) {
                List<EventWithTask> eventsWithTasks = Lists.newArrayList();
                // Ensure all events in the changed group have the same title as their parent
                for (Event event : getAllEventsInGroup($groupId)) {
                    if (event instanceof Event.Editable) {
                        ((Event.Editable)event).setTitle(group.getTitle());
                        eventsWithTasks.add(updateEvent(event).getEvent().get());
                    }
                }

                Scheduler.ScheduleResult retval = new Scheduler.ScheduleResult();
                retval.setScheduledEvents(eventsWithTasks);
                return retval;
            }
            else {
                // On conflict the result is returned as it is, and nothing done earlier in this
                // method is reverted here.
                for (Map.Entry<Event, Event> entry : result.getConflicts().entries()) {
                    LOGGER.log(Level.WARNING, "{0} conflicts with: {1}", new Object[]{ToStringBuilder.reflectionToString(entry.getKey()), ToStringBuilder.reflectionToString(entry.getValue())});
                }

                return result;
            }
        });
    }
        
        
        /**
         * Deletes the group row and its cache entry first, then removes every event still tagged
         * with the id. An unknown id deletes nothing and returns an empty list.
         */
        public List<EventWithTask> deleteEventGroup(String $groupID) {
		return _orm.using(EventGroup.class).callBatchTasks(() -> {
			// Delete group entry
			ORMProxy database = (ORMProxy) getFacade().retrieveProxy(ORMProxy.NAME);
			database.using(EventGroup.class).deleteById($groupID);
			_eventGroups.invalidate($groupID);

			// Delete all captures in the group
			List<EventWithTask> deletedEvents = Lists.newArrayList();
			synchronized (LOCK) {
				List<Event> group = getAllEventsInGroup($groupID);
				for (Event event : group) {
					// The task is fetched before unscheduling so it can still be removed from the
					// task source and returned with its event.
					Task task = _scheduler.getTaskSource().getTaskForEvent(event);
					_scheduler.unscheduleTaskForEvent(event);
					_scheduler.getTaskSource().removeTask(task);
					_scheduler.getEventSource().unschedule(Arrays.asList(event));
					deletedEvents.add(new EventWithTask(event, task));
				}
			}
			return deletedEvents;
		});
	}
        
	public CaptureScheduler getScheduler() {
		return _scheduler;
	}
	
	
	/**
	 * Null is answered before the cache is touched, because Guava caches reject null keys. A
	 * failing loader surfaces as ExecutionException and is rethrown unchecked.
	 */
	public Optional<EventGroup> getEventGroupByID(String $groupID) {
		if ($groupID == null) {
			return Optional.absent();
		}
		try {
			return _eventGroups.get($groupID, () -> {		
				ORMProxy database = (ORMProxy) getFacade().retrieveProxy(ORMProxy.NAME);		
				return Optional.fromNullable(database.using(EventGroup.class).queryForId($groupID));
			});
		} catch (ExecutionException $ex) {
			throw new RuntimeException($ex);
		}
	}
        
        /**
         * Returns null for an empty list. On equal start times the earlier element wins, because
         * after() is strict.
         */
        public Event getLatestOccuringEvent(List<Event> $events) {
		Event latestEvent = null;
		for (Event event : $events) {
			if (latestEvent == null || event.getStartTime().after(latestEvent.getStartTime())) {
				latestEvent = event;
			}
		}
		return latestEvent;
	}
        
	
	/**
	 * Scans every event from the event source and skips events with no group id. The result is
	 * sorted by ascending start time and returned as an immutable copy, which updateEventGroup
	 * relies on for its earliest event.
	 */
	public List<Event> getAllEventsInGroup(String $groupID) {
                List<Event> events = new ArrayList<>();
		// Get all captures in the group
		for (Event event : _scheduler.getEventSource().getEvents()) {
			if (event.getGroupID() != null && event.getGroupID().equals($groupID)) {
				events.add(event);
			}
		}
		List<Event> sortedEvents = Lists.newArrayList(events);
		Collections.sort(sortedEvents, ($event1, $event2) -> $event1.getStartTime().compareTo($event2.getStartTime()));
		return ImmutableList.copyOf(sortedEvents);
	}
	
	
	/**
	 * Unlike getAllEventsInGroup, keeps the scheduler's order and does not sort.
	 */
	public List<EventWithTask> getAllEventsInGroupWithAssociatedTasks(String $groupID) {
		return _scheduler.getEventsWithAssociatedTasks()
			.stream()
			.filter(($eventWithTask) -> {
				Event event = $eventWithTask.getEvent();
				return event.getGroupID() != null && event.getGroupID().equals($groupID);
			})
			.collect(Collectors.toList());
	}
        
        /**
         * The cast runs first, so an event that is not Event.Editable throws ClassCastException
         * even before validation. Any validation problem returns a result with no scheduled
         * events. For a stored event that has left its group's days or range, the group id is
         * cleared before saving, so the event becomes standalone.
         */
        public Scheduler.ScheduleResult updateEvent(Event $event) {
		Scheduler.ScheduleResult retval = new Scheduler.ScheduleResult();
		Event.Editable editableEvent = (Event.Editable)$event;
		synchronized (LOCK) {
			// Validate event changes
			Event result = $event;
			if(!_scheduler.validateScheduleChanges(Arrays.asList(new EventWithTask($event, null))).isEmpty()) {
				return retval;
			}
			// If the event is a local event
			if (_scheduler.getEventSource().canWriteEvents() && $event.getID() != null) {
				// See if the time was changed and still falls in the group
				Optional<EventGroup> group = getEventGroupByID($event.getGroupID());
				if (group.isPresent()) {
					List<Integer> days = Ints.asList(group.get().getDays());
					Date start = group.get().getStartTime();
					Date end = group.get().getStopTime();
					if (!days.contains(TimeManagement.getDay($event.getStartTime()))) {
						editableEvent.setGroupID(null);
					}
					else if ($event.getStartTime().before(start) || $event.getStartTime().after(end)) {
						editableEvent.setGroupID(null);
					}
				}
				// Update the event
				result = _scheduler.getEventSource().schedule($event).get(0);
				// Tasks are re-pointed at the id the event source returned for the saved event.
				List<Task> tasks = _scheduler.getTaskSource().getTasksForEvents($event);
				for(Task task : tasks) {
					task.setEventID(result.getID());
					_scheduler.getTaskSource().saveTask(task);
				}
			}
			_scheduler.refreshTimer($event);
			retval.setScheduledEvents(Arrays.asList(new EventWithTask(result, _scheduler.getTaskSource().getTaskForEvent(result))));
			return retval;
		}
	}
	
	
	/**
	 * Runs the same group-membership check as the other overload, but goes through the scheduler's
	 * schedule call with $task. If that call is unsuccessful it returns an empty result before the
	 * task is saved. $task must be non-null, since its event id is set on every path.
	 */
	@Deprecated
	public Scheduler.ScheduleResult updateEvent(Event $event, Task $task, boolean $clearMediaPackage, boolean $checkConflict) {
		Scheduler.ScheduleResult retval = new Scheduler.ScheduleResult();
		synchronized (LOCK) {
			Event result = $event;
			// If the event is a local event
			if (_scheduler.getEventSource().canWriteEvents() && $event.getID() != null) {
				// See if the time was changed and still falls in the group
				Event.Editable editableEvent = (Event.Editable)$event;
				Optional<EventGroup> group = getEventGroupByID($event.getGroupID());
				if (group.isPresent()) {
					List<Integer> days = Ints.asList(group.get().getDays());
					Date start = group.get().getStartTime();
					Date end = group.get().getStopTime();
					if (!days.contains(TimeManagement.getDay($event.getStartTime()))) {
						editableEvent.setGroupID(null);
					}
					else if ($event.getStartTime().before(start) || $event.getStartTime().after(end)) {
						editableEvent.setGroupID(null);
					}
				}

				// Update the event
				if ($task instanceof CaptureTask) {
					// If we need to, clear the media package
					if ($clearMediaPackage) {
						((CaptureTask)$task).setMediaPackage(null);
						((CaptureTask)$task).setMediaPackageID(null);
					}
				}
				Scheduler.ScheduleResult scheduleResult = _scheduler.schedule(new EventWithTask($event, $task));
				if (!scheduleResult.isSuccessful()) {
					return retval;
				}
				result = scheduleResult.getEvent().get().getEvent();
			}
			
			$task.setEventID(result.getID());
			_scheduler.getTaskSource().saveTask($task);

			_scheduler.refreshTimer(Arrays.asList($event));
			
			retval.setScheduledEvents(Arrays.asList(new EventWithTask(result, _scheduler.getTaskSource().getTaskForEvent(result))));
			
			return retval;
		}
	}
        
	
	/**
	 * Only the task is unscheduled; the event stays in the event source, unlike in
	 * deleteEventGroup.
	 */
	public void unscheduleCapture(Event $event) {
		synchronized (LOCK) {
			_scheduler.unscheduleTaskForEvent($event);
		}
	}
	
	
	/**
	 * Looks only at events that have a task, and every boundary is inclusive. For example, with
	 * 60000 ms, an event starting 30 s from now matches the third test, and an event spanning the
	 * whole window matches the first.
	 */
	public boolean willCaptureOccurInGivenTimespanMilliseconds(long $timeToCheck) {
		Date now = new Date();
		Date then = new Date(now.getTime() + $timeToCheck);
		
		for (EventWithTask eventAndTask : _scheduler.getEventsWithAssociatedTasks()) {
			
			Event event = eventAndTask.getEvent();
                        Task task = eventAndTask.getTask();
			
			if (task != null) {
				// Event is running now
				if (!event.getStartTime().after(now) && !event.getStopTime().before(now)) {
					return true;
				}
				// Event is running at the end of the timespan
				else if (!event.getStartTime().after(then) && !event.getStopTime().before(then)) {
					return true;
				}
				// Event starts within the timespan
				else if (!now.after(event.getStartTime()) && !then.before(event.getStartTime())) {
					return true;
				}
				// Event stops within the timespan
				else if (!now.after(event.getStopTime()) && !then.before(event.getStopTime())) {
					return true;
				}
			}
		}
		
		return false;
	}
        
	
	/**
	 * Fires the START_CAPTURE action at once, whatever the event's scheduled start.
	 */
	public void startCaptureEarly(Event $event) {
		_scheduler.triggerAction($event, "START_CAPTURE");
	}
        
	
	/**
	 * Returns the scheduler's events with their tasks rather than a stored data object.
	 */
	public Object getData() {
		return _scheduler.getEventsWithAssociatedTasks();
	}
	

	/**
	 * Returns the INVALID sentinel instead of an absent value.
	 */
	public MediaPackage getMediaPackageForEvent(Event $event) {
		return _scheduler.getMediaPackageForEvent($event).or(MediaPackage.Option.INVALID);
	}
	
	
	public List<Event> getEvents() {
		return _scheduler.getEventSource().getEvents();
	}
	
	
	public List<Event> getEvents(long $start, long $end) {
		return _scheduler.getEventSource().getEvents(new Date($start), new Date($end));
	}
        
	
	/**
	 * Both midnights are resolved in the system default zone, so a daylight-saving day spans 23 or
	 * 25 hours instead of a fixed 24.
	 */
	public List<Event> getTodaysEvents() {
		// Get milliseconds from midnight today to midnight tomorrow
		LocalDate today = LocalDateTime.now().toLocalDate();
		LocalDate tomorrow = today.plusDays(1);
		return getEvents(
				today.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
				tomorrow.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}
        
	
	/**
	 * Does a linear scan over all events and returns Event.Option.INVALID when no id matches.
	 */
	public Event getEvent(String $id) {
		return Iterables.tryFind(getEvents(), event -> {
			return event.getID().equals($id);
		}).or(Event.Option.INVALID);
	}
	
	
	public Set<LocalDateExclusion> getExclusions() {
		return _excluder.getExclusions();
	}
	
	
	public void addExclusion(LocalDateExclusion $exclusion) {
		_excluder.addExclusion($exclusion);
	}
	
	
	public void removeExclusionWithId(String $id) {
		_excluder.removeExclusionWithId($id);
	}
	
	
	/**
	 * The wrapper shares this excluder, so exclusions added through this proxy also filter the
	 * wrapped source.
	 */
	public EventSource wrapAsExclusionEventSource(EventSource $source) {
		return new FilterEventSource(_excluder, $source);
	}
        
        /**
         * The TreeSet removes duplicates and sorts in ascending order; for example, events on days
         * 3, 1 and 3 give [1, 3]. No events give an empty array.
         */
        private int[] getDaysFromCaptureGroup(List<Event> $events) {
		Set<Integer> days = new TreeSet<>();
		for(Event event : $events) {
			days.add(TimeManagement.getDay(event.getStartTime()));
		}
		int[] intArray = new int[days.size()];
		int i = 0;
		for (Integer day : days) {
			intArray[i] = day;
			i++;
		}
		return intArray;
	}
        
        /**
         * Loads the existing row or starts a new one, overwrites every field, saves it, and then
         * puts it in the cache so getEventGroupByID sees it without reading the database.
         */
        private EventGroup createOrUpdateEventGroupEntry(String $groupId, String $title, Date $startTime, Date $endTime, int... $days) {
		ORMProxy ormProxy = (ORMProxy) getFacade().retrieveProxy(ORMProxy.NAME);
		EventGroup group = (EventGroup) ormProxy.using(EventGroup.class).queryForId($groupId);
		if(group == null) {
			group = new EventGroup();
		}
		group.setID($groupId);
		group.setTitle($title);
		group.setStartTime($startTime);
		group.setStopTime($endTime);
		group.setDays($days);
		ormProxy.using(EventGroup.class).createOrUpdate(group);
		_eventGroups.put($groupId, Optional.of(group));
		return group;
	}
	
	/**
	 * Compares calendar dates only. For example, 23:00 on one day is before 01:00 the next day,
	 * while two times on the same day are neither before nor after each other.
	 */
	private static boolean beforeDate(Date $first, Date $second) {
		return DateTimeUtils.dateToLocalDateTime($first).toLocalDate().isBefore(DateTimeUtils.dateToLocalDateTime($second).toLocalDate());
	}
	
	private static boolean afterDate(Date $first, Date $second) {
		return DateTimeUtils.dateToLocalDateTime($first).toLocalDate().isAfter(DateTimeUtils.dateToLocalDateTime($second).toLocalDate());
	}
}
