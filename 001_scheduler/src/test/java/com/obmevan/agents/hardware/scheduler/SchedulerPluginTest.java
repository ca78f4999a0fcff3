package com.obmevan.agents.hardware.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.interfaces.Plugin;
import com.obmevan.agents.configuration_module.model.proxies.DataStorageProxy;
import com.obmevan.agents.configuration_module.model.proxies.FileStorageProxy;
import com.obmevan.agents.configuration_module.model.proxies.ORMProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureSessionProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureTemplateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.vos.Request;
import com.obmevan.agents.configuration_module.model.vos.UserVO;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;
import com.obmevan.agents.configuration_module.model.vos.capture.TemplateGraph;
import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.agents.hardware.scheduler.formats.Format;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTask;
import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.vos.EventWithTask;
import com.obmevan.share.utils.settings.Settings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * The plug-in loaded into a stand-in host as the host would: proxies first, fields injected, then its load method.
 */
class SchedulerPluginTest {

	private static final AtomicInteger CORES = new AtomicInteger();
	private static final long NEXT_WEEK = (System.currentTimeMillis() / 60000 + 7 * 24 * 60) * 60000;

	private final String _key = "plugin-" + CORES.incrementAndGet();
	private final ApplicationFacade _facade = ApplicationFacade.getInstance(_key);
	private final List<CaptureRequest> _starts = Lists.newCopyOnWriteArrayList();
	private final SchedulerPlugin _plugin = new SchedulerPlugin();

	@BeforeEach
	void load() throws Exception {
		ORMProxy orm = new ORMProxy("jdbc:h2:mem:" + _key);
		DataStorageProxy data = new DataStorageProxy(orm.getORM());
		CaptureStateProxy state = new CaptureStateProxy();
		CaptureTemplateProxy templates = new CaptureTemplateProxy();
		templates.add(new TemplateGraph("t1", "Lecture"));
		for (Object proxy : Arrays.asList(orm, data, state, templates, new MediaPackageProxy(), new CaptureSessionProxy(state, false), new FileStorageProxy(new File(".")))) {
			_facade.registerProxy((org.puremvc.java.multicore.interfaces.IProxy) proxy);
		}
		_facade.registerCommand("REQUEST_START_CAPTURE", new SimpleCommand() {
			@Override
			public void execute(INotification $note) {
				_starts.add((CaptureRequest) $note.getBody());
			}
		});
		Settings settings = new Settings.Default();
		for (Field field : SchedulerPlugin.class.getDeclaredFields()) {
			field.setAccessible(true);
			if (field.isAnnotationPresent(Plugin.Inject.Info.class)) field.set(_plugin, new PluginInfo.Configuration(settings, data.getStore(SchedulerPlugin.NAME)));
			if (field.isAnnotationPresent(Plugin.Inject.Facade.class)) field.set(_plugin, _facade);
			if (field.isAnnotationPresent(Plugin.Inject.Settings.class)) field.set(_plugin, settings);
		}
		for (Method method : SchedulerPlugin.class.getMethods()) {
			if (method.isAnnotationPresent(Plugin.On.Load.class)) method.invoke(_plugin);
		}
		_plugin.onPluginsFound();
	}

	@AfterEach
	void unload() {
		_facade.removeProxy(ORMProxy.NAME);
		Facade.removeCore(_key);
	}

	private Request send(String $note, Map<String, Object> $parameters) {
		Request request = new Request(UserVO.SYSTEM, new Parameters($parameters));
		_facade.sendNotification($note, request);
		return request;
	}

	private Event create(String $title, long $start) {
		Map<String, Object> parameters = ImmutableMap.<String, Object>builder().put("presentationTitle", $title).put("template", "t1")
				.put("startTime", $start).put("duration", 90).put("tags", Arrays.asList("math", "first year"))
				.put("metadata", ImmutableMap.of("room", "A1")).put("titlePattern", "${title} live").put("publishTOC", false).build();
		Request request = send("CREATE_CAPTURE_EVENT", parameters);
		assertFalse(request.getFailure().isPresent());
		return ((EventWithTask) request.getResponse()).getEvent();
	}

	@Test
	void iCalendarExportThenParseRoundTripsEventsAndTasks() {
		create("Algebra", NEXT_WEEK);
		create("Geometry, part 2; proofs", NEXT_WEEK + 2 * 3600000);

		String calendar = _plugin.exportToIcal();
		assertTrue(Format.ICALENDAR.canParse(calendar));
		List<EventWithTask> parsed = _plugin.parseCalendarData(calendar);

		assertEquals(2, parsed.size());
		EventWithTask second = parsed.get(1);
		assertEquals("Geometry, part 2; proofs", second.getEvent().getTitle());
		assertNull(second.getEvent().getID());
		assertEquals(NEXT_WEEK + 2 * 3600000, second.getEvent().getStartTime().getTime());
		assertEquals(NEXT_WEEK + 2 * 3600000 + 90 * 60000, second.getEvent().getStopTime().getTime());
		assertEquals("0", second.getEvent().getOwner());
		CaptureTask task = (CaptureTask) second.getTask();
		assertEquals("t1", task.getTemplateID());
		assertEquals(Arrays.asList("math", "first year"), task.getTags());
		assertEquals("A1", task.getMetadata().get("room"));
		assertEquals("${title} live", task.getTitlePattern());
		assertFalse(task.isPublishingTableOfContents());
		assertTrue(task.isPublishingSpeakerFiles());

		assertEquals(1, _plugin.parseCalendarData(_plugin.exportToIcal(NEXT_WEEK + 100 * 60000, NEXT_WEEK + 3 * 3600000)).size());
	}

	@Test
	void aCalendarFromElsewhereGivesEventsWithDefaultTasks() {
		String calendar = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Elsewhere//EN\r\n"
				+ "BEGIN:VEVENT\r\nUID:1\r\nSUMMARY:Seminar\r\nDTSTART:20300105T090000Z\r\nDURATION:PT1H30M\r\nEND:VEVENT\r\n"
				+ "BEGIN:VEVENT\r\nUID:2\r\nSUMMARY:No end\r\nDTSTART:20300106T090000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
		EventWithTask parsed = Iterables.getOnlyElement(_plugin.parseCalendarData(calendar));
		assertEquals("Seminar", parsed.getEvent().getTitle());
		assertEquals(90 * 60000, parsed.getEvent().getStopTime().getTime() - parsed.getEvent().getStartTime().getTime());
		assertNull(((CaptureTask) parsed.getTask()).getTemplateID());
		assertTrue(((CaptureTask) parsed.getTask()).isPublishingTableOfContents());
		assertTrue(_plugin.parseCalendarData("not a calendar").isEmpty());
	}

	@Test
	void anEarlyStartStartsTheScheduledCaptureNow() {
		Event event = create("Algebra", NEXT_WEEK);

		Request request = send("EARLY_START_SCHEDULED_CAPTURE", ImmutableMap.of("id", event.getID()));
		assertEquals(event.getID(), ((EventWithTask) request.getResponse()).getEvent().getID());
		CaptureRequest start = Iterables.getOnlyElement(_starts);
		assertEquals("Algebra", start.getTitle());
		assertEquals(event.getID(), start.getMetadata().get("scheduledID"));

		assertTrue(send("EARLY_START_SCHEDULED_CAPTURE", ImmutableMap.of("id", "999")).getFailure().get().getMessage().contains("[999] was not found"));
		assertTrue(send("EARLY_START_SCHEDULED_CAPTURE", ImmutableMap.of()).getFailure().isPresent());
		Request refused = new Request(new UserVO(7, "view"), new Parameters(ImmutableMap.<String, Object>of("id", event.getID())));
		_facade.sendNotification("EARLY_START_SCHEDULED_CAPTURE", refused);
		assertTrue(refused.getFailure().isPresent());
		assertEquals(1, _starts.size());
	}

	@Test
	void aDeletedEventIsGoneWithItsTask() {
		Event event = create("Algebra", NEXT_WEEK);
		Request request = send("DELETE_CAPTURE_EVENT", ImmutableMap.of("id", event.getID()));
		assertEquals("t1", ((CaptureTask) ((EventWithTask) request.getResponse()).getTask()).getTemplateID());
		assertTrue(_plugin.parseCalendarData(_plugin.exportToIcal()).isEmpty());
	}
}
