package com.obmevan.cattura_media_commons.vos.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.cattura_commons.vos.concurrent.Runner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;

class PPMTest {

	/** 0.5 full-scale sine, 100 samples a period, 10 periods */
	private static short[] tone() {
		final short[] samples = new short[1000];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) Math.round(16384 * Math.sin(2 * Math.PI * i / 100));
		}
		return samples;
	}

	@Test
	void meterMeasuresAGeneratedTone() throws Exception {
		final CompletableFuture<short[]> measured = new CompletableFuture<>();
		final PPM.OutputMeter.Threaded meter = new PPM.OutputMeter.Threaded((ts, unit, rms, peak, min, max, floor) -> measured.complete(new short[] {rms, peak, min, max, floor}));
		final Runner runner = new Runner.Atomic("ppm-test", true);
		runner.register(meter);
		runner.requestStartup();
		meter.analyze(tone(), 5L, TimeUnit.MILLISECONDS);
		final short[] values = measured.get(10, TimeUnit.SECONDS);
		runner.requestShutdown();

		assertEquals(16384 / Math.sqrt(2), values[0], 2);
		assertEquals(16384, values[1]);
		assertEquals(-16384, values[2]);
		assertEquals(16384, values[3]);
		assertTrue(values[4] > 0 && values[4] < 16384);
	}

	@Test
	void levelsAndDecibels() {
		final short[] samples = tone();
		final byte[] bytes = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			bytes[2 * i] = (byte) (samples[i] >> 8);
			bytes[2 * i + 1] = (byte) samples[i];
		}
		assertEquals(0.25, PPM.getPeakLevel(bytes, 0.05, new AudioFormat(48000f, 16, 1, true, true), -1), 1e-4);
		assertEquals(-1, PPM.getPeakLevel(bytes, 0.05, new AudioFormat(48000f, 24, 1, true, true), -1));
		assertEquals(100, PPM.getPeakLevel(samples, true));
		assertEquals(70, PPM.dbToDecimal(-30));
		assertEquals(-96.0, PPM.getDB(0.0, true));
		assertEquals(50, PPM.getPercentage16Bit((short) 16384));
	}
}
