/*
 * Starts a fresh AgentHost for each test, with an empty temporary data directory and templates t1
 * and t2, and drives the scheduler through its HTTP API on a loopback port. send issues a raw
 * request, call also requires status 200 and decodes the JSON, service posts arguments to
 * services/<name>, create posts an event and returns its id, and await polls an event until a task
 * field is set. The tests cover CRUD through the v1 and v2 routes for events and groups, calendar
 * parse and export, the services, a real capture's timing and early start, restart postponement
 * and template deletion vetoes. Events are placed relative to NEXT_WEEK so that they lie in the
 * future.
 */
package com.obmevan.agents.hardware.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.agents.configuration_module.AgentHost;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;
import com.obmevan.agents.configuration_module.model.vos.capture.TemplateGraph;
import com.obmevan.agents.configuration_module.model.vos.events.internal.DeleteLectureTemplateRequestEvent;
import com.obmevan.agents.configuration_module.model.vos.events.internal.ImminentRestartEvent;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in in the stand-in host as started from the README, driven by an HTTP client on loopback.
 */
class AgentHostTest {

	/**
	 * One hour and one day in milliseconds.
	 */
	private static final long HOUR = 3600000;
	private static final long DAY = 24 * HOUR;
	/**
	 * The current time cut to the whole minute and moved seven days ahead. For example,
	 * 10:15:42.500 becomes 10:15:00.000 one week later. It is fixed once at class load and shared
	 * by all tests.
	 */
	private static final long NEXT_WEEK = (System.currentTimeMillis() / 60000 + 7 * 24 * 60) * 60000;
	/**
	 * A Jackson 1 mapper: it encodes request bodies and decodes responses into plain maps, lists
	 * and numbers.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	/**
	 * JUnit creates a new directory for each test, so each host starts with no stored events.
	 */
	@TempDir
	Path _data;
	private AgentHost _host;
	private String _api;

	@BeforeEach
	void start() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed again before the host
		// starts, so the host can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		// Template IDs t1 and t2, named Lecture and Seminar. The restart test relies on t2 being
		// named Seminar.
		_host = AgentHost.start("--api-port=" + port, "--data=" + _data, "--templates=t1:Lecture,t2:Seminar");
		_api = "http://127.0.0.1:" + port + "/api/";
	}

	@AfterEach
	void stop() {
		// Closes the host after each test, so the next test starts a new one with a new port and
		// directory.
		_host.close();
	}

	private HttpResponse<String> send(String $method, String $path, Object $body) throws Exception {
		// A null body sends no body at all; anything else is sent as its JSON encoding.
		HttpRequest.BodyPublisher body = $body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString($body));
		return CLIENT.send(HttpRequest.newBuilder(URI.create(_api + $path)).method($method, body).build(), HttpResponse.BodyHandlers.ofString());
	}

	@SuppressWarnings("unchecked")
	private <T> T call(String $method, String $path, Object $body) throws Exception {
		HttpResponse<String> response = send($method, $path, $body);
		// On a status other than 200, the response body becomes the failure message, so the
		// server's error is shown.
		assertEquals(200, response.statusCode(), response.body());
		// Decoded as Object: JSON objects become Maps, arrays become Lists, and JSON null becomes
		// null. The unchecked cast to T only fails where the caller uses the value.
		return (T) MAPPER.readValue(response.body(), Object.class);
	}

	private <T> T service(String $name, Object... $keysAndValues) throws Exception {
		Map<String, Object> arguments = new HashMap<>();
		// Arguments come in key, value pairs; an odd count throws an
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < $keysAndValues.length; i += 2) arguments.put((String) $keysAndValues[i], $keysAndValues[i + 1]);
		return call("POST", "services/" + $name, arguments);
	}

	private static Map<String, Object> event(String $title, long $start, Object... $more) {
		// Default fields for the create routes: template t1 and a duration of 60 minutes. The
		// pairs in $more override them, for example "duration", 0.05 for three seconds. The map is
		// copied into a HashMap so callers can remove keys from it.
		Map<String, Object> event = new HashMap<>(ImmutableMap.of("presentationTitle", $title, "template", "t1", "startTime", $start, "duration", 60));
		for (int i = 0; i < $more.length; i += 2) event.put((String) $more[i], $more[i + 1]);
		return event;
	}

	private String create(String $title, long $start, Object... $more) throws Exception {
		return (String) this.<Map<String, Object>>call("POST", "v2/scheduler/events", event($title, $start, $more)).get("id");
	}

	private static List<Object> values(List<Map<String, Object>> $events, String $key) {
		return $events.stream().map(event -> event.get($key)).collect(Collectors.toList());
	}

	/**
	 * Jackson decodes small numbers as Integer and large ones as Long, so values are compared as
	 * long.
	 */
	private static long number(Object $value) {
		return ((Number) $value).longValue();
	}

	/** Reads the event until the task field is set, for up to 10 s. */
	private Map<String, Object> await(String $id, String $field) throws Exception {
		// Up to 100 reads, 100 ms apart. The field counts as set when it is neither null nor
		// false, so "started": false keeps the loop waiting, while an error string or true ends
		// it.
		for (int i = 0; i < 100; i++) {
			Map<String, Object> event = call("GET", "v2/scheduler/events/" + $id, null);
			if (event.get($field) != null && !Boolean.FALSE.equals(event.get($field))) return event;
			Thread.sleep(100);
		}
		throw new AssertionError("Task of event " + $id + " never had " + $field);
	}

	@Test
	void eventsAreCreatedReadUpdatedListedAndDeletedThroughBothVersions() throws Exception {
		String algebra = create("Algebra", NEXT_WEEK, "tags", Arrays.asList("math"));
		// Updates are partial: this one changes the title and the duration (30 minutes), and the
		// next changes only the tags, keeping both. So the stop time is NEXT_WEEK + 30 minutes.
		call("POST", "v2/scheduler/events/" + algebra, ImmutableMap.of("presentationTitle", "Algebra II", "duration", 30));
		call("POST", "v2/scheduler/events/" + algebra, ImmutableMap.of("tags", Arrays.asList("algebra")));
		Map<String, Object> read = call("GET", "v2/scheduler/events/" + algebra, null);
		assertEquals("Algebra II", read.get("title"));
		assertEquals(NEXT_WEEK + HOUR / 2, number(read.get("stopTime")));
		assertEquals("t1", read.get("template"));

		// The v1 create route answers with the event as well, including its "id".
		Map<String, Object> created = call("POST", "v1/scheduler/create", event("Geometry", NEXT_WEEK + 2 * HOUR));
		String geometry = (String) created.get("id");
		call("POST", "v1/scheduler/" + geometry, ImmutableMap.of("presentationTitle", "Geometry II", "duration", 90));
		assertEquals("Geometry II", this.<Map<String, Object>>call("GET", "v1/scheduler/" + geometry, null).get("title"));

		// range also accepts named ranges such as "next week" and "yesterday".
		assertTrue(values(call("GET", "v2/scheduler/events?range=next%20week", null), "id").contains(algebra));
		assertTrue(this.<List<?>>call("GET", "v1/scheduler?range=yesterday", null).isEmpty());
		// The window runs from +1 h to +5 h. Algebra (0 to 30 minutes) ends before it starts, and
		// Geometry (+2 h for 90 minutes) lies inside it, so only Geometry II is listed.
		String window = "?rangeStart=" + (NEXT_WEEK + HOUR) + "&rangeEnd=" + (NEXT_WEEK + 5 * HOUR);
		assertEquals(Arrays.asList("Geometry II"), values(call("GET", "v1/scheduler" + window, null), "title"));
		assertEquals(Arrays.asList("Geometry II"), values(call("GET", "v2/scheduler/events" + window, null), "title"));

		Map<String, Object> untitled = event("Untitled", NEXT_WEEK + DAY);
		untitled.remove("presentationTitle");
		HttpResponse<String> refused = send("POST", "v2/scheduler/events", untitled);
		// A missing title is refused with 400 and a message naming the missing parameter; send is
		// used because call would reject the status.
		assertEquals(400, refused.statusCode());
		assertTrue(refused.body().contains("missing parameters: [presentationTitle]"), refused.body());

		// With recurrenceEnd and days, one create call makes a recurring event, and its id can be
		// deleted like any other.
		String statistics = create("Statistics", NEXT_WEEK + 6 * HOUR, "recurrenceEnd", NEXT_WEEK + DAY, "days", "0,1,2,3,4,5,6");
		assertEquals("Statistics", this.<Map<String, Object>>call("DELETE", "v2/scheduler/events/" + statistics, null).get("title"));
		assertEquals("Algebra II", this.<Map<String, Object>>call("DELETE", "v2/scheduler/events/" + algebra, null).get("title"));
		// The v1 delete route lives under v1/scheduler/events/, unlike the v1 read route.
		assertEquals("Geometry II", this.<Map<String, Object>>call("DELETE", "v1/scheduler/events/" + geometry, null).get("title"));
		assertEquals(404, send("GET", "v1/scheduler/" + algebra, null).statusCode());
		// The range from time 0 covers every event made in this test, so the empty list shows that
		// the deletes left none.
		assertTrue(this.<List<?>>call("GET", "v2/scheduler/events?rangeStart=0&rangeEnd=" + (NEXT_WEEK + 7 * DAY), null).isEmpty());
	}

	@Test
	void eventGroupsAreCreatedReadUpdatedListedAndDeletedThroughBothVersions() throws Exception {
		// Each row gives a creation route and the version prefix used for the group routes, so
		// groups are made through v1 createGroup, v1 groups and v2 groups.
		String[][] routes = { { "v1/scheduler/createGroup", "v1" }, { "v1/scheduler/groups", "v1" }, { "v2/scheduler/groups", "v2" } };
		for (int i = 0; i < routes.length; i++) {
			long start = NEXT_WEEK + i * 4 * HOUR;
			String groups = routes[i][1] + "/scheduler/groups/";
			// A recurrence end of start + 2 days + 1 hour, with all seven weekdays, gives three
			// daily events at start, start + 1 day and start + 2 days.
			List<Map<String, Object>> created = call("POST", routes[i][0], event("Daily " + i, start, "recurrenceEnd", start + 2 * DAY + HOUR, "days", "0,1,2,3,4,5,6"));
			assertEquals(Arrays.asList(start, start + DAY, start + 2 * DAY), values(created, "startTime").stream().map(AgentHostTest::number).collect(Collectors.toList()));
			// Every event of a group carries the group's ID as "groupID".
			String id = (String) created.get(0).get("groupID");
			Map<String, Object> group = call("GET", groups + id, null);
			assertEquals("Daily " + i, group.get("title"));
			// The days string "0,...,6" is read back as a list of numbers.
			assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6), group.get("days"));

			// The update moves the end to start + 1 day and sets 30 minutes, so the group is
			// rebuilt as two events, each half an hour long.
			Map<String, Object> update = event("Weekly " + i, start, "recurrenceEnd", start + DAY, "days", "0,1,2,3,4,5,6", "duration", 30);
			assertEquals(2, this.<List<?>>call("POST", groups + id, update).size());
			List<Map<String, Object>> events = call("GET", groups + id + "/events", null);
			assertEquals(Arrays.asList("Weekly " + i, "Weekly " + i), values(events, "title"));
			assertEquals(HOUR / 2, number(events.get(1).get("stopTime")) - number(events.get(1).get("startTime")));

			// Deleting answers with the removed events. The group then reads as JSON null with
			// status 200, not 404.
			assertEquals(2, this.<List<?>>call("DELETE", groups + id, null).size());
			assertNull(call("GET", groups + id, null));
			assertTrue(this.<List<?>>call("GET", groups + id + "/events", null).isEmpty());
		}
	}

	@Test
	void calendarsAreParsedAndExportedByRoutesAndServices(@TempDir Path $files) throws Exception {
		create("Algebra", NEXT_WEEK);
		String export = "v2/scheduler/calendar/export/ical?range=next%20week";
		String calendar = send("GET", export, null).body();
		assertTrue(calendar.contains("SUMMARY:Algebra"), calendar);
		// That window ends at half of NEXT_WEEK's epoch time, long before now, so the export has
		// no VEVENT.
		assertFalse(send("GET", "v2/scheduler/calendar/export/ical?rangeStart=0&rangeEnd=" + NEXT_WEEK / 2, null).body().contains("VEVENT"));

		// The parse route only reads the calendar: the template comes back from the task property,
		// and no id is set.
		List<Map<String, Object>> parsed = call("POST", "v2/scheduler/calendar/parse", ImmutableMap.of("calendarData", calendar));
		assertEquals("t1", Iterables.getOnlyElement(parsed).get("template"));
		assertNull(parsed.get(0).get("id"));

		Path file = Files.writeString($files.resolve("schedule.ics"), calendar);
		// parseCalendarFile takes a local file path or a URL; here the URL is this host's own
		// export route.
		for (Object source : Arrays.asList(file.toString(), _api + export)) {
			// The service answers with a list of {event, task} maps, not with flat events like the
			// routes.
			List<Map<String, Map<String, Object>>> events = service("parseCalendarFile", "calendarFile", source);
			assertEquals("Algebra", Iterables.getOnlyElement(events).get("event").get("title"));
		}
		assertEquals(1, this.<List<?>>service("parseCalendarData", "calendarData", calendar).size());

		assertTrue(this.<String>service("exportToIcal").contains("SUMMARY:Algebra"));
		assertFalse(this.<String>service("exportToIcal", "range", "yesterday").contains("VEVENT"));
		// A window only 1 ms wide at NEXT_WEEK still includes Algebra, which starts exactly then.
		assertTrue(this.<String>service("exportToIcal", "from", NEXT_WEEK, "to", NEXT_WEEK + 1).contains("SUMMARY:Algebra"));
	}

	@Test
	void theServicesAnswer() throws Exception {
		Map<String, Object> settings = ImmutableMap.of("event-source", "local", "event-source-config", ImmutableMap.of("refresh", 5));
		// settings.set answers with the stored settings, and settings.get returns them unchanged.
		assertEquals(settings, service("settings.set", "settings", settings));
		assertEquals(settings, service("settings.get"));
		assertEquals(true, service("isWritable"));
		assertEquals(true, service("configureEventSource", "name", "local", "config", ImmutableMap.of()));

		// An imported event gives its stop time explicitly, and its task names template t2
		// directly.
		service("scheduleEvents", "events", Arrays.asList(ImmutableMap.of("event", ImmutableMap.of("title", "Imported", "startTime", NEXT_WEEK, "stopTime", NEXT_WEEK + HOUR),
				"task", ImmutableMap.of("templateID", "t2"))));
		// getOnlyElement fails unless the import is the only event before NEXT_WEEK + 1 day.
		Map<String, Object> imported = Iterables.getOnlyElement(call("GET", "v2/scheduler/events?rangeStart=0&rangeEnd=" + (NEXT_WEEK + DAY), null));
		assertEquals(Arrays.asList("Imported", "t2"), Arrays.asList(imported.get("title"), imported.get("template")));

		long holiday = NEXT_WEEK + 30 * DAY;
		service("addExclusion", "label", "Holiday", "startDate", holiday, "endDate", holiday + DAY);
		// The recurrence is an iCalendar RRULE string; the weekly rule with COUNT=3 gives three
		// occurrences.
		service("addExclusion", "label", "Sundays", "startDate", holiday, "endDate", holiday, "recurrence", "FREQ=WEEKLY;COUNT=3");
		List<Map<String, Object>> exclusions = service("getExclusions");
		// Sorted, because the order of getExclusions is not relied on.
		assertEquals(Arrays.asList("Holiday", "Sundays"), values(exclusions, "label").stream().sorted().collect(Collectors.toList()));
		Map<String, Object> recurring = exclusions.stream().filter(exclusion -> exclusion.containsKey("recurrence")).findFirst().get();
		service("updateExclusion", "id", recurring.get("id"), "label", "Mondays", "startDate", holiday, "endDate", holiday, "recurrence", "FREQ=WEEKLY;COUNT=2");
		// The other exclusion is found by reference among the maps of the same list.
		service("removeExclusion", "id", exclusions.stream().filter(exclusion -> exclusion != recurring).findFirst().get().get("id"));
		Map<String, Object> left = Iterables.getOnlyElement(service("getExclusions"));
		// The update keeps the exclusion's id and changes its label.
		assertEquals(Arrays.asList(recurring.get("id"), "Mondays"), Arrays.asList(left.get("id"), left.get("label")));

		// The speaker routes answer with an empty list, and with JSON null to create, update and
		// delete, even for a speaker that was never created.
		assertEquals(Arrays.asList(), call("GET", "v1/speakers", null));
		assertNull(call("POST", "v1/speakers", ImmutableMap.of("name", "Ada", "email", "ada@example.org", "bio", "")));
		assertNull(call("POST", "v1/speakers/3", ImmutableMap.of("name", "Ada")));
		assertNull(call("DELETE", "v1/speakers/3", null));
	}

	@Test
	void aScheduledEventIsCapturedFromItsStartToItsStopAndOneStartsEarly() throws Exception {
		// The start is 1.5 s ahead, and a duration of 0.05 minutes is 3 s, so the stop is start +
		// 3000, as the scheduledEnd metadata shows.
		long start = System.currentTimeMillis() + 1500;
		String id = create("Now", start, "duration", 0.05, "metadata", ImmutableMap.of("room", "A1"));
		Map<String, Object> captured = await(id, "completed");
		assertEquals(true, captured.get("started"));
		CaptureStateProxy state = (CaptureStateProxy) _host.getFacade().retrieveProxy(CaptureStateProxy.NAME);
		// Exactly one capture session exists at this point: the one for "Now".
		AgentHost.Session session = (AgentHost.Session) Iterables.getOnlyElement(state.getCaptureState().getSessionStates()).getSession();
		assertTrue(session.isStopped());
		CaptureRequest request = session.getRequest();
		assertEquals("Now", request.getTitle());
		// The capture's metadata is the event's own "room" plus the scheduled flag, the event id
		// and the scheduled end.
		assertEquals(ImmutableMap.of("room", "A1", "scheduled", true, "scheduledID", id, "scheduledEnd", start + 3000), request.getMetadata());
		assertNotNull(captured.get("mediaPackageID"));

		// The command checks templates, imported tasks do not: the host fails a capture with an unknown one.
		long ghost = System.currentTimeMillis() + 1000;
		// "gone" is neither t1 nor t2. This import goes through the service, not the create route.
		service("scheduleEvents", "events", Arrays.asList(ImmutableMap.of("event", ImmutableMap.of("title", "Ghost", "startTime", ghost, "stopTime", ghost + 1000),
				"task", ImmutableMap.of("templateID", "gone"))));
		// A window of ±1 ms around the ghost's start selects just that event.
		String ghostID = (String) Iterables.getOnlyElement(this.<List<Map<String, Object>>>call("GET", "v2/scheduler/events?rangeStart=" + (ghost - 1) + "&rangeEnd=" + (ghost + 1), null)).get("id");
		Map<String, Object> failed = await(ghostID, "errorMessage");
		// The failed start leaves an error message and "started" false.
		assertEquals(Arrays.asList("Unknown lecture template [gone]", false), Arrays.asList(failed.get("errorMessage"), failed.get("started")));

		String later = create("Later", NEXT_WEEK);
		// A Map body, so the command runs as the system user; "Later" is a week away and starts
		// only because of this notification.
		_host.getFacade().sendNotification("EARLY_START_SCHEDULED_CAPTURE", ImmutableMap.of("id", later));
		assertNotNull(await(later, "started").get("mediaPackageID"));
		// Two sessions: one for "Now" and one for "Later". The ghost's failed start added none.
		assertEquals(2, state.getCaptureState().getSessionStates().size());
	}

	@Test
	void aRestartWaitsForANearCaptureAndAUsedTemplateIsKept() throws Exception {
		create("Far", NEXT_WEEK);
		ImminentRestartEvent idle = new ImminentRestartEvent();
		_host.getFacade().sendNotification("EMIT_EVENT", idle);
		// An event a week away does not postpone the restart.
		assertFalse(idle.isPostponed());
		create("Soon", System.currentTimeMillis() + 10 * 60000, "template", "t2");
		ImminentRestartEvent near = new ImminentRestartEvent();
		_host.getFacade().sendNotification("EMIT_EVENT", near);
		// An event ten minutes away does postpone it.
		assertTrue(near.isPostponed());

		DeleteLectureTemplateRequestEvent used = new DeleteLectureTemplateRequestEvent(new TemplateGraph("t2", "Seminar"));
		_host.getFacade().sendNotification("EMIT_EVENT", used);
		// The veto reason names both the template and the event that uses it.
		assertEquals("Template \"Seminar\" is already being used by scheduled event \"Soon\"", used.getVetoReason().get());
		DeleteLectureTemplateRequestEvent unused = new DeleteLectureTemplateRequestEvent(new TemplateGraph("t3", "Unused"));
		_host.getFacade().sendNotification("EMIT_EVENT", unused);
		// t3 is used by no event, so its deletion is not vetoed.
		assertFalse(unused.getVetoReason().isPresent());
	}
}
