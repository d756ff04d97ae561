/*
 * Base for registration activities. On start it adds two handlers, each only if its view exists in
 * the layout: a long press on the logo shares log files when file logging is on, and the footer's
 * learn-more link opens a web page from a string resource. Every dialog id yields the same generic
 * error dialog.
 */
package com.fenrolio.android;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.fenrolio.android.common.WebUrlIntentHelper;
import com.fenrolio.android.login.FooterNoteView;
import com.fenrolio.android.util.FileLogger;

public abstract class BaseRegistrationScreen extends LoginUtilsActivity {

    protected static final int DIALOG_HTTP_ERROR_HAPPENED = 1;

    @Override
    protected void onStart() {
        super.onStart();

        if (FileLogger.enabled()) {
            View logoView = findViewById(R.id.loginPmdLogo);
            if (logoView != null) {
                logoView.setOnLongClickListener(view -> FileLogger.shareLogs(view.getContext()));
            }
        }

        FooterNoteView footerNoteView = findViewById(R.id.activity_registration_footer);
        if (footerNoteView != null) {
            footerNoteView.setLearnMoreClickListener(view -> WebUrlIntentHelper.startForUrl(view.getContext(), R.string.Url_PmdHomePage));
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Hook for subclasses, run before the dialog is built; it is empty here.
        httpErrorDialogOnDisplay();
        // The try-again button has an empty listener, so pressing it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.Error_UhOh)
                .setMessage(R.string.Error_SomethingWentWrong)
                .setCancelable(true)

                // Add the button
                .setPositiveButton(R.string.messages_invite_try_again, (dialog, which) -> {
                });
        return builder.create();
    }

    public void httpErrorDialogOnDisplay() {

    }

    public void onClick(View v) {
    }
}
