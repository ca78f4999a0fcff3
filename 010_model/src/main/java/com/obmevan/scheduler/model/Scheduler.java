package com.obmevan.scheduler.model;

import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.abstracts.EventSource;
import com.obmevan.scheduler.model.abstracts.Task;
import com.obmevan.scheduler.model.abstracts.TaskSource;
import com.obmevan.scheduler.model.vos.EventWithTask;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps events of an {@link EventSource} and their tasks of a {@link TaskSource} together: scheduling saves both,
 * refuses events that conflict with others, and arms a timer that runs each task action at its time.
 *
 * Events are never used as hash keys here: all Events are equal to each other. Maps are keyed by event ID, and
 * conflict multimaps by identity.
 */
public class Scheduler {

	private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getSimpleName());

	private final Object LOCK = new Object();

	private volatile EventSource _eventSource;

	private final TaskSource _taskSource;

	private volatile Thread.UncaughtExceptionHandler _uncaughtExceptionHandler;

	/**
	 * Pending action timers by event ID.
	 */
	private final Map<String, List<ScheduledFuture<?>>> _pending = Maps.newHashMap();

	private final ScheduledThreadPoolExecutor _timer;

	public Scheduler(EventSource $eventSource, TaskSource $taskSource) {
		_eventSource = $eventSource;
		_taskSource = $taskSource;
		_timer = new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder()
				.setDaemon(true)
				.setNameFormat("Scheduler timer thread %d")
				.build());
		_timer.setRemoveOnCancelPolicy(true);
	}

	public EventSource getEventSource() {
		return _eventSource;
	}

	/**
	 * Swaps the source and re-arms the timer for the events of the new one.
	 */
	public void setEventSource(EventSource $eventSource) {
		_eventSource = $eventSource;
		refreshTimer();
	}

	public TaskSource getTaskSource() {
		return _taskSource;
	}

	/**
	 * Receives whatever a task action throws on the timer thread.
	 */
	public void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler $handler) {
		_uncaughtExceptionHandler = $handler;
	}

	public ScheduleResult schedule(Event $event, Task $task) {
		return schedule(Arrays.asList(new EventWithTask($event, $task)));
	}

	public ScheduleResult schedule(EventWithTask... $eventsWithTasks) {
		return schedule(Arrays.asList($eventsWithTasks));
	}

	/**
	 * Saves each event (new ones get their ID from the source) and then its task, pointed at the saved event, and arms
	 * their timers. If any event conflicts, nothing is saved and the result carries the conflicts. Events the source
	 * drops (excluded) or fails to save are left out of the result.
	 */
	public ScheduleResult schedule(Iterable<EventWithTask> $eventsWithTasks) {
		final List<EventWithTask> changes = ImmutableList.copyOf($eventsWithTasks);
		final ScheduleResult result = new ScheduleResult();
		synchronized (LOCK) {
			final Multimap<Event, Event> conflicts = validateScheduleChanges(changes);
			if (!conflicts.isEmpty()) {
				LOGGER.log(Level.INFO, "Not scheduling {0} event(s): {1} conflict(s)", new Object[] { changes.size(), conflicts.size() });
				result._conflicts = conflicts;
				return result;
			}
			final List<EventWithTask> scheduled = Lists.newArrayList();
			for (EventWithTask change : changes) {
				// One event at a time: the source may drop some, so its results cannot be paired with the input by index
				final List<Event> saved = _eventSource.schedule(change.getEvent());
				if (saved.isEmpty() || saved.get(0) == null) {
					LOGGER.log(Level.INFO, "Event [{0}] was not scheduled by the event source", change.getEvent().getTitle());
					continue;
				}
				final Event event = saved.get(0);
				final Task task = change.getTask();
				if (task != null) {
					task.setEventID(event.getID());
					_taskSource.saveTask(task);
				}
				scheduled.add(new EventWithTask(event, task));
			}
			result._scheduledEvents = Collections.unmodifiableList(scheduled);
			refreshTimer(Lists.transform(scheduled, EventWithTask::getEvent));
		}
		return result;
	}

	/**
	 * Removes the events from the source and their tasks from the task source, and cancels their timers. A missing task
	 * is looked up by the event.
	 *
	 * @return each removed event with its task (null when it had none)
	 */
	public List<EventWithTask> unschedule(List<EventWithTask> $eventsWithTasks) {
		final List<EventWithTask> removed = Lists.newArrayList();
		synchronized (LOCK) {
			for (EventWithTask eventWithTask : $eventsWithTasks) {
				final Event event = eventWithTask.getEvent();
				final Task task = eventWithTask.getTask() != null ? eventWithTask.getTask() : findTask(event);
				cancelTimers(event.getID());
				_eventSource.unschedule(event);
				if (task != null) {
					_taskSource.removeTask(task);
				}
				removed.add(new EventWithTask(event, task));
			}
		}
		return removed;
	}

	/**
	 * Cancels the pending actions of the event. The event and its task stay where they are.
	 */
	public void unscheduleTaskForEvent(Event $event) {
		cancelTimers($event.getID());
	}

	/**
	 * Conflicts the changes would cause with the scheduled events and with each other, keyed by the changed event. An
	 * event that keeps its ID is compared with the other events, not with its own earlier version.
	 */
	public Multimap<Event, Event> validateScheduleChanges(List<EventWithTask> $changes) {
		final Multimap<Event, Event> result = newConflictMap();
		if ($changes.isEmpty()) {
			return result;
		}
		final Set<String> changedIDs = Sets.newHashSet();
		long earliestStart = Long.MAX_VALUE;
		for (EventWithTask change : $changes) {
			if (change.getEvent().getID() != null) {
				changedIDs.add(change.getEvent().getID());
			}
			earliestStart = Math.min(earliestStart, change.getEvent().getStartTime().getTime());
		}
		final List<EventWithTask> candidates = Lists.newArrayList();
		for (EventWithTask scheduled : getEventsWithAssociatedTasks()) {
			final Event event = scheduled.getEvent();
			// Replaced by a change, or over before any change begins
			if ((event.getID() != null && changedIDs.contains(event.getID())) || event.getStopTime().getTime() <= earliestStart) {
				continue;
			}
			candidates.add(scheduled);
		}
		candidates.addAll($changes);
		final Multimap<Event, Event> conflicts = findConflicts(candidates);
		for (EventWithTask change : $changes) {
			result.putAll(change.getEvent(), conflicts.get(change.getEvent()));
		}
		return result;
	}

	public List<EventWithTask> getEventsWithAssociatedTasks() {
		return withTasks(_eventSource.getEvents());
	}

	public List<EventWithTask> getEventsWithAssociatedTasks(Date $start, Date $end) {
		return withTasks(_eventSource.getEvents($start, $end));
	}

	/**
	 * Cancels every pending action and arms the actions of all events of the source that are still ahead.
	 */
	public void refreshTimer() {
		synchronized (_pending) {
			for (String id : ImmutableList.copyOf(_pending.keySet())) {
				cancelTimers(id);
			}
			for (EventWithTask eventWithTask : getEventsWithAssociatedTasks()) {
				arm(eventWithTask.getEvent(), eventWithTask.getTask());
			}
		}
	}

	public void refreshTimer(Event... $events) {
		refreshTimer(Arrays.asList($events));
	}

	/**
	 * Re-arms the actions of the given events from their current state in the sources; an event no longer in the event
	 * source only has its timers cancelled.
	 */
	public void refreshTimer(Iterable<Event> $events) {
		synchronized (_pending) {
			for (Event event : $events) {
				cancelTimers(event.getID());
				final Event current = event.getID() == null ? null : _eventSource.getEvent(event.getID()).orElse(null);
				if (current != null) {
					arm(current, findTask(current));
				}
			}
		}
	}

	/**
	 * Runs the event's task action of the given type now, on the calling thread.
	 */
	public void triggerAction(Event $event, String $type) {
		final Task task = findTask($event);
		if (task == null) {
			LOGGER.log(Level.WARNING, "Event [{0}] has no task, so it has no action [{1}]", new Object[] { $event.getID(), $type });
			return;
		}
		for (Task.Action action : task.getActions()) {
			if (action.getType().equals($type)) {
				action.getRunnable().run();
				return;
			}
		}
		LOGGER.log(Level.WARNING, "The task of event [{0}] has no action [{1}]", new Object[] { $event.getID(), $type });
	}

	/**
	 * @param $eventsWithTasks every event that would be scheduled, the proposed ones included (new ones have no ID)
	 * @return for each event, the events it conflicts with; keyed by identity
	 */
	protected Multimap<Event, Event> findConflicts(List<EventWithTask> $eventsWithTasks) {
		final Multimap<Event, Event> conflicts = newConflictMap();
		for (EventWithTask proposed : $eventsWithTasks) {
			final Event event = proposed.getEvent();
			for (EventWithTask other : $eventsWithTasks) {
				if (other == proposed || (event.getID() != null && event.getID().equals(other.getEvent().getID()))) {
					continue;
				}
				if (doesConflict(event.getStartTime(), event.getStopTime(), other.getEvent(), other.getTask())) {
					conflicts.put(event, other.getEvent());
				}
			}
		}
		return conflicts;
	}

	/**
	 * Whether [newStart, newStop) overlaps the scheduled event's time; events that only touch do not conflict.
	 */
	protected boolean doesConflict(Date $newStart, Date $newStop, Event $scheduledEvent, Task $task) {
		return $newStart.before($scheduledEvent.getStopTime()) && $scheduledEvent.getStartTime().before($newStop);
	}

	private List<EventWithTask> withTasks(List<Event> $events) {
		// Tasks are matched by event ID: a task source may leave out events that have none
		final Map<String, Task> tasksByEventID = Maps.newHashMap();
		for (Task task : _taskSource.getTasksForEvents($events)) {
			if (task != null && task.getEventID() != null && !tasksByEventID.containsKey(task.getEventID())) {
				tasksByEventID.put(task.getEventID(), task);
			}
		}
		final List<EventWithTask> eventsWithTasks = Lists.newArrayList();
		for (Event event : $events) {
			eventsWithTasks.add(new EventWithTask(event, event.getID() == null ? null : tasksByEventID.get(event.getID())));
		}
		return eventsWithTasks;
	}

	private Task findTask(Event $event) {
		if ($event.getID() == null) {
			return null;
		}
		for (Task task : _taskSource.getTasksForEvents(Arrays.asList($event))) {
			if (task != null && $event.getID().equals(task.getEventID())) {
				return task;
			}
		}
		return null;
	}

	private void arm(Event $event, Task $task) {
		if ($task == null || $event.getID() == null) {
			return;
		}
		final long now = System.currentTimeMillis();
		synchronized (_pending) {
			final List<ScheduledFuture<?>> futures = Lists.newArrayList();
			for (Task.Action action : $task.getActions()) {
				final Date time = action.getTime($event);
				// Only actions still ahead are armed
				if (time == null || time.getTime() < now) {
					continue;
				}
				futures.add(_timer.schedule(() -> run(action), time.getTime() - now, TimeUnit.MILLISECONDS));
			}
			if (!futures.isEmpty()) {
				_pending.put($event.getID(), futures);
			}
		}
	}

	private void run(Task.Action $action) {
		try {
			$action.getRunnable().run();
		} catch (Throwable throwable) {
			final Thread.UncaughtExceptionHandler handler = _uncaughtExceptionHandler;
			if (handler != null) {
				handler.uncaughtException(Thread.currentThread(), throwable);
			} else {
				LOGGER.log(Level.SEVERE, "Action [" + $action.getType() + "] failed", throwable);
			}
		}
	}

	private void cancelTimers(String $eventID) {
		if ($eventID == null) {
			return;
		}
		synchronized (_pending) {
			final List<ScheduledFuture<?>> futures = _pending.remove($eventID);
			if (futures != null) {
				for (ScheduledFuture<?> future : futures) {
					future.cancel(false);
				}
			}
		}
	}

	private static Multimap<Event, Event> newConflictMap() {
		return Multimaps.newListMultimap(Maps.<Event, java.util.Collection<Event>>newIdentityHashMap(), Lists::newArrayList);
	}

	/**
	 * The outcome of a schedule call: the scheduled events with their tasks, or the conflicts that prevented it.
	 */
	public static class ScheduleResult {

		private List<EventWithTask> _scheduledEvents = Collections.emptyList();

		private Multimap<Event, Event> _conflicts = newConflictMap();

		/**
		 * True when at least one event was scheduled and nothing conflicted.
		 */
		public boolean isSuccessful() {
			return !_scheduledEvents.isEmpty() && _conflicts.isEmpty();
		}

		public List<EventWithTask> getScheduledEvents() {
			return _scheduledEvents;
		}

		public void setScheduledEvents(List<EventWithTask> $scheduledEvents) {
			_scheduledEvents = $scheduledEvents;
		}

		/**
		 * The first scheduled event.
		 */
		public Optional<EventWithTask> getEvent() {
			return _scheduledEvents.isEmpty() ? Optional.absent() : Optional.fromNullable(_scheduledEvents.get(0));
		}

		public Multimap<Event, Event> getConflicts() {
			return _conflicts;
		}
	}
}
