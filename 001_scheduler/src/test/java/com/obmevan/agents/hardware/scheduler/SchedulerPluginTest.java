/*
 * Loads a new AgentHost with template t1 for each test, and registers a REQUEST_START_CAPTURE
 * command that only records each CaptureRequest in _starts. Services are called in-process through
 * callService, so results are Java objects rather than JSON. Commands receive a Request as the
 * notification body; sendNotification runs the command before it returns, so the Request's
 * response or failure can be checked right away. The tests cover an iCalendar export and parse
 * round trip, a calendar without custom properties, and the early-start checks.
 */
package com.obmevan.agents.hardware.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.agents.configuration_module.AgentHost;
import com.obmevan.agents.configuration_module.model.vos.Request;
import com.obmevan.agents.configuration_module.model.vos.UserVO;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;
import com.obmevan.agents.hardware.scheduler.formats.Format;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTask;
import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.vos.EventWithTask;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The plug-in loaded by the stand-in host, called through its commands and services; capture requests are only
 * collected.
 */
class SchedulerPluginTest {

	/**
	 * The current time cut to the whole minute and moved seven days ahead.
	 */
	private static final long NEXT_WEEK = (System.currentTimeMillis() / 60000 + 7 * 24 * 60) * 60000;

	@TempDir
	Path _data;
	private AgentHost _host;
	/**
	 * A copy-on-write list, so the registered command can add to it while the test reads it,
	 * without locking.
	 */
	private final List<CaptureRequest> _starts = Lists.newCopyOnWriteArrayList();

	@BeforeEach
	void load() throws Exception {
		// Port 0 lets the host take any free port; these tests do not use HTTP.
		_host = AgentHost.start("--api-port=0", "--data=" + _data, "--templates=t1:Lecture");
		_host.getFacade().registerCommand("REQUEST_START_CAPTURE", new SimpleCommand() {
			@Override
			public void execute(INotification $note) {
				_starts.add((CaptureRequest) $note.getBody());
			}
		});
	}

	@AfterEach
	void unload() {
		_host.close();
	}

	@SuppressWarnings("unchecked")
	private <T> T service(String $name, Object... $keysAndValues) throws Exception {
		Map<String, Object> arguments = new HashMap<>();
		for (int i = 0; i < $keysAndValues.length; i += 2) arguments.put((String) $keysAndValues[i], $keysAndValues[i + 1]);
		// Calls the service directly, with no HTTP and no JSON, so the result keeps its Java
		// types, such as EventWithTask.
		return (T) _host.callService($name, arguments);
	}

	private Request send(String $note, Map<String, Object> $parameters) {
		// The Request belongs to the system user; the caller reads it after the notification for
		// the response or failure.
		Request request = new Request(UserVO.SYSTEM, new Parameters($parameters));
		_host.getFacade().sendNotification($note, request);
		return request;
	}

	private Event create(String $title, long $start) {
		// Sets every field the iCalendar task property carries, including a two-word tag, a title
		// pattern and publishTOC false, so that the round trip can check them.
		Map<String, Object> parameters = ImmutableMap.<String, Object>builder().put("presentationTitle", $title).put("template", "t1")
				.put("startTime", $start).put("duration", 90).put("tags", Arrays.asList("math", "first year"))
				.put("metadata", ImmutableMap.of("room", "A1")).put("titlePattern", "${title} live").put("publishTOC", false).build();
		Request request = send("CREATE_CAPTURE_EVENT", parameters);
		assertFalse(request.getFailure().isPresent());
		return ((EventWithTask) request.getResponse()).getEvent();
	}

	@Test
	void iCalendarExportThenParseRoundTripsEventsAndTasks() throws Exception {
		create("Algebra", NEXT_WEEK);
		// A comma and a semicolon in the title must survive iCalendar text escaping and
		// unescaping.
		create("Geometry, part 2; proofs", NEXT_WEEK + 2 * 3600000);

		String calendar = service("exportToIcal");
		assertTrue(Format.ICALENDAR.canParse(calendar));
		List<EventWithTask> parsed = service("parseCalendarData", "calendarData", calendar);

		assertEquals(2, parsed.size());
		EventWithTask second = parsed.get(1);
		assertEquals("Geometry, part 2; proofs", second.getEvent().getTitle());
		// Parsing does not schedule, so the event has no ID.
		assertNull(second.getEvent().getID());
		assertEquals(NEXT_WEEK + 2 * 3600000, second.getEvent().getStartTime().getTime());
		// The stop time is the start plus 90 minutes, read back from DTEND.
		assertEquals(NEXT_WEEK + 2 * 3600000 + 90 * 60000, second.getEvent().getStopTime().getTime());
		// The owner comes back from X-CAPTURE-OWNER as "0".
		assertEquals("0", second.getEvent().getOwner());
		CaptureTask task = (CaptureTask) second.getTask();
		assertEquals("t1", task.getTemplateID());
		assertEquals(Arrays.asList("math", "first year"), task.getTags());
		assertEquals("A1", task.getMetadata().get("room"));
		assertEquals("${title} live", task.getTitlePattern());
		assertFalse(task.isPublishingTableOfContents());
		// publishTOC false survives the round trip; the speaker-files flag was never set and reads
		// as true.
		assertTrue(task.isPublishingSpeakerFiles());

		// The window runs from +100 minutes to +3 hours. Algebra (0 to 90 minutes) ends before it,
		// while Geometry (120 to 210 minutes) overlaps it, so one event is exported.
		assertEquals(1, this.<List<?>>service("parseCalendarData", "calendarData", service("exportToIcal", "from", NEXT_WEEK + 100 * 60000, "to", NEXT_WEEK + 3 * 3600000)).size());
	}

	@Test
	void aCalendarFromElsewhereGivesEventsWithDefaultTasks() throws Exception {
		// A calendar with no custom properties. The second VEVENT has neither an end nor a
		// duration, so parsing leaves it out.
		String calendar = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Elsewhere//EN\r\n"
				+ "BEGIN:VEVENT\r\nUID:1\r\nSUMMARY:Seminar\r\nDTSTART:20300105T090000Z\r\nDURATION:PT1H30M\r\nEND:VEVENT\r\n"
				+ "BEGIN:VEVENT\r\nUID:2\r\nSUMMARY:No end\r\nDTSTART:20300106T090000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
		EventWithTask parsed = Iterables.getOnlyElement(this.<List<EventWithTask>>service("parseCalendarData", "calendarData", calendar));
		assertEquals("Seminar", parsed.getEvent().getTitle());
		// PT1H30M gives 90 minutes, or 5,400,000 ms.
		assertEquals(90 * 60000, parsed.getEvent().getStopTime().getTime() - parsed.getEvent().getStartTime().getTime());
		// With no task property, the task has no template and every publishing flag is true.
		assertNull(((CaptureTask) parsed.getTask()).getTemplateID());
		assertTrue(((CaptureTask) parsed.getTask()).isPublishingTableOfContents());
		// Text that is not a calendar gives an empty list instead of an exception.
		assertTrue(this.<List<?>>service("parseCalendarData", "calendarData", "not a calendar").isEmpty());
	}

	@Test
	void anEarlyStartNeedsAKnownEventAndThePermission() {
		Event event = create("Algebra", NEXT_WEEK);
		assertTrue(send("EARLY_START_SCHEDULED_CAPTURE", ImmutableMap.of("id", "999")).getFailure().get().getMessage().contains("[999] was not found"));
		// With no id, the request fails before any lookup.
		assertTrue(send("EARLY_START_SCHEDULED_CAPTURE", ImmutableMap.of()).getFailure().isPresent());
		// The user here is a lambda that answers false to every permission check.
		Request refused = new Request($permission -> false, new Parameters(ImmutableMap.<String, Object>of("id", event.getID())));
		_host.getFacade().sendNotification("EARLY_START_SCHEDULED_CAPTURE", refused);
		assertTrue(refused.getFailure().isPresent());
		// None of the three requests reached a capture start, so no CaptureRequest was recorded.
		assertTrue(_starts.isEmpty());
	}
}
