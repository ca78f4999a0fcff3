/*
 * Exercises the scheduler proxy end to end through Host. The tests cover persistence of events and
 * tasks across a restart, refusal of overlapping events, recurring event groups, date exclusions,
 * captures that start and stop on time, unscheduling, a failing capture start, and database
 * migrations. Event times are built from a Monday that is one to two weeks ahead, so they lie in
 * the future unless a test schedules near the current time. Tests that restart open a second Host
 * on the same folder to read back what the first one saved.
 */
package com.obmevan.agents.hardware.scheduler.model;

import static com.obmevan.agents.hardware.scheduler.model.Host.event;
import static com.obmevan.agents.hardware.scheduler.model.Host.task;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.agents.configuration_module.model.proxies.ORMProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;
import com.obmevan.agents.hardware.scheduler.model.local.LocalEvent;
import com.obmevan.agents.hardware.scheduler.model.proxies.SchedulerProxy;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTask;
import com.obmevan.agents.hardware.scheduler.model.vos.LectureAssetVO;
import com.obmevan.agents.hardware.scheduler.model.vos.LocalDateExclusion;
import com.obmevan.agents.hardware.scheduler.utils.ICalendarRecurrenceUtils;
import com.obmevan.scheduler.model.Scheduler;
import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.vos.EventWithTask;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchedulerProxyTest {

	/**
	 * TemporalAdjusters.next skips a date that is already Monday, so this falls 8 to 14 days after
	 * today (8 if today is Sunday, 14 if it is Monday); even MONDAY plus 15 days stays in the
	 * future.
	 */
	private static final LocalDate MONDAY = LocalDate.now().plusWeeks(1).with(TemporalAdjusters.next(DayOfWeek.MONDAY));

	/**
	 * JUnit gives each test method a new temporary folder, so database names need to differ only
	 * within one test.
	 */
	@TempDir
	Path _dir;

	private Path database(String $name) {
		return _dir.resolve($name);
	}

	/**
	 * Uses the system time zone, the same zone LocalDateExclusion uses to find an event's day.
	 */
	private static long at(LocalDate $day, int $hour, int $minute) {
		return $day.atTime($hour, $minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/**
	 * Gives the start time in the system zone, for comparison with MONDAY.atTime values.
	 */
	private static LocalDateTime local(Event $event) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli($event.getStartTime().getTime()), ZoneId.systemDefault());
	}

	/**
	 * Sorting makes the assertions independent of the order in which getEvents returns events.
	 */
	private static List<String> titles(SchedulerProxy $proxy) {
		return $proxy.getEvents().stream().map(Event::getTitle).sorted().collect(Collectors.toList());
	}

	/**
	 * Polls every 10 ms and fails after 5 s; it returns the wall-clock time at which the condition
	 * first held, which tests compare with the times they scheduled.
	 */
	private static long await(BooleanSupplier $condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !$condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
		return System.currentTimeMillis();
	}

	@Test
	void scheduledEventsAreReadBackWithTheirTasksAfterARestart() throws Exception {
		CaptureTask task = task("lecture");
		task.setTags(Arrays.asList("math"));
		task.setMetadata(ImmutableMap.of("room", "A1"));
		LectureAssetVO slides = new LectureAssetVO();
		slides.setName("slides");
		slides.setType("LINK");
		slides.setContents("http://localhost/slides");
		task.setAssets(Arrays.asList(slides));
		task.setSpeakerID(42);
		// A copy holds its assets as Elements, and the speaker
		CaptureTask copy = new CaptureTask(task);
		assertEquals(42, copy.getSpeakerID());
		String id;
		// The first host saves both events and is closed; the second, on the same folder, must
		// find them.
		try (Host host = new Host(database("db"), false)) {
			Scheduler.ScheduleResult result = host.proxy.getScheduler().schedule(event("Algebra", at(MONDAY, 10, 0), at(MONDAY, 11, 0)), task);
			assertTrue(result.isSuccessful());
			id = result.getEvent().get().getEvent().getID();
			// Scheduling writes the new event's ID back into the task that goes with it.
			assertEquals(id, task.getEventID());
			host.proxy.getScheduler().schedule(event("Copy", at(MONDAY, 12, 0), at(MONDAY, 13, 0)), copy);
		}
		try (Host host = new Host(database("db"), false)) {
			List<EventWithTask> events = host.proxy.getScheduler().getEventsWithAssociatedTasks();
			assertEquals(2, events.size());
			// The copy was made before scheduling, yet it reads back the same single asset, so
			// copying kept the asset.
			for (EventWithTask read : events) {
				assertEquals("speaker:link-slides", Iterables.getOnlyElement(((CaptureTask) read.getTask()).getAssets()).getID());
			}
			// Reading Algebra from index 0 assumes the events come back with the 10:00 event
			// before the 12:00 copy.
			EventWithTask read = events.get(0);
			assertEquals(id, read.getEvent().getID());
			assertEquals("Algebra", read.getEvent().getTitle());
			assertEquals(at(MONDAY, 11, 0), read.getEvent().getStopTime().getTime());
			CaptureTask readTask = (CaptureTask) read.getTask();
			assertEquals("lecture", readTask.getTemplateID());
			assertEquals(Arrays.asList("math"), readTask.getTags());
			assertEquals("A1", readTask.getMetadata().get("room"));
		}
	}

	@Test
	void anOverlappingEventIsRefusedButAFollowingOrMovedOneIsNot() throws Exception {
		try (Host host = new Host(database("db"), false)) {
			Scheduler scheduler = host.proxy.getScheduler();
			LocalEvent first = event("First", at(MONDAY, 10, 0), at(MONDAY, 11, 0));
			assertTrue(scheduler.schedule(first, task("t")).isSuccessful());

			// 10:30 to 12:00 overlaps First (10:00 to 11:00), so First is the only conflict and
			// nothing is saved.
			LocalEvent overlapping = event("Overlapping", at(MONDAY, 10, 30), at(MONDAY, 12, 0));
			Scheduler.ScheduleResult refused = scheduler.schedule(overlapping, task("t"));
			assertFalse(refused.isSuccessful());
			assertEquals(first.getID(), Iterables.getOnlyElement(refused.getConflicts().get(overlapping)).getID());
			assertEquals(Arrays.asList("First"), titles(host.proxy));

			// This event starts exactly when First stops, which does not count as an overlap.
			assertTrue(scheduler.schedule(event("Following", at(MONDAY, 11, 0), at(MONDAY, 12, 0)), task("t")).isSuccessful());
			// Events of one batch may not overlap each other either, and none of the batch is saved
			assertFalse(scheduler.schedule(new EventWithTask(event("X", at(MONDAY, 14, 0), at(MONDAY, 15, 0)), task("t")),
					new EventWithTask(event("Y", at(MONDAY, 14, 30), at(MONDAY, 15, 30)), task("t"))).isSuccessful());
			assertEquals(Arrays.asList("First", "Following"), titles(host.proxy));
			// Moving within its own time does not conflict with itself
			first.setStartTime(new Date(at(MONDAY, 9, 30)));
			// The moved event (9:30 to 11:00) is checked against the others, but its own stored
			// 10:00 to 11:00 version is not a conflict, and Following starts only at 11:00.
			assertTrue(host.proxy.updateEvent(first, scheduler.getTaskSource().getTaskForEvent(first), false, true).isSuccessful());
			assertEquals(at(MONDAY, 9, 30), host.proxy.getEvent(first.getID()).getStartTime().getTime());
		}
	}

	@Test
	void overlapsAreAllowedForConcurrentCapturesAndNextToAFailedEvent() throws Exception {
		// With concurrency on, two events in the very same hour are both accepted.
		try (Host host = new Host(database("concurrent"), true)) {
			Scheduler scheduler = host.proxy.getScheduler();
			assertTrue(scheduler.schedule(event("A", at(MONDAY, 10, 0), at(MONDAY, 11, 0)), task("t")).isSuccessful());
			assertTrue(scheduler.schedule(event("B", at(MONDAY, 10, 0), at(MONDAY, 11, 0)), task("t")).isSuccessful());
		}
		try (Host host = new Host(database("failed"), false)) {
			Scheduler scheduler = host.proxy.getScheduler();
			CaptureTask failed = task("t");
			scheduler.schedule(event("A", at(MONDAY, 10, 0), at(MONDAY, 11, 0)), failed);
			// The test treats a task with a saved error message as failed; B is then accepted in
			// the same hour even though concurrency is off.
			failed.setErrorMessage("device lost");
			scheduler.getTaskSource().saveTask(failed);
			assertTrue(scheduler.schedule(event("B", at(MONDAY, 10, 0), at(MONDAY, 11, 0)), task("t")).isSuccessful());
		}
	}

	@Test
	void anEventGroupGeneratesItsWeekdaysAndIsUpdatedAndDeleted() throws Exception {
		try (Host host = new Host(database("db"), false)) {
			SchedulerProxy proxy = host.proxy;
			// The group ends at 23:00 on MONDAY plus 13 days, a Sunday, so it covers two weeks.
			Date end = new Date(at(MONDAY.plusDays(13), 23, 0));
			// The days 0 and 2, read back through getDays, give Mondays and Wednesdays here: four
			// occurrences at MONDAY plus 0, 2, 7 and 9 days.
			Scheduler.ScheduleResult created = proxy.createEventGroup(event("Course", at(MONDAY, 10, 0), at(MONDAY, 11, 0)), task("t"), end, 0, 2);
			String group = created.getEvent().get().getEvent().getGroupID();
			assertEquals(Arrays.asList(MONDAY.atTime(10, 0), MONDAY.plusDays(2).atTime(10, 0), MONDAY.plusDays(7).atTime(10, 0), MONDAY.plusDays(9).atTime(10, 0)),
					proxy.getAllEventsInGroup(group).stream().map(SchedulerProxyTest::local).collect(Collectors.toList()));
			assertEquals(4, proxy.getAllEventsInGroupWithAssociatedTasks(group).stream().filter(ewt -> ewt.getTask() != null).count());
			assertArrayEquals(new int[] { 0, 2 }, proxy.getEventGroupByID(group).get().getDays());

			// Updating with day 0 only and a 14:00 to 15:00 event replaces the occurrences: two
			// Mondays remain, both retitled.
			assertTrue(proxy.updateEventGroup(event("Course B", at(MONDAY, 14, 0), at(MONDAY, 15, 0)), task("t"), group, end, 0).isSuccessful());
			List<Event> updated = proxy.getAllEventsInGroup(group);
			assertEquals(Arrays.asList(MONDAY.atTime(14, 0), MONDAY.plusDays(7).atTime(14, 0)), updated.stream().map(SchedulerProxyTest::local).collect(Collectors.toList()));
			assertEquals(Arrays.asList("Course B", "Course B"), updated.stream().map(Event::getTitle).collect(Collectors.toList()));
			// A group whose occurrences were all deleted one by one is updated afresh
			proxy.getScheduler().getEventSource().unschedule(updated);
			assertTrue(proxy.updateEventGroup(event("Course B", at(MONDAY, 14, 0), at(MONDAY, 15, 0)), task("t"), group, end, 0).isSuccessful());
			assertEquals(2, proxy.getAllEventsInGroup(group).size());

			// Deleting the group returns its two occurrences and removes the group itself.
			assertEquals(2, proxy.deleteEventGroup(group).size());
			assertTrue(proxy.getEvents().isEmpty());
			assertFalse(proxy.getEventGroupByID(group).isPresent());
		}
	}

	@Test
	void exclusionsSingleAndWeeklyDropMatchingEventsAndAreKept() throws Exception {
		try (Host host = new Host(database("db"), false)) {
			Scheduler scheduler = host.proxy.getScheduler();
			// Schedules events on Monday, Tuesday, Wednesday and the following Tuesday (day 8).
			for (int day : new int[] { 0, 1, 2, 8 }) {
				scheduler.schedule(event("Day " + day, at(MONDAY.plusDays(day), 10, 0), at(MONDAY.plusDays(day), 11, 0)), task("t"));
			}
			// Adding an exclusion drops events already scheduled on its days: the Monday removes
			// Day 0, then the weekly Tuesday rule removes Day 1 and Day 8.
			host.proxy.addExclusion(new LocalDateExclusion("Holiday", MONDAY, MONDAY));
			assertEquals(Arrays.asList("Day 1", "Day 2", "Day 8"), titles(host.proxy));
			host.proxy.addExclusion(new LocalDateExclusion.Recurring("Tuesdays", MONDAY.plusDays(1), MONDAY.plusDays(1), ICalendarRecurrenceUtils.fromString("FREQ=WEEKLY")));
			assertEquals(Arrays.asList("Day 2"), titles(host.proxy));
		}
		try (Host host = new Host(database("db"), false)) {
			Scheduler scheduler = host.proxy.getScheduler();
			assertEquals(2, host.proxy.getExclusions().size());
			// After the restart both exclusions still refuse events: Monday and a Tuesday two
			// weeks on (day 15) are refused, but Thursday (day 3) is not.
			assertFalse(scheduler.schedule(event("Holiday", at(MONDAY, 12, 0), at(MONDAY, 13, 0)), task("t")).isSuccessful());
			assertFalse(scheduler.schedule(event("Tuesday", at(MONDAY.plusDays(15), 12, 0), at(MONDAY.plusDays(15), 13, 0)), task("t")).isSuccessful());
			assertTrue(scheduler.schedule(event("Thursday", at(MONDAY.plusDays(3), 12, 0), at(MONDAY.plusDays(3), 13, 0)), task("t")).isSuccessful());
			// Removing the Holiday exclusion by its ID frees Monday again.
			host.proxy.removeExclusionWithId(Iterables.getOnlyElement(host.proxy.getExclusions().stream().filter(e -> e.getLabel().equals("Holiday")).collect(Collectors.toList())).getId());
			assertTrue(scheduler.schedule(event("Holiday", at(MONDAY, 12, 0), at(MONDAY, 13, 0)), task("t")).isSuccessful());
		}
	}

	@Test
	void aTaskStartsAndStopsItsCaptureAtItsCurrentTimes() throws Exception {
		try (Host host = new Host(database("db"), false)) {
			Scheduler scheduler = host.proxy.getScheduler();
			// Times are offsets from now, so this test really captures: the event starts half a
			// second ahead and stops two seconds ahead.
			long now = System.currentTimeMillis();
			LocalEvent event = (LocalEvent) scheduler.schedule(event("Now", now + 500, now + 2000), task("t")).getEvent().get().getEvent();
			// Moved later at once: it starts at its new time only
			event.setStartTime(new Date(now + 1000));
			assertTrue(host.proxy.updateEvent(event, scheduler.getTaskSource().getTaskForEvent(event), false, true).isSuccessful());

			long started = await(() -> !host.starts().isEmpty());
			// The capture does not begin before the moved start, so the first start at now + 500
			// did not trigger it.
			assertTrue(started >= now + 1000);
			CaptureRequest request = host.starts().get(0);
			assertEquals("Now", request.getTitle());
			assertEquals(event.getID(), request.getMetadata().get("scheduledID"));
			assertEquals("t", request.getTemplateID());

			// Completion is read from the stored task and must not come before the stop time at
			// now + 2000.
			long completed = await(() -> ((CaptureTask) scheduler.getTaskSource().getTaskForEvent(event)).isCompleted());
			assertTrue(completed >= now + 2000);
			CaptureTask done = (CaptureTask) scheduler.getTaskSource().getTaskForEvent(event);
			assertTrue(done.isStarted());
			// The task records the media package rooted where the single session recorded, and
			// only one capture was started.
			assertEquals(host.packages.getMediaPackageByRoot(host.state.getCaptureState().getSessionStates().get(0).getSession().getRoot()).getID(), done.getMediaPackageID());
			assertEquals(1, host.starts().size());
		}
	}

	@Test
	void anUnscheduledEventDoesNotStartAndAFailingActionIsReported() throws Exception {
		try (Host host = new Host(database("db"), false)) {
			Scheduler scheduler = host.proxy.getScheduler();
			long now = System.currentTimeMillis();
			Event deleted = scheduler.schedule(event("Deleted", now + 1000, now + 1500), task("t")).getEvent().get().getEvent();
			// Unscheduling with a null task still returns the event's stored task.
			EventWithTask removed = Iterables.getOnlyElement(scheduler.unschedule(Arrays.asList(new EventWithTask(deleted, null))));
			assertEquals(deleted.getID(), removed.getTask().getEventID());
			assertTrue(scheduler.getEventsWithAssociatedTasks().isEmpty());

			RuntimeException failure = new RuntimeException("no capture device");
			// The replaced command throws, so the start fails; the failure must arrive as the body
			// of a HANDLE_EXCEPTION note, and no session may begin.
			host.command("REQUEST_START_CAPTURE", note -> { throw failure; });
			// This event starts at now + 1200, after the deleted event's now + 1000, so waiting
			// for this failure also leaves time for the deleted event to have started had it
			// stayed scheduled.
			scheduler.schedule(event("Failing", now + 1200, now + 1700), task("t"));
			await(() -> !host.exceptions.isEmpty());
			assertEquals(Arrays.asList(failure), host.exceptions);
			assertTrue(host.starts().isEmpty());
		}
	}

	@Test
	void migrationsRunOnceOnAnExistingAndOnAFreshDatabase() throws Exception {
		// A database from before the migrations: no errorMessage, titlePattern, metadata or publishingOverrides
		try (Connection connection = DriverManager.getConnection("jdbc:h2:" + database("old").resolve("database")); Statement statement = connection.createStatement()) {
			// Builds the old CaptureTask table by hand in the H2 file that Host later opens under
			// the old folder.
			statement.execute("CREATE TABLE \"CaptureTask\" (\"id\" INT AUTO_INCREMENT PRIMARY KEY, \"eventID\" VARCHAR(255), \"speakerID\" INT,"
					+ " \"templateID\" VARCHAR(255), \"mediaPackageID\" VARCHAR(255), \"tags\" TEXT, \"assets\" TEXT, \"publishRedundantCopies\" BOOLEAN,"
					+ " \"publishTOC\" BOOLEAN, \"publishSpeakerInfo\" BOOLEAN, \"publishSpeakerFiles\" BOOLEAN, \"started\" BOOLEAN, \"completed\" BOOLEAN)");
		}
		// Each database is opened twice: migrations must upgrade the hand-made table and also
		// create a fresh one, and the second start must not repeat them.
		for (Path database : Arrays.asList(database("old"), database("fresh"))) {
			for (int start = 0; start < 2; start++) {
				try (Host host = new Host(database, false)) {
					CaptureTask task = task("t");
					task.setErrorMessage("failed");
					task.setTitlePattern("${title} (scheduled)");
					task.setPublishingOverrides(ImmutableMap.of("web", ImmutableMap.of("enabled", false)));
					// Each start uses a different day, so its event does not overlap the one saved
					// before.
					Event event = host.proxy.getScheduler().schedule(event("E", at(MONDAY.plusDays(start), 10, 0), at(MONDAY.plusDays(start), 11, 0)), task).getEvent().get().getEvent();
					CaptureTask read = (CaptureTask) host.proxy.getScheduler().getTaskSource().getTaskForEvent(event);
					assertEquals("failed", read.getErrorMessage());
					assertEquals("${title} (scheduled)", read.getTitlePattern());
					assertEquals(false, read.getPublishingOverrides().get("web").get("enabled"));
					// Offering migration 3 of CaptureTask again must be skipped and return false,
					// since it was recorded at the first start; its body fails the test if it
					// runs.
					assertFalse(host.orm.getORM().migrate(new ORMProxy.Migration.Default(CaptureTask.class, 3) {
						@Override
						protected boolean migrate(ORMProxy.ORM $orm) {
							throw new AssertionError("migration 3 ran again");
						}
					}));
				}
			}
		}
	}
}
