/*
 * Turns one scheduled capture task into two scheduler actions: one that starts the capture when
 * the event begins and one that stops it when the event ends. The collaborators are set through
 * the chained with* methods, and all of them must be set before either action runs, because the
 * lambdas read the fields when they fire, not when they are built. The start action first checks
 * that the event still exists and has not already begun. It may then stop a capture that is
 * already running, fills the request with the event's data and attaches callbacks that record the
 * session, the media package, completion and errors on the task, saving the task through the
 * scheduler's task source each time. The stop action finds the task's session, either on the task
 * or from the capture state for the media package's root, and stops it only if it is live.
 */
package com.obmevan.agents.hardware.scheduler.model.builders;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureSessionProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.agents.hardware.scheduler.model.proxies.SchedulerProxy;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTask;
import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.abstracts.Task;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.time.Time;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class CaptureTaskActionBuilder {
    private static final Logger LOGGER = Logger.getLogger(CaptureTaskActionBuilder.class.getName());
    /**
     * Poll interval used while waiting for a running capture to end; the wait loop repeats this
     * sleep until the session proxy no longer reports capturing.
     */
    private static final Time.VO.Duration TIME_BEFORE_SCHEDULED_CAPTURE_TO_STOP_ANY_CURRENT_CAPTURE = new Time.VO.Duration(2l, TimeUnit.SECONDS);
    private Facade _facade;
    private SchedulerProxy _schedulerProxy;
    private CaptureSessionProxy _captureSessionProxy;
    private MediaPackageProxy _mediaPackageProxy;
    private CaptureStateProxy _captureStateProxy;

    public CaptureTaskActionBuilder withFacade(Facade facade) {
        this._facade = facade;
        return this;
    }

    public CaptureTaskActionBuilder withSchedulerProxy(SchedulerProxy schedulerProxy) {
        this._schedulerProxy = schedulerProxy;
        return this;
    }

    public CaptureTaskActionBuilder withCaptureSessionProxy(CaptureSessionProxy captureSessionProxy) {
        this._captureSessionProxy = captureSessionProxy;
        return this;
    }

    public CaptureTaskActionBuilder withMediaPackageProxy(MediaPackageProxy mediaPackageProxy) {
        this._mediaPackageProxy = mediaPackageProxy;
        return this;
    }

    public CaptureTaskActionBuilder withCaptureStateProxy(CaptureStateProxy captureStateProxy) {
        this._captureStateProxy = captureStateProxy;
        return this;
    }

    /**
     * The list always holds exactly two actions, the start action first, both built from the same
     * task.
     */
    public List<Task.Action> buildActionsForTask(CaptureTask task) {
        return new ImmutableList.Builder<Task.Action>().add(this.buildStartAction(task)).add(this.buildStopAction(task)).build();
    }

    private Task.Action buildStartAction(CaptureTask task) {
        // The request is created once, here, and captured by the lambda; it is only filled in when
        // the start action actually fires.
        CaptureRequest request = task.toCaptureRequest();
        return new Task.Action("START_CAPTURE", () -> {
            LOGGER.log(Level.INFO, "Starting scheduled capture: [{0}]", task.getEventID());
            Event event = this._schedulerProxy.getEvent(task.getEventID());
            // Invalid events are detected by identity comparison with the INVALID sentinel, as
            // well as by a null check.
            if (event == null || event == Event.Option.INVALID) {
                LOGGER.log(Level.WARNING, "Task [{0}] was scheduled to start now, but event is null!", task.getID());
            } else if (this._schedulerProxy.getMediaPackageForEvent(event) != MediaPackage.Option.INVALID || task.isStarted() || task.isCompleted()) {
                LOGGER.log(Level.INFO, "Event [{0} {1}]/Task [{2}] was scheduled to start now, but it was started early!", new Object[] { event.getID(), event.getTitle(), task.getID() });
            } else {
                // A running capture is only interrupted when the session proxy says captures
                // cannot run side by side.
                if (this._captureSessionProxy.isCapturing() && !this._captureSessionProxy.canCaptureConcurrently() && this._schedulerProxy.getMediaPackageForEvent(event) == MediaPackage.Option.INVALID) {
                    LOGGER.log(Level.INFO, "Stopping the currently running capture in order to start event [{0}]/task [{1}].", new Object[] { event.getTitle(), task.getID() });
                    this._facade.sendNotification("REQUEST_STOP_CAPTURE");

                    // The do-while always sleeps at least once, so this path delays the start by
                    // two seconds or more, blocking the action's thread.
                    do {
                        Time.sleep(TIME_BEFORE_SCHEDULED_CAPTURE_TO_STOP_ANY_CURRENT_CAPTURE);
                    } while (this._captureSessionProxy.isCapturing());
                }

                // The title and creation time come from the event, and the metadata marks the
                // capture as scheduled, with the event's ID and the getTime() value of its stop
                // time.
                request.setTitle(event.getTitle());
                request.setCreationTime(event.getStartTime());
                request.setMetadata("scheduled", true);
                request.setMetadata("scheduledID", event.getID());
                request.setMetadata("scheduledEnd", event.getStopTime().getTime());
                // Once capture starts, the session is cast to a media processing session and its
                // root is used to look up the media package. The task saves the session, the
                // package and its ID and is then marked started; the stop action later looks the
                // package up by this saved ID.
                request.addStartCallback((session, options) -> {
                    MediaProcessingModule.Session mediaSession = (MediaProcessingModule.Session) session;
                    task.setSession(mediaSession);
                    MediaPackage mediaPackage = this._mediaPackageProxy.getMediaPackageByRoot(mediaSession.getRoot());
                    task.setMediaPackage(mediaPackage);
                    task.setMediaPackageID(mediaPackage.getID());
                    task.setStarted(true);
                    this._schedulerProxy.getScheduler().getTaskSource().saveTask(task);
                });
                // An anonymous class is used instead of a lambda so it can hold the _stopped flag.
                // Even if the callback fires more than once, completion, saving and unscheduling
                // the event happen only on the first call.
                request.addStopCallback(new Callback<MediaProcessingModule.Session.NodeState>() {
                    private boolean _stopped = false;

                    @Override
                    public void on(MediaProcessingModule.Session.NodeState state, Object... options) {
                        if (!this._stopped) {
                            this._stopped = true;
                            task.setCompleted(true);
                            CaptureTaskActionBuilder.LOGGER.log(Level.INFO, "Scheduled capture [{0}] was stopped", request.getTitle());
                            CaptureTaskActionBuilder.this._schedulerProxy.getScheduler().getTaskSource().saveTask(task);
                            CaptureTaskActionBuilder.this._schedulerProxy.unscheduleCapture(event);
                        }
                    }
                });
                // The error is cast to Throwable and only its localized message is kept; the
                // started and completed flags are left unchanged.
                request.addFailureCallback((error, options) -> {
                    Throwable throwable = (Throwable) error;
                    task.setErrorMessage(throwable.getLocalizedMessage());
                    this._schedulerProxy.getScheduler().getTaskSource().saveTask(task);
                });
                // The notification is sent last, after all callbacks are attached, so none of them
                // can miss the start.
                this._facade.sendNotification("REQUEST_START_CAPTURE", request);
            }
        }, Task.Action.EVENT_START);
    }

    private Task.Action buildStopAction(CaptureTask task) {
        return new Task.Action("STOP_CAPTURE", () -> {
            LOGGER.log(Level.INFO, "Stopping scheduled capture: [{0}]", task.getEventID());
            // The package is looked up by the ID the start callback saved; when the lookup returns
            // the INVALID sentinel, the action only logs.
            MediaPackage mediaPackage = this._mediaPackageProxy.getMediaPackage(task.getMediaPackageID());
            if (mediaPackage == MediaPackage.Option.INVALID) {
                LOGGER.log(Level.INFO, "Cannot stop [{0}] because the MediaPackage is invalid.", task.getEventID());
            } else {
                // If the task holds no session, it is recovered from the capture state by the
                // package's root file; the loop copies the session of the found state, if there is
                // one, onto the task.
                if (task.getSession() == null) {
                    for (CaptureStateProxy.SessionState state : this._captureStateProxy.getCaptureState().getSessionStateForFile(mediaPackage.getRoot().get()).asSet()) {
                        task.setSession(state.getSession());
                    }

                    if (task.getSession() == null) {
                        LOGGER.log(Level.INFO, "Cannot stop [{0}] because the session is NULL.", task.getEventID());
                        return;
                    }
                }

                // Each check below only logs and returns; stop() is called only on a session that
                // has started, has not stopped, and whose capture module exists and is running.
                if (!task.getSession().isStarted()) {
                    LOGGER.log(Level.INFO, "Cannot stop [{0}] because the the session was not started.", task.getEventID());
                } else if (task.getSession().isStopped()) {
                    LOGGER.log(Level.INFO, "Cannot stop [{0}] because the session has already been stopped.", task.getEventID());
                } else if (task.getSession().getCaptureModule() == null) {
                    LOGGER.log(Level.INFO, "Cannot stop [{0}] because the associated Media Processing Module is NULL.", task.getEventID());
                } else if (!task.getSession().getCaptureModule().isRunning()) {
                    LOGGER.log(Level.INFO, "Cannot stop [{0}] because the associated Media Processing Module [PID {1}] is not running.", new Object[] { task.getEventID(), task.getSession().getCaptureModule().getPID() });
                } else {
                    task.getSession().stop();
                }
            }
        }, Task.Action.EVENT_STOP);
    }
}
