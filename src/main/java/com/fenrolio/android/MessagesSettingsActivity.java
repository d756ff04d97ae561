/*
 * Hosts MessageSettingsFragment in R.layout.settings_layout above a telehealth permissions banner.
 * The banner is set up once in onCreate from the current user's onboarding properties and
 * refreshed on every resume. The fragment calls back into getFingerprintAuthorization when the
 * fingerprint switch is turned on. That method asks for the account password and leaves the switch
 * on only when the password matches the stored one.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.data.UserInfo;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.login.TelehealthOnboardingProperties;
import com.fenrolio.android.util.PMDAsyncTask;
import com.fenrolio.android.util.PmdPasswordHash;
import com.fenrolio.android.util.Threading;

import java.util.List;

public class MessagesSettingsActivity extends SettingsActivity {
    private TelehealthPermissionsBannerView telehealthBanner;

    /**
     * Returns a launch helper aimed at this activity, for callers to start it with.
     */
    public static ActivityIntentHelper<ActivityIntentHelper> newIntent(Context context) {
        return new ActivityIntentHelper<>(context, MessagesSettingsActivity.class);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings_layout);
        this.telehealthBanner = findViewById(R.id.settings_telehealthPermissionsBanner);

        // The settings fragment is added into the settings_content container of the layout set
        // just above.
        getFragmentManager().beginTransaction().add(R.id.settings_content, new MessageSettingsFragment()).commit();

        TelehealthOnboardingProperties teleProps = TelehealthOnboardingProperties.getForCurrentUser(this);
        telehealthBanner.setup(teleProps);
    }

    @Override
    protected void onResume() {
        super.onResume();
        telehealthBanner.refresh();
    }

    @Override
    public void handleDownloadedChangesToDatatype(List<Integer> datatypesChanged, boolean wasSuccessful) { }

    public void check() { }

    /**
     * The switch is already checked when this runs. Cancelling, pressing the negative button or
     * backing out turns it off again; only a matching password leaves it on.
     */
    public void getFingerprintAuthorization(SwitchPreference preference) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        edittext.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Password variation combined with the text class, so the typed characters are masked.
        edittext.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        alert.setView(edittext);

        alert.setCancelable(true);
        alert.setOnCancelListener((DialogInterface dialogInterface) -> {
            preference.setChecked(false);
        });
        alert.setTitle(R.string.preference_fingerprint_enter_password);
        alert.setNegativeButton(R.string.Action_Cancel, (dialogInterface, i) -> {
            preference.setChecked(false);
        });
        // A null listener here still lets the dialog dismiss itself on click. The listener
        // attached after show() below replaces that.
        alert.setPositiveButton(R.string.Action_OK, null);

        AlertDialog dialog = alert.create();
        dialog.show();

        // Set after show() so an incorrect password keeps the dialog open
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((View v) -> {
            String password = edittext.getText().toString();

            // An empty entry only shows a toast, and the dialog stays open.
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(v.getContext(), R.string.preference_fingerprint_enter_password, Toast.LENGTH_SHORT).show();
            } else {
                new PMDAsyncTask<Void, Boolean>(Threading.WorkType.DATABASE) {
                    @Override
                    protected Boolean doInBackground(Void actionParams) {
                        // Loads the stored user info as database work. The entered password is
                        // hashed with the device id and compared to the stored one. Any exception
                        // counts as a mismatch.
                        final UserInfo userInfo = DatabaseHelper.get().getUserInfo().getUserInfo(getApplicationContext());
                        boolean result = false;
                        try {
                            PmdPasswordHash userEnteredPassword = new PmdPasswordHash(password, userInfo.getDeviceId());
                            result = userInfo.isPasswordTheSame(userEnteredPassword, getApplicationContext());
                        } catch (Exception exception) {
                            PMDUtils.logError(exception, "Could not check if the user-entered password matches the password stored in the database.");
                        }
                        return result;
                    }

                    @Override
                    protected final void onPostExecute(Boolean match) {
                        // On a match, the switch stays on and the dialog closes. On a mismatch,
                        // only the title changes, so the user can retry.
                        if (match) {
                            preference.setChecked(true);
                            dialog.dismiss();
                        } else {
                            dialog.setTitle(R.string.preference_fingerprint_incorrect_password);
                        }
                    }
                }.execute();
            }
        });
    }
}
