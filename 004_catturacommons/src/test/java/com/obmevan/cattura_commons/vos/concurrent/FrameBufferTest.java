/*
 * Exercises FrameBuffer with an Integer listener that records every value read and every flush.
 * Values the buffer will not take are passed to the `giveBack` callback instead. Value 100 makes
 * the reader wait on a latch, so the test can queue more values behind a read in progress. The
 * three tests cover the bounded queue, pause and resume, shutdown with and without flushing, and a
 * restart after a shutdown.
 */
package com.obmevan.cattura_commons.vos.concurrent;

import static com.obmevan.cattura_commons.vos.concurrent.RunnerTest.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.share.utils.interfaces.Callback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class FrameBufferTest {

	/**
	 * These lists are filled on the buffer's own thread and read by the test thread, so they use
	 * copy-on-write lists.
	 */
	final List<Integer> read = new CopyOnWriteArrayList<>();
	final List<Integer> handedBack = new CopyOnWriteArrayList<>();
	final List<String> flushes = new CopyOnWriteArrayList<>();
	final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Receives each refused value, so the test can see that a value was handed back rather than
	 * lost.
	 */
	final Callback<Integer> giveBack = (val, context) -> handedBack.add(val);

	final FrameBuffer<Integer> buffer = new FrameBuffer<>(2, 5, new FrameBuffer.Listener.Mixin<Integer>() {
		@Override public void onRead(Integer val, Callback<Integer> callback) {
			read.add(val);
			// Holding the read of 100 on `gate` keeps the reader busy until the test counts the
			// latch down.
			if (val == 100) try { gate.await(); } catch (InterruptedException ex) { }
		}
		@Override public void onFlush() { flushes.add("flush"); }
	});

	@Test
	void deliversPushedValuesAndHandsBackWhatItRefuses() throws InterruptedException {
		buffer.logReadTimeouts(false);
		assertTrue(buffer.push(1, giveBack));
		assertTrue(buffer.push(2, giveBack));
		// Before startup nothing is drained, so with two values already queued the third push
		// fails and 3 goes to the callback.
		assertFalse(buffer.push(3, giveBack));
		assertEquals(List.of(3), handedBack);

		assertTrue(buffer.startup("frame-buffer-test"));
		// Reads happen on the buffer's thread, so the test polls until both values have arrived.
		eventually(() -> read.size() == 2);
		assertEquals(List.of(1, 2), read);

		assertTrue(buffer.pauseProcessing());
		eventually(buffer::isPaused);
		// While paused, a push is refused even though the queue has room, and 4 is handed back
		// like 3 was.
		assertFalse(buffer.push(4, giveBack));
		assertEquals(List.of(3, 4), handedBack);

		assertTrue(buffer.resumeProcessing());
		assertTrue(buffer.push(5, giveBack));
		eventually(() -> read.contains(5));

		// Flushing on shutdown is left at its default here, and the listener sees exactly one
		// flush.
		buffer.shutdownAndJoin(5000);
		assertTrue(buffer.hasFlushed());
		assertEquals(List.of("flush"), flushes);
	}

	@Test
	void shutdownDropsWhatIsLeftWhenNotFlushing() throws InterruptedException {
		buffer.logReadTimeouts(false);
		buffer.flushBufferOnShutdown(false);
		assertTrue(buffer.startup("frame-buffer-drop"));
		assertTrue(buffer.push(100, giveBack));
		eventually(() -> read.contains(100));
		// 7 is queued behind 100, which is still held in onRead.
		assertTrue(buffer.push(7, giveBack));
		assertTrue(buffer.shutdown());
		// The shutdown is requested before the gate opens, so once 100 returns, 7 is never read
		// and comes back through the callback instead.
		gate.countDown();
		buffer.join(5000);
		assertEquals(List.of(7), handedBack);
		assertEquals(List.of(100), read);
		assertTrue(buffer.hasFlushed());
	}

	@Test
	void restartRunsCleanlyAfterAShutdown() throws InterruptedException {
		final List<String> messages = new CopyOnWriteArrayList<>();
		final Logger logger = Logger.getAnonymousLogger();
		// Records reach only the handler below, which keeps their messages in a list the test can
		// inspect.
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override public void publish(LogRecord record) { messages.add(record.getMessage()); }
			@Override public void flush() { }
			@Override public void close() { }
		});
		buffer.logger(logger);
		buffer.logReadTimeouts(false);

		buffer.startup("frame-buffer-restart");
		assertTrue(buffer.push(8, giveBack));
		eventually(() -> read.contains(8));
		buffer.shutdownAndJoin(5000);
		assertTrue(buffer.isShutdown());
		// Clears the first run's messages, so the check below sees only what the restarted buffer
		// logs.
		messages.clear();
		buffer.startup();
		assertTrue(buffer.push(9, giveBack));
		eventually(() -> read.contains(9));
		// Gives the second run 30 ms to log before the captured messages are checked.
		Thread.sleep(30);
		assertFalse(messages.contains("Why am I still running?"), messages.toString());
		buffer.shutdownAndJoin(5000);
	}
}
