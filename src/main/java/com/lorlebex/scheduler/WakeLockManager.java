/*
 * Keeps one partial wake lock per name, created on first acquire and stored in a concurrent map.
 * Each acquire bumps a counter and acquires the platform lock, and a repeat acquire warns if the
 * lock has been held past the threshold. One release zeroes the counter and drops every earlier
 * acquire at once by turning reference counting off. It then replaces the lock with a fresh one,
 * so the next acquire starts clean.
 */
package com.lorlebex.scheduler;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * WakeLock manager;
 * <p/>
 * It's a on demand creation manager, which means a wakelock entry won't be created for
 * the given service unless it wants to be woke up!
 */
public final class WakeLockManager {

    static final SingletonFactory<WakeLockManager> factory = new SingletonFactory<WakeLockManager>() {

        @Override
        protected WakeLockManager newInstance(Context context) {
            return new WakeLockManager(context);
        }

    };

    /* time in ms after which a still held wake lock is reported as possibly leaking */
    private long leakThreshold = 1000 * 60 * 1000;
    /* application context */
    private Context context;

    private Map<String, WakeLockEntry> wakeLocks;

    private WakeLockManager(Context context) {
        this.context = context;
        if (wakeLocks == null) {
            wakeLocks = new ConcurrentHashMap<String, WakeLockEntry>();
        }
    }

    /**
     * Acquires the named wakelock, creating it on first use.
     *
     * @param lockName Name of the wakelock
     */
    public void acquire(String lockName) {
        WakeLockEntry wakeLockEntry = getOrCreateLock(lockName);
        // Passing false skips setReferenceCounted, so the lock keeps the platform default of
        // reference counting.
        wakeLockEntry.acquire(false);
    }

    /**
     * An unknown name is logged and ignored. A known name is fully released no matter how many
     * acquires preceded it.
     */
    public void release(String lockName) {
        WakeLockEntry lock = wakeLocks.get(lockName);
        if (lock == null) {
            Log.e("WakeLockManager", "Releasing unacquired wakelock " + lockName);
            return;
        }
        lock.release();
    }

    /**
     * Creates and registers an entry the first time a name is seen and reuses it afterwards.
     */
    private WakeLockEntry getOrCreateLock(String lockName) {
        WakeLockEntry lock = wakeLocks.get(lockName);
        if (lock == null) {
            lock = new WakeLockEntry(lockName);
            wakeLocks.put(lockName, lock);
        }
        return lock;
    }

    private class WakeLockEntry {

        private PowerManager.WakeLock wakeLock;
        private String tag;
        private AtomicInteger refCount = new AtomicInteger();
        private long acquiredAt;

        public WakeLockEntry(String tag) {
            this.tag = tag;
            createWakeLock();
        }

        private void createWakeLock() {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        }

        public void acquire(boolean referenceCounted) {
            // Only the first acquire sets the timestamp, and later acquires measure from it. If
            // the first acquire was 1001 minutes ago, the next acquire logs the leak warning.
            int ref = refCount.incrementAndGet();
            if (ref == 1) {
                Log.v("WakeLockManager", "Acquire " + tag + " for the first time.");
                acquiredAt = System.currentTimeMillis();
            } else if (ref > 1) {
                long elapsed = System.currentTimeMillis() - acquiredAt;

                if (elapsed > leakThreshold) {
                    Log.e("WakeLockManager", "Wakelock " + tag + " has been held for " + elapsed + "ms. maybe leaking?!");
                }
            }
            if (referenceCounted) {
                wakeLock.setReferenceCounted(true);
            }
            wakeLock.acquire();
        }

        public void release() {
            // Resetting to zero makes the next acquire count as the first one and take a new
            // timestamp.
            refCount.set(0);
            long elapsed = System.currentTimeMillis() - acquiredAt;
            Log.v("WakeLockManager", "Finally releasing wakelock " + tag + " elapsed: " + elapsed);
            // With reference counting off, a single release frees the lock even after several
            // acquires.
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
            // The released lock is replaced, so later acquires work on a new WakeLock object.
            createWakeLock();
        }
    }


}
