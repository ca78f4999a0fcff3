package com.obmevan.agents.hardware.scheduler.model;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.proxies.DataStorageProxy;
import com.obmevan.agents.configuration_module.model.proxies.ORMProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureSessionProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.agents.hardware.scheduler.model.local.LocalEvent;
import com.obmevan.agents.hardware.scheduler.model.proxies.SchedulerProxy;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTask;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * The scheduler proxy registered in a stand-in host on an H2 database, with captures that start and stop at once.
 */
class Host implements AutoCloseable {

	private static final AtomicInteger CORES = new AtomicInteger();

	final String key = "host-" + CORES.incrementAndGet();
	final ApplicationFacade facade = ApplicationFacade.getInstance(key);
	final ORMProxy orm;
	final CaptureStateProxy state = new CaptureStateProxy();
	final MediaPackageProxy packages = new MediaPackageProxy();
	final SchedulerProxy proxy;
	/** Capture requests received, and the notes sent for exceptions. */
	final List<CaptureRequest> starts = Lists.newCopyOnWriteArrayList();
	final List<Object> exceptions = Lists.newCopyOnWriteArrayList();

	Host(String $jdbcURL, boolean $concurrent) {
		orm = new ORMProxy($jdbcURL);
		facade.registerProxy(orm);
		facade.registerProxy(state);
		facade.registerProxy(packages);
		facade.registerProxy(new CaptureSessionProxy(state, $concurrent));
		DataStorageProxy data = new DataStorageProxy(orm.getORM());
		command("HANDLE_EXCEPTION", note -> exceptions.add(note.getBody()));
		command("REQUEST_START_CAPTURE", note -> start((CaptureRequest) note.getBody()));
		proxy = new SchedulerProxy(data.getStore("scheduler"));
		facade.registerProxy(proxy);
	}

	void command(String $name, Consumer<INotification> $body) {
		facade.registerCommand($name, new SimpleCommand() {
			@Override
			public void execute(INotification $note) {
				$body.accept($note);
			}
		});
	}

	private void start(CaptureRequest $request) {
		Session session = new Session(new File("/tmp/captures", UUID.randomUUID().toString()), $request);
		packages.add(new MediaPackage(UUID.randomUUID().toString(), $request.getTitle(), session.getRoot()));
		state.getCaptureState().add(session);
		starts.add($request);
		$request.getStartCallbacks().forEach(callback -> callback.on(session));
	}

	@Override
	public void close() {
		facade.removeProxy(ORMProxy.NAME);
		Facade.removeCore(key);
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

	/** A capture that runs from its start until stopped, then reports success. */
	static class Session implements MediaProcessingModule.Session, MediaProcessingModule {

		private final File _root;
		private final CaptureRequest _request;
		private final Date _start = new Date();
		private volatile boolean _stopped = false;

		Session(File $root, CaptureRequest $request) {
			_root = $root;
			_request = $request;
		}

		public boolean isStarted() { return true; }
		public boolean isStopped() { return _stopped; }
		public boolean isTerminated() { return _stopped; }
		public Date getStartTime() { return _start; }
		public File getRoot() { return _root; }
		public MediaProcessingModule getCaptureModule() { return this; }
		public boolean isRunning() { return !_stopped; }
		public long getPID() { return 1; }

		public void stop() {
			_stopped = true;
			_request.getStopCallbacks().forEach(callback -> callback.on(NodeState.SUCCEEDED));
		}
	}
}
