// Stand-in for Raizlabs CoreUtils' com.raizlabs.coreutils.synchronization.OneShotLock (library not
// served by any registry); holds only what this project calls.
package com.raizlabs.coreutils.synchronization;

import java.util.concurrent.CountDownLatch;

/**
 * A lock that starts locked and is opened once. Waiters block until {@link #unlock()} has been
 * called; after that every wait returns at once.
 */
public class OneShotLock {

    private final CountDownLatch latch = new CountDownLatch(1);

    public void unlock() {
        latch.countDown();
    }

    /**
     * Blocks the calling thread until the lock is unlocked. An interrupt does not end the wait; the
     * thread's interrupt flag is set again before returning.
     */
    public void waitUntilUnlocked() {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
