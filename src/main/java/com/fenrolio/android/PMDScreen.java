package com.fenrolio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.sync.broadcasts.SyncErrorBroadcastIntentHelper;

import java.util.List;

/**
 * Contract between the sync code and screens. It also declares Activity methods, so callers can
 * use a PMDScreen without casting it to Activity.
 */
public interface PMDScreen {

   /**
    * This method should launch the initial sync screen and clear old data
    *
    * @param response       The server response with error details
    * @param isSyncNeeded   Does the function caller need data sync
    * @param logoutRequired Is old data to be cleared before syncing starts
    */
   void goToInitialSyncScreen(String response, boolean isSyncNeeded, boolean logoutRequired);

   void handleDownloadedChangesToDatatype(List<Integer> dataTypes, boolean wasSuccessful);

   void onSyncSuccess();

   void handleSyncError(Context context, SyncErrorBroadcastIntentHelper syncError);

   /**
    * initialSyncPreDownload and showLogoutMessage are passed straight to the implementing screen.
    */
   void onLogout(boolean initialSyncPreDownload, boolean showLogoutMessage);

   void hideShowUpgradeWarning(PMDScreen activity, String upgradeUrl, boolean isUpgradeRequired, String userOfenter);

   //Copied Activity Methods
   void finish();

   void showDialog(int dialogId);

   Activity getScreen();

   void startActivity(Intent loginscreenintent);

   Context getApplicationContext();

   void setUpgradeUrl(String upgradeUrl);

   void showSyncErrorBarWithOptionalMessage(Context context, String errorMessage, PMDScreen activity);

   Activity getActivity();
}
