/*
 * Reads the shared TestMedia clip through FileReader once for each MODE value and checks the
 * listener's events. Exactly one open is expected, with the full duration. All ten pictures must
 * arrive with their timestamps and progress, plus about the expected number of audio samples and
 * then completion. PLAYBACK must also take about as long as the media itself. A text file named
 * .mp4 must be reported as a failure, and the runner must then end idle.
 */
package com.obmevan.cattura_xuggler_commons.vos.implementations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.cattura_xuggler_commons.TestMedia;
import com.obmevan.share.utils.time.Clock;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IVideoPicture;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class FileReaderTest
{
	@TempDir
	static File _dir;
	private static File _file;

	@BeforeAll
	static void writeFile()
	{
		_file = new File( _dir, "clip.mp4" );
		TestMedia.write( _file );
	}

	@ParameterizedTest
	@EnumSource( FileReader.MODE.class )
	void decodesEveryPictureAndTheAudioThenCompletes( final FileReader.MODE $mode ) throws InterruptedException
	{
		final AtomicLong duration = new AtomicLong( -1 );
		final AtomicInteger pictures = new AtomicInteger(), samples = new AtomicInteger(), opens = new AtomicInteger();
		final AtomicLong lastPictureUs = new AtomicLong( -1 );
		// An array holds the progress because the anonymous listener cannot assign a local. The
		// latch's countDown and await make the value written on the reader thread visible to the
		// test thread.
		final float[] lastProgress = { -1 };
		final CountDownLatch complete = new CountDownLatch( 1 );
		final FileReader.Listener listener = new FileReader.Listener.Adapter()
		{
			@Override
			public void onOpen( final long $duration, final TimeUnit $timeUnit )
			{
				opens.incrementAndGet();
				// The duration is converted to microseconds so it can be compared with TestMedia's
				// values.
				duration.set( TimeUnit.MICROSECONDS.convert( $duration, $timeUnit ) );
			}

			@Override
			public void onAudioSamples( final IAudioSamples $samples, final long $clockTimestampInNs, final float $progress )
			{
				samples.addAndGet( (int) $samples.getNumSamples() );
			}

			@Override
			public void onVideoPicture( final IVideoPicture $picture, final long $clockTimestampInNs, final float $progress )
			{
				pictures.incrementAndGet();
				lastPictureUs.set( $picture.getTimeStamp() );
				lastProgress[0] = $progress;
			}

			@Override
			public void onComplete()
			{
				complete.countDown();
			}
		};

		final long start = System.nanoTime();
		// open only builds the runner; decoding begins with requestStartup.
		final Runner runner = FileReader.open( _file, $mode, new Clock.Pausable(), listener );
		runner.requestStartup();
		assertTrue( complete.await( 30, TimeUnit.SECONDS ) );
		final long elapsedMs = TimeUnit.NANOSECONDS.toMillis( System.nanoTime() - start );
		runner.join( 5000 );

		// 10 * 40_000 = 400,000 µs.
		final long mediaUs = (long) TestMedia.FRAMES * TestMedia.FRAME_US;
		assertEquals( 1, opens.get() );
		assertEquals( mediaUs, duration.get(), 30_000 );
		assertEquals( TestMedia.FRAMES, pictures.get() );
		// The last picture is stamped at 400,000 − 40,000 = 360,000 µs.
		assertEquals( mediaUs - TestMedia.FRAME_US, lastPictureUs.get() );
		// Progress at the last picture is about 360,000 / 400,000 = 0.9, within 0.1.
		assertEquals( (float) (mediaUs - TestMedia.FRAME_US) / mediaUs, lastProgress[0], 0.1f );
		// 44100 * 400,000 / 1,000,000 = 17,640 samples are expected, give or take 2048.
		assertEquals( TestMedia.SAMPLE_RATE * mediaUs / 1_000_000, samples.get(), 2048 );
		if ($mode == FileReader.MODE.PLAYBACK)
		{
			// Only PLAYBACK is paced by the clock: it must take at least 360 − 20 = 340 ms, while
			// the other modes are not timed.
			assertTrue( elapsedMs >= (mediaUs - TestMedia.FRAME_US) / 1000 - 20, "played back in " + elapsedMs + " ms" );
		}
	}

	@Test
	void aFileThatIsNotMediaIsReportedAndReadingStops() throws Exception
	{
		final File notes = new File( _dir, "notes.mp4" );
		Files.writeString( notes.toPath(), "not media" );
		final CountDownLatch failed = new CountDownLatch( 1 );
		// FREEWHEEL is used because this test checks only the failure report, not pacing.
		final Runner runner = FileReader.open( notes, FileReader.MODE.FREEWHEEL, new Clock.Pausable(), new FileReader.Listener.Adapter()
		{
			@Override
			public void onFailure( final Throwable $throwable, final String $reason, final boolean $willContinueReading )
			{
				failed.countDown();
			}
		} );
		runner.requestStartup();
		assertTrue( failed.await( 10, TimeUnit.SECONDS ) );
		runner.join( 5000 );
		// After the failure, the runner ends in IDLE rather than staying paused or running.
		assertEquals( Runner.Listener.STATE.IDLE, runner.state() );
	}
}
