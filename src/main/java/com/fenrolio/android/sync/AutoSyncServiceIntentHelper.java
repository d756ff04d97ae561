/*
 * Wraps the intent queued for AutoSyncService and keeps its Status code in the "status" extra.
 * getStatus returns 0 when the extra is missing, which onHandleWork logs as unrecognized.
 */
package com.fenrolio.android.sync;

import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.IntentHelper;

public class AutoSyncServiceIntentHelper extends IntentHelper<AutoSyncServiceIntentHelper> {
  protected AutoSyncServiceIntentHelper(Intent intent) {
    super(intent);
  }

  protected AutoSyncServiceIntentHelper() {
    super();
  }

  @AutoSyncService.Status
  public int getStatus() {
    return getIntent().getIntExtra("status", 0);
  }

  public AutoSyncServiceIntentHelper withStatus(@AutoSyncService.Status int status) {
    getIntent().putExtra("status", status);
    return this;
  }
}
