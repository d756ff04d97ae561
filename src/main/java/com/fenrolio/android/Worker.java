package com.fenrolio.android;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

/**
 * A named background thread with its own Looper, started on construction. Screens build a Handler
 * on getLooper() to run work off the main thread one message at a time, in order, and post the
 * results back to the UI themselves. quit() ends the thread; a quit Worker can't be restarted, so
 * a new one is made instead.
 */
public class Worker {

    private final HandlerThread thread;

    public Worker(String name) {
        thread = new HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
    }

    /**
     * Waits, if needed, until the thread's Looper is ready. Null once the thread has ended.
     */
    public Looper getLooper() {
        return thread.getLooper();
    }

    /**
     * Pending messages are dropped and the thread ends after the one running now.
     */
    public void quit() {
        thread.quit();
    }
}
