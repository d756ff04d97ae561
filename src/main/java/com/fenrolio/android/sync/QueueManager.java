/*
 * Base for persistent work queues. Subclasses name the item types they own and process one item at
 * a time. Items are first inserted into the database worker queue, and a single background loop
 * per manager works them off. The mutex guards the running flag and the fetch of the next item, so
 * at most one loop runs per manager. addItemToQueue and checkQueue start a loop only when none is
 * running. The loop waits for a network connection, then repeatedly takes the oldest item of the
 * subclass's types, processes it and deletes it, until none remain.
 */
package com.fenrolio.android.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.QueueItem;
import com.fenrolio.android.data.QueueItemType;
import com.fenrolio.android.database.DatabaseHelper;

import java.util.Set;

public abstract class QueueManager {

    private Object mutex = new Object();

    /**
     * True from the moment a loop is started until that loop finds no next item while holding the
     * mutex.
     */
    private boolean running = false;

    /**
     * Starts a worker for items already stored; if one is running it does nothing, because that
     * worker keeps fetching until the table has none of its types.
     */
    public void checkQueue(Context context) {
        synchronized (mutex) {
            if (!running) {
                running = true;
                workOffQueueItems(context);
            }
        }
    }

    protected void addItemToQueue(final QueueItem queueItem, final Context context) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected final Void doInBackground(String... ignored) {
                // Inserting under the mutex means a worker that has just found the queue empty has
                // already cleared running, so this call starts a new loop and the item is not left
                // waiting.
                synchronized (mutex) {
                    DatabaseHelper.get().getWorkerQueue().getBulkInserter(context).insertSingleRecord(queueItem);

                    if (!running) {
                        running = true;
                        workOffQueueItems(context);
                    }

                    return null;
                }
            }

        }.execute();

    }

    private void workOffQueueItems(final Context context) {
        // Runs on the thread-pool executor instead of AsyncTask's default serial one, so this
        // long, possibly sleeping loop does not hold up the serial inserts made by addItemToQueue.
        new AsyncTask<String, Void, Void>() {
            @Override
            protected final Void doInBackground(String... ignored) {

                boolean success;
                do {
                    // Polls every 30 seconds with no limit; an interrupt is printed and the wait
                    // continues.
                    success = PMDUtils.isNetworkConnected(context);
                    if (!success) {
                        // Wait 30 seconds, then check the network again.
                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while (!success);

                QueueItem item;
                do {
                    // The fetch and the clearing of running happen together under the mutex, so no
                    // insert can land between an empty fetch and the flag change.
                    synchronized (mutex) {
                        item = getNextItem(context);
                        if (item == null) {
                            running = false;
                        }
                    }

                    if (item != null) {
                        try {
                            processItem(context, item);
                        } finally {
                            DatabaseHelper.get().getWorkerQueue().getBulkInserter(context).deleteSingleRecord(item);
                        }
                    }

                } while (item != null);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private QueueItem getNextItem(Context context) {
        // Filtering by the subclass's types lets several managers share one worker table without
        // taking each other's items.
        return DatabaseHelper.get().getWorkerQueue().getOldestQueueItem(context, getQueueItemTypes());
    }

    protected abstract void processItem(Context context, QueueItem item);

    protected abstract Set<QueueItemType> getQueueItemTypes();
}
