package com.obmevan.share.utils.time;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Sleeping without checked exceptions, and small time value objects. An interrupted sleep
 * restores the thread's interrupt flag and returns early.
 */
public final class Time {

    private Time() {
    }

    public static void sleep(final long millis) {
        safeSleep(millis);
    }

    public static void sleep(final VO.Duration duration) {
        safeSleep(duration.toMillis());
    }

    /**
     * Never throws. Zero or negative does nothing.
     *
     * @return false when the sleep was interrupted
     */
    public static boolean safeSleep(final long millis) {
        if (millis <= 0) {
            return true;
        }

        try {
            Thread.sleep(millis);
            return true;
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static final class VO {

        private VO() {
        }

        /**
         * A mutable amount of a time unit. New instances hold 0 MILLISECONDS. Values are stored as
         * given, a null unit included.
         */
        public static class Timestamp {

            private volatile long _timestamp;
            private volatile TimeUnit _timeUnit;

            public Timestamp() {
                this(0, TimeUnit.MILLISECONDS);
            }

            public Timestamp(final long timestamp, final TimeUnit timeUnit) {
                _timestamp = timestamp;
                _timeUnit = timeUnit;
            }

            /**
             * The current System.nanoTime() in NANOSECONDS.
             */
            public static Timestamp now() {
                return new Timestamp(System.nanoTime(), TimeUnit.NANOSECONDS);
            }

            public static boolean isPositive(final long value, final TimeUnit timeUnit) {
                return value > 0 && timeUnit != null;
            }

            public long getTimestamp() {
                return _timestamp;
            }

            public TimeUnit getTimeUnit() {
                return _timeUnit;
            }

            public void setTimestamp(final long timestamp) {
                _timestamp = timestamp;
            }

            public void setTimeUnit(final TimeUnit timeUnit) {
                _timeUnit = timeUnit;
            }

            public synchronized void update(final long timestamp, final TimeUnit timeUnit) {
                _timestamp = timestamp;
                _timeUnit = timeUnit;
            }

            public void update(final TimeUnit timeUnit, final long timestamp) {
                update(timestamp, timeUnit);
            }

            /**
             * The value in milliseconds; without a unit the raw value.
             */
            public long toMillis() {
                final TimeUnit timeUnit = _timeUnit;
                return timeUnit == null ? _timestamp : timeUnit.toMillis(_timestamp);
            }
        }

        public static class Duration extends Timestamp {

            public Duration(final long duration, final TimeUnit timeUnit) {
                super(duration, timeUnit);
            }

            public static Duration of(final long duration, final TimeUnit timeUnit) {
                return new Duration(duration, timeUnit);
            }
        }

        public static final class Timeout {

            public interface Listener {
                void onTimeout();
            }

            private Timeout() {
            }

            /**
             * Calls the listener once, on a daemon timer thread, after the given time.
             */
            public static void countdown(final int millis, final Listener listener) {
                final Timer timer = new Timer("Time.VO.Timeout", true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            listener.onTimeout();
                        } finally {
                            timer.cancel();
                        }
                    }
                }, Math.max(0, millis));
            }
        }
    }
}
