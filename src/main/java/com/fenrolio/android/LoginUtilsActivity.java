package com.fenrolio.android;

import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.util.Threading;

public abstract class LoginUtilsActivity extends PMDActivity {

    protected void logIn(final boolean syncFirst) {
        Threading.runDatabaseWork(() -> {
            // Both flags are cleared on the database thread before onLoggedIn runs, so later
            // needsToLogin checks read false.
            DatabaseHelper.get().getLoginInfo().setNeedsToLogin(false, LoginUtilsActivity.this, false, false);
            DatabaseHelper.get().getLoginInfo().setPasswordChanged(false, LoginUtilsActivity.this);

            Threading.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (syncFirst) {
                        syncNow();
                    }

                    onLoggedIn();
                }
            });

        });
    }





    protected void onLoggedIn() {
        LoginPasswordScreenIntentHelper helper = new LoginPasswordScreenIntentHelper(getIntent());

        // Set before either path finishes, so a caller waiting for a result sees RESULT_OK.
        setResult(RESULT_OK);

        if (helper.getDontReturnToCensus()) {
            // The caller asked not to be sent on to the census screen, so just return to it.
            finish();
        }
        else {
            goToCensusActivity();
        }
    }

    /**
     * Starting MainActivity and then finishing keeps this screen off the back stack.
     */
    private void goToCensusActivity() {
        MainActivity.MainActivityIntentHelper helper = MainActivity.newIntent(this);
        helper.withShouldTryToRestore();

        // Pass on the conversation id from a notification, if this screen was launched with one.
        long convoId = getIntent().getLongExtra(getString(R.string.convoIdFromNotification), 0);
        // 0 means the screen was not launched with a conversation id.
        if (convoId != 0) {
            // Reset the convo id in the Intent so that it doesn't hang around in getIntent().
            getIntent().removeExtra(getString(R.string.convoIdFromNotification));
            helper.withConvoIdFromNotification(Long.toString(convoId));
        }

        helper.startActivity(this);

        finish();
    }
}
