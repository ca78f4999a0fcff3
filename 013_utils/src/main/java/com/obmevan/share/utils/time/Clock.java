/*
 * Supplies clocks that report elapsed time in a caller-chosen TimeUnit, measured from a start that
 * is set lazily on first use. MonotonicFromZero keeps the start as a System.nanoTime value in an
 * AtomicLong, where zero means not started. The first call to firstRequestFromSystem, or to any
 * elapsed query, claims the start and yields 0; later queries subtract the start from a converted
 * timestamp and clamp negative results to 0. Pausable moves that start forward by the total paused
 * time, and SharedMonotonic.Pausable forwards calls to one shared Pausable while giving each new
 * caller token a first result of 0. invalidate clears the start, so the next query restarts the
 * clock.
 */
package com.obmevan.share.utils.time;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import static java.util.concurrent.TimeUnit.NANOSECONDS;

public interface Clock {

    /**
     * No-op clock: every query returns 0 and invalidate does nothing.
     */
    Clock option = new Clock() {
        @Override
        public void invalidate() {/*nop*/}

        @Override
        public final long firstTsSystemNs() {
            return 0;
        }

        @Override
        public long elapsedFromSystem(long tsSystem, TimeUnit returnTu) {
            return 0;
        }

        @Override
        public long elapsedFromSystem(long tsSystem, TimeUnit olderTunit, TimeUnit returnTu) {
            return 0;
        }

        @Override
        public final long firstRequestFromSystem(TimeUnit returnTu) {
            return 0;
        }

        @Override
        public final long getElapsed(TimeUnit returnTu) {
            return 0;
        }
    };

    long firstTsSystemNs();

    long firstRequestFromSystem(TimeUnit returnTu);

    long getElapsed(TimeUnit returnTu);

    void invalidate();

    /**
     * Elapsed time between the first request and the given system timestamp.
     *
     * @param tsSystem the system time, expressed in returnTimeUnit
     * @return the elapsed time between firstRequest and tsSystem
     */
    long elapsedFromSystem(final long tsSystem, final TimeUnit returnTimeUnit);

    /**
     * Elapsed time between the first request and the given system timestamp.<BR></BR>
     * The timestamp is converted from olderTunit before the difference is taken.
     *
     * @param tsSystem  the system time
     * @param olderTunit the system time unit
     * @return the elapsed time between firstRequest and tsSystem
     */
    long elapsedFromSystem(final long tsSystem, final TimeUnit olderTunit, final TimeUnit returnTimeUnit);

    /**
     * Reports raw System.nanoTime rather than time since a start: every elapsed method ignores its
     * timestamp argument and returns the current nanoTime in the requested unit, and the first
     * timestamp is always 0.
     */
    class SystemTime implements Clock {

        @Override
        public final long firstTsSystemNs() {
            return 0;
        }

        @Override
        public final long elapsedFromSystem(final long tsSystem, final TimeUnit returnTimeUnit) {
            return getElapsed(returnTimeUnit);
        }

        @Override
        public long elapsedFromSystem(final long tsSystem, final TimeUnit olderTunit, final TimeUnit returnTimeUnit) {
            return getElapsed(returnTimeUnit);
        }

        @Override
        public long firstRequestFromSystem(final TimeUnit returnTimeUnit) {
            return getElapsed(returnTimeUnit);
        }

        @Override
        public long getElapsed(final TimeUnit returnTimeUnit) {
            // TimeUnit.convert truncates, so a nanoTime of 5_999_999_999 converted to SECONDS
            // gives 5.
            return returnTimeUnit.convert(System.nanoTime(), NANOSECONDS);
        }

        @Override
        public void invalidate() {
            //nop: no states in this clock
        }
    }

    class MonotonicFromZero implements Clock {

        /**
         * Start in System.nanoTime nanoseconds, where 0 means not yet started; the compareAndSet
         * in firstRequestFromSystem and the zero checks in elapsedFromSystem depend on this.
         */
        protected final AtomicLong _startTimeInNano = new AtomicLong(0);

        @Override
        public long firstTsSystemNs() {
            return _startTimeInNano.get();
        }

        @Override
        public long firstRequestFromSystem(final TimeUnit returnTu) {
            // Only the caller that swaps 0 for the current nanoTime gets 0. Every later caller,
            // including the loser of a concurrent race, gets the stored start converted to
            // returnTu, so this returns a start timestamp rather than an elapsed time.
            if (_startTimeInNano.compareAndSet(0, System.nanoTime())) {
                return 0;
            }

            return returnTu.convert(_startTimeInNano.get(), NANOSECONDS);
        }

        @Override
        public long getElapsed(final TimeUnit returnTu) {
            // Measures from now, so the first call starts the clock and returns 0.
            return elapsedFromSystem(System.nanoTime(), NANOSECONDS, returnTu);
        }

        @Override
        public void invalidate() {
            // With the start back at 0, the next query claims a fresh start.
            _startTimeInNano.set(0);
        }

        @Override
        public long elapsedFromSystem(final long tsSystem, final TimeUnit returnTimeUnit) {
            return elapsedFromSystem(tsSystem, returnTimeUnit, returnTimeUnit);
        }

        @Override
        public long elapsedFromSystem(final long tsSystem,
                                      final TimeUnit olderTunit,
                                      final TimeUnit returnTimeUnit) {
            // This call also starts the clock: on the very first call it returns 0, and the method
            // then returns 0 without measuring.
            final long startTsInNs = firstRequestFromSystem(NANOSECONDS);
            if (startTsInNs == 0) {
                return 0;
            }

            // Example: with a start of 1_000_000_000 ns, tsSystem 3 in SECONDS and MILLISECONDS as
            // returnTimeUnit, snapshotNs is 3_000_000_000, elapsedNs is 2_000_000_000 and the
            // result is 2000.
            final long elapsedNs = deltaInNs(tsSystem, olderTunit, returnTimeUnit, startTsInNs);

            if (elapsedNs <= 0) {
                return 0;
            }
            return returnTimeUnit.convert(elapsedNs, TimeUnit.NANOSECONDS);
        }

        protected boolean isPositiveAndValid(final long snapshot,
                                             final TimeUnit olderTu,
                                             final TimeUnit returnTu) {
            // For a non-positive timestamp or a null unit, deltaInNs returns 0 without computing a
            // difference.
            return snapshot > 0 && olderTu != null && returnTu != null;
        }

        protected long deltaInNs(final long snapshot,
                                 final TimeUnit olderTu,
                                 final TimeUnit returnTu,
                                 final long startTsInNs) {
            if (isPositiveAndValid(snapshot, olderTu, returnTu) == false) {
                return 0;
            }

            // On overflow, TimeUnit.convert saturates at Long.MAX_VALUE or Long.MIN_VALUE instead
            // of wrapping.
            final long snapshotNs = NANOSECONDS.convert(snapshot, olderTu);
            final long elapsedNs = snapshotNs - startTsInNs;
            // A timestamp taken before the start yields 0, never a negative elapsed time.
            final long positiveElapsed = Math.max(0, elapsedNs);

            return positiveElapsed;
        }
    }

    /**
     * Monotonic clock that can be paused; paused time is left out of elapsed results by moving the
     * start forward.
     */
    class Pausable extends MonotonicFromZero {

        /**
         * Tracks paused nanoseconds, whose total elapsedFromSystem adds to the start; invalidate
         * resets it along with the start.
         */
        private final FPS.VO.ElapsedPause _elapsedPause = new FPS.VO.ElapsedPause();

        public void pause() {
            _elapsedPause.pause();
        }

        public void resume() {
            _elapsedPause.resume();
        }

        @Override
        public void invalidate() {
            super.invalidate();
            _elapsedPause.reset();
        }

        @Override
        public long getElapsed(final TimeUnit returnTu) {
            return elapsedFromSystem(System.nanoTime(), NANOSECONDS, returnTu);
        }

        @Override
        public long elapsedFromSystem(final long tsSystem, final TimeUnit olderTunit, final TimeUnit returnTimeUnit) {
            final long firstRequestTsNs = firstRequestFromSystem(NANOSECONDS);
            if (firstRequestTsNs == 0) {
                return 0;
            }

            // Example: a start of 1_000 ns, 300 ns paused in total and tsSystem 2_000 ns give a
            // delta of 2_000 - 1_300 = 700 ns.
            final long elapsedNs = deltaInNs(tsSystem, olderTunit, returnTimeUnit, firstRequestTsNs + _elapsedPause.totalElapsedPauseInNs());
            if (elapsedNs <= 0) {
                return 0;
            }

            return returnTimeUnit.convert(elapsedNs, TimeUnit.NANOSECONDS);
        }

        public boolean isPaused() {
            return _elapsedPause.isPaused();
        }
    }

    /**
     * Shares one clock among different callers: the first call of a new caller
     * returns zero, later calls of a known caller return the elapsed time of the
     * shared delegate clock.
     */
    interface SharedMonotonic {

        long elapsedFrom(final long tsSystem,
                         final TimeUnit olderTunit,
                         final TimeUnit returnTimeUnit,
                         final Object nameToken);

        long getElapsed(final TimeUnit returnTu, final Object nameToken);

        /**
         * Every Clock and pause method forwards to the delegate, so instances wrapping the same
         * delegate share its start and its pause state.
         */
        final class Pausable extends Clock.Pausable implements SharedMonotonic {

            private final Clock.Pausable _delegate;
            /**
             * Tokens of callers that have already received their first result; the copy-on-write
             * set lets concurrent callers read and add without locking.
             */
            private Set<Object> _knownCallers = new CopyOnWriteArraySet<>();

            public Pausable(final Clock.Pausable delegate) {
                _delegate = delegate;
            }

            @Override
            public long getElapsed(final TimeUnit returnTu, final Object nameToken) {
                return elapsedFrom(System.nanoTime(), NANOSECONDS, returnTu, nameToken);
            }

            @Override
            public long elapsedFrom(final long tsSystem,
                                    final TimeUnit olderTunit,
                                    final TimeUnit returnTimeUnit,
                                    final Object nameToken) {

                // add returns true only for the call that inserts the token, so if two threads
                // race with a new token, exactly one of them gets the 0 first result.
                if (_knownCallers.contains(nameToken) == false &&
                        _knownCallers.add(nameToken)) {

                    // Starts the shared delegate if it has not started yet; if it is already
                    // running, this only reads its start, so a token that joins late still gets 0
                    // while the delegate keeps its earlier start.
                    _delegate.firstRequestFromSystem(NANOSECONDS);
                    _knownCallers.add(nameToken);
                    return 0;
                }
                // A known token gets the delegate's elapsed time since the shared start, not since
                // that token's own first call.
                return _delegate.elapsedFromSystem(tsSystem, olderTunit, returnTimeUnit);
            }

            @Override
            public void pause() {
                _delegate.pause();
            }

            @Override
            public void resume() {
                _delegate.resume();
            }

            @Override
            public boolean isPaused() {
                return _delegate.isPaused();
            }

            @Override
            public long firstTsSystemNs() {
                return _delegate.firstTsSystemNs();
            }

            @Override
            public long firstRequestFromSystem(final TimeUnit returnTu) {
                return _delegate.firstRequestFromSystem(returnTu);
            }

            @Override
            public long getElapsed(final TimeUnit returnTu) {
                return _delegate.getElapsed(returnTu);
            }

            @Override
            public void invalidate() {
                _delegate.invalidate();
            }

            @Override
            public long elapsedFromSystem(final long tsSystem, final TimeUnit returnTimeUnit) {
                return _delegate.elapsedFromSystem(tsSystem, returnTimeUnit);
            }

            @Override
            public long elapsedFromSystem(final long tsSystem, final TimeUnit olderTunit, final TimeUnit returnTimeUnit) {
                return _delegate.elapsedFromSystem(tsSystem, olderTunit, returnTimeUnit);
            }
        }

    }

}
