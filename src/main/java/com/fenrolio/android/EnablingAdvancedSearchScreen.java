/*
 * Shows progress while createMrnCellPhoneDobIndexes builds patient search indexes on a background
 * thread. On success, it broadcasts that advanced search is enabled and swaps the enabling layout
 * for a done layout. That layout's button, labelled with the text passed in through IntentHelper,
 * finishes the activity. On failure, a dialog appears that finishes the activity when dismissed.
 * If state is already saved when the failure arrives, failedDialogPending defers the dialog to
 * onPostResume. Back is refused with an alert until the done layout is visible.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.ui.EnablingAdvancedSearchFailedDialog;
import com.fenrolio.android.ui.PMDAlertDialog;
import com.fenrolio.android.util.PatientAdvancedSearchUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EnablingAdvancedSearchScreen extends AppCompatActivity {

    /**
     * Callers must supply the back-button label, because both the done button and the failure
     * dialog read it from this intent.
     */
    public static IntentHelper newIntent(Context context, String backToButtonText) {
        return new IntentHelper(context).withBackToButtonText(backToButtonText);
    }

    /**
     * Writes and reads the back-button label under one extra key, so the text given to newIntent
     * reaches both the done button and the failure dialog.
     */
    public static class IntentHelper extends com.fenrolio.android.common.intenthelpers.IntentHelper {

        private static final class Extras {
            static final String BACKTO_BUTTON_TEXT = "backToButtonText";
        }

        public IntentHelper(Context context) {
            super(context, EnablingAdvancedSearchScreen.class);
        }

        public IntentHelper(Intent intent) {
            super(intent);
        }

        public IntentHelper withBackToButtonText(String backToButtonText) {
            getIntent().putExtra(Extras.BACKTO_BUTTON_TEXT, backToButtonText);
            return this;
        }

        public String getBackToButtonText() {
            return getIntent().getStringExtra(Extras.BACKTO_BUTTON_TEXT);
        }

        @Override
        public void startActivity(Context context) {
            super.startActivity(context);
        }
    }

    /**
     * Set when indexing fails after state is saved. onPostResume clears it and shows the dialog
     * once.
     */
    private boolean failedDialogPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enabling_advanced_search_screen);
        IntentHelper intentHelper = new IntentHelper(getIntent());

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // Results are posted to a handler on the main looper so all view and dialog work runs on
        // the UI thread.
        Handler activityHandler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            TimeTrace timeTrace = Singletons.getPerformanceMonitoring().startTrace("EnablingPatientAdvancedSearch",
                    "indexCreation");

            try {
                DatabaseHelper.get().getPatients().createMrnCellPhoneDobIndexes(this);

                timeTrace.finish();

                activityHandler.post(() -> {
                    PatientAdvancedSearchUtils.sendPatientAdvancedSearchEnabledBroadcast(this);

                    ProgressBar enablingProgressBar = (ProgressBar) findViewById(R.id
                            .enabling_advanced_search_progressbar);
                    if (enablingProgressBar != null) {
                        enablingProgressBar.setVisibility(View.GONE);
                    }

                    Button backToSearch = (Button) findViewById(R.id.enabling_advanced_search_back_to_search);
                    if (backToSearch != null) {
                        backToSearch.setText(intentHelper.getBackToButtonText());
                        backToSearch.setVisibility(View.VISIBLE);
                        backToSearch.setOnClickListener(v -> finish());
                    }

                    ViewGroup finishedGroup = (ViewGroup) findViewById(R.id.enabling_advanced_search_done);
                    ViewGroup enablingGroup = (ViewGroup) findViewById(R.id.enabling_advanced_search_enabling);
                    if (enablingGroup != null) {
                        enablingGroup.setVisibility(View.GONE);
                    }

                    if (finishedGroup != null) {
                        finishedGroup.setVisibility(View.VISIBLE);
                    }

                });

            } catch (Throwable throwable) {
                PMDUtils.logError(throwable);
                activityHandler.post(() -> {
                    // Showing a dialog fragment after state is saved would throw, so the dialog is
                    // deferred until the activity resumes.
                    if (getSupportFragmentManager().isStateSaved()) {
                        failedDialogPending = true;
                    } else {
                        showFailedDialog();
                    }
                });
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (failedDialogPending) {
            failedDialogPending = false;
            showFailedDialog();
        }
    }

    private void showFailedDialog() {
        new EnablingAdvancedSearchFailedDialog()
                .setBackToButtonText(new IntentHelper(getIntent()).getBackToButtonText())
                .setDismissListener(() -> {
                    finish();
                })
                .show(getSupportFragmentManager(), "enablingAdvancedSearchFailedDialog");
    }

    @Override
    public void onBackPressed() {
        // Back is allowed only once the done group is visible. While indexing runs, or after a
        // failure, an alert explains that the user cannot go back.
        if (((ViewGroup) findViewById(R.id.enabling_advanced_search_done)).getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            new PMDAlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.EnablingAdvancedSearch_Enabling_NoGoingBack_Title))
                    .setMessage(getResources().getString(R.string.EnablingAdvancedSearch_Enabling_NoGoingBack_Body))
                    .setPositiveButton(R.string.Action_OK, null)
                    .show();
        }
    }
}
