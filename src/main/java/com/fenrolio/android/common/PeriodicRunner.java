/*
 * Runs a task repeatedly on a Handler, posting the next run period milliseconds after each run
 * while the runner is on. Every method takes the same lock, so the running flag and the queued
 * callback always change together.
 */
package com.fenrolio.android.common;

import android.os.Handler;

public class PeriodicRunner {
  private final Object stateLock = new Object();
  private Runnable toRun;
  private Handler handler;
  private long period;
  private boolean isRunning;

  /**
   * Runs the task and reposts itself only while isRunning; toRun executes while the lock is held,
   * so a slow task makes start, stop and the others wait.
   */
  private final Runnable executionRunnable = new Runnable() {
    @Override
    public void run() {
      synchronized (stateLock) {
        if (isRunning) {
          toRun.run();
          handler.postDelayed(this, period);
        }
      }
    }
  };

  public PeriodicRunner(Handler handler, long period, Runnable toRun) {
    this.handler = handler;
    this.period = period;
    this.toRun = toRun;
  }

  /**
   * Calling start while already running is allowed: runAsync drops the pending delayed run and
   * posts a fresh one, so the next run comes right away.
   */
  public void start() {
    synchronized (stateLock) {
      isRunning = true;
      runAsync();
    }
  }

  /**
   * Because each run holds the lock, stop waits for any run in progress; the repost that run made
   * is then removed here.
   */
  public void stop() {
    synchronized (stateLock) {
      if (isRunning) {
        handler.removeCallbacks(executionRunnable);
        isRunning = false;
      }
    }
  }

  /**
   * Executes the task on the calling thread rather than the Handler's thread and restarts the
   * period from this run; it does nothing when stopped.
   */
  public void runNow() {
    synchronized (stateLock) {
      if (isRunning) {
        handler.removeCallbacks(executionRunnable);
        executionRunnable.run();
      }
    }
  }

  /**
   * Replaces any pending delayed run with one posted right away, so the schedule restarts from
   * that run; it does nothing when stopped.
   */
  public void runAsync() {
    synchronized (stateLock) {
      if (isRunning) {
        handler.removeCallbacks(executionRunnable);
        handler.post(executionRunnable);
      }
    }
  }

}
