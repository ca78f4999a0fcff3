/*
 * Keeps one restartable thread for a Runnable. Since a Thread can run only once, every restart
 * spawns a new Thread object, and all access to the current thread goes through LOCK.
 * assureRunning looks at the current thread's state and starts it, replaces it or leaves it alone.
 * interrupt() forgets the thread, so the next assureRunning spawns a fresh one. The static helpers
 * wrap semaphore and monitor calls, catching any Throwable, logging it and returning false instead
 * of throwing.
 */
package com.obmevan.cattura_commons.vos.concurrent;

import com.obmevan.share.utils.validate.Validate;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.State;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ThreadWrapper
 *
 * Wraps a restartable thread around a Runnable.
 *
 * static methods wrap a few thread safe operations on semaphores and
 * object monitors.
 */
public final class ThreadWrapper {
    public static final String NAME = ThreadWrapper.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Guards _currThread; every read or write of it happens while this lock is held.
     */
    private final Object LOCK = new Object();

    private final String _threadName;
    private final boolean _isDaemon;
    private final Runnable _runnable;
    /**
     * Null until the first spawn, and again after interrupt() forgets a live thread.
     */
    private Thread _currThread;

    public ThreadWrapper(boolean isDaemon, Runnable runnable) {
        this(NAME, isDaemon, runnable);
    }

    public ThreadWrapper(String name, boolean isDaemon, Runnable runnable) {
        // A null runnable is rejected at construction, so a spawn never wraps null.
        if (runnable == null) {
            throw new IllegalArgumentException("Runnable must be valid otherwise this class is wasting memory.");
        }

        _threadName = Validate.assureValid(name, NAME);
        _isDaemon = isDaemon;
        _runnable = runnable;
    }


    public void assureRunning(boolean interruptIfWaitingOrBlocked) {
        synchronized (LOCK) {
            // A missing or already interrupted thread counts as unusable, so a new one is spawned
            // and started without interrupting anything.
            if (_currThread == null) {
                restart(false, true);
                return;
            }
            else if(_currThread.isInterrupted()) {
                restart(false, true);
                return;
            }

            switch (state()) {
                case WAITING:
                case BLOCKED:
                case TIMED_WAITING:
                    // With the interrupt flag, the old thread is interrupted and a new one is
                    // spawned. Without it, the waiting or blocked thread is left alone, as is a
                    // RUNNABLE thread.
                    if (interruptIfWaitingOrBlocked) {
                        restart(true, true);
                    }
                    break;
                // A thread spawned by restart with startNow false but not yet started; state()
                // also reports NEW for a null thread, but that case has already returned above.
                case NEW:
                    _currThread.start();
                    break;
                // A finished thread cannot be started again, so a new one replaces it.
                case TERMINATED:
                    restart(false, true);
                    break;
            }
        }
    }

    /**
     * restart(...)
     *
     * always spawns a new thread, optionally interrupting the previous one
     * first; a thread cannot be started twice.
     */
    public void restart(boolean interruptPrev, boolean startNow) {
        synchronized (LOCK) {
            // interrupt() skips threads that are dead or already interrupted.
            if (interruptPrev) {
                interrupt();
            }

            spawn();

            if (startNow) {
                _currThread.start();
            }
        }
    }

    /**
     * interrupt()
     *
     * interrupts the current thread, if alive, and forgets it.
     */
    public void interrupt() {
        synchronized (LOCK) {
            // A dead thread keeps its reference here; assureRunning later replaces it once it sees
            // TERMINATED.
            if (!isAliveAndUsable(_currThread)) {
                return;
            }
            _currThread.interrupt();
            // Forgetting the thread makes the next assureRunning spawn a new one rather than reuse
            // the interrupted thread.
            _currThread = null;
        }
    }

    public void join() throws InterruptedException {
    	join(0);
    }

    public void join(long ms) throws InterruptedException {
    	final Thread currThread;
        synchronized (LOCK) {
        	if (!isAliveAndUsable(_currThread)) {
                return;
            }
        	// The reference is copied under the lock and joined outside it, so other callers can
        	// restart or query the wrapper during the wait; an ms of 0 waits without limit, as
        	// with Thread.join.
        	currThread = _currThread;
        }
        currThread.join(ms);
    }



    public State state() {
        synchronized (LOCK) {
            // Reports NEW when no thread exists yet.
            return _currThread == null ? State.NEW : _currThread.getState();
        }
    }

    public boolean isAliveAndUsable() { synchronized (LOCK) { return isAliveAndUsable(_currThread); } }
    public boolean isRunning() { synchronized (LOCK) { return isRunning(_currThread); } }
    public boolean isRunningOrWaiting() { synchronized (LOCK) { return isRunningOrWaiting(_currThread); }}
    public String threadName() { return _threadName; }
    public boolean isDaemon() { return _isDaemon; }
    public Runnable runnable() { return _runnable; }



    private void spawn() {
        Thread thread = _threadName != null ? new Thread(_runnable, _threadName) : new Thread(_runnable);
        // Logs any exception that escapes the runnable, with its stack trace; the thread then ends
        // TERMINATED, which assureRunning handles by restarting it.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                final StringWriter out = new StringWriter();
                e.printStackTrace(new PrintWriter(out));
                LOGGER.log(Level.WARNING, "Exception {0} occurred in thread {1}: {2} \r\n {3}", new Object[]{e.getClass().getName(), t.getName(), e.getLocalizedMessage(), out.toString()});
            }
        });
        thread.setDaemon(_isDaemon);
        thread.setPriority(Thread.MAX_PRIORITY);
        // Taking LOCK again is allowed when restart() already holds it, because Java monitors are
        // reentrant.
        synchronized (LOCK) {
            _currThread = thread;
        }
    }


    public static boolean isAliveAndUsable(Thread thread) {
        // An interrupted thread counts as unusable even while it is still alive.
        return thread != null && thread.isAlive() && !thread.isInterrupted();
    }

    public static boolean isRunning(Thread thread) {
        return isAliveAndUsable(thread) && thread.getState() == State.RUNNABLE;
    }

    public static boolean isRunningOrWaiting(Thread thread) {
        if (!isAliveAndUsable(thread)) {
            return false;
        }

        final State threadState = thread.getState();
        // Counts RUNNABLE, BLOCKED, WAITING and TIMED_WAITING as running or waiting.
        return threadState != State.NEW && threadState != State.TERMINATED;
    }

    public static boolean releaseAllQueuedThread(Semaphore semaphore) {
        if (semaphore == null) {
            return false;
        }

        /**
         * release expected number of threads on semaphore
         */
        try {
            // Releases one permit for each queued thread beyond the permits already available; for
            // example, 3 queued and 1 available gives 2 releases, and none are released when the
            // permits cover the queue. The queue length is an estimate, so a thread that arrives
            // meanwhile may stay blocked.
            int permitsToRelease = semaphore.getQueueLength() - semaphore.availablePermits();
            while (permitsToRelease > 0) {
                permitsToRelease--;
                semaphore.release();
            }
            return true;
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return false;
        }
    }



    public static boolean block(Semaphore semaphore) {
        if(semaphore == null) {
            return false;
        }

        /**
         * drain all permits, then wait until one is released.
         */
        try {
            // Draining first discards stored permits, so acquire waits for a release made after
            // this call rather than an earlier one.
            semaphore.drainPermits();
            semaphore.acquire();
            return true;
        }catch(Throwable ex) {
            if (ex instanceof InterruptedException) {
                // Restores the interrupt flag that the thrown InterruptedException cleared, so
                // callers can still see it.
                Thread.currentThread().interrupt();
            }
            LOGGER.log(Level.SEVERE, null, ex);
            return false;
        }
    }
    public static boolean wait(Object object) {
        if (object == null) {
            return false;
        }
        try {
            // The monitor must be held to wait on it, or wait throws IllegalMonitorStateException;
            // a spurious wakeup also returns true.
            synchronized (object) {
                object.wait();
            }
            return true;
        } catch (Throwable ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.log(Level.SEVERE, null, ex);
            return false;
        }
    }


    public static boolean notify(Object object) {
        if (object == null) {
            return false;
        }

        try {
            synchronized (object) {
                // Holding the monitor is required for notify, which wakes at most one waiting
                // thread.
                object.notify();
            }
            return true;
        }catch(Throwable ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return false;
        }
    }


    public static boolean notifyAll(Object object) {
        if (object == null) {
            return false;
        }

        try {
            synchronized(object) {
                // Wakes every thread waiting on this object's monitor, such as those blocked in
                // wait(Object).
                object.notifyAll();
            }
            return true;
        }catch(Throwable ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return false;
        }
    }

}
