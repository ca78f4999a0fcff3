/*
 * Checks the Time helpers with real sleeps and clock reads: sleeping without checked exceptions,
 * the Timestamp and Duration value objects, the one-shot Timeout, the Pausable clock and
 * DateRange's words. The timing bounds leave slack for a loaded machine but stay tight enough to
 * tell a counted pause from a skipped one.
 */
package com.obmevan.share.utils.time;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TimeTest {

    @Test
    void sleepsWithoutCheckedExceptionsAndKeepsTheInterrupt() {
        long start = System.nanoTime();
        Time.sleep(new Time.VO.Duration(50, TimeUnit.MILLISECONDS));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(50));

        Time.safeSleep(-5); // nothing happens, no exception
        // With the flag already set, Thread.sleep throws at once and safeSleep sets the flag
        // again. Thread.interrupted() below reads and clears it, so it does not leak into later
        // tests.
        Thread.currentThread().interrupt();
        start = System.nanoTime();
        Time.sleep(5000L);
        assertTrue(Thread.interrupted(), "interrupt flag restored");
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1));
    }

    @Test
    void timestampKeepsWhatItIsGivenInEitherOrder() {
        Time.VO.Timestamp ts = new Time.VO.Timestamp();
        assertEquals(TimeUnit.MILLISECONDS, ts.getTimeUnit());
        ts.update(3, TimeUnit.SECONDS);
        assertEquals(3000, ts.toMillis());
        ts.update(TimeUnit.MINUTES, 2);
        assertEquals(120_000, ts.toMillis());
        // A null first argument cannot be a long, so this calls update(TimeUnit, long), and both
        // values are stored as given.
        ts.update(null, -1);
        assertNull(ts.getTimeUnit());
        assertEquals(-1, ts.getTimestamp());

        assertEquals(600_000, Time.VO.Duration.of(10, TimeUnit.MINUTES).toMillis());
        assertFalse(Time.VO.Timestamp.isPositive(-1, null));
        assertFalse(Time.VO.Timestamp.isPositive(0, TimeUnit.SECONDS));
        assertTrue(Time.VO.Timestamp.isPositive(1, TimeUnit.SECONDS));
    }

    @Test
    void timeoutCallsBackOnceAfterItsTime() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        CountDownLatch fired = new CountDownLatch(1);
        long start = System.nanoTime();
        Time.VO.Timeout.countdown(100, () -> { calls.incrementAndGet(); fired.countDown(); });
        assertTrue(fired.await(2, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));
        // Waiting another 150 ms shows the listener ran only once; the task cancels its timer
        // after running.
        Thread.sleep(150);
        assertEquals(1, calls.get());
    }

    @Test
    void pausableClockStandsStillWhilePaused() {
        Clock.Pausable clock = new Clock.Pausable();
        assertEquals(0, clock.getElapsed(TimeUnit.MILLISECONDS)); // first request starts it
        Time.sleep(100);
        clock.pause();
        assertTrue(clock.isPaused());
        long atPause = clock.getElapsed(TimeUnit.MILLISECONDS);
        assertTrue(atPause >= 100);
        Time.sleep(200);
        // The 20 ms allows for the time between calls; a running clock would have moved about 200
        // ms.
        assertTrue(clock.getElapsed(TimeUnit.MILLISECONDS) - atPause <= 20, "no time passes while paused");
        clock.resume();
        Time.sleep(100);
        long afterResume = clock.getElapsed(TimeUnit.MILLISECONDS);
        // The clock ran about 100 ms before and 100 ms after the 200 ms pause. Had the pause
        // counted, the reading would be at least atPause + 300, above the 290 bound.
        assertTrue(afterResume >= atPause + 100 && afterResume < atPause + 290, "the pause is left out: " + afterResume);

        clock.pause();
        clock.invalidate(); // a new run forgets the old pause
        assertFalse(clock.isPaused());
        assertEquals(0, clock.getElapsed(TimeUnit.MILLISECONDS));
        Time.sleep(50);
        assertTrue(clock.getElapsed(TimeUnit.MILLISECONDS) >= 50);
    }

    @Test
    void dateRangeWordsCoverWholeDaysMonthsAndYears() {
        long now = System.currentTimeMillis();
        DateRange today = DateRange.fromString("today");
        assertTrue(today.getFromTimestamp() <= now && now <= today.getToTimestamp());
        // Ranges meet without a gap: each ends one millisecond before the next begins. Words match
        // whatever their case, as "Tomorrow" shows.
        assertEquals(today.getToTimestamp() + 1, DateRange.fromString("Tomorrow").getFromTimestamp());
        assertEquals(today.getFromTimestamp(), DateRange.fromString("yesterday").getToTimestamp() + 1);

        DateRange month = DateRange.fromString("this month");
        assertTrue(month.getFromTimestamp() <= today.getFromTimestamp() && today.getToTimestamp() <= month.getToTimestamp());
        assertEquals(month.getFromTimestamp(), DateRange.fromString("last month").getToTimestamp() + 1);
        assertEquals(month.getToTimestamp() + 1, DateRange.fromString("next month").getFromTimestamp());

        DateRange year = DateRange.fromString("this year");
        assertTrue(year.getFromTimestamp() <= month.getFromTimestamp() && month.getToTimestamp() <= year.getToTimestamp());
        assertEquals(year.getToTimestamp() + 1, DateRange.fromString("next year").getFromTimestamp());

        // A word outside the known set is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> DateRange.fromString("someday"));
    }
}
