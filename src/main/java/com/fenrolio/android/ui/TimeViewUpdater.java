/*
 * Shows the seconds elapsed since a start time in a TextView, refreshed once per second on the UI
 * handler. startUpdating cancels any earlier run, records the start and posts a runnable that
 * writes the elapsed time and reposts itself for the next whole second while isRunning holds;
 * stateLock guards this shared state.
 */
package com.fenrolio.android.ui;

import android.os.Handler;
import android.widget.TextView;

import com.fenrolio.android.common.StringUtils;
import com.fenrolio.android.util.Threading;

public class TimeViewUpdater {

    private final Handler uiHandler;
    private final Object stateLock = new Object();
    private TextView timeView;
    private long startTime;
    private boolean isRunning;

    public TimeViewUpdater(TextView timeView) {
        this.timeView = timeView;
        uiHandler = Threading.getUiHandler();
    }

    public void startUpdating(long startTime) {
        synchronized (stateLock) {
            // Removing pending callbacks first keeps two update loops from running at once.
            stop();
            isRunning = true;
            this.startTime = startTime;
            uiHandler.post(updateRunnable);
        }
    }

    public boolean hasStarted() {
        synchronized (stateLock) {
            // stop does not reset startTime, so this stays true after stopping.
            return startTime > 0;
        }
    }

    public void stop() {
        synchronized (stateLock) {
            uiHandler.removeCallbacks(updateRunnable);
            isRunning = false;
        }
    }

    public void setTime(final int time) {
        Threading.runOnUiThread(() -> {
            timeView.setText(StringUtils.formatMinutesSeconds(time));
        });
    }

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (stateLock) {
                if (isRunning) {
                    long now = System.currentTimeMillis();
                    long millis = now - startTime;

                    // Example: 3250 ms elapsed shows 3 seconds and schedules the next run 750 ms
                    // later, at the 4-second mark.
                    int seconds = (int) (millis / 1000);
                    setTime(seconds);
                    // Schedule for the next whole-second mark
                    long millisecondsTillNextSecond = 1000 - (millis % 1000);
                    uiHandler.postDelayed(this, millisecondsTillNextSecond);
                }
            }
        }
    };
}
