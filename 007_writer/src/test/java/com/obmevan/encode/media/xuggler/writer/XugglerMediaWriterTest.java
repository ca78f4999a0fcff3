/*
 * Records generated media in real time through XugglerMediaWriter and reads each file back through
 * FileReader into a ReadBack tally. record() swaps the global AAC encoder choice, runs configure,
 * startup, a Feeder and shutdown, and waits for the single onFlush. read() then replays the file
 * freewheeling and counts pictures, samples, RMS level and timestamp gaps. Feeders pace themselves
 * with sleepUntil against a t0 taken from System.nanoTime, so packet timestamps line up with wall
 * time.
 */
package com.obmevan.encode.media.xuggler.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.cattura_xuggler_commons.vos.implementations.FileReader;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.obmevan.share.xuggler_commons.Packets;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Records generated media through XugglerMediaWriter and reads the files back through 006 FileReader. */
class XugglerMediaWriterTest
{
	private static final int W = 320, H = 240;
	/**
	 * A sine of peak 0.3 has RMS 0.3 / √2 ≈ 0.212, the level the read-back checks expect.
	 */
	private static final double AMPLITUDE = 0.3; // sine RMS 0.212

	@TempDir
	File _dir;

	/**
	 * Pushes packets into a started writer; $t0 is the System.nanoTime value taken just before
	 * feeding.
	 */
	interface Feeder
	{
		void feed(XugglerMediaWriter $writer, long $t0) throws Exception;
	}

	@Test
	void recordsVideoAndAudioIntoMp4ThroughTatvikWithPauseAndResume() throws Exception
	{
		final File file = record(XugglerMediaWriter.Configuration.make(true, true, _dir.getPath(), "av", W, H, ""), ($w, $t0) ->
		{
			// 2 s: 10 ms of 48 kHz stereo PCM per step, a frame every 40 ms (BufferedImage and IVideoPicture in turn)
			for (int step = 0; step < 200; step++)
			{
				// Pushing continues between pause at step 100 (1.0 s) and resume at step 110 (1.1
				// s); the 0.3 s tolerances on duration and audio length absorb that gap.
				if (step == 100)
				{ assertTrue($w.pauseProcessing()); }
				if (step == 110)
				{ assertTrue($w.resumeProcessing()); }
				$w.pushPacket(pcm48kStereo(step, $t0), Callback.noop);
				// Every fourth 10 ms step makes a frame every 40 ms, 50 in 2 s; at least 40 must
				// come back.
				if (step % 4 == 0)
				{ $w.pushPacket(videoFrame(step / 4, $t0), Callback.noop); }
				sleepUntil($t0 + (step + 1) * 10_000_000L);
			}
		}, XugglerMediaWriter.AACEncoderImpl.TATVIK);
		assertTrue(file.getName().endsWith("av.mp4"));

		final ReadBack back = read(file);
		assertEquals(W, back.width);
		assertEquals(H, back.height);
		assertTrue(back.pictures >= 40, "pictures: " + back.pictures);
		// The feed is 48 kHz stereo, yet assertAudio requires 44.1 kHz mono in the file.
		assertAudio(back, 2.0);
		assertEquals(2.0, back.durationUs / 1e6, 0.3);
		assertEquals(0.212, back.rms(), 0.05, "a 440 Hz sine at 0.3 comes back as such");
	}

	@Test
	void recordsAudioAloneIntoM4aThroughBothAacPathsAndIntoMp3() throws Exception
	{
		// Each AACEncoderImpl value records its own m4a, named after the implementation so the
		// files do not collide.
		for (final XugglerMediaWriter.AACEncoderImpl impl : XugglerMediaWriter.AACEncoderImpl.values())
		{
			final File m4a = record(XugglerMediaWriter.Configuration.make(true, false, _dir.getPath(), "a_" + impl, 0, 0, ""), XugglerMediaWriterTest::feedSamples, impl);
			assertTrue(m4a.getName().endsWith(".m4a"));
			assertAudioOnly(read(m4a), impl + ": ");
		}

		// Passing CODEC_ID_MP3 to the longer make overload selects an .mp3 file instead of .m4a.
		final File mp3 = record(XugglerMediaWriter.Configuration.make(true, false, _dir.getPath(), "a_mp3", 0, 0, "", ICodec.ID.CODEC_ID_MP3, null),
		                        XugglerMediaWriterTest::feedSamples, XugglerMediaWriter.AACEncoderImpl.TATVIK);
		assertTrue(mp3.getName().endsWith(".mp3"));
		assertAudioOnly(read(mp3), "mp3: ");
	}

	@Test
	void shortArraysLongerThanAFrameAreStampedAtTheirFirstSample() throws Exception
	{
		final File file = record(XugglerMediaWriter.Configuration.make(true, false, _dir.getPath(), "shorts", 0, 0, ""), ($w, $t0) ->
		{
			// 100 ms of 44.1 kHz mono a step: four 1024-sample frames, the rest left for the next
			for (int step = 0; step < 10; step++)
			{
				final short[] pcm = new short[4410];
				for (int s = 0; s < pcm.length; s++)
				{ pcm[s] = sine(step * 4410L + s, 44100); }
				// Each 4410-sample chunk is stamped at t0 plus (step + 1) * 100 ms, and 4410 = 4 ×
				// 1024 + 314 leaves a remainder that carries over. The file may still show no gaps
				// only if frames are stamped from their first sample.
				$w.pushPacket(new Packets.Immutable(pcm, $t0 + (step + 1) * 100_000_000L, new AudioFormat(44100, 16, 1, true, false), Collections.<String>emptySet()), Callback.noop);
				sleepUntil($t0 + (step + 1) * 100_000_000L);
			}
		}, XugglerMediaWriter.AACEncoderImpl.LIBVO_AAC);
		// audioGaps counts blocks whose start differs from the previous block's end by more than 1
		// ms.
		assertEquals(0, read(file).audioGaps, "each frame starts where the one before it ends");
	}

	/** 1 s of 44.1 kHz mono IAudioSamples, paused for a tenth of it. */
	private static void feedSamples(final XugglerMediaWriter $w, final long $t0) throws Exception
	{
		for (int i = 0; i < 43; i++)
		{
			if (i == 20)
			{ assertTrue($w.pauseProcessing()); }
			if (i == 24)
			{ assertTrue($w.resumeProcessing()); }
			// Each step is 1024 / 44100 s ≈ 23.22 ms, so i = 0 is stamped about 23 ms after t0.
			final long ts = $t0 + (i + 1) * 1024L * 1_000_000_000L / 44100; // pts 0 would be taken for "none"
			final short[] pcm = new short[1024];
			for (int s = 0; s < pcm.length; s++)
			{ pcm[s] = sine(i * 1024 + s, 44100); }
			// The samples carry their pts in µs relative to t0, while the packet carries absolute
			// nanoseconds.
			final IAudioSamples samples = MediaDataUtils.AudioSamples.Factory.make(pcm, 44100, 2, 1, (ts - $t0) / 1000, TimeUnit.MICROSECONDS);
			$w.pushPacket(new Packets.Immutable(samples, ts, Collections.<String>emptySet()), Callback.noop);
			// Sleeping until the next block's time keeps the feed at real-time pace.
			sleepUntil(ts + 1024L * 1_000_000_000L / 44100);
		}
	}

	private static void assertAudioOnly(final ReadBack $back, final String $what)
	{
		assertEquals(0, $back.pictures, $what + "no video");
		// 43 × 1024 / 44100 ≈ 0.998 s of audio is expected.
		assertAudio($back, 43 * 1024 / 44100.0);
		assertEquals(0.212, $back.rms(), 0.05, $what + "a 440 Hz sine at 0.3 comes back as such");
	}

	private static void assertAudio(final ReadBack $back, final double $seconds)
	{
		assertEquals(44100, $back.sampleRate);
		assertEquals(1, $back.channels);
		assertEquals($seconds, $back.audioSamples / 44100.0, 0.3, "audio length");
	}

	/**
	 * Configures, starts, feeds and shuts a writer down; returns its file once Listener.onFlush
	 * came, checking it came once and only when the file was final.
	 */
	private static File record(final XugglerMediaWriter.Configuration $config, final Feeder $feeder, final XugglerMediaWriter.AACEncoderImpl $impl)
	                throws Exception
	{
		// The encoder choice is static, so it is saved here and restored in finally; otherwise one
		// test's choice would leak into the next.
		final XugglerMediaWriter.AACEncoderImpl previous = XugglerMediaWriter.getAACEncoderImpl();
		XugglerMediaWriter.setAACEncoderImpl($impl);
		try
		{
			final File file = new File($config.getWellFormedFullPath());
			final AtomicInteger flushes = new AtomicInteger();
			// -1 marks that onFlush has not run yet.
			final AtomicLong sizeAtFlush = new AtomicLong(-1);
			final CountDownLatch flushed = new CountDownLatch(1);
			final XugglerMediaWriter writer = XugglerMediaWriter.make($config, () ->
			{
				flushes.incrementAndGet();
				sizeAtFlush.set(file.length());
				flushed.countDown();
			});
			writer.isDebug(false);
			assertTrue(writer.configure());
			assertTrue(writer.startup());
			$feeder.feed(writer, System.nanoTime());
			assertTrue(writer.shutdown());
			assertTrue(flushed.await(30, TimeUnit.SECONDS), "Listener.onFlush came");
			// Waiting 200 ms after onFlush lets a late second flush or a late write show up in the
			// count and size checks below.
			Thread.sleep(200);
			assertEquals(1, flushes.get());
			assertTrue(sizeAtFlush.get() > 0);
			assertEquals(file.length(), sizeAtFlush.get(), "nothing written after onFlush");
			assertTrue(writer.isAllFlushed());
			return file;
		}
		finally
		{
			XugglerMediaWriter.setAACEncoderImpl(previous);
		}
	}

	private static short sine(final long $sample, final int $rate)
	{ return (short)Math.round(AMPLITUDE * Short.MAX_VALUE * Math.sin(2 * Math.PI * 440 * $sample / $rate)); }

	/** 10 ms of 16-bit little-endian stereo PCM at 48 kHz. */
	private static Packets pcm48kStereo(final int $step, final long $t0)
	{
		// 480 frames × 2 channels × 2 bytes = 1920 bytes, which is 10 ms at 48 kHz.
		final ByteBuffer buf = ByteBuffer.allocate(480 * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int s = 0; s < 480; s++)
		{
			final short v = sine($step * 480L + s, 48000);
			buf.putShort(v).putShort(v);
		}
		// Unlike the shorts test, each chunk is stamped at its start, t0 + step × 10 ms.
		return new Packets.Immutable(buf.array(), $t0 + $step * 10_000_000L, new AudioFormat(48000, 16, 2, true, false), Collections.<String>emptySet());
	}

	/** Even frames as BufferedImage, odd ones as YUV420P IVideoPicture stamped in µs from $t0. */
	private static Packets videoFrame(final int $index, final long $t0)
	{
		// Frames are 40 ms apart (25 fps), stamped in absolute nanoseconds.
		final long ts = $t0 + $index * 40_000_000L;
		if ($index % 2 == 0)
		{
			final BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = image.createGraphics();
			g.setColor(Color.ORANGE);
			// The orange square moves 4 px right per frame index.
			g.fillRect($index * 4, 60, 80, 80);
			g.dispose();
			return new Packets.Immutable(image, ts, Collections.<String>emptySet());
		}
		// W × H × 3 / 2 = 115200 bytes: a luma plane carrying a horizontal ramp that shifts with
		// the index, then chroma at 128.
		final byte[] yuv = new byte[W * H * 3 / 2];
		for (int i = 0; i < yuv.length; i++)
		{ yuv[i] = i < W * H ? (byte)((i % W + $index * 4) & 0xFF) : (byte)128; }
		final IVideoPicture picture = MediaDataUtils.VideoPicture.Factory.make(IPixelFormat.Type.YUV420P, W, H, yuv);
		picture.setComplete(true, IPixelFormat.Type.YUV420P, W, H, ($index * 40_000_000L) / 1000);
		return new Packets.Immutable(picture, ts, Collections.<String>emptySet());
	}

	private static void sleepUntil(final long $nanoTime) throws InterruptedException
	{
		final long wait = $nanoTime - System.nanoTime();
		if (wait > 0)
		{ TimeUnit.NANOSECONDS.sleep(wait); }
	}

	private static final class ReadBack
	{
		/**
		 * Fields are volatile because FileReader callbacks fill them on its own thread; they are
		 * read after the done latch.
		 */
		volatile long durationUs = -1;
		volatile int width, height, pictures, sampleRate, channels;
		/**
		 * audioEndUs stays -1 until the first block, so the first block is never counted as a gap.
		 */
		volatile long audioSamples, audioEndUs = -1;
		volatile int audioGaps;
		volatile double sumSquares;

		double rms()
		{ return Math.sqrt(sumSquares / Math.max(1, audioSamples * channels)); }
	}

	private static ReadBack read(final File $file) throws Exception
	{
		final ReadBack back = new ReadBack();
		final CountDownLatch done = new CountDownLatch(1);
		final Runner runner = FileReader.open($file, FileReader.MODE.FREEWHEEL, new Clock.Pausable(), new FileReader.Listener.Adapter()
		{
			@Override
			public void onOpen(final long $duration, final TimeUnit $timeUnit)
			{ back.durationUs = $timeUnit.toMicros($duration); }

			@Override
			public void onVideoPicture(final IVideoPicture $picture, final long $timestampInNs, final float $progress)
			{
				back.width = $picture.getWidth();
				back.height = $picture.getHeight();
				back.pictures++;
			}

			@Override
			public void onAudioSamples(final IAudioSamples $samples, final long $timestampInNs, final float $progress)
			{
				back.sampleRate = $samples.getSampleRate();
				back.channels = $samples.getChannels();
				// Two bytes per sample per channel, read little-endian as 16-bit PCM.
				final byte[] data = new byte[(int)$samples.getNumSamples() * $samples.getChannels() * 2];
				$samples.get(0, data, 0, data.length);
				final ByteBuffer pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				double sum = 0;
				while (pcm.remaining() >= 2)
				{
					final double v = pcm.getShort() / (double)Short.MAX_VALUE;
					sum += v * v;
				}
				back.sumSquares += sum;
				back.audioSamples += $samples.getNumSamples();
				if (back.audioEndUs >= 0 && Math.abs($samples.getTimeStamp() - back.audioEndUs) > 1000)
				{ back.audioGaps++; }
				// For example, 1024 samples at 44100 Hz end 1024 × 1000000 / 44100 = 23219 µs
				// after their timestamp.
				back.audioEndUs = $samples.getTimeStamp() + $samples.getNumSamples() * 1_000_000L / $samples.getSampleRate();
			}

			@Override
			public void onComplete()
			{ done.countDown(); }
		});
		// The read runs after requestStartup, and onComplete releases the latch within 30 s.
		runner.requestStartup();
		assertTrue(done.await(30, TimeUnit.SECONDS), "read to the end: " + $file);
		assertFalse(back.durationUs < 0, "duration known");
		return back;
	}
}
