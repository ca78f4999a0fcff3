/*
 * Checks FPS.VO against real time and against synthetic nanosecond timestamps: the Counter's total
 * and rate under concurrent increments, the decimator's kept counts and frame-by-frame decisions,
 * and the Sleeper's frame length.
 */
package com.obmevan.share.utils.time;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class FPSTest {

    private static final long MS = TimeUnit.MILLISECONDS.toNanos(1);

    @Test
    void counterGivesRateAgainstRealTime() throws Exception {
        FPS.VO.Counter counter = new FPS.VO.Counter();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> { for (int i = 0; i < 10; i++) counter.increment(1); });
            threads[t].start();
        }
        for (Thread t : threads) t.join();
        // Four threads of ten increments give exactly 40. After the 200 ms sleep the rate is at
        // most 40 / 0.2 = 200 per second, and it stays above 50 unless the run takes over 0.8 s.
        Time.sleep(200);
        assertEquals(40, counter.getCount());
        double perSecond = counter.getCountPerUnit(TimeUnit.SECONDS);
        assertTrue(perSecond > 50 && perSecond <= 200, "40 in a little over 0.2 s: " + perSecond);
    }

    /** 60 frames a second for two seconds, decimated to a target. */
    private static int kept(FPS.VO.AnalyzeTimestampsCounter decimator, long fromNs, int frames) {
        int kept = 0;
        for (int i = 0; i < frames; i++) {
            if (decimator.shouldUseWithUpdateInternals(fromNs + i * 1_000_000_000L / 60)) kept++;
        }
        return kept;
    }

    @Test
    void decimatorKeepsAtMostTheTargetRate() {
        // At 60 fps the period rounds to 16666667 ns, while the second frame is at 16666666 ns, 1
        // ns early; the eighth-of-a-period slack is what keeps it.
        assertEquals(60, kept(new FPS.VO.AnalyzeTimestampsCounter(60.0), 0, 60), "input at the target: all kept");
        assertEquals(30, kept(new FPS.VO.AnalyzeTimestampsCounter(30.0), 5_000, 60));
        int at22 = kept(new FPS.VO.AnalyzeTimestampsCounter(22), 0, 120);
        assertTrue(at22 >= 43 && at22 <= 45, "22 fps over 2 s: " + at22);
        // round(1000 / 22) = round(45.45) = 45.
        assertEquals(45, new FPS.VO.AnalyzeTimestampsCounter(22).fpsInMillis());

        FPS.VO.AnalyzeTimestampsCounter decimator = new FPS.VO.AnalyzeTimestampsCounter(10.0);
        assertTrue(decimator.shouldUseWithUpdateInternals(0));
        // At 10 fps the period is 100 ms. After the frame kept at 0, the next is due at 100 ms,
        // and anything before 87.5 ms is dropped.
        assertFalse(decimator.shouldUseWithUpdateInternals(50 * MS));
        assertFalse(decimator.shouldUseWithUpdateInternals(60 * MS), "a dropped frame moves nothing on");
        assertTrue(decimator.shouldUseWithUpdateInternals(100 * MS));
        decimator.pause();
        assertFalse(decimator.shouldUseWithUpdateInternals(300 * MS), "paused: dropped");
        decimator.resume();
        assertTrue(decimator.shouldUseWithUpdateInternals(310 * MS), "resume starts a new schedule");
        // The restart at 310 ms sets the next due time to 410 ms. 350 ms is neither a gap (under
        // 510) nor a step back (over 210), and it is early, so it is dropped. 5 ms is below 210,
        // so it restarts the schedule.
        assertFalse(decimator.shouldUseWithUpdateInternals(350 * MS));
        assertTrue(decimator.shouldUseWithUpdateInternals(5 * MS), "timestamps restarting from zero are followed");
    }

    @Test
    void sleeperGivesTheSleepOfOneFrame() {
        FPS.VO.Sleeper sleeper = new FPS.VO.Sleeper(5);
        assertEquals(200, sleeper.getFPSRatioInMilliseconds());
        assertEquals(0, new FPS.VO.Sleeper(0).getFPSRatioInMilliseconds());
    }
}
