/*
 * Starts the capture of one scheduled event ahead of its start time when the
 * EARLY_START_SCHEDULED_CAPTURE notification arrives. The notification body is turned into a
 * Request: a Request is used as it is, while a Map or Parameters is wrapped for the system user.
 * The command then checks the "start capture" permission, reads the "id" parameter and looks the
 * event up in the SchedulerProxy. Finally it asks the proxy to start the capture and answers with
 * the event and the task that the scheduler's task source holds for it. Each failed check logs and
 * stops before the proxy is asked to start anything.
 */
package com.obmevan.agents.hardware.scheduler.controller.commands;

import com.obmevan.agents.configuration_module.model.vos.Request;
import com.obmevan.agents.configuration_module.model.vos.RequestLogger;
import com.obmevan.agents.configuration_module.model.vos.UserVO;
import com.obmevan.agents.hardware.scheduler.model.proxies.SchedulerProxy;
import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.vos.EventWithTask;

import java.util.Map;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Handles EARLY_START_SCHEDULED_CAPTURE: starts the capture of the scheduled event with the given "id" now, instead of
 * at its start time, and answers with the event and its task.
 */
public final class StartScheduledCaptureEarlyCommand extends SimpleCommand {
	/**
	 * The simple class name, which also names the logger.
	 */
	public static final String NAME = StartScheduledCaptureEarlyCommand.class.getSimpleName();

	private static final Logger LOGGER = Logger.getLogger(NAME);

	@Override
	public final void execute(final INotification notification) {

		final RequestLogger requestLogger = new RequestLogger(LOGGER, notification);

		Request request = null;

		if(notification.getBody() instanceof Request) {
			request = (Request)notification.getBody();

		} else if(notification.getBody() instanceof Map<?, ?>) {
			// Unchecked cast: the map's keys are taken to be strings. Whoever sends a bare Map or
			// Parameters acts as the system user.
			request = new Request(UserVO.SYSTEM, new Parameters((Map<String, Object>)notification.getBody()));

		} else if(notification.getBody() instanceof Parameters) {
			request = new Request(UserVO.SYSTEM, (Parameters)notification.getBody());

		} else {
			// Without a Request there is nothing to fail or answer, so this case is only logged.
			requestLogger.logFailure("Invalid parameter passed into " + notification.getName());
			return;
		}

		// Checked before the id, so a caller without the permission is refused even when the id is
		// missing.
		if(!request.getUser().can("start capture")) {
			requestLogger.logPermission("start capture");
			request.fail(new Exception("Requires start capture permission"));
			return;
		}

		requestLogger.logAction();

		final Parameters post = request.getParameters();

		// A missing id fails the request, so an empty parameter map never reaches the proxy.
		if(post == null || !post.has("id")) {
			requestLogger.logFailure("StartScheduledCaptureEarlyCommand was called without an event id");
			request.fail(new Exception("StartScheduledCaptureEarlyCommand was called without an event id"));
			return;
		}

		final String eventID = post.getString("id");

		final SchedulerProxy proxy = (SchedulerProxy) getFacade().retrieveProxy(SchedulerProxy.NAME);
		final Event event = proxy.getEvent(eventID);
		// The proxy can report an unknown id either as null or as the INVALID marker; both count
		// as not found. The message holds the id in brackets, for example "[999] was not found".
		if(event == null || event == Event.Option.INVALID) {
			requestLogger.logFailure("StartScheduledCaptureEarlyCommand was called, but event [" + eventID + "] was not found");
			request.fail(new Exception("StartScheduledCaptureEarlyCommand was called, but event [" + eventID + "] was not found"));
			return;
		}

		// The response is built only after startCaptureEarly returns; if that call throws, nothing
		// is answered and no success is logged.
		proxy.startCaptureEarly(event);
		request.respond(new EventWithTask(event, proxy.getScheduler().getTaskSource().getTaskForEvent(event)));
		requestLogger.logSuccess();
	}
}
