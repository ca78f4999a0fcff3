package com.obmevan.share.utils.time;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Frame rate helpers. All timing is on System.nanoTime().
 */
public final class FPS {

    private FPS() {
    }

    public static final class VO {

        private VO() {
        }

        /**
         * Counts events and gives their rate since the counter was made.
         */
        public static class Counter {

            private final long _startNs = System.nanoTime();
            private final AtomicLong _count = new AtomicLong(0);

            public void increment(final long n) {
                _count.addAndGet(n);
            }

            public long getCount() {
                return _count.get();
            }

            /**
             * @return events per one timeUnit since construction; 0 when no time has passed
             */
            public double getCountPerUnit(final TimeUnit timeUnit) {
                final long elapsedNs = System.nanoTime() - _startNs;
                if (elapsedNs <= 0) {
                    return 0;
                }

                return _count.get() * (double) timeUnit.toNanos(1) / elapsedNs;
            }
        }

        /**
         * Frame decimator on nanosecond timestamps: keeps frames so that the kept ones come at
         * most targetFps per second. The first frame (and the first after resume, or after a
         * jump in the timestamps) is always kept.
         */
        public static class AnalyzeTimestampsCounter {

            private final double _targetFps;
            private final long _periodNs;
            private long _nextNs;
            private boolean _started;
            private boolean _paused;

            public AnalyzeTimestampsCounter(final double targetFps) {
                _targetFps = targetFps;
                _periodNs = targetFps > 0 ? Math.round(TimeUnit.SECONDS.toNanos(1) / targetFps) : 0;
            }

            /**
             * @return true when the frame at this timestamp (ns) is to be kept; only then is the
             * schedule moved on
             */
            public synchronized boolean shouldUseWithUpdateInternals(final long timestampNs) {
                if (_paused) {
                    return false;
                }

                if (!_started || timestampNs >= _nextNs + _periodNs || timestampNs < _nextNs - 2 * _periodNs) {
                    // first frame, a gap or timestamps going back: start the schedule here
                    _started = true;
                    _nextNs = timestampNs + _periodNs;
                    return true;
                }

                // an eighth of a frame of slack for jittery or rounded timestamps; the schedule
                // itself still moves on by whole frames, so the kept rate stays at the target
                if (timestampNs < _nextNs - _periodNs / 8) {
                    return false;
                }

                _nextNs += _periodNs;
                return true;
            }

            /**
             * @return the length of one frame at the target rate in milliseconds
             */
            public long fpsInMillis() {
                return _targetFps > 0 ? Math.round(1000 / _targetFps) : 0;
            }

            public synchronized void pause() {
                _paused = true;
            }

            public synchronized void resume() {
                _paused = false;
                _started = false;
            }
        }

        /**
         * Holds a frame rate and the sleep of one frame at that rate.
         */
        public static class Sleeper {

            private volatile double _fps;

            public Sleeper(final double fps) {
                _fps = fps;
            }

            public int getFPS() {
                return (int) _fps;
            }

            public void setFPS(final double fps) {
                _fps = fps;
            }

            /**
             * @return 1000 / fps; 0 when fps is 0 or less
             */
            public long getFPSRatioInMilliseconds() {
                final double fps = _fps;
                return fps > 0 ? (long) (1000 / fps) : 0;
            }
        }

        /**
         * Called after each operation, sleeps what is left of the frame period since the previous
         * call, so a loop runs at most at the target rate. A target of 0 or less never sleeps.
         */
        public static class Throttled {

            private volatile double _targetFps;
            private long _lastNs;
            private boolean _started;

            public Throttled(final double targetFps) {
                _targetFps = targetFps;
            }

            public void afterOperation() {
                final double fps = _targetFps;
                if (_started && fps > 0) {
                    final long remainingNs = _lastNs + (long) (TimeUnit.SECONDS.toNanos(1) / fps) - System.nanoTime();
                    if (remainingNs > 0) {
                        try {
                            TimeUnit.NANOSECONDS.sleep(remainingNs);
                        } catch (final InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                _started = true;
                _lastNs = System.nanoTime();
            }

            public double targetFPS() {
                return _targetFps;
            }

            public void targetFPS(final double targetFps) {
                _targetFps = targetFps;
            }
        }

        /**
         * Sums the time spent paused. The pause in progress counts as well, so a clock pushed back
         * by this total stands still while paused.
         */
        public static class ElapsedPause {

            private long _totalNs;
            private long _pausedAtNs;
            private boolean _paused;

            public synchronized void pause() {
                if (!_paused) {
                    _paused = true;
                    _pausedAtNs = System.nanoTime();
                }
            }

            public synchronized void resume() {
                if (_paused) {
                    _totalNs += System.nanoTime() - _pausedAtNs;
                    _paused = false;
                }
            }

            public synchronized void reset() {
                _totalNs = 0;
                _paused = false;
            }

            public synchronized long totalElapsedPauseInNs() {
                return _paused ? _totalNs + System.nanoTime() - _pausedAtNs : _totalNs;
            }

            public synchronized boolean isPaused() {
                return _paused;
            }
        }
    }
}
