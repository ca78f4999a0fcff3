package com.obmevan.share.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessorTest {

	@TempDir
	File dir;

	@Test
	void defaultProcessorReportsStateAndFailsOnError() {
		final Processor.Default<String, String> processor = new Processor.Default<>("proc", Processor.TYPE.READ, dir);
		final List<Processor.STATE.TYPE> seen = new CopyOnWriteArrayList<>();
		processor.getState().observe((state, context) -> seen.add(state.getType()));

		assertTrue(processor.setState(Processor.STATE.TYPE.RUNNING));
		assertFalse(processor.setState(Processor.STATE.TYPE.RUNNING));
		assertTrue(processor.getState().isAtLevel(Processor.STATE.TYPE.STARTING));
		assertFalse(processor.getState().isAtLevel(Processor.STATE.TYPE.STOPPING));

		final IllegalStateException error = new IllegalStateException("boom");
		assertEquals(Processor.ERROR_ACTION.STOP, processor.onError(error));
		assertEquals(List.of(Processor.STATE.TYPE.RUNNING, Processor.STATE.TYPE.TERMINATED), seen);
		assertTrue(processor.getState().isUnlocked());
		assertEquals(Processor.STATUS.TYPE.FAILED, processor.getStatus().getType());
		assertSame(error, processor.getStatus().getException());

		processor.setPluginID(null);
		assertEquals("", processor.getPluginID());
		assertEquals(600_000L, processor.getFinishTimeout());
	}

	@Test
	void factoryCreatesItsTempDirOnLoad() {
		final Processor.Factory.Default factory = new Processor.Factory.Default(null, null);
		assertEquals("", factory.getID());
		factory.onLoad(dir);
		assertTrue(new File(dir, "temp").isDirectory());
		assertEquals(dir, factory.getLoadedFromDir().get());
	}
}
