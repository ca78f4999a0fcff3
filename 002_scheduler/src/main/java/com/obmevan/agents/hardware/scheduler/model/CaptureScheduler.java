/*
 * Schedules capture events on top of the generic scheduler by tying each event to its capture
 * task, that task's media package and any live processing session recorded for the package's root
 * file. Lookups run from event to task (task source), then to media package (media package proxy),
 * then to session (capture state proxy). getStatusForEvent, eventIsOccurringNow and the conflict
 * checks all reuse that chain. Each batch must pass canAttemptToSchedule for every event before
 * the base scheduler sees it. Conflict search skips events that already succeeded or failed, and
 * it reports no conflicts when the session proxy allows concurrent capture.
 */
package com.obmevan.agents.hardware.scheduler.model;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureSessionProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.agents.configuration_module.model.vos.capture.helpers.MediaPackageHelper;
import com.obmevan.agents.hardware.scheduler.model.local.LocalEvent;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTask;
import com.obmevan.agents.hardware.scheduler.model.vos.EventStatus;
import com.obmevan.scheduler.model.Scheduler;
import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.abstracts.EventSource;
import com.obmevan.scheduler.model.abstracts.Task;
import com.obmevan.scheduler.model.abstracts.TaskSource;
import com.obmevan.scheduler.model.vos.EventWithTask;
import com.obmevan.share.processor.Processor;
import com.google.common.base.Optional;
import com.google.common.collect.Multimap;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class CaptureScheduler extends Scheduler {

    public static final String NAME = CaptureScheduler.class.getSimpleName();
    private static final Logger LOGGER = Logger.getLogger(NAME);

    private final MediaPackageProxy _mediaPackageProxy;
    private final CaptureStateProxy _captureStateProxy;
    private final CaptureSessionProxy _captureSessionProxy;

    public CaptureScheduler(final EventSource eventSource,
            final TaskSource taskSource,
            final MediaPackageProxy mediaPackageProxy,
            final CaptureStateProxy captureStateProxy,
            final CaptureSessionProxy captureSessionProxy) {
        super(eventSource, taskSource);
        _mediaPackageProxy = mediaPackageProxy;
        _captureStateProxy = captureStateProxy;
        _captureSessionProxy = captureSessionProxy;
    }

    /**
     * Returns absent for an event with no ID, an event with no task, or a task whose media package
     * ID the proxy does not resolve. The task source's result is cast to CaptureTask, so any other
     * task type raises ClassCastException.
     */
    public Optional<MediaPackage> getMediaPackageForEvent(final Event event) {
        if (event.getID() == null) {
            return Optional.absent();
        }
        final CaptureTask task = (CaptureTask) getTaskSource().getTaskForEvent(event);
        if (task == null) {
            return Optional.absent();
        }
        return Optional.fromNullable(_mediaPackageProxy.getMediaPackage(task.getMediaPackageID()));
    }

    /**
     * The batch is all-or-nothing: if one event fails canAttemptToSchedule, the call returns an
     * empty ScheduleResult and no event reaches the base scheduler.
     */
    @Override
    public ScheduleResult schedule(final Iterable<EventWithTask> eventsWithTasks) {
        for (final EventWithTask eventWithTask : eventsWithTasks) {
            if (!canAttemptToSchedule(eventWithTask)) {
                return new ScheduleResult();
            }
        }
        return super.schedule(eventsWithTasks);
    }

    /**
     * The session is found through the media package's root file, so a package with no root yields
     * absent. Because the state comes from an Optional, the loop body runs at most once.
     */
    public Optional<MediaProcessingModule.Session> getSessionForEvent(final Event event) {
        final MediaPackage mediaPackage = getMediaPackageForEvent(event).orNull();
        if (mediaPackage == null || !mediaPackage.getRoot().isPresent()) {
            return Optional.absent();
        }
        for (final CaptureStateProxy.SessionState sessionState : _captureStateProxy.getCaptureState()
                .getSessionStateForFile(mediaPackage.getRoot().get()).asSet()) {
            return Optional.fromNullable(sessionState.getSession());
        }
        return Optional.absent();
    }

    public boolean eventIsOccurringNow(final Event event) {
        // Only a session that has started and not yet terminated counts; with no session the
        // result is false.
        for (final MediaProcessingModule.Session session : getSessionForEvent(event).asSet()) {
            return session.isStarted() && !session.isTerminated();
        }
        return false;
    }

    /**
     * Checks run in order and the first match wins. A missing task or a task error means FAILED,
     * and so does any failed output on a valid package, even when the task is completed. Only
     * after those checks does completion give SUCCEEDED.
     */
    public EventStatus getStatusForEvent(final Event event) {
        final CaptureTask task = (CaptureTask) getTaskSource().getTaskForEvent(event);
        if (task == null) {
            LOGGER.log(Level.FINER, "[{0}] failed because task is null", event.getID());
            return EventStatus.FAILED;
        } else if (task.getErrorMessage() != null) {
            LOGGER.log(Level.FINER, "[{0}] failed because task has an error", event.getID());
            return EventStatus.FAILED;
        }
        // Taken once so that the missed-start check compares against a single instant.
        final Date now = new Date();
        final MediaPackage mediaPackage = getMediaPackageForEvent(event).orNull();
        // A MediaPackage.Option is treated as invalid, the same as a missing package.
        final boolean mediaPackageIsValid = mediaPackage != null
                && !(mediaPackage instanceof MediaPackage.Option);
        if (mediaPackageIsValid) {
            for (final com.obmevan.share.processor.data_provider.media_package.MediaPackage.Output mediaPackageOutput
                    : mediaPackage.getOutputs().values()) {
                if (mediaPackageOutput.getStatus().isPresent()
                        && mediaPackageOutput.getStatus().get().getType() == Processor.STATUS.TYPE.FAILED) {
                    LOGGER.log(Level.FINER, "[{0}] failed because media package has an error", event.getID());
                    return EventStatus.FAILED;
                }
            }
        }
        if (task.isCompleted()) {
            return EventStatus.SUCCEEDED;
        } else if (task.isStarted() && !task.isCompleted() && eventIsOccurringNow(event)) {
            return EventStatus.CAPTURING;
        } else if (task.isStarted() && !task.isCompleted() && !mediaPackageIsValid) {
            LOGGER.log(Level.FINER, "[{0}] failed because started, not completed, media package is invalid", event.getID());
            return EventStatus.FAILED;
        } else if (!task.isStarted() && event.getStartTime().before(now)) {
            LOGGER.log(Level.FINER, "[{0}] failed because task never ran", event.getID());
            return EventStatus.FAILED;
        } else if (new MediaPackageHelper(mediaPackage).getFailureReason().isPresent()) {
            LOGGER.log(Level.FINER, "[{0}] failed because media package failed", event.getID());
            return EventStatus.FAILED;
        }
        return EventStatus.FUTURE;
    }

    /**
     * Finished and failed events are removed before the base conflict search, so they cannot block
     * new events. Events without an ID are always kept. Each kept event that has an ID costs a
     * full status lookup.
     */
    @Override
    protected Multimap<Event, Event> findConflicts(final List<EventWithTask> eventsWithTasks) {
        return super.findConflicts(eventsWithTasks.stream().filter(eventWithTask -> {
            final Event event = eventWithTask.getEvent();
            if (event.getID() == null) {
                return true;
            }
            final EventStatus status = getStatusForEvent(event);
            return status != EventStatus.FAILED && status != EventStatus.SUCCEEDED;
        }).collect(Collectors.toList()));
    }

    /**
     * When a session has already started early, the scheduled event is compared using the
     * session's real start. For example, an event booked 10:00–11:00 whose session began at 09:55
     * is checked as 09:55–11:00. A session that has started and then stopped never conflicts.
     */
    @Override
    protected boolean doesConflict(final Date newStart, final Date newStop,
            final Event scheduledEvent, final Task task) {
        if (_captureSessionProxy.canCaptureConcurrently()) {
            return false;
        }
        // The adjusted start is set on a copy so the scheduled event itself keeps its booked
        // times.
        final LocalEvent scheduledEventClone = new LocalEvent();
        scheduledEventClone.setID(scheduledEvent.getID());
        scheduledEventClone.setStartTime(scheduledEvent.getStartTime());
        scheduledEventClone.setStopTime(scheduledEvent.getStopTime());
        for (final MediaProcessingModule.Session session : getSessionForEvent(scheduledEvent).asSet()) {
            if (session.isStarted()) {
                if (session.isStopped()) {
                    return false;
                }
                if (session.getStartTime().before(scheduledEventClone.getStartTime())) {
                    scheduledEventClone.setStartTime(session.getStartTime());
                }
            }
        }
        return super.doesConflict(newStart, newStop, scheduledEventClone, task);
    }

    /**
     * The new start must be strictly before the new stop. An event that is already stored and
     * currently capturing may be changed only if its start stays the same and its stop is still
     * ahead. Any other event needs a start in the future. Example: at 10:30, a capture begun at
     * 10:00 may be resent as 10:00–12:00 but not as 10:15–12:00.
     */
    protected boolean canAttemptToSchedule(final EventWithTask eventWithTask) {
        final Date newStart = eventWithTask.getEvent().getStartTime();
        final Date newStop = eventWithTask.getEvent().getStopTime();
        if (!newStart.before(newStop)) {
            return false;
        }
        final Date now = new Date();
        final Event previousEvent = getEventSource()
                .getEvent(eventWithTask.getEvent().getID())
                .orElse(null);
        if (previousEvent != null && eventIsOccurringNow(eventWithTask.getEvent())) {
            return newStart.equals(previousEvent.getStartTime()) && now.before(newStop);
        } else {
            return now.before(newStart);
        }
    }

}
