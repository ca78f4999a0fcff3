// Stand-in for the capture agent host program's start: loads plug-ins, delivers their events, serves their HTTP API.
package com.obmevan.agents.configuration_module;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.interfaces.Observer;
import com.obmevan.agents.configuration_module.model.interfaces.Plugin;
import com.obmevan.agents.configuration_module.model.proxies.DataStorageProxy;
import com.obmevan.agents.configuration_module.model.proxies.FileStorageProxy;
import com.obmevan.agents.configuration_module.model.proxies.ORMProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureSessionProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureTemplateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.agents.configuration_module.model.vos.capture.TemplateGraph;
import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Synchronous;
import com.obmevan.agents.configuration_module.model.vos.events.internal.ConfiguratorPluginsFoundEvent;
import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.NotificationRequestHandler;
import com.obmevan.agents.hardware.api.vos.events.BuildAPIEvent;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.settings.Settings;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;
import org.webbitserver.WebServer;
import org.webbitserver.WebServers;

/**
 * The host's part for its plug-ins, and no more. Settings are arguments "--name=value":
 * <ul>
 * <li>plugins: plug-in class names, comma-separated (default the scheduler plug-in); they must be on the class path;</li>
 * <li>api-port: the HTTP API's port on loopback (default 8080);</li>
 * <li>data: the folder for the database, plug-in settings and stored files (default agent-host in the temp folder);</li>
 * <li>templates: the lecture templates known, comma-separated id:title (default default:Default).</li>
 * </ul>
 * Routes: /api/v{group version}/{method path} for the plug-ins' API groups, and POST /api/services/{name} with a JSON
 * object of named arguments for their services. Captures are not recorded: a stand-in session starts at once (or fails
 * when its template is unknown) and stops when asked.
 */
public class AgentHost implements AutoCloseable {

	private static final Logger LOGGER = Logger.getLogger(AgentHost.class.getSimpleName());

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final AtomicInteger CORES = new AtomicInteger();

	private final String _key = "agent-host-" + CORES.incrementAndGet();

	private final ApplicationFacade _facade = ApplicationFacade.getInstance(_key);

	private final ExecutorService _events = Executors.newSingleThreadExecutor();

	private final List<Object> _plugins = Lists.newArrayList();

	private final APIBuilder _builder = new APIBuilder();

	private final File _data;

	private WebServer _server;

	public static void main(String[] $args) throws Exception {
		final AgentHost host = start($args);
		Runtime.getRuntime().addShutdownHook(new Thread(host::close));
		Thread.currentThread().join();
	}

	/**
	 * Registers the host's proxies and commands, loads the plug-ins, tells them all are loaded, then builds and serves
	 * the HTTP API.
	 */
	public static AgentHost start(String... $args) throws Exception {
		final Settings settings = new Settings.Arguments($args);
		final AgentHost host = new AgentHost(new File(settings.getString("data").or(new File(System.getProperty("java.io.tmpdir"), "agent-host").getPath())));
		host.registerProxies(settings.getString("templates").or("default:Default"));
		for (String name : Splitter.on(',').trimResults().omitEmptyStrings().split(settings.getString("plugins").or("com.obmevan.agents.hardware.scheduler.SchedulerPlugin"))) {
			host.load(name);
		}
		host.emit(new ConfiguratorPluginsFoundEvent()).get();
		host.emit(new BuildAPIEvent(host._builder));
		host.serve(settings.getInteger("api-port").or(8080));
		return host;
	}

	private AgentHost(File $data) {
		_data = $data;
		command("EMIT_EVENT", note -> emit((Event) note.getBody()));
		command("HANDLE_EXCEPTION", note -> LOGGER.log(Level.WARNING, "Exception reported: " + note.getBody(), note.getBody() instanceof Throwable ? (Throwable) note.getBody() : null));
		command("REQUEST_START_CAPTURE", note -> startCapture((CaptureRequest) note.getBody()));
		command("REQUEST_STOP_CAPTURE", note -> stopCaptures());
	}

	public ApplicationFacade getFacade() {
		return _facade;
	}

	private void registerProxies(String $templates) {
		final ORMProxy orm = new ORMProxy("jdbc:h2:" + new File(_data, "database").getAbsolutePath());
		final CaptureStateProxy state = new CaptureStateProxy();
		final CaptureTemplateProxy templates = new CaptureTemplateProxy();
		for (String template : Splitter.on(',').trimResults().omitEmptyStrings().split($templates)) {
			final List<String> idAndTitle = Splitter.on(':').limit(2).splitToList(template);
			templates.add(new TemplateGraph(idAndTitle.get(0), idAndTitle.get(idAndTitle.size() - 1)));
		}
		_facade.registerProxy(orm);
		_facade.registerProxy(new DataStorageProxy(orm.getORM()));
		_facade.registerProxy(state);
		_facade.registerProxy(templates);
		_facade.registerProxy(new MediaPackageProxy());
		_facade.registerProxy(new CaptureSessionProxy(state, false));
		_facade.registerProxy(new FileStorageProxy(new File(_data, "files")));
	}

	/**
	 * Creates the plug-in, fills its injected fields and calls its load methods.
	 */
	private void load(String $className) throws Exception {
		final Object plugin = Class.forName($className).getDeclaredConstructor().newInstance();
		final Settings settings = new Settings.JSONFile(new File(_data, "settings/" + $className + ".json"));
		final DataStorageProxy storage = (DataStorageProxy) _facade.retrieveProxy(DataStorageProxy.NAME);
		for (Class<?> type = plugin.getClass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				field.setAccessible(true);
				if (field.isAnnotationPresent(Plugin.Inject.Info.class)) field.set(plugin, new PluginInfo.Configuration(settings, storage.getStore($className)));
				if (field.isAnnotationPresent(Plugin.Inject.Facade.class)) field.set(plugin, _facade);
				if (field.isAnnotationPresent(Plugin.Inject.Settings.class)) field.set(plugin, settings);
			}
		}
		for (Method method : plugin.getClass().getMethods()) {
			if (method.isAnnotationPresent(Plugin.On.Load.class)) invoke(plugin, method);
		}
		_plugins.add(plugin);
		LOGGER.log(Level.INFO, "Loaded plug-in {0}", $className);
	}

	/**
	 * Delivers the event to every plug-in method observing its class: at once for a {@link Synchronous} event, else in
	 * order on the host's event thread.
	 */
	public Future<?> emit(Event $event) {
		if ($event.getClass().isAnnotationPresent(Synchronous.class)) {
			deliver($event);
			return Futures.immediateFuture(null);
		}
		return _events.submit(() -> deliver($event));
	}

	private void deliver(Event $event) {
		for (Object plugin : _plugins) {
			for (Method method : plugin.getClass().getMethods()) {
				final Observer.Observes observes = method.getAnnotation(Observer.Observes.class);
				if (observes != null && observes.event().isInstance($event)) {
					try {
						invoke(plugin, method, method.getParameterCount() == 0 ? new Object[0] : new Object[] { $event });
					} catch (Exception $ex) {
						_facade.sendNotification("HANDLE_EXCEPTION", $ex);
					}
				}
			}
		}
	}

	/**
	 * Calls the plug-ins' service of that name (the annotation's name, else the method's name) whose parameters are
	 * all among the arguments, the one taking most of them when overloaded.
	 */
	public Object callService(String $name, Map<String, Object> $arguments) throws Exception {
		Object target = null;
		Method service = null;
		for (Object plugin : _plugins) {
			for (Method method : plugin.getClass().getMethods()) {
				final Processor.Factory.Service annotation = method.getAnnotation(Processor.Factory.Service.class);
				if (annotation != null && $name.equals(annotation.name().isEmpty() ? method.getName() : annotation.name())
						&& $arguments.keySet().containsAll(parameterNames(method))
						&& (service == null || method.getParameterCount() > service.getParameterCount())) {
					target = plugin;
					service = method;
				}
			}
		}
		if (service == null) {
			throw new IllegalArgumentException("No service [" + $name + "] takes the arguments " + $arguments.keySet());
		}
		final List<Object> values = Lists.newArrayList();
		for (String name : parameterNames(service)) {
			values.add($arguments.get(name));
		}
		return call(target, service, values.toArray());
	}

	private static List<String> parameterNames(Method $method) {
		final List<String> names = Lists.newArrayList();
		for (java.lang.reflect.Parameter parameter : $method.getParameters()) {
			final Processor.Factory.Service.Parameter annotation = parameter.getAnnotation(Processor.Factory.Service.Parameter.class);
			names.add(annotation != null && !annotation.name().isEmpty() ? annotation.name() : parameter.getName());
		}
		return names;
	}

	/**
	 * Calls the method with the values (JSON-like) converted to its parameter types: null for a missing one, or the
	 * primitive's zero.
	 */
	private static Object call(Object $target, Method $method, Object... $values) throws Exception {
		final Type[] types = $method.getGenericParameterTypes();
		final Object[] arguments = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			final Object value = i < $values.length ? $values[i] : null;
			final Class<?> type = $method.getParameterTypes()[i];
			arguments[i] = value == null ? (type.isPrimitive() ? MAPPER.convertValue(0, type) : null)
					: MAPPER.convertValue(value, MAPPER.getTypeFactory().constructType(types[i]));
		}
		return invoke($target, $method, arguments);
	}

	/**
	 * Rethrows an exception thrown inside as it is.
	 */
	private static Object invoke(Object $target, Method $method, Object... $arguments) throws Exception {
		$method.setAccessible(true);
		try {
			return $method.invoke($target, $arguments);
		} catch (InvocationTargetException $ex) {
			throw $ex.getCause() instanceof Exception ? (Exception) $ex.getCause() : $ex;
		}
	}

	/**
	 * A stand-in capture: it "starts" at once into a new media package, unless its template is unknown, and stops when
	 * asked.
	 */
	private void startCapture(CaptureRequest $request) {
		final CaptureTemplateProxy templates = (CaptureTemplateProxy) _facade.retrieveProxy(CaptureTemplateProxy.NAME);
		if (!templates.findTemplate($request.getTemplateID()).isPresent()) {
			final Exception failure = new IllegalArgumentException("Unknown lecture template [" + $request.getTemplateID() + "]");
			$request.getFailureCallbacks().forEach(callback -> callback.on(failure));
			return;
		}
		final String id = UUID.randomUUID().toString();
		final Session session = new Session(new File(_data, "captures/" + id), $request);
		((MediaPackageProxy) _facade.retrieveProxy(MediaPackageProxy.NAME)).add(new MediaPackage(id, $request.getTitle(), session.getRoot()));
		((CaptureStateProxy) _facade.retrieveProxy(CaptureStateProxy.NAME)).getCaptureState().add(session);
		LOGGER.log(Level.INFO, "Capture [{0}] started", $request.getTitle());
		$request.getStartCallbacks().forEach(callback -> callback.on(session));
	}

	private void stopCaptures() {
		for (CaptureStateProxy.SessionState state : ((CaptureStateProxy) _facade.retrieveProxy(CaptureStateProxy.NAME)).getCaptureState().getSessionStates()) {
			if (!state.getSession().isStopped()) state.getSession().stop();
		}
	}

	private void serve(int $port) throws Exception {
		_server = WebServers.createWebServer(Executors.newCachedThreadPool(), new InetSocketAddress(InetAddress.getLoopbackAddress(), $port),
				URI.create("http://127.0.0.1:" + $port)).add(this::route).start().get();
		LOGGER.log(Level.INFO, "HTTP API on http://127.0.0.1:{0}/api/", String.valueOf($port));
	}

	/**
	 * Finds the method for /api/v{version}/{path} (the verb must match; literal segments win over {placeholders}) or
	 * the service for /api/services/{name}, and answers with its result as JSON.
	 */
	private void route(HttpRequest $request, HttpResponse $response, HttpControl $control) throws Exception {
		final List<String> path = Splitter.on('/').omitEmptyStrings().splitToList(URI.create($request.uri()).getRawPath());
		try {
			if (path.size() == 3 && path.get(0).equals("api") && path.get(1).equals("services") && $request.method().equals("POST")) {
				final String body = $request.body() == null || $request.body().trim().isEmpty() ? "{}" : $request.body();
				NotificationRequestHandler.answer($response, 200, callService(path.get(2), JSON.JSON.parse(body, Map.class).getOrRethrow()));
				return;
			}
			APIBuilder.APIMethod found = null;
			int foundLiterals = -1;
			if (path.size() > 2 && path.get(0).equals("api")) {
				for (APIBuilder.APIGroup group : _builder.getGroups()) {
					if (!path.get(1).equals("v" + group.getVersion())) continue;
					for (APIBuilder.APIMethod method : group.getMethods()) {
						final int literals = literalsMatched(method.getPath(), path.subList(2, path.size()));
						if (literals > foundLiterals && method.getVerb().equalsIgnoreCase($request.method())) {
							found = method;
							foundLiterals = literals;
						}
					}
				}
			}
			if (found == null) {
				NotificationRequestHandler.answer($response, 404, ImmutableMap.of("error", "No route for " + $request.method() + " " + $request.uri()));
			} else if (found.getHandler() instanceof HttpHandler) {
				((HttpHandler) found.getHandler()).handleHttpRequest($request, $response, $control);
			} else {
				final Map<String, Object> parameters = found.getParameters($request);
				final List<Object> values = Lists.newArrayList();
				for (APIBuilder.Param param : found.getParams()) {
					values.add(parameters.get(param.getName()));
				}
				Method handle = null;
				for (Method method : found.getHandler().getClass().getMethods()) {
					if (method.getName().equals("handle")) handle = method;
				}
				NotificationRequestHandler.answer($response, 200, call(found.getHandler(), handle, values.toArray()));
			}
		} catch (Exception $ex) {
			LOGGER.log(Level.WARNING, "Failed: " + $request.method() + " " + $request.uri(), $ex);
			NotificationRequestHandler.answer($response, 500, ImmutableMap.of("error", String.valueOf($ex.getMessage())));
		}
	}

	/**
	 * @return the number of literal segments when the template matches the path, else -1
	 */
	private static int literalsMatched(String $template, List<String> $path) {
		final List<String> template = Splitter.on('/').omitEmptyStrings().splitToList($template);
		if (template.size() != $path.size()) return -1;
		int literals = 0;
		for (int i = 0; i < template.size(); i++) {
			if (template.get(i).startsWith("{")) continue;
			if (!template.get(i).equals($path.get(i))) return -1;
			literals++;
		}
		return literals;
	}

	private void command(String $name, Consumer<INotification> $body) {
		_facade.registerCommand($name, new SimpleCommand() {
			@Override
			public void execute(INotification $note) {
				$body.accept($note);
			}
		});
	}

	@Override
	public void close() {
		try {
			if (_server != null) _server.stop().get();
		} catch (Exception $ex) {
			LOGGER.log(Level.WARNING, "Cannot stop the HTTP API", $ex);
		}
		_events.shutdownNow();
		_facade.removeProxy(ORMProxy.NAME);
		Facade.removeCore(_key);
	}

	/**
	 * A stand-in capture session, its own capture module: started when made, stopped (successfully) when asked. Written
	 * as JSON (a task's session) without its request and module.
	 */
	public static class Session implements MediaProcessingModule.Session, MediaProcessingModule {

		private final File _root;

		private final CaptureRequest _request;

		private final Date _startTime = new Date();

		private volatile boolean _stopped = false;

		Session(File $root, CaptureRequest $request) {
			_root = $root;
			_request = $request;
		}

		/**
		 * The request this capture was started with.
		 */
		@JsonIgnore
		public CaptureRequest getRequest() {
			return _request;
		}

		@Override
		public boolean isStarted() {
			return true;
		}

		@Override
		public boolean isStopped() {
			return _stopped;
		}

		@Override
		public boolean isTerminated() {
			return _stopped;
		}

		@Override
		public Date getStartTime() {
			return _startTime;
		}

		@Override
		public File getRoot() {
			return _root;
		}

		@Override
		@JsonIgnore
		public MediaProcessingModule getCaptureModule() {
			return this;
		}

		@Override
		public boolean isRunning() {
			return !_stopped;
		}

		@Override
		public long getPID() {
			return ProcessHandle.current().pid();
		}

		@Override
		public synchronized void stop() {
			if (!_stopped) {
				_stopped = true;
				LOGGER.log(Level.INFO, "Capture [{0}] stopped", _request.getTitle());
				_request.getStopCallbacks().forEach(callback -> callback.on(NodeState.SUCCEEDED));
			}
		}
	}
}
