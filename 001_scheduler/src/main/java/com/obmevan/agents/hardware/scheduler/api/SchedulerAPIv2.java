/*
 * Publishes the version-2 scheduler HTTP API by registering methods on one APIBuilder group, all
 * inside the constructor. Create, update and delete calls for single events and event groups go
 * through NotificationRequestHandler with a notification name and UserVO.SYSTEM; each anonymous
 * subclass only reshapes the result returned to the client. Read calls go straight to the
 * SchedulerProxy or the SchedulerPlugin. Every event leaving the API passes through
 * serializeEventForAPI, which merges the event, its CaptureTask fields and any external-source
 * details into one ordered map.
 */
package com.obmevan.agents.hardware.scheduler.api;

import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.vos.UserVO;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.NotificationRequestHandler;
import com.obmevan.agents.hardware.scheduler.SchedulerPlugin;
import com.obmevan.agents.hardware.scheduler.model.proxies.SchedulerProxy;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTask;
import com.obmevan.agents.hardware.scheduler.model.vos.EventGroup;
import com.obmevan.agents.hardware.scheduler.model.vos.ExternalEvent;
import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.vos.EventWithTask;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.time.DateRange;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class SchedulerAPIv2 {

  /**
   * Task field names that serializeEventForAPI does not copy from the task's DataStructure;
   * templateID and speakerID are already emitted under the keys template and speaker.
   */
  private static final List<String> SKIP_FIELD_NAMES =
    Arrays.asList("eventID", "templateID",  "actions", "event", "ID", "speakerID", "class");

  /**
   * Only the raw getEvent handler uses this serializer, since it writes its own response body
   * instead of returning a value to the builder.
   */
  private final JSON _json = new JSON.Default();

  private ApplicationFacade _facade;
  private SchedulerPlugin _plugin;
  private SchedulerProxy _proxy;
  private APIBuilder _builder;
  private APIBuilder.APIGroup _group;

  public SchedulerAPIv2(SchedulerPlugin plugin, Facade facade, SchedulerProxy proxy, APIBuilder builder) {
    _plugin = plugin;
    // The cast means construction fails with ClassCastException if the facade is not an
    // ApplicationFacade.
    _facade = (ApplicationFacade) facade;
    _builder = builder;
    _proxy = proxy;
    // The group must exist before the three build calls below, because each of them registers its
    // methods on _group.
    _group = _builder.group("scheduler", "Scheduler", "Methods to schedule captures and manage the schedule", 2);

    buildEventsAPI();
    buildEventGroupsAPI();
    buildCalendarImportExportAPI();
  }

  private void buildEventsAPI() {
    final APIBuilder.APIMethod createEvent = _group.method("createEvent", "scheduler/events", "Schedule a capture")
      .param("string", "presentationTitle", "the title of the presentation")
      .param("string", "template", "the id or name of the template to use")
      .param("string", "speaker", "the id or name of the speaker to use")
      .param("int", "duration", "the length of the capture, in minutes")
      .param("int", "startTime", "the time to start the capture, expressed as milliseconds since the Unix epoch")
      .param("list", "tags", "list of tags");

    // Handling of the request itself is left to NotificationRequestHandler; the override turns an
    // EventWithTask result into the API map and leaves any other result to the default handling.
    createEvent.handler(new NotificationRequestHandler(_facade, "CREATE_CAPTURE_EVENT", createEvent, UserVO.SYSTEM) {
      protected Object prepareReturnValue(final Object retval) {
        if (retval instanceof EventWithTask) {
          return serializeEventForAPI(((EventWithTask) retval));
        } else {
          return super.prepareReturnValue(retval);
        }
      }
    });

    final APIBuilder.APIMethod updateEvent = _group.method("updateEvent", "scheduler/events/{id}", "Update a scheduled capture")
      .param("string", "id", "the id of the scheduled capture")
      .param("string", "presentationTitle", "the title of the presentation")
      .param("string", "template", "the id or name of the template to use")
      .param("string ", "speaker", "the id or name of the speaker to use")
      .param("int", "duration", "the length of the capture, in minutes")
      .param("int", "startTime", "the time to start the capture, expressed as milliseconds since the Unix epoch")
      .param("list", "tags", "list of tags");

    updateEvent.handler(new NotificationRequestHandler(_facade, "UPDATE_CAPTURE_EVENT", updateEvent, UserVO.SYSTEM) {
      protected Object prepareReturnValue(final Object retval) {
        if (retval instanceof EventWithTask) {
          return serializeEventForAPI(((EventWithTask) retval));
        } else {
          return super.prepareReturnValue(retval);
        }
      }
    });

    final APIBuilder.APIMethod getEvent = _group.method("getEvent", "scheduler/events/{id}",
      "Get information about a scheduled capture. The return value resembles that returned from getEvents but with more details.")
      .verb("get").param("string", "id", "the id of the scheduled capture");

    // This handler takes the raw request and response, so it sets the JSON content type and the
    // status code itself instead of letting the builder serialize a return value.
    getEvent.handler((final HttpRequest request, final HttpResponse response, final HttpControl control) -> {
      String id = getEvent.getParameters(request).getString("id");
      Event event = _proxy.getEvent(id);
      CaptureTask task = (CaptureTask) _proxy.getScheduler().getTaskSource().getTaskForEvent(event);
        // Both a null lookup and the Event.Option.INVALID sentinel produce the 404 branch with an
        // error map naming the requested id.
        if (event != null && event != Event.Option.INVALID) {
          response.header("Content-Type", "application/json")
            .content(_json.stringify(serializeEventForAPI(new EventWithTask(event, task))).getVal()).end();
        } else {
          response.header("Content-Type", "application/json").status(404).content(
            _json.stringify(
              ImmutableMap.of("error", "Event with id [" + id + "] not found")).getOrRethrow()
          ).end();
        }
    });

    _group.method("getEvents", "scheduler/events", "Get a set of scheduled captures matching certain criteria")
      .verb("get")
      .param("string", "speaker", "name or ID of speaker to filter (currently unused)")
      .param("string", "range", "optionally specify a range using words. Allowable values: yesterday, today, tomorrow, [last|this|next] [week|month|year]")
      .param("int", "rangeStart", "if not using the range parameter, lower bound of date range, expressed as milliseconds since the Unix epoch", 0)
      .param("int", "rangeEnd", "if not using the range parameter, upper bound of date range, expressed as milliseconds since the Unix epoch", 0)
      .handler(new APIBuilder.Handler() {
        // The range text wins whenever it is present, for example "next week" goes through
        // DateRange.fromString. Otherwise the numeric bounds are used, and both default to 0, so a
        // call with neither gives the range 0 to 0. The speaker argument plays no part in the
        // lookup below.
        public List handle(final String speaker, final String rangeText, final long rangeStart, final long rangeEnd) {
          // The proxy is fetched from the facade under SchedulerProxy.NAME here, rather than taken
          // from the injected _proxy field.
          SchedulerProxy schedulerProxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
          DateRange range = rangeText != null ?
            DateRange.fromString(rangeText) :
            new DateRange(rangeStart, rangeEnd);
          // Each event comes back paired with its task, so the serializer can add the template,
          // speaker and task fields.
          return schedulerProxy.getScheduler().getEventsWithAssociatedTasks(range.getFromDate(), range.getToDate()).stream()
            .map(event -> serializeEventForAPI(event))
            .collect(Collectors.toList());
        }
      });

    final APIBuilder.APIMethod deleteEvent = _group.method("deleteEvent", "scheduler/events/{id}", "Delete the event at the given id.")
      .verb("delete").param("string", "id", "the id of the scheduled capture");

    deleteEvent.handler(new NotificationRequestHandler(_facade, "DELETE_CAPTURE_EVENT", deleteEvent, UserVO.SYSTEM) {
      protected Object prepareReturnValue(final Object retval) {
        if (retval instanceof EventWithTask) {
          return serializeEventForAPI(((EventWithTask) retval));
        } else {
          return super.prepareReturnValue(retval);
        }
      }
    });
  }

  private void buildEventGroupsAPI() {
    final APIBuilder.APIMethod createEventGroup = _group.method("createEventGroup", "scheduler/groups", "Schedule a group of captures")
      .param("string", "presentationTitle", "the title of the presentation")
      .param("string", "template", "the id or name of the template to use")
      .param("string", "speaker", "the id or name of the speaker to use")
      .param("int", "duration", "the length of the capture, in minutes")
      .param("int", "startTime", "the time to start the capture, expressed as milliseconds since the Unix epoch")
      .param("int", "recurrenceEnd", "the date at which to stop scheduling, expressed as milliseconds since the Unix epoch")
      .param("string", "days", "a list of days (0-6, Monday-Sunday) as a comma-separated string")
      .param("list", "tags", "list of tags");

    createEventGroup.handler(new NotificationRequestHandler(_facade, "CREATE_CAPTURE_EVENT_GROUP", createEventGroup, UserVO.SYSTEM) {
      protected Object prepareReturnValue(final Object retval) {
        // Group operations return a list of events. The unchecked cast means any element that is
        // not an EventWithTask fails with ClassCastException during serialization.
        if (retval instanceof List) {
          return serializeEventsForAPI((List<EventWithTask>) retval);
        } else {
          return super.prepareReturnValue(retval);
        }
      }
    });

    final APIBuilder.APIMethod updateEventGroup = _group.method("updateEventGroup", "scheduler/groups/{id}", "Update a group of captures")
      .param("string", "id", "the id of the event group")
      .param("string", "presentationTitle", "the title of the presentation")
      .param("string", "template", "the id or name of the template to use")
      .param("string", "speaker", "the id or name of the speaker to use")
      .param("int", "duration", "the length of the capture, in minutes")
      .param("int", "startTime", "the time to start the capture, expressed as milliseconds since the Unix epoch")
      .param("int", "recurrenceEnd", "the date at which to stop scheduling, expressed as milliseconds since the Unix epoch")
      .param("string", "days", "a list of days (0-6, Monday-Sunday) as a comma-separated string")
      .param("list", "tags", "list of tags");

    updateEventGroup.handler(new NotificationRequestHandler(_facade, "UPDATE_CAPTURE_EVENT_GROUP", updateEventGroup, UserVO.SYSTEM) {
      protected Object prepareReturnValue(final Object retval) {
        if (retval instanceof List) {
          return serializeEventsForAPI((List<EventWithTask>) retval);
        } else {
          return super.prepareReturnValue(retval);
        }
      }
    });

    _group.method("getEventGroup", "scheduler/groups/{id}", "Get information about a group")
      .verb("get").param("string", "id", "id of group")
      .handler(new APIBuilder.Handler() {
        public EventGroup handle(final String id) {
          // An absent group becomes a null return value rather than an error.
          return _proxy.getEventGroupByID(id).orNull();
        }
      });

    _group.method("getEventsForGroup", "scheduler/groups/{id}/events", "Get a set of scheduled captures in the specified event group.")
      .verb("get").param("string", "id", "id of group")
      .handler(new APIBuilder.Handler() {
        public List handle(final String id) {
          // Events come back with their tasks, in the order the proxy returns them.
          return serializeEventsForAPI(_proxy.getAllEventsInGroupWithAssociatedTasks(id));
        }
      });

    final APIBuilder.APIMethod deleteGroup = _group.method("deleteEventGroup", "scheduler/groups/{id}", "Delete group of captures, and all events it contains")
      .verb("delete")
      .param("string", "id", "id of group");

    deleteGroup.handler(new NotificationRequestHandler(_facade, "DELETE_CAPTURE_EVENT_GROUP", deleteGroup, UserVO.SYSTEM) {
      protected Object prepareReturnValue(final Object retval) {
        if (retval instanceof EventWithTask) {
          return serializeEventForAPI(((EventWithTask) retval));
        } else {
          return super.prepareReturnValue(retval);
        }
      }
    });
  }

  private void buildCalendarImportExportAPI() {
    _group.method("parseCalendar", "scheduler/calendar/parse", "Parse calendar data into a list of event objects.")
      .verb("post").param("string", "calendarData", "Calendar data to parse")
      .handler(new APIBuilder.Handler() {
        public List handle(final String calendarData) {
          // The calendar text is only parsed and echoed back as serialized events; nothing in this
          // handler adds them to the schedule.
          List<EventWithTask> parsedEvents = _plugin.parseCalendarData(calendarData);
          return serializeEventsForAPI(parsedEvents);
        }
      });

    final APIBuilder.APIMethod exportCalendar = _group.method("exportCalendar", "scheduler/calendar/export/{format}", "Export calendar data into a format.")
      .verb("get").param("string", "format", "format to export to")
      .param("string", "range", "optionally specify a range using words. Allowable values: yesterday, today, tomorrow, [last|this|next] [week|month|year]")
      .param("int", "rangeStart", "if not using the range parameter, lower bound of date range, expressed as milliseconds since the Unix epoch", 0)
      .param("int", "rangeEnd", "if not using the range parameter, upper bound of date range, expressed as milliseconds since the Unix epoch", 0);

    exportCalendar.handler((final HttpRequest request, final HttpResponse response, final HttpControl control) -> {
      Parameters parameters = exportCalendar.getParameters(request);

      String exportedData;

      // The presence of the range key decides the branch. Without it, the numeric bounds are read,
      // and they fall back to their declared default of 0.
      if (parameters.containsKey("range")) {
        exportedData = _plugin.exportToIcal(parameters.getString("range"));
      } else {
        exportedData = _plugin.exportToIcal(parameters.getLong("rangeStart"), parameters.getLong("rangeEnd"));
      }

      // The exported calendar text is written as-is with a plain-text content type, not wrapped in
      // JSON.
      response.header("content-type", "text/plain").content(exportedData).end();
    });
  }

  private static List<Map<Object, Object>> serializeEventsForAPI(Collection<EventWithTask> events) {
    // The list keeps the iteration order of the input collection, one map per event.
    return events.stream().map(SchedulerAPIv2::serializeEventForAPI).collect(Collectors.toList());
  }

  /**
   * A LinkedHashMap keeps the JSON key order fixed: the event keys first, then template and
   * speaker, then the remaining task fields, then the external-source keys.
   */
  private static Map<Object, Object> serializeEventForAPI(EventWithTask eventWithTask) {
    Event event = eventWithTask.getEvent();
    CaptureTask task = (CaptureTask) eventWithTask.getTask();

    Map<Object, Object> retval = Maps.newLinkedHashMap();

    retval.put("id", event.getID());
    // getTime yields milliseconds since the epoch, the same unit that createEvent and updateEvent
    // accept for startTime.
    retval.put("startTime", event.getStartTime().getTime());
    retval.put("stopTime", event.getStopTime().getTime());
    retval.put("title", event.getTitle());
    retval.put("groupID", event.getGroupID());
    retval.put("editable", event.isEditable());
    retval.put("sourceID", event.getSourceID());
    retval.put("owner", event.getOwner());

    // An event with no task gets only the eight event keys above.
    if (task != null) {
      retval.put("template", task.getTemplateID());
      retval.put("speaker", task.getSpeakerID());

      DataStructure struct = DataStructure.create(task);
      for (String fieldName : struct.keys()) {
        // The loop skips only the listed names. A task field that shares a name with an event key,
        // such as title, therefore overwrites the event's value because it is put later.
        if (SKIP_FIELD_NAMES.contains(fieldName)) continue;

        // unwrap extracts the plain value from the DataStructure entry so the JSON serializer sees
        // ordinary objects.
        retval.put(fieldName, struct.get(fieldName).unwrap());
      }
    }

    // Events from an external source also carry a link back to that source and the source's name.
    if (event instanceof ExternalEvent) {
      ExternalEvent externalEvent = (ExternalEvent) event;
      retval.put("externalEventURL", externalEvent.getExternalEventURL());
      retval.put("sourceName", externalEvent.getSourceName());
    }

    return retval;
  }

}
