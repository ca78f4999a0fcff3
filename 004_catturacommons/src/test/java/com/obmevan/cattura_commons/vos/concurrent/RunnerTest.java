/*
 * Tests Runner's lifecycle through a listener that records each callback and counts cycles, using
 * a polling helper for states reached on the runner's own thread. One test walks an Atomic runner
 * through start, halt, resume and shutdown. Another sends a shutdown to a Default runner while its
 * halt callback is still sleeping. The last checks that Factory.safeStopThread reports a thread as
 * stopped only once it has ended.
 */
package com.obmevan.cattura_commons.vos.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class RunnerTest {

	/**
	 * Polls every 2 ms and fails once 5 seconds (5_000_000_000 ns on the monotonic nanoTime clock)
	 * pass without the condition becoming true.
	 */
	static void eventually(BooleanSupplier $condition) throws InterruptedException {
		final long deadline = System.nanoTime() + 5_000_000_000L;
		while (!$condition.getAsBoolean()) {
			assertTrue(System.nanoTime() < deadline, "condition not met in time");
			Thread.sleep(2);
		}
	}

	static class Recorder extends Runner.Listener.Mixin {
		final List<String> events = new CopyOnWriteArrayList<>();
		final AtomicInteger cycles = new AtomicInteger();
		@Override public void onStart() { events.add("start"); }
		/**
		 * The 1 ms sleep keeps the cycle loop from spinning while the counter is watched.
		 */
		@Override public void onCycle() { cycles.incrementAndGet(); try { Thread.sleep(1); } catch (InterruptedException ex) { } }
		@Override public void onHalt() { events.add("halt"); }
		@Override public void onResume() { events.add("resume"); }
		@Override public void onShutdown() { events.add("shutdown"); }
	}

	@Test
	void atomicRunnerDrivesItsListenerThroughTheLifecycle() throws InterruptedException {
		final Recorder listener = new Recorder();
		final Runner runner = new Runner.Atomic("runner-test", true);
		runner.register(listener);

		assertTrue(runner.requestStartup());
		eventually(() -> listener.cycles.get() > 2);
		assertEquals(Runner.Listener.STATE.RUNNING, runner.state());

		assertTrue(runner.requestHalt());
		// A second halt while a halt is already pending or done returns false.
		assertFalse(runner.requestHalt());
		eventually(() -> listener.events.contains("halt"));
		assertEquals(Runner.Listener.STATE.PAUSED, runner.state());
		final int cyclesWhilePaused = listener.cycles.get();
		Thread.sleep(30);
		// The cycle count must not move in 30 ms, which shows that a paused runner calls onCycle
		// no more.
		assertEquals(cyclesWhilePaused, listener.cycles.get());

		assertTrue(runner.requestResume());
		eventually(() -> listener.cycles.get() > cyclesWhilePaused);

		// a startup request resumes a paused runner on its own thread
		assertTrue(runner.requestHalt());
		// The four events are start, halt, resume, halt.
		eventually(() -> listener.events.size() == 4);
		runner.requestStartup();
		// The fifth event is the resume that the startup request produces.
		eventually(() -> listener.events.size() == 5);

		assertTrue(runner.requestShutdown());
		runner.join(5000);
		assertEquals(List.of("start", "halt", "resume", "halt", "resume", "shutdown"), listener.events);
		assertEquals(Runner.Listener.STATE.IDLE, runner.state());
		// Once the runner is idle, a further shutdown request is refused.
		assertFalse(runner.requestShutdown());
	}

	@Test
	void aShutdownBeforeTheHaltedLoopParksStillEndsIt() throws InterruptedException {
		final Recorder listener = new Recorder() {
			// The 50 ms sleep in onHalt lets the shutdown request arrive while the halt is still
			// being handled.
			@Override public void onHalt() { super.onHalt(); try { Thread.sleep(50); } catch (InterruptedException ex) { } }
		};
		final Runner.Default runner = new Runner.Default(listener);
		assertTrue(runner.requestStartup());
		assertTrue(runner.requestHalt());
		eventually(() -> listener.events.contains("halt"));
		assertTrue(runner.requestShutdown());
		eventually(() -> listener.events.contains("shutdown"));
	}

	@Test
	void aThreadThatOutlivesTheWaitIsNotReportedStopped() throws InterruptedException {
		final CountDownLatch release = new CountDownLatch(1);
		final Thread stubborn = new Thread(() -> {
			// Each interrupt is swallowed and the wait starts again, so only the latch release
			// lets this thread end.
			while (release.getCount() > 0) { try { release.await(); } catch (InterruptedException ex) { } }
		});
		stubborn.start();
		// 20 ms is not long enough for the thread to end, so the call must return false.
		assertFalse(Factory.safeStopThread(stubborn, 20));
		release.countDown();
		assertTrue(Factory.safeStopThread(stubborn, 5000));
	}
}
