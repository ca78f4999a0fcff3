/*
 * Exposes the scheduler over HTTP by registering capture-event and event-group methods on an
 * APIBuilder group. Most write methods forward the request as a named facade notification through
 * NotificationRequestHandler, acting as UserVO.SYSTEM. Each such handler then turns an
 * EventWithTask result, or a list of them, into plain maps. The read methods query SchedulerProxy
 * directly. All responses that carry events go through serializeEventForAPI, so every method
 * returns events in the same shape.
 */
package com.obmevan.agents.hardware.scheduler.api;

import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.vos.UserVO;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.NotificationRequestHandler;
import com.obmevan.agents.hardware.scheduler.model.proxies.SchedulerProxy;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTask;
import com.obmevan.agents.hardware.scheduler.model.vos.EventGroup;
import com.obmevan.agents.hardware.scheduler.model.vos.ExternalEvent;
import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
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
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

/**
 * The constructor registers every route, so creating an instance wires the whole scheduler API
 * into the supplied builder; the instance keeps no per-request state.
 */
public class SchedulerAPI {

    /**
     * Task fields that serializeEventForAPI leaves out of the output. Template and speaker are
     * already written as "template" and "speaker", and the event id as "id", so their raw field
     * names would only duplicate them.
     */
    private static final List<String> SKIP_FIELD_NAMES = Arrays.asList(
            "eventID", "templateID", "actions", "event", "ID", "speakerID", "class"
    );

    /**
     * Used only by the getEvent handler, which writes its JSON response itself instead of
     * returning a value to the builder.
     */
    private final JSON _json = new JSON.Default();

    /**
     * The constructor assigns these once; the anonymous handlers read them later, at request time.
     */
    private ApplicationFacade _facade;
    private SchedulerProxy _proxy;
    private APIBuilder _builder;
    private APIBuilder.APIGroup _group;

    /**
     * The Facade argument must be an ApplicationFacade, or the cast on the first line throws
     * ClassCastException.
     */
    public SchedulerAPI(final Facade $facade, final SchedulerProxy $proxy, final APIBuilder $builder) {
        _facade = (ApplicationFacade) $facade;
        _builder = $builder;
        _proxy = $proxy;

        // The group must exist before the two build methods run, because every method they
        // register is created from it.
        _group = _builder.group(
                "scheduler",
                "Scheduler",
                "Methods to schedule captures and manage the schedule", 1
        );

        // Methods registered here carry no version argument, except those given "1.1" explicitly.
        buildEventsAPI();
        buildEventGroupsAPI();
    }

    /**
     * Events
     */
    private void buildEventsAPI() {


        // Only the parameter list is declared here. Creating the event is left to whatever answers
        // the CREATE_CAPTURE_EVENT notification.
        APIBuilder.APIMethod createEvent = _group.method(
                "createEvent",
                "scheduler/create",
                "Schedule a capture"
        ).
                param(
                        "string", "presentationTitle",
                        "the title of the presentation"
                ).
                param(
                        "string", "template",
                        "the id or name of the template to use"
                ).
                param(
                        "string", "speaker",
                        "the id or name of the speaker to use"
                ).
                param(
                        "int", "duration",
                        "the length of the capture, in minutes"
                ).
                param(
                        "int", "startTime",
                        "the time to start the capture, expressed as milliseconds since the Unix epoch"
                ).
                param(
                        "list", "tags",
                        "list of tags"
                );

        // NOTIFICATION: CREATE_CAPTURE_EVENT
        createEvent.handler(new NotificationRequestHandler(
                _facade, "CREATE_CAPTURE_EVENT", createEvent, UserVO.SYSTEM
        ) {
            // A single EventWithTask result becomes the shared map shape; any other result falls
            // back to the default handling.
            @Override
            protected Object prepareReturnValue(final Object $retval) {
                if ($retval instanceof EventWithTask) {
                    return serializeEventForAPI((EventWithTask) $retval);
                }
                return super.prepareReturnValue($retval);
            }
        });

        // Shares the "scheduler/{id}" path with getEvent, which adds verb("get") to tell the two
        // apart.
        APIBuilder.APIMethod updateEvent = _group.method(
                "updateEvent",
                "scheduler/{id}",
                "Update a scheduled capture"

        ).
                param(
                        "string", "id",
                        "the id of the scheduled capture"
                ).
                param(
                        "string", "presentationTitle",
                        "the title of the presentation"
                ).
                param(
                        "string", "template",
                        "the id or name of the template to use"
                ).
                param(
                        "string ", "speaker",
                        "the id or name of the speaker to use"
                ).
                param(
                        "int", "duration",
                        "the length of the capture, in minutes"
                ).
                param(
                        "int", "startTime",
                        "the time to start the capture, expressed as milliseconds since the Unix epoch"
                ).
                param(
                        "list", "tags",
                        "list of tags"
                );

        // NOTIFICATION: UPDATE_CAPTURE_EVENT
        updateEvent.handler(new NotificationRequestHandler(
                _facade, "UPDATE_CAPTURE_EVENT", updateEvent, UserVO.SYSTEM
        ) {
            @Override
            protected Object prepareReturnValue(final Object $retval) {
                if ($retval instanceof EventWithTask) {
                    return serializeEventForAPI((EventWithTask) $retval);
                }
                return super.prepareReturnValue($retval);
            }
        });

        // Bypasses the notification flow and answers directly from the proxy.
        APIBuilder.APIMethod getEvent = _group.method(
                "getEvent",
                "scheduler/{id}",
                "Get information about a scheduled capture. The return value resembles that returned from getEvents but with more details."
        ).
                verb("get").
                param("string", "id", "the id of the scheduled capture");


        getEvent.handler(new HttpHandler() {
            public void handleHttpRequest(final HttpRequest $request, final HttpResponse $response,
                                          final HttpControl $control) throws Exception {

                // The parameters are parsed against the method definition, so "id" is read as
                // declared there.
                String id = getEvent.getParameters($request).getString("id");

                // The task is looked up through the scheduler's task source and cast to
                // CaptureTask, the type that serializeEventForAPI expects.
                final Event event = _proxy.getEvent(id);
                final CaptureTask task = (CaptureTask) _proxy.getScheduler().getTaskSource().getTaskForEvent(event);

                // Both a null lookup and the INVALID sentinel count as "not found". For id "abc"
                // the client gets status 404 and the body {"error":"Event with id [abc] not
                // found"}.
                if (event == null || event == Event.Option.INVALID) {
                    $response.header("Content-Type", "application/json").status(404)
                            .content(_json.stringify(ImmutableMap.of("error", "Event with id [" + id + "] not found")).getOrRethrow())
                            .end();
                } else {

                    // The event and its task are wrapped again so the single-event reply has the
                    // same map layout as the list methods.
                    $response.header("Content-Type", "application/json")
                            .content(_json.stringify(serializeEventForAPI(new EventWithTask(event, task))).getVal())
                            .end();
                }
            }
        });

        // Its parameters are passed to handle() as arguments, not read from the request.
        _group.method("getEvents",
                "scheduler",
                "Get a set of scheduled captures matching certain criteria"
        ).
                verb("get").
                param(
                        "string", "speaker",
                        "name or ID of speaker to filter (currently unused)"
                ).
                param(
                        "string", "range",
                        "optionally specify a range using words. Allowable values: yesterday, today, tomorrow, [last|this|next] [week|month|year]"
                ).
                param(
                        "int", "rangeStart",
                        "if not using the range parameter, lower bound of date range, expressed as milliseconds since the Unix epoch",
                        0
                ).
                param(
                        "int", "rangeEnd",
                        "if not using the range parameter, upper bound of date range, expressed as milliseconds since the Unix epoch",
                        0
                ).handler(new APIBuilder.Handler() {

            // The four arguments line up with the declared speaker, range, rangeStart and
            // rangeEnd. The two bounds default to 0 when they are not supplied.
            public List handle(String $speaker, String $range, long $rangeStart, long $rangeEnd) {

                // The proxy is fetched from the facade by name here, not taken from the _proxy
                // field.
                SchedulerProxy schedulerProxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);

                // A word range takes priority over numeric bounds. With range "today" the numbers
                // are ignored. With range absent and no bounds, DateRange(0, 0) is used.
                DateRange range = $range != null ?
                        DateRange.fromString($range) :
                        new DateRange($rangeStart, $rangeEnd);

                // Each event in the range comes back paired with its task, then goes through the
                // shared serializer.
                List<Map<Object, Object>> retval = schedulerProxy.getScheduler()
                        .getEventsWithAssociatedTasks(range.getFromDate(), range.getToDate())
                        .stream()
                        .map((eventWithTask) -> {
                            return serializeEventForAPI(eventWithTask);
                        }).collect(Collectors.toList());

                return retval;
            }
        });

        // Version 1.1 method, with its own path under scheduler/events.
        APIBuilder.APIMethod deleteEvent = _group.method("deleteEvent",
                "scheduler/events/{id}",
                "Delete the event at the given id.",
                "1.1"
        ).
                verb("delete").
                param("string", "id", "the id of the scheduled capture");

        // NOTIFICATION: DELETE_CAPTURE_EVENT
        deleteEvent.handler(new NotificationRequestHandler(
                _facade, "DELETE_CAPTURE_EVENT", deleteEvent, UserVO.SYSTEM
        ) {
            // Serialized only if the notification returns an EventWithTask, for example the
            // deleted event.
            @Override
            protected Object prepareReturnValue(final Object $retval) {
                if ($retval instanceof EventWithTask) {
                    return serializeEventForAPI((EventWithTask) $retval);
                }
                return super.prepareReturnValue($retval);
            }
        });
    }

    /**
     * Groups
     */
    private void buildEventGroupsAPI() {


        // Registered with no version under scheduler/createGroup. The 1.1 createEventGroup below
        // declares the same parameters under scheduler/groups and sends the same notification.
        APIBuilder.APIMethod createEventGroupOld = _group.method(
                "createEventGroup",
                "scheduler/createGroup",
                "Schedule a group of captures"
        ).
                param(
                        "string", "presentationTitle",
                        "the title of the presentation"
                ).
                param(
                        "string", "template",
                        "the id or name of the template to use"
                ).
                param(
                        "string", "speaker",
                        "the id or name of the speaker to use"
                ).
                param(
                        "int", "duration",
                        "the length of the capture, in minutes"
                ).
                param(
                        "int", "startTime",
                        "the time to start the capture, expressed as milliseconds since the Unix epoch"
                ).
                param(
                        "int", "recurrenceEnd",
                        "the date at which to stop scheduling, expressed as milliseconds since the Unix epoch"
                ).
                param(
                        "string", "days",
                        "a list of days (0-6, Monday-Sunday) as a comma-separated string"
                ).
                param(
                        "list", "tags",
                        "list of tags"
                );

        // NOTIFICATION CREATE_CAPTURE_EVENT_GROUP
        createEventGroupOld.handler(new NotificationRequestHandler(
                _facade, "CREATE_CAPTURE_EVENT_GROUP", createEventGroupOld, UserVO.SYSTEM
        ) {
            // A group creation yields a list. Every element must be an EventWithTask, or the cast
            // inside the map throws ClassCastException.
            @Override
            protected Object prepareReturnValue(final Object $retval) {
                if ($retval instanceof List) {
                    return ((List) $retval).stream()
                            .map((eventWithTask) -> serializeEventForAPI((EventWithTask) eventWithTask))
                            .collect(Collectors.toList());
                }
                return super.prepareReturnValue($retval);
            }
        });


        // 1.1
        APIBuilder.APIMethod createEventGroup = _group.method(
                "createEventGroup",
                "scheduler/groups",
                "Schedule a group of captures",
                "1.1"
        ).
                param(
                        "string", "presentationTitle",
                        "the title of the presentation"
                ).
                param(
                        "string", "template",
                        "the id or name of the template to use"
                ).
                param(
                        "string", "speaker",
                        "the id or name of the speaker to use"
                ).
                param(
                        "int", "duration",
                        "the length of the capture, in minutes"
                ).
                param(
                        "int", "startTime",
                        "the time to start the capture, expressed as milliseconds since the Unix epoch"
                ).
                param(
                        "int", "recurrenceEnd",
                        "the date at which to stop scheduling, expressed as milliseconds since the Unix epoch"
                ).
                param(
                        "string", "days",
                        "a list of days (0-6, Monday-Sunday) as a comma-separated string"
                ).
                param(
                        "list", "tags",
                        "list of tags"
                );
        // NOTIFICATION CREATE_CAPTURE_EVENT_GROUP
        createEventGroup.handler(new NotificationRequestHandler(
                _facade, "CREATE_CAPTURE_EVENT_GROUP", createEventGroup, UserVO.SYSTEM
        ) {
            // Same conversion as the unversioned createEventGroup: each list element is cast to
            // EventWithTask and serialized.
            @Override
            protected Object prepareReturnValue(final Object $retval) {
                if ($retval instanceof List) {
                    return ((List) $retval).stream()
                            .map((eventWithTask) -> serializeEventForAPI((EventWithTask) eventWithTask))
                            .collect(Collectors.toList());
                }
                return super.prepareReturnValue($retval);
            }
        });


        // 1.1
        APIBuilder.APIMethod updateEventGroup = _group.method(
                "updateEventGroup",
                "scheduler/groups/{id}",
                "Update a group of captures",
                "1.1"
        ).
                param(
                        "string", "id",
                        "the id of the event group"
                ).
                param(
                        "string", "presentationTitle",
                        "the title of the presentation"
                ).
                param(
                        "string", "template",
                        "the id or name of the template to use"
                ).
                param(
                        "string", "speaker",
                        "the id or name of the speaker to use"
                ).
                param(
                        "int", "duration",
                        "the length of the capture, in minutes"
                ).
                param(
                        "int", "startTime",
                        "the time to start the capture, expressed as milliseconds since the Unix epoch"
                ).
                param(
                        "int", "recurrenceEnd",
                        "the date at which to stop scheduling, expressed as milliseconds since the Unix epoch"
                ).
                param(
                        "string", "days",
                        "a list of days (0-6, Monday-Sunday) as a comma-separated string"
                ).
                param(
                        "list", "tags",
                        "list of tags"
                );

        // NOTIFICATION: UPDATE_CAPTURE_EVENT_GROUP
        updateEventGroup.handler(new NotificationRequestHandler(
                _facade, "UPDATE_CAPTURE_EVENT_GROUP", updateEventGroup, UserVO.SYSTEM
        ) {
            // Routes the list through serializeEventsForAPI. The unchecked cast means a wrong
            // element type only fails when an element is read.
            @Override
            protected Object prepareReturnValue(final Object $retval) {
                if ($retval instanceof List) {
                    return serializeEventsForAPI((List<EventWithTask>) $retval);
                }
                return super.prepareReturnValue($retval);
            }
        });

        // 1.1
        _group.method(
                "getEventGroup",
                "scheduler/groups/{id}",
                "Get information about a group",
                "1.1"
        ).verb("get").param("string", "id", "id of group").handler(new APIBuilder.Handler() {
            // Returns the EventGroup object itself, not a serialized map, so its output shape
            // depends on how the builder renders that type.
            public EventGroup handle(final String $id) {
                // orNull makes a missing group id produce a null result instead of an exception.
                return _proxy.getEventGroupByID($id).orNull();
            }
        });

        // 1.1
        _group.method("getEventsForGroup",
                "scheduler/groups/{id}/events",
                "Get a set of scheduled captures in the specified event group.",
                "1.1"
        ).verb("get").param("string", "id", "id of group").handler(new APIBuilder.Handler() {
            // The proxy returns the group's events already paired with their tasks, ready for the
            // shared serializer.
            public List handle(final String $id) {
                return serializeEventsForAPI(_proxy.getAllEventsInGroupWithAssociatedTasks($id));
            }
        });

        // 1.1
        APIBuilder.APIMethod deleteGroup = _group.method("deleteEventGroup",
                "scheduler/groups/{id}",
                "Delete group of captures, and all events it contains",
                "1.1"
        ).verb("delete").param("string", "id", "id of group");

        // NOTIFICATION: DELETE_CAPTURE_EVENT_GROUP
        deleteGroup.handler(new NotificationRequestHandler(
                _facade, "DELETE_CAPTURE_EVENT_GROUP", deleteGroup, UserVO.SYSTEM
        ) {
            // Deleting a group may return an EventWithTask. Other return values, such as a list,
            // use the default handling.
            @Override
            protected Object prepareReturnValue(final Object $retval) {
                if ($retval instanceof EventWithTask) {
                    return serializeEventForAPI((EventWithTask) $retval);
                }
                return super.prepareReturnValue($retval);
            }
        });
    }

    /**
     * Keeps the input iteration order, so the output list matches the proxy's ordering.
     */
    private static List<Map<Object, Object>> serializeEventsForAPI(Collection<EventWithTask> $events) {
        return $events.stream().map(SchedulerAPI::serializeEventForAPI).collect(Collectors.toList());
    }

    /**
     * Builds one event's API representation in three layers: core event fields, then the task's
     * details if there is one, then external-source details.
     */
    private static Map<Object, Object> serializeEventForAPI(EventWithTask $eventWithTask) {
        Event event = $eventWithTask.getEvent();
        CaptureTask task = (CaptureTask) $eventWithTask.getTask();
        // A LinkedHashMap keeps keys in insertion order, so the JSON lists the core fields first.
        // When a later put reuses a key, it replaces the value but keeps the key's original
        // position.
        Map<Object, Object> retval = Maps.newLinkedHashMap();
        retval.put("id", event.getID());
        // Start and stop times are sent as epoch milliseconds through Date.getTime, matching the
        // startTime input parameters.
        retval.put("startTime", event.getStartTime().getTime());
        retval.put("stopTime", event.getStopTime().getTime());
        retval.put("title", event.getTitle());
        retval.put("groupID", event.getGroupID());
        retval.put("editable", event.isEditable());
        retval.put("sourceID", event.getSourceID());
        retval.put("owner", event.getOwner());

        // An event with no task still serializes, only with the event fields, plus the external
        // fields if it is an ExternalEvent.
        if (task != null) {
            retval.put("template", task.getTemplateID());
            retval.put("speaker", task.getSpeakerID());

            // Every remaining task field is copied through DataStructure. If a task field shares a
            // name with a core key, such as "title", the task value overwrites the event's.
            DataStructure struct = DataStructure.create(task);
            for (String fieldName : struct.keys()) {
                // The skip list is checked by exact, case-sensitive name, so "ID" is skipped but a
                // field named "id" would not be.
                if (SKIP_FIELD_NAMES.contains(fieldName)) {
                    continue;
                }
                // unwrap() yields the raw field value rather than the DataStructure wrapper.
                retval.put(fieldName, struct.get(fieldName).unwrap());
            }
        }

        // Only events from an external source carry a URL and source name, so only they get these
        // two keys.
        if (event instanceof ExternalEvent) {
            ExternalEvent externalEvent = (ExternalEvent) event;
            retval.put("externalEventURL", externalEvent.getExternalEventURL());
            retval.put("sourceName", externalEvent.getSourceName());
        }

        // The map is new on each call and the caller owns it.
        return retval;
    }


}
