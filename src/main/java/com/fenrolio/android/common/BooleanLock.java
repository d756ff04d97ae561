package com.fenrolio.android.common;

/**
 * Used to cause background threads to wait until it is unlocked.
 */
public class BooleanLock {
    /**
     * All state changes and waits go through this monitor.
     */
    private final Object lock = new Object();
    private boolean unlocked;

    /**
     * Whether the lock is currently unlocked
     */
    public boolean isUnlocked() {
        synchronized (lock) {
            return unlocked;
        }
    }

    /**
     * Unlocks the lock.
     */
    public void unlock() {
        synchronized (lock) {
            unlocked = true;
            // Wakes every waiting thread, not just one.
            lock.notifyAll();
        }
    }

    /**
     * Locks the lock back down.
     */
    public void lock() {
        // Threads already released stay released. Only later awaitUnlock calls block again.
        synchronized (lock) {
            unlocked = false;
        }
    }

    /**
     * Waits for the lock to be unlocked; this blocks the current thread.
     */
    public void awaitUnlock() {
        synchronized (lock) {
            // The loop rechecks after spurious wakeups. Interrupts are swallowed, so this returns
            // only once unlocked, and the interrupt status is lost.
            while (!unlocked) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
