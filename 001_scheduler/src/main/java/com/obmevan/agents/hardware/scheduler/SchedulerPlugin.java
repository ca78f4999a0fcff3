/*
 * Connects the capture scheduler to the host plugin system and exposes its functions as named
 * services. onLoad must run first: it registers the SchedulerProxy and the capture-event commands,
 * and every later handler looks that proxy up through the facade. When plugins are found, the
 * scheduler's current event source is recorded and the saved event-source settings are applied
 * through configureEventSource. That method persists the choice and does the refresh or swap of
 * the source on a single daemon worker thread. The remaining services parse and export calendars,
 * schedule events and manage date exclusions through the same proxy.
 */
package com.obmevan.agents.hardware.scheduler;

import com.obmevan.agents.configuration_module.model.interfaces.Observer;
import com.obmevan.agents.configuration_module.model.interfaces.Plugin;
import com.obmevan.agents.configuration_module.model.proxies.FileStorageProxy;
import com.obmevan.agents.configuration_module.model.vos.FileStorageEntry;
import com.obmevan.agents.configuration_module.model.vos.capture.TemplateGraph;
import com.obmevan.agents.configuration_module.model.vos.events.internal.ConfiguratorPluginsFoundEvent;
import com.obmevan.agents.configuration_module.model.vos.events.internal.DeleteLectureTemplateRequestEvent;
import com.obmevan.agents.configuration_module.model.vos.events.internal.ImminentRestartEvent;
import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.events.BuildAPIEvent;
import com.obmevan.agents.hardware.scheduler.api.SchedulerAPI;
import com.obmevan.agents.hardware.scheduler.api.SchedulerAPIv2;
import com.obmevan.agents.hardware.scheduler.api.SpeakerAPI;
import com.obmevan.agents.hardware.scheduler.controller.commands.CaptureEventCommands;
import com.obmevan.agents.hardware.scheduler.controller.commands.StartScheduledCaptureEarlyCommand;
import com.obmevan.agents.hardware.scheduler.formats.Format;
import com.obmevan.agents.hardware.scheduler.model.CaptureScheduler;
import com.obmevan.agents.hardware.scheduler.model.events.ScheduledEventsCreatedEvent;
import com.obmevan.agents.hardware.scheduler.model.events.SchedulerEventSourceConfiguredEvent;
import com.obmevan.agents.hardware.scheduler.model.events.SchedulerStartEvent;
import com.obmevan.agents.hardware.scheduler.model.local.LocalEvent;
import com.obmevan.agents.hardware.scheduler.model.proxies.SchedulerProxy;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTask;
import com.obmevan.agents.hardware.scheduler.model.vos.LocalDateExclusion;
import com.obmevan.agents.hardware.scheduler.utils.ICalendarRecurrenceUtils;
import com.obmevan.cattura_commons.utilities.io.HTTP;
import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.obmevan.cattura_commons.vos.wrappers.FileWrapper;
import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.abstracts.EventSource;
import com.obmevan.scheduler.model.vos.EventWithTask;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.utils.data_structures.Either;
import com.obmevan.share.utils.settings.Settings;
import com.obmevan.share.utils.time.DateRange;
import com.obmevan.share.utils.time.Time;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * Plugin which manages the scheduler.
 */
@PluginImplementation
public class SchedulerPlugin implements Plugin {
  // Store the current Plugin's name
  public static final String NAME = SchedulerPlugin.class.getName();
  /**
   * Injected plugin configuration; onLoad reads the settings store and the data store for the
   * proxy from it.
   */
  @Inject.Info public PluginInfo.Configuration _info;
  /**
   * Injected facade used to look up proxies, register commands and send EMIT_EVENT and
   * HANDLE_EXCEPTION notifications.
   */
  @Inject.Facade private Facade _facade;
  /**
   * Keys under which the selected source name and its configuration map are saved in settings and
   * returned by settings.get.
   */
  private static final class SettingNames {
    public static final String EVENT_SOURCE = "event-source";
    public static final String EVENT_SOURCE_CONFIG = "event-source-config";
  }
  /**
   * Name used when settings hold none; configureEventSource also falls back to the registered
   * entry with this same literal name.
   */
  private static final class SettingDefaults {
    public static final String EVENT_SOURCE = "local";
  }

  /**
   * Executor which can be used to perform expensive operations.
   */
  private final ListeningExecutorService _executor = MoreExecutors.listeningDecorator(
    Executors.newSingleThreadExecutor(
      new ThreadFactoryBuilder()
        .setDaemon(true)
        .setNameFormat("Scheduler Plugin executor thread %d")
        .build()
    )
  );

  /**
   * Placeholder until onLoad swaps in the plugin's own settings, so any write made before onLoad
   * goes to this default instance.
   */
  @Inject.Settings
  private Settings _settings = new Settings.Default();

  /**
   * Event sources keyed by their source name, in insertion order; the shown code adds only the
   * scheduler's default source, in onPluginsFound.
   */
  private final Map<String, EventSource> _registeredEventSources = Maps.newLinkedHashMap();

  @On.Load
  public void onLoad() {
    // From here on, settings writes in configureEventSource land in the plugin's persisted
    // settings.
    _settings = _info.getSettings();

    // Initialize proxy
    SchedulerProxy proxy = new SchedulerProxy(_info.getDataStore());

    // Register proxy
    _facade.registerProxy(proxy);

    // Register commands to modify scheduled captures
    _facade.registerCommand("EARLY_START_SCHEDULED_CAPTURE", new StartScheduledCaptureEarlyCommand());
    // Create and update share the Save command for both single events and groups, while deletion
    // uses separate commands for single events and groups.
    _facade.registerCommand("UPDATE_CAPTURE_EVENT", new CaptureEventCommands.Save());
    _facade.registerCommand("CREATE_CAPTURE_EVENT", new CaptureEventCommands.Save());
    _facade.registerCommand("DELETE_CAPTURE_EVENT", new CaptureEventCommands.Delete());
    _facade.registerCommand("UPDATE_CAPTURE_EVENT_GROUP", new CaptureEventCommands.Save());
    _facade.registerCommand("CREATE_CAPTURE_EVENT_GROUP", new CaptureEventCommands.Save());
    _facade.registerCommand("DELETE_CAPTURE_EVENT_GROUP", new CaptureEventCommands.DeleteGroup());
  }

  /**
   * Runs after onLoad has registered the proxy. The map must hold the default source before
   * configureEventSource runs, because that method picks its source from this map.
   */
  @Observer.Observes(event=ConfiguratorPluginsFoundEvent.class)
  public void onPluginsFound() {
    SchedulerProxy proxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
    CaptureScheduler scheduler = proxy.getScheduler();
    // Add default event source to list
    EventSource defaultEventSource = scheduler.getEventSource();
    // The stored object is the one the scheduler already holds, so reselecting it later takes the
    // refresh path rather than a swap.
    _registeredEventSources.put(defaultEventSource.getSourceName(), defaultEventSource);

    // Notify listeners about event sources that have been found.
    _facade.sendNotification("EMIT_EVENT", new SchedulerStartEvent(scheduler, _registeredEventSources));

    // Applies the saved choice, with "local" and an empty map when nothing is stored; a false
    // result is ignored and the current source stays in place.
    configureEventSource(getSelectedEventSourceName(), getEventSourceConfig());
  }

  @Processor.Factory.Service(
    name = "settings.get",
    description = "Retrieves the config of this plugin."
  )
  public Map<String, ?> getConfig() throws Exception {
    // Built fresh from settings on each call and returned read-only, with the source name first
    // and its configuration second.
    Map<String, Object> config = Maps.newLinkedHashMap();
    config.put(SettingNames.EVENT_SOURCE, getSelectedEventSourceName());
    config.put(SettingNames.EVENT_SOURCE_CONFIG, getEventSourceConfig());
    return Collections.unmodifiableMap(config);
  }

  /**
   * A missing "event-source" key falls back to "local", and a missing config passes null to the
   * source's configure.
   */
  @Processor.Factory.Service(
    name = "settings.set",
    description = "Sets config on this plugin."
  )
  public Map<String, ?> setConfig(
    @Processor.Factory.Service.Parameter(name = "settings") Map<String, ?> config
  ) throws Exception {
    // A name value that is not a String fails here with ClassCastException before anything is
    // configured.
    configureEventSource(
      MoreObjects.firstNonNull((String) config.get(SettingNames.EVENT_SOURCE), SettingDefaults.EVENT_SOURCE),
      (Map<String, Object>) config.get(SettingNames.EVENT_SOURCE_CONFIG)
    );
    // Read back from settings, so if configuration was rejected the caller sees the previous
    // values rather than the ones sent.
    return getConfig();
  }

  /**
   * Postpones the restart when a capture starts within 15 minutes, which is 900,000 ms.
   */
  @Observer.Observes(event=ImminentRestartEvent.class)
  public void onSystemRestart(ImminentRestartEvent event) {
    // Lookup proxy
    SchedulerProxy proxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
    // Do we have a capture scheduled to occur in the following 15 minutes?
    if (proxy.willCaptureOccurInGivenTimespanMilliseconds(Time.VO.Duration.of(15L, TimeUnit.MINUTES).toMillis())) {
      // Postpone the restart
      event.postpone();
    }
  }

  /**
   * Vetoes the deletion of a template that a future capture uses. Events whose start time has
   * already passed, including ones in progress, do not block the deletion.
   */
  @Observer.Observes(event=DeleteLectureTemplateRequestEvent.class)
  public void onLectureTemplateDeleteRequest(DeleteLectureTemplateRequestEvent request) {
    // Veto the deletion in the event that this lecture template is used in a future scheduled event

    // Prepare commonly used scheduled event && plugin data in memory
    SchedulerProxy proxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
    // Read once outside the loop and compared by ID against each capture task's template ID.
    TemplateGraph template = request.getTemplate();

    // Iterate over each event that has an associated task
    for (EventWithTask eventWithTask : proxy.getScheduler().getEventsWithAssociatedTasks()) {
      // Only CaptureTasks are interesting in regards to lecture templates
      if (eventWithTask.getTask() instanceof CaptureTask) {
        // Collect internal dependencies for this scheduled event
        Event event = eventWithTask.getEvent();
        // The cast is safe because of the instanceof check just above; tasks of other types are
        // passed over.
        CaptureTask task = (CaptureTask) eventWithTask.getTask();

        // Only care about events in the future...
        if (event.getStartTime().after(new Date())) {
          // Is this lecture template in use on a future scheduled event?
          if (task.getTemplateID().equals(template.getID())) {
            // Veto the deletion of the template
            request.veto("Template \"" + template.getTitle() + "\" is already being used by scheduled event \"" + event.getTitle() + "\"");
            // Terminate search; there is no point searching for any more events once the request is vetoed
            return;
          }
        }
      }
    }
  }

  /**
   * The three API objects are not kept, so any effect they have comes from what their constructors
   * do with the builder; the v2 API also receives this plugin.
   */
  @Observer.Observes(event=BuildAPIEvent.class)
  public void buildSchedulerAPI(BuildAPIEvent event) {
    APIBuilder builder = event.getBuilder();
    SchedulerProxy schedulerProxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
    new SchedulerAPI(_facade, schedulerProxy, builder);
    new SchedulerAPIv2(this, _facade, schedulerProxy, builder);
    new SpeakerAPI(_facade, builder);
  }

  /**
   * Tries three lookups in order: a path on the local disk, then an http or https URL, then an
   * entry in file storage. An empty list comes back only when none of them finds data.
   */
  @Processor.Factory.Service(
    description = "Parses calendar data stored in a file and returns a list of events with capture tasks."
  )
  public List<EventWithTask> parseCalendarFile(
    @Processor.Factory.Service.Parameter(name = "calendarFile") String path
  ) {
    // Looked up before the other checks, although only the last lookup uses it.
    FileStorageProxy fileStorage = (FileStorageProxy) _facade.retrieveProxy(FileStorageProxy.NAME);

    // An existing local file wins even if the same string could also be read as a URL.
    File calendarFile = new File(path);

    if (calendarFile.exists()) {
      return parseCalendarData(new FileWrapper(calendarFile).read());
    }

    // A failed download does not return; control falls through and the same string is tried as a
    // file storage path.
    if (path.startsWith("http://") || path.startsWith("https://")) {
      HTTP http = new HTTP.Default();
      Either<String> data = http.get(path);
      if (data.hasValue()) {
        return parseCalendarData(data.getVal());
      }
    }

    // A null entry means the path is unknown to file storage, and the result is an empty list
    // rather than an error.
    FileStorageEntry fsEntry = fileStorage.findEntryByPath(path);
    if (fsEntry == null) {
      return Collections.emptyList();
    }

    return parseCalendarData(new FileWrapper(fsEntry.getFile()).read());
  }

  @Processor.Factory.Service(
    description = "Parses calendar data and returns a list of events with capture tasks."
  )
  public List<EventWithTask> parseCalendarData(
    @Processor.Factory.Service.Parameter(name = "calendarData") String calendarData
  ) {
    // Formats are tried in enum declaration order, and the first whose canParse accepts the data
    // does the parsing.
    for (Format format : Format.values()) {
      if (format.canParse(calendarData)) {
        return format.parse(calendarData);
      }
    }

    // Data no format recognises gives an empty list, not an exception.
    return Collections.emptyList();
  }

  /**
   * Exports every event that has an associated task, with no date limit.
   */
  @Processor.Factory.Service(
    description = "Exports scheduler to iCalendar format."
  )
  public String exportToIcal() {
    SchedulerProxy schedulerProxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
    return Format.ICALENDAR.build(schedulerProxy.getScheduler().getEventsWithAssociatedTasks());
  }

  @Processor.Factory.Service(
    description = "Exports scheduler to iCalendar format."
  )
  public String exportToIcal(
    @Processor.Factory.Service.Parameter(name = "range") String rangeText
  ) {
    // Parses the range text into epoch-millisecond bounds and passes them to the overload taking
    // from and to.
    DateRange range = DateRange.fromString(rangeText);
    return exportToIcal(range.getFromTimestamp(), range.getToTimestamp());
  }

  /**
   * Both bounds are epoch milliseconds turned into Date; which events fall inside is decided by
   * the scheduler's range query.
   */
  @Processor.Factory.Service(
    description = "Exports scheduler to iCalendar format."
  )
  public String exportToIcal(
    @Processor.Factory.Service.Parameter(name = "from") long from,
    @Processor.Factory.Service.Parameter(name = "to") long to
  ) {
    SchedulerProxy schedulerProxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
    return Format.ICALENDAR.build(schedulerProxy.getScheduler().getEventsWithAssociatedTasks(
      new Date(from), new Date(to)
    ));
  }

  /**
   * Accepts a mixed list of EventWithTask objects and maps holding "event" and "task" keys,
   * skipping any other item without notice. A conversion failure throws from getOrRethrow and ends
   * the loop, so earlier items stay scheduled but no notification is sent.
   */
  @Processor.Factory.Service(
    description = "Adds the given events to the scheduler."
  )
  @SuppressWarnings("unchecked")
  public void scheduleEvents(
    @Processor.Factory.Service.Parameter(name = "events") List events
  ) {
    // Fetched once and reused for every item in the loop.
    SchedulerProxy schedulerProxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
    // Local collection to store all scheduled events
    List<EventWithTask> scheduledEvents = Lists.newArrayList();

    for (Object object : events) {

      // Is argument already in correct format?
      if (object instanceof EventWithTask) {
        // Only events yielded by asSet on the schedule result are collected for the notification.
        for (EventWithTask scheduledEvent : schedulerProxy.getScheduler().schedule((EventWithTask) object).getEvent().asSet()) {
          scheduledEvents.add(scheduledEvent);
        }
        // Skips the map handling for items that were already typed.
        continue;
      }

      // Does it have keys for event and task?
      DataStructure struct = DataStructure.create(object);

      // Both keys must be present; a map holding only one of them is skipped.
      if (struct.keys().containsAll(Arrays.asList("event", "task"))) {
        // Converted into the concrete LocalEvent and CaptureTask types, so a map describing
        // another task type fails conversion here.
        LocalEvent event = struct.get("event").to(LocalEvent.class).getOrRethrow();
        CaptureTask task = struct.get("task").to(CaptureTask.class).getOrRethrow();

        for (EventWithTask scheduledEvent : schedulerProxy.getScheduler().schedule(event, task).getEvent().asSet()) {
          scheduledEvents.add(scheduledEvent);
        }
      }
    }

    // Any events scheduled?
    if (!scheduledEvents.isEmpty()) {
      // Send notification indicating that new events have been scheduled
      _facade.sendNotification("EMIT_EVENT", new ScheduledEventsCreatedEvent(scheduledEvents));
    }
  }

  /**
   * Returns whatever set the proxy holds.
   */
  @Processor.Factory.Service(
    description = "Return a list of exclusions."
  )
  public Set<LocalDateExclusion> getExclusions() {
    SchedulerProxy schedulerProxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
    return schedulerProxy.getExclusions();
  }


  /**
   * Epoch milliseconds become dates in the JVM's default zone. For example, 0 ms is 1970-01-01 in
   * UTC but 1969-12-31 in a zone behind UTC. Fractions of a Number are dropped by longValue.
   */
  @Processor.Factory.Service(
    description = "Add an exclusion date."
  )
  public void addExclusion(
    @Processor.Factory.Service.Parameter(name = "label") String label,
    @Processor.Factory.Service.Parameter(name = "startDate") Number startDate,
    @Processor.Factory.Service.Parameter(name = "endDate") Number endDate
  ) {
    // No id is passed here, unlike the update overloads.
    SchedulerProxy schedulerProxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
    schedulerProxy.addExclusion(new LocalDateExclusion(
      label,
      Instant.ofEpochMilli(startDate.longValue()).atZone(ZoneId.systemDefault()).toLocalDate(),
      Instant.ofEpochMilli(endDate.longValue()).atZone(ZoneId.systemDefault()).toLocalDate()
    ));
  }

  /**
   * Same date conversion as the plain overload, plus a recurrence string parsed by
   * ICalendarRecurrenceUtils.fromString.
   */
  @Processor.Factory.Service(
    description = "Add a recurring exclusion date."
  )
  public void addExclusion(
    @Processor.Factory.Service.Parameter(name = "label") String label,
    @Processor.Factory.Service.Parameter(name = "startDate") Number startDate,
    @Processor.Factory.Service.Parameter(name = "endDate") Number endDate,
    @Processor.Factory.Service.Parameter(name = "recurrence") String recurrence
  ) {
    SchedulerProxy schedulerProxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
    schedulerProxy.addExclusion(new LocalDateExclusion.Recurring(
      label,
      Instant.ofEpochMilli(startDate.longValue()).atZone(ZoneId.systemDefault()).toLocalDate(),
      Instant.ofEpochMilli(endDate.longValue()).atZone(ZoneId.systemDefault()).toLocalDate(),
      ICalendarRecurrenceUtils.fromString(recurrence)
    ));
  }

  /**
   * Updates by removing the exclusion and adding a new one with the same id. Because removal comes
   * first, a failure while building the replacement leaves the id with no exclusion.
   */
  @Processor.Factory.Service(
    description = "Update an exclusion with the given id."
  )
  public void updateExclusion(
    @Processor.Factory.Service.Parameter(name = "id") String id,
    @Processor.Factory.Service.Parameter(name = "label") String label,
    @Processor.Factory.Service.Parameter(name = "startDate") Number startDate,
    @Processor.Factory.Service.Parameter(name = "endDate") Number endDate
  ) {
    // Fetched before removeExclusion, which looks the proxy up again on its own.
    SchedulerProxy schedulerProxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
    // Remove the exclusion with the same ID
    removeExclusion(id);
    // Recreate the exclusion

    schedulerProxy.addExclusion(new LocalDateExclusion(
      id,
      label,
      Instant.ofEpochMilli(startDate.longValue()).atZone(ZoneId.systemDefault()).toLocalDate(),
      Instant.ofEpochMilli(endDate.longValue()).atZone(ZoneId.systemDefault()).toLocalDate()
    ));
  }

  /**
   * Because an update is a remove followed by an add, it can turn a plain exclusion into a
   * recurring one under the same id.
   */
  @Processor.Factory.Service(
    description = "Update an exclusion with the given id."
  )
  public void updateExclusion(
    @Processor.Factory.Service.Parameter(name = "id") String id,
    @Processor.Factory.Service.Parameter(name = "label") String label,
    @Processor.Factory.Service.Parameter(name = "startDate") Number startDate,
    @Processor.Factory.Service.Parameter(name = "endDate") Number endDate,
    @Processor.Factory.Service.Parameter(name = "recurrence") String recurrence
  ) {
    SchedulerProxy schedulerProxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
    // Remove the exclusion with the same ID
    removeExclusion(id);
    // Recreate the exclusion
    schedulerProxy.addExclusion(new LocalDateExclusion.Recurring(
      id,
      label,
      Instant.ofEpochMilli(startDate.longValue()).atZone(ZoneId.systemDefault()).toLocalDate(),
      Instant.ofEpochMilli(endDate.longValue()).atZone(ZoneId.systemDefault()).toLocalDate(),
      ICalendarRecurrenceUtils.fromString(recurrence)
    ));
  }

  /**
   * The proxy does the removal by id, and both update overloads use this method as their first
   * step.
   */
  @Processor.Factory.Service(
    description = "Remove the exclusion with the given id."
  )
  public void removeExclusion(
    @Processor.Factory.Service.Parameter(name = "id") String id
  ) {
    SchedulerProxy schedulerProxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
    schedulerProxy.removeExclusionWithId(id);
  }

  @Processor.Factory.Service(
    description = "Is the event source writable?"
  )
  public boolean isWritable() {
    // Asks the source the scheduler currently holds, which after a swap is the exclusion wrapper
    // made by the proxy.
    SchedulerProxy proxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
    CaptureScheduler scheduler = proxy.getScheduler();
    return scheduler.getEventSource().canWriteEvents();
  }

  /**
   * Returns true once the source accepts its config, before the refresh or swap has run on the
   * executor. The caller is never told whether that queued work later fails, apart from close
   * errors, which are reported through HANDLE_EXCEPTION.
   */
  @Processor.Factory.Service(
    description =
      "Configure the event source. " +
        "If the event source is being changed, and the old one can be closed, " +
        "it will be. " +
        "Returns true if the event source can be successfully configured."
  )
  public boolean configureEventSource(
    @Processor.Factory.Service.Parameter(name = "name") String name,
    @Processor.Factory.Service.Parameter(name = "config") Map<String, Object> config
  ) {
    // Looked up on each call because the source is read from the live scheduler every time.
    SchedulerProxy proxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
    CaptureScheduler scheduler = proxy.getScheduler();
    EventSource currentEventSource = scheduler.getEventSource();
    // An unregistered name falls back to the "local" entry. If that entry is also missing,
    // firstNonNull throws NullPointerException.
    EventSource newEventSource = MoreObjects.firstNonNull(_registeredEventSources.get(name), _registeredEventSources.get("local"));

    // Configure event source
    if (!newEventSource.configure(config)) {
      // A rejected config changes neither settings nor the scheduler.
      return false;
    }

    // Make note of configuration change
    _settings.set(SettingNames.EVENT_SOURCE, name);
    // The requested name is saved even when the "local" fallback was used, so later reads return
    // that unregistered name.
    _settings.set(SettingNames.EVENT_SOURCE_CONFIG, config);

    // Do all event source related work on the Scheduler Plugin's executor.
    if (currentEventSource == newEventSource) {
      // initiate refresh
      _executor.submit(() -> scheduler.refreshTimer());
      // On the refresh path this notification is sent from the calling thread, so listeners may
      // receive it before the refresh has run.
      _facade.sendNotification("EMIT_EVENT", new SchedulerEventSourceConfiguredEvent(newEventSource, config));
    } else {
      // swap event source
      _executor.submit(() -> {
        // The new source is installed wrapped by the proxy so that exclusions apply to it; the
        // single worker thread runs swaps and refreshes in the order they were submitted.
        scheduler.setEventSource(
          // Create wrapper EventSource to handle exclusions
          proxy.wrapAsExclusionEventSource(newEventSource)
        );
        // Cleanup old event source if possible
        if (currentEventSource instanceof AutoCloseable) {
          // A failed close is reported but does not stop the swap or the notification that
          // follows.
          try {
            ((AutoCloseable) currentEventSource).close();
          } catch (Exception exception) {
            _facade.sendNotification("HANDLE_EXCEPTION", exception);
          }
        }
        // On the swap path the notification is sent only after the new source is installed.
        _facade.sendNotification("EMIT_EVENT", new SchedulerEventSourceConfiguredEvent(newEventSource, config));
        // Returning a value makes this task a Callable; the resulting future is not kept.
        return newEventSource;
      });
    }

    return true;
  }

  /**
   * Stored name, or "local" when settings have none.
   */
  private String getSelectedEventSourceName() {
    return _settings.getString(
      SettingNames.EVENT_SOURCE
    ).or(
      SettingDefaults.EVENT_SOURCE
    );
  }

  /**
   * Stored configuration map, or an empty map when none is saved.
   */
  private Map<String, Object> getEventSourceConfig() {
    return _settings.getAs(SettingNames.EVENT_SOURCE_CONFIG, Map.class).or(Collections.emptyMap());
  }
}
