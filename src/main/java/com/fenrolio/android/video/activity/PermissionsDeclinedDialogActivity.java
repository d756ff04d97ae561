/*
 * Supplies the texts for GenericDialogActivity's two-button dialog through overrides, choosing the
 * message by an isVideo flag carried in the intent; the positive button opens the app's settings
 * page. newPermissionsIntent writes the flag, and isVideo reads it back each time a text is
 * needed.
 */
package com.fenrolio.android.video.activity;

import android.content.Context;

import com.fenrolio.android.R;
import com.fenrolio.android.common.GenericDialogActivity;
import com.fenrolio.android.common.Intents;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

/**
 * Shown when the user declined a permission a call needs. It explains what is missing (camera and
 * microphone for video, microphone for voice) and offers the app's settings page.
 */
public class PermissionsDeclinedDialogActivity extends GenericDialogActivity {

    private static final String EXTRA_IS_VIDEO = "isVideo";

    public static PermissionsIntentHelper newPermissionsIntent(Context context, boolean isVideo) {
        return new PermissionsIntentHelper(context)
                .asVideo(isVideo);
    }

    private boolean isVideo() {
        // Defaults to true, so an intent built without asVideo shows the video message.
        return getIntent().getBooleanExtra(EXTRA_IS_VIDEO, true);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.Telehealth_PermissionsDenialPrompt_Title);
    }

    @Override
    protected String getMessageText() {
        // Only the message depends on the flag; the title and both button texts are the same for
        // video and voice.
        return getString(isVideo()
                ? R.string.Calling_PermissionsDeclined_Message_Video
                : R.string.Calling_PermissionsDeclined_Message_Voice);
    }

    @Override
    protected String getNegativeButtonText() {
        return getString(R.string.Telehealth_PermissionsDenialPrompt_NotNow);
    }

    @Override
    protected String getPositiveButtonText() {
        return getString(R.string.Telehealth_PermissionsDenialPrompt_Settings);
    }

    @Override
    protected void onPositiveClicked() {
        // The settings page is started before the base class's own positive handling runs.
        startActivity(Intents.getAppSettingsIntent(this));
        super.onPositiveClicked();
    }

    public static class PermissionsIntentHelper extends ActivityIntentHelper<PermissionsIntentHelper> {
        PermissionsIntentHelper(Context context) {
            super(context, PermissionsDeclinedDialogActivity.class);
        }

        public PermissionsIntentHelper asVideo(boolean isVideo) {
            getIntent().putExtra(EXTRA_IS_VIDEO, isVideo);
            return this;
        }
    }
}
