/*
 * Guards one value with a lock flag. Default keeps the value in an AtomicReference and the flag in
 * an AtomicBoolean; lock and unlock flip the flag under the object's monitor and wake any waiters,
 * while set and a timed get wait on that monitor until the flag is clear. Option refuses
 * everything, returning false or null.
 */
package com.obmevan.cattura_commons.vos.concurrent;

import com.obmevan.share.utils.time.Time;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public interface Guard<VAL> {
    public boolean lock();
    public boolean unlock();
    public VAL get(long timestamp, TimeUnit timeUnit);
    public boolean set(VAL newVal);
    public VAL getAndLock();
    public boolean setAndUnlock(VAL newVal);

    public static class Option<VAL> implements Guard<VAL> {
        @Override public final boolean lock() { return false; }
        @Override public final boolean unlock() { return false; }
        @Override public final boolean set(VAL newVal) { return false; }
        @Override public final boolean setAndUnlock(VAL newVal) {  return false; }

        @Override public final VAL get(long timestamp, TimeUnit timeUnit) { return null; }
        @Override public final VAL getAndLock() { return null; }
    }

    public static class Default<VAL> implements Guard<VAL> {

        private final AtomicBoolean _isLocked = new AtomicBoolean(false);
        private final AtomicReference<VAL> _val;

        public Default() { this(null); }
        public Default(final VAL val) {
            _val = val == null ? new AtomicReference() : new AtomicReference(val);
        }

        @Override
        public final synchronized boolean lock() {
            // Fails instead of waiting when the flag is already set; notifyAll wakes threads in
            // tryWaiting so they recheck the flag.
            if(!_isLocked.compareAndSet(false, true)) {
                return false;
            }
            notifyAll();
            return true;
        }

        @Override
        public final synchronized boolean unlock() {
            if(!_isLocked.compareAndSet(true, false)) {
                return false;
            }
            notifyAll();
            return true;
        }


        @Override
        public final synchronized boolean set(VAL newVal) {
            // Null is refused; otherwise the call waits until the flag is clear, and an interrupt
            // during that wait returns false without storing anything.
            if(newVal == null || !tryWaiting()) { return false; }
            _val.set(newVal);
            return true;
        }
        @Override
        public final synchronized boolean setAndUnlock(VAL newVal) {
            // Stores without waiting for the lock; the value is written even when unlock() then
            // returns false because the flag was clear.
            if(newVal == null) { return false; }
            _val.set(newVal);
            return unlock();
        }

        @Override
        public final VAL get(long timestamp, TimeUnit timeUnit) {
            // The duration only decides whether to wait for unlock; tryWaiting has no time limit,
            // and the value is read even when that wait was interrupted.
            if(Time.VO.Timestamp.isPositive(timestamp, timeUnit)) { tryWaiting(); }
            return _val.get();
        }
        @Override
        public final VAL getAndLock() {
            // Returns null when another caller holds the lock, so null means either locked or no
            // value stored.
            if(!lock()) { return null; }
            return _val.get();
        }

        private synchronized boolean tryWaiting() {
            // The loop rechecks the flag after each wakeup; wait() releases the monitor so that
            // lock and unlock can run meanwhile.
            while(_isLocked.get()) {
                try {
                    wait();
                }
                catch(InterruptedException ex) {
                    return false;
                }
            }
            return true;
        }
    }
}
