/*
 * Processes a collection on one thread per available processor and blocks the caller until every
 * thread ends. Items are copied into a queue that the threads poll under its lock. Each thread
 * gets its own Worker from the provider and calls setup, then doWork once per item it takes, then
 * teardown.
 */
package com.fenrolio.android.util;

import com.raizlabs.coreutils.functions.Provider;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class ParallelFor<T> {

    private Collection<T> items;
    private Provider<Worker<T>> workerProvider;

    public ParallelFor(Collection<T> items, Provider<Worker<T>> workerProvider) {
        this.items = items;
        this.workerProvider = workerProvider;
    }

    @SuppressWarnings("ConstantConditions")
    public void run() {
        final int count = Runtime.getRuntime().availableProcessors();
        final AtomicInteger finished = new AtomicInteger(0);
        // Works on a copy, so the caller's collection is not drained. A null item ends the thread
        // that polls it, because poll also returns null when the queue is empty.
        final Queue<T> queue = new LinkedList<>(items);

        for (int i = 0; i < count; i++) {
            new Thread(() -> {
                try {
                Worker<T> worker = workerProvider.obtainProvided();
                worker.setup();
                for (;;) {
                    T item;
                    synchronized (queue) {
                        item = queue.poll();
                    }

                    if (item != null) {
                        worker.doWork(item);
                    }
                    else {
                        break;
                    }
                }

                worker.teardown();
                } finally {
                // Counting happens in finally, so a thread that throws still counts and run can
                // return. Its teardown is skipped, and the exception goes to that thread's
                // uncaught-exception handler.
                finished.getAndIncrement();
                synchronized (queue) {
                    queue.notifyAll();
                }
                }
            }).start();
        }

        synchronized (queue) {
            // Rechecks the counter in a loop because wait can wake spuriously or on another
            // thread's notify. Interrupts are ignored, so run does not return early.
            while (finished.get() < count) {
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }
    }

    public abstract static class Worker<T> {
        public void setup() {};
        public void teardown() {};
        public abstract void doWork(T item);
    }
}
