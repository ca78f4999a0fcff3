/*
 * Starts an agent host on a data folder for the scheduler tests and gathers the proxies they
 * check: ORM, capture state, media packages, and a scheduler proxy on the host's "scheduler"
 * store. Tests read the started captures through starts() and can replace a notification's
 * handling with command(). The exceptions list collects the body of each HANDLE_EXCEPTION note.
 * The static helpers build a LocalEvent from epoch-millisecond times and a CaptureTask that has
 * only a template ID.
 */
package com.obmevan.agents.hardware.scheduler.model;

import com.obmevan.agents.configuration_module.AgentHost;
import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.proxies.DataStorageProxy;
import com.obmevan.agents.configuration_module.model.proxies.ORMProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureSessionProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;
import com.obmevan.agents.hardware.scheduler.model.local.LocalEvent;
import com.obmevan.agents.hardware.scheduler.model.proxies.SchedulerProxy;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTask;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The scheduler proxy registered in the stand-in host (no plug-in loaded), on the host's database in the given folder.
 */
class Host implements AutoCloseable {

	final AgentHost host;
	final ApplicationFacade facade;
	final ORMProxy orm;
	final CaptureStateProxy state;
	final MediaPackageProxy packages;
	final SchedulerProxy proxy;
	/** The notes sent for exceptions. */
	final List<Object> exceptions = Lists.newCopyOnWriteArrayList();

	/**
	 * Proxies are looked up only after AgentHost.start returns, so they come from the running
	 * host's facade; $concurrent goes to the capture-session proxy, and the overlap test relies on
	 * true letting two captures in one hour be scheduled.
	 */
	Host(Path $data, boolean $concurrent) throws Exception {
		host = AgentHost.start("--plugins=", "--api-port=0", "--data=" + $data, "--templates=t:Lecture");
		facade = host.getFacade();
		orm = (ORMProxy) facade.retrieveProxy(ORMProxy.NAME);
		state = (CaptureStateProxy) facade.retrieveProxy(CaptureStateProxy.NAME);
		packages = (MediaPackageProxy) facade.retrieveProxy(MediaPackageProxy.NAME);
		facade.registerProxy(new CaptureSessionProxy(state, $concurrent));
		command("HANDLE_EXCEPTION", note -> exceptions.add(note.getBody()));
		// The store lives with the host's data under $data, so a second Host on the same folder
		// reads back what the first one saved.
		proxy = new SchedulerProxy(((DataStorageProxy) facade.retrieveProxy(DataStorageProxy.NAME)).getStore("scheduler"));
		facade.registerProxy(proxy);
	}

	/** The requests of the captures the host started. */
	List<CaptureRequest> starts() {
		// Each session's request is reached by casting it to AgentHost.Session; an empty list
		// means no capture has started.
		return state.getCaptureState().getSessionStates().stream().map(session -> ((AgentHost.Session) session.getSession()).getRequest()).collect(Collectors.toList());
	}

	/**
	 * In PureMVC a command registered under a name replaces the command held for that name, which
	 * lets a test swap how the host reacts to a notification.
	 */
	void command(String $name, Consumer<INotification> $body) {
		facade.registerCommand($name, new SimpleCommand() {
			@Override
			public void execute(INotification $note) {
				$body.accept($note);
			}
		});
	}

	@Override
	public void close() {
		host.close();
	}

	static LocalEvent event(String $title, long $start, long $stop) {
		LocalEvent event = new LocalEvent();
		event.setTitle($title);
		event.setStartTime(new Date($start));
		event.setStopTime(new Date($stop));
		return event;
	}

	static CaptureTask task(String $template) {
		CaptureTask task = new CaptureTask();
		task.setTemplateID($template);
		return task;
	}
}
