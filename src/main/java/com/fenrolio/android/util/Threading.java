/*
 * Routes Runnables to one of four cached thread pools by kind of work, to the main looper, or to a
 * single background HandlerThread. The pools and the HandlerThread are created in static
 * initializers when the class loads, while both Handlers are built on first request. The
 * ...ToUiWork helpers chain the two paths: a BackgroundWorker runs on a pool thread, then its
 * result goes to a Delegate on the UI thread.
 */
package com.fenrolio.android.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.raizlabs.coreutils.functions.Delegate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Threading {

    /**
     * Cached pools create threads as needed and reuse idle ones, so tasks in one pool do not queue
     * behind each other; the four pools keep kinds of work on separate thread sets.
     */
    private static final ExecutorService backgroundPool;
    private static final ExecutorService databasePool;
    private static final ExecutorService ioPool;
    private static final ExecutorService networkPool;

    static {
        backgroundPool = Executors.newCachedThreadPool();
        databasePool = Executors.newCachedThreadPool();
        ioPool = Executors.newCachedThreadPool();
        networkPool = Executors.newCachedThreadPool();
    }

    private static Handler uiHandler;
    private static Handler backgroundHandler;

    /**
     * Started in the static block so its looper can exist before getBackgroundHandler asks for it;
     * HandlerThread.getLooper waits until the looper is ready.
     */
    private static HandlerThread backgroundHandlerThread = new HandlerThread("Background Handler Thread");

    static {
        backgroundHandlerThread.start();
    }

    /**
     * The Handler wraps the main looper, so anything posted to it runs on the UI thread.
     */
    public static Handler getUiHandler() {
        if (uiHandler == null) {
            Looper mainLooper = Looper.getMainLooper();
            uiHandler = new Handler(mainLooper);
        }
        return uiHandler;
    }

    public static Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            final Looper backgroundLooper = backgroundHandlerThread.getLooper();
            backgroundHandler = new Handler(backgroundLooper);
        }
        return backgroundHandler;
    }

    /**
     * Runs inline when already on the main thread, so the effect is visible before the call
     * returns; otherwise the runnable is posted and runs later.
     */
    public static void runOnUiThread(Runnable runnable) {

        final Looper myLooper = Looper.myLooper();
        final Looper uiLooper = Looper.getMainLooper();

        // myLooper is null on threads without a looper, such as pool threads; calling equals on
        // the main looper turns that case into false.
        if (uiLooper.equals(myLooper)) {
            runnable.run();
        } else {
            final Handler uiHandler = Threading.getUiHandler();
            uiHandler.post(runnable);
        }
    }

    /**
     * Always posts, even from the UI thread; the delay is in milliseconds.
     */
    public static void runOnUiThreadDelayed(Runnable runnable, int delayMs) {
        getUiHandler().postDelayed(runnable, delayMs);
    }

    /**
     * Runnables run one at a time on the single HandlerThread, in post order, unlike the pools.
     */
    public static void runLooperBackgroundWork(Runnable runnable) {
        getBackgroundHandler().post(runnable);
    }

    public static void runBackgroundWork(Runnable runnable) {
        backgroundPool.execute(runnable);
    }

    public static void runDatabaseWork(Runnable runnable) {
        databasePool.execute(runnable);
    }

    /**
     * The worker runs on a database pool thread and its result, null included, goes to uiWork on
     * the UI thread. If the worker throws, uiWork is never called.
     */
    public static <T> void runDatabaseToUiWork(final BackgroundWorker<T> worker, final Delegate<T> uiWork) {
        runDatabaseWork(new Runnable() {
            @Override
            public void run() {
                final T result = worker.doBackgroundWork();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uiWork.execute(result);
                    }
                });
            }
        });
    }

    /**
     * Same chain as runDatabaseToUiWork, but the worker runs on the network pool.
     */
    public static <T> void runNetworkToUiWork(final BackgroundWorker<T> worker, final Delegate<T> uiWork) {
        runNetworkWork(new Runnable() {
            @Override
            public void run() {
                final T result = worker.doBackgroundWork();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uiWork.execute(result);
                    }
                });
            }
        });
    }

    public static void runIoWork(Runnable runnable) {
        ioPool.execute(runnable);
    }

    public static void runNetworkWork(Runnable runnable) {
        networkPool.execute(runnable);
    }

    /**
     * A null workType throws NullPointerException at the switch.
     */
    public static void runWork(Runnable runnable, WorkType workType) {
        switch (workType) {
            case BACKGROUND:
                runBackgroundWork(runnable);
                break;
            case DATABASE:
                runDatabaseWork(runnable);
                break;
            case IO:
                runIoWork(runnable);
                break;
            case NETWORK:
                runNetworkWork(runnable);
                break;
        }
    }

    public enum WorkType {
        BACKGROUND,
        DATABASE,
        IO,
        NETWORK
    }

    /**
     * Produces a value off the UI thread for the ...ToUiWork helpers.
     */
    public interface BackgroundWorker<T>{
        public T doBackgroundWork();
    }


}
