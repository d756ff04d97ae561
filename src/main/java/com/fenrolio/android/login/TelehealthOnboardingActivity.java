/*
 * Runs a one-time telehealth onboarding screen: an intro page, a permission page with status icons
 * for camera, microphone, notifications and Bluetooth, and a completion page with patient or SSU
 * text, all held as children of one ViewFlipper. A launcher first asks shouldShow, then passes
 * TelehealthOnboardingProperties through IntentHelper, and onCreate reads them back and repeats
 * the check. onCreate shows an empty page and posts the first real page 300ms later. Button
 * clicks, permission results and onResume then advance through onPermissionsAllowed. Skip, Done,
 * the helper's not-now callback and back from the first pages all end in onUserFinished, which
 * records that the screen was shown.
 */
package com.fenrolio.android.login;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import butterknife.BindView;

import com.fenrolio.android.PMDActivity;
import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.TelehealthPermissionHelper;
import com.fenrolio.android.common.WebUrlIntentHelper;
import com.fenrolio.android.ui.utils.PMDUiUtils;
import com.fenrolio.android.util.ParcelableUtils;
import com.fenrolio.android.util.Threading;

import java.util.List;

public class TelehealthOnboardingActivity extends PMDActivity
{
    /**
     * Written by onUserFinished; once true, shouldShow rejects every launch that is not
     * user-invoked.
     */
    private static final String PREFS_KEY_HAS_SHOWN =
            "hasShownTelehealthOnboarding";
    /**
     * Written by flagNewSyncOccurring; it lets an automatic launch through even when the
     * properties forbid showing on upgrade.
     */
    private static final String PREFS_KEY_LOGIN_NEW_VERSION =
            "newSyncWithTelehealthOnboardingImplemented";
    /**
     * Four distinct request codes handed to the permission helper, which matches them again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION_FIRST = 1;
    private static final int REQUEST_CODE_PERMISSIONS_SECOND = 2;
    private static final int REQUEST_CODE_PERMISSIONS_THIRD = 3;
    private static final int REQUEST_CODE_PERMISSIONS_FOURTH = 4;
    /**
     * True when the permission page was bypassed because everything was already granted, so back
     * from the completion page goes to the intro instead of the permission page.
     */
    private boolean skippedPermissions;
    /**
     * Must stay above permissionHelper: field initializers run in source order, so placed below it
     * the helper would receive null.
     */
    private final Runnable onNotNowClicked = this::onUserFinished;
    /**
     * Built during field initialization with this activity, before onCreate has run.
     */
    private final TelehealthPermissionHelper permissionHelper =
            new TelehealthPermissionHelper(
                    this,
                    onNotNowClicked,
                    REQUEST_CODE_PERMISSION_FIRST,
                    REQUEST_CODE_PERMISSIONS_SECOND,
                    REQUEST_CODE_PERMISSIONS_THIRD,
                    REQUEST_CODE_PERMISSIONS_FOURTH);
    private TelehealthOnboardingProperties properties;
    private ViewHolder viewHolder;
    /**
     * Each flag becomes true once that permission appears in any permission result, so a
     * still-denied permission shows the red decline icon instead of no icon.
     */
    private boolean hasRequestedCamera;
    private boolean hasRequestedBluetooth;
    private boolean hasRequestedMicrophone;
    private boolean hasRequestedNotifications;

    public static TelehealthOnboardingActivity.IntentHelper newIntent(
            Context context, TelehealthOnboardingProperties properties)
    {
        return new TelehealthOnboardingActivity.IntentHelper(context)
                .withProperties(properties);
    }

    /**
     * Example: properties that are not user-invoked, with allowOnUpgrade false and no new-sync
     * flag, return false before permissions are looked at. User-invoked properties skip both
     * preference checks and show whenever any page applies.
     */
    public static boolean shouldShow(
            Context context,
            TelehealthOnboardingProperties properties)
    {
        if(!properties.isUserInvoked())
        {
            SharedPreferences preferences = getPreferences(context);

            // Don't show on upgrade unless a new sync has been flagged.
            if(!properties.allowOnUpgrade() &&
                    !preferences.getBoolean(PREFS_KEY_LOGIN_NEW_VERSION, false))
            {
                return false;
            }

            // Don't show again once it has been shown.
            if(preferences.getBoolean(PREFS_KEY_HAS_SHOWN, false))
            {
                return false;
            }
        }

        // Missing permissions alone are enough to show the screen, even with no intro or
        // completion page.
        return properties.showIntro() ||
                properties.showPatientComplete() ||
                properties.showSsuComplete() ||
                !TelehealthPermissionHelper.hasAllPermissions(context);
    }

    /**
     * Only ever sets the flag; nothing in this class clears it.
     */
    public static void flagNewSyncOccurring(Context context)
    {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit()
             .putBoolean(PREFS_KEY_LOGIN_NEW_VERSION, true)
             .apply();
    }

    private static SharedPreferences getPreferences(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        properties = new TelehealthOnboardingActivity.IntentHelper(getIntent())
                .getProperties();
        if(properties == null)
        {
            PMDUtils.logErrorOnProdButCrashDebug(new IllegalArgumentException(
                    "Tried to start telehealth onboarding with no properties"),
                    "Tried to start telehealth onboarding with no properties");
            finish();
            return;
        }

        // Repeats the launcher's check; a launch that fails it is logged and closed without
        // writing the shown flag.
        if(!shouldShow(this, properties))
        {
            PMDUtils.logErrorOnProdButCrashDebug(new IllegalArgumentException
                    ("Tried to start telehealth onboarding with properties " +
                            "that shouldn't have been shown"),
                    "Tried to start telehealth onboarding with properties " +
                            "that shouldn't have been shown");
            finish();
            return;
        }

        setContentView(R.layout.activity_telehealth_onboarding);
        viewHolder = new ViewHolder(this);
        // Lets the layout draw under the system bars; the insets listener below pads the root back
        // out.
        viewHolder.rootView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        ViewCompat.setOnApplyWindowInsetsListener(viewHolder.rootView,
                new OnApplyWindowInsetsListener()
                {
                    @NonNull
                    @SuppressWarnings("SpellCheckingInspection")
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(
                            @NonNull View v,
                            @NonNull WindowInsetsCompat insets)
                    {
                        // Pads left, top and right by the system window insets but leaves the
                        // bottom at 0, so content still extends under the bottom bar.
                        viewHolder.rootView.setPadding(
                                insets.getSystemWindowInsetLeft(),
                                insets.getSystemWindowInsetTop(),
                                insets.getSystemWindowInsetRight(),
                                0);
                        return insets;
                    }
                });

        // Start with an empty page and show the initial page after 300ms.
        viewHolder.showNone();
        // This call also refreshes the permission icons through checkPermissions and may set
        // skippedPermissions, so it needs viewHolder built first.
        Runnable initPageRunnable = getInitPageRunnable();
        if(initPageRunnable == null)
        {
            PMDUtils.logErrorOnProdButCrashDebug(new IllegalArgumentException(
                    "Tried to start telehealth onboarding but have no first " +
                            "page"),
                    "Tried to start telehealth onboarding but have no first " +
                            "page");
            finish();
            return;
        }
        // The posted runnable can fire after onDestroy, which is why every runnable from
        // getInitPageRunnable checks viewHolder for null.
        Threading.getUiHandler().postDelayed(initPageRunnable, 300L);

        // Contact practice text.
        initContactPracticeText();

        // Listeners.
        viewHolder.introComplete.setOnClickListener(button -> {
            // With all permissions already granted the permission page is skipped, and the skip is
            // recorded for back navigation.
            if(checkPermissions())
            {
                skippedPermissions = true;
                onPermissionsAllowed();
            }
            else
            {
                viewHolder.showPermissions(false);
            }
        });
        // Allow either asks the helper to request the missing permissions or, when none are
        // missing, moves straight on.
        viewHolder.permissionsAllow.setOnClickListener(button ->
                requestPermissionsOrContinue());
        viewHolder.permissionsWhy.setOnClickListener(button ->
                WebUrlIntentHelper.startForUrl(button.getContext(),
                        properties.getWhyAllowUrl()));
        viewHolder.permissionsPrivacy.setOnClickListener(button ->
                WebUrlIntentHelper.startForUrl(button.getContext(),
                        button.getContext()
                                .getString(R.string.Url_PrivacyPolicy)));
        // Skip and Done both record the screen as shown before finishing.
        viewHolder.permissionsSkip.setOnClickListener(button -> onUserFinished());
        viewHolder.completeDone.setOnClickListener(button -> onUserFinished());
        viewHolder.computerTablet.setOnClickListener(button ->
                WebUrlIntentHelper.startForUrl(button.getContext(),
                        properties.getDevicesUrl()));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // If the permissions were granted while away from this screen, continue.
        if(viewHolder.isShowingPermissions() && checkPermissions())
        {
            onPermissionsAllowed();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cleared so delayed runnables and async callbacks posted earlier find null and do
        // nothing.
        viewHolder = null;
    }

    @Override
    @SuppressWarnings("FieldCanBeLocal")
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        // The helper sees every result first; this method then records which permissions were part
        // of the request.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        // A permission counts as requested whatever its grant result, since grantResults is not
        // read here.
        for (int i = 0; i < permissions.length; i++)
        {
            String permission = permissions[i];

            if (permission.equals(Manifest.permission.CAMERA))
            {
                hasRequestedCamera = true;
            }
            else if (permission.equals(Manifest.permission.RECORD_AUDIO))
            {
                hasRequestedMicrophone = true;
            }
            else if (permission.equals(Manifest.permission.POST_NOTIFICATIONS))
            {
                hasRequestedNotifications = true;
            }
            else if (permission.equals(Manifest.permission.BLUETOOTH_CONNECT))
            {
                hasRequestedBluetooth = true;
                // Bluetooth also records the prompt in a static flag on PMDUtils and in saved
                // state under a fixed key, both outside this activity.
                PMDUtils.hasBeenPromptedInSessionForBluetoothPermission = true;
                PMDUtils.saveActivityState(this,
                        "pMD_sharedpref_bluetooth_permission_asked", true);
            }
        }

        // And then the other part of the status checks
        boolean hasPermissions = checkPermissions();
        if(hasPermissions)
        {
            // All permissions are granted, so we can continue!
            onPermissionsAllowed();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back from the permission page returns to the intro only when an intro exists; otherwise
        // it falls through to finishing.
        if(viewHolder.isShowingPermissions() && properties.showIntro())
        {
            viewHolder.showIntro(true);
        }
        else if(viewHolder.isShowingComplete())
        {
            // From the completion page, back goes to the intro when permissions were skipped and
            // an intro exists, stays put when they were skipped with no intro, and otherwise
            // returns to the permission page.
            if(skippedPermissions)
            {
                if(properties.showIntro())
                {
                    viewHolder.showIntro(true);
                }
            }
            else
            {
                viewHolder.showPermissions(true);
            }
        }
        else
        {
            // Any other page, including the empty page during the initial delay, finishes and
            // records the screen as shown.
            onUserFinished();
        }
    }

    @Override
    public void handleDownloadedChangesToDatatype(
            List<Integer> success,
            boolean wasSuccessful)
    {
        // Do nothing.
    }

    private void initContactPracticeText()
    {
        // The contact-practice text starts hidden and appears only if the asynchronous check
        // reports the practice as available.
        if(properties.showPatientComplete())
        {
            viewHolder.contactPracticeText.setVisibility(View.GONE);

            PMDUtils.canContactPractice(this, available ->
            {
                if(available)
                {
                    // The visibility change is moved onto the UI thread, and it happens only while
                    // the view holder still exists.
                    Threading.runOnUiThread(() ->
                    {
                        if(viewHolder != null)
                        {
                            viewHolder.contactPracticeText.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns the helper's verdict, while the four local results only choose the icons.
     * Notifications count as granted below Android 13 (TIRAMISU), and Bluetooth connect below
     * Android 12 (S), where those runtime permissions do not exist.
     */
    private boolean checkPermissions()
    {
        boolean hasCameraPerm = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean hasMicPerm = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        boolean hasNotificationsPerm = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        boolean hasBluetoothPerm = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

        // viewHolder is null before the holder is built and after onDestroy; then only the verdict
        // is computed.
        if (viewHolder != null)
        {
            updateCheckView(viewHolder.cameraCheck, hasCameraPerm, hasRequestedCamera);
            updateCheckView(viewHolder.microphoneCheck, hasMicPerm, hasRequestedMicrophone);
            updateCheckView(viewHolder.notificationsCheck, hasNotificationsPerm, hasRequestedNotifications);
            updateCheckView(viewHolder.bluetoothCheck, hasBluetoothPerm, hasRequestedBluetooth);
        }

        return permissionHelper.hasAllPermissions();
    }

    private void requestPermissionsOrContinue()
    {
        if (permissionHelper.hasAllPermissions())
        {
            onPermissionsAllowed();
            return;
        }

        permissionHelper.requestPermissions();
    }

    /**
     * Patient completion text wins over SSU text when both are set; with neither set, the screen
     * finishes.
     */
    private void onPermissionsAllowed()
    {
        if(properties.showPatientComplete())
        {
            viewHolder.showPatientComplete();
        }
        else if(properties.showSsuComplete())
        {
            viewHolder.showSsuComplete();
        }
        else
        {
            onUserFinished();
        }
    }

    /**
     * A granted permission shows a checkmark, one requested but not granted shows a red decline
     * icon, and one never requested shows no image.
     */
    private void updateCheckView(
        ImageView imageView,
        boolean hasPermission,
        boolean hasBeenRequested)
    {
        if(hasPermission)
        {
            imageView.setImageResource(R.drawable.checkmark_multi_checked);
        }
        else if(hasBeenRequested)
        {
            imageView.setImageResource(R.drawable.decline_button_red);
        }
        else
        {
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Picks the first page in this order: intro, permission page, patient completion, SSU
     * completion. Example: no intro, all permissions granted and neither completion flag set
     * returns null, which onCreate treats as an error.
     */
    private Runnable getInitPageRunnable()
    {
        if(properties.showIntro())
        {
            return () ->
            {
                if(viewHolder != null)
                {
                    viewHolder.showIntro(false);
                }
            };
        }
        else if(!checkPermissions())
        {
            return () ->
            {
                if(viewHolder != null)
                {
                    viewHolder.showPermissions(false);
                }
            };
        }
        else
        {
            // Set here because the permission page is never visited in this launch.
            skippedPermissions = true;

            if(properties.showPatientComplete())
            {
                return () ->
                {
                    if(viewHolder != null)
                    {
                        viewHolder.showPatientComplete();
                    }
                };
            }
            else if(properties.showSsuComplete())
            {
                return () ->
                {
                    if(viewHolder != null)
                    {
                        viewHolder.showSsuComplete();
                    }
                };
            }
        }

        return null;
    }

    private void onUserFinished()
    {
        // apply saves asynchronously, and finish follows without waiting for the write.
        getPreferences(this).edit()
                            .putBoolean(PREFS_KEY_HAS_SHOWN, true)
                            .apply();

        finish();
    }

    /**
     * Holds the bound views and switches the outer flipper between the empty, intro, permission
     * and completion pages, setting the slide direction before each switch.
     */
    static class ViewHolder extends com.fenrolio.android.ui.ViewHolder
    {
        static final int ANIM_DURATION = 300;
        static final float CLOUD_ALPHA_INTRO = 0.5f;
        static final float CLOUD_ALPHA_NORMAL = 1f;

        @BindView(R.id.activity_telehealthOnboarding_root)
        View rootView;
        @BindView(R.id.activity_telehealthOnboarding_contentFlipper)
        ViewFlipper contentFlipper;
        @BindView(R.id.activity_telehealthOnboarding_empty)
        View empty;
        @BindView(R.id.activity_telehealthOnboarding_intro)
        View intro;
        @BindView(R.id.activity_telehealthOnboarding_introComplete)
        View introComplete;
        @BindView(R.id.activity_telehealthOnboarding_permissions)
        View permissions;
        @BindView(R.id.activity_telehealthOnboarding_permissions_cameraCheck)
        ImageView cameraCheck;
        @BindView(R.id.activity_telehealthOnboarding_permissions_microphoneCheck)
        ImageView microphoneCheck;
        @BindView(R.id.activity_telehealthOnboarding_permissions_notificationsCheck)
        ImageView notificationsCheck;
        @BindView(R.id.activity_telehealthOnboarding_permissions_bluetoothCheck)
        ImageView bluetoothCheck;

        @BindView(R.id.activity_telehealthOnboarding_permissionsAllow)
        View permissionsAllow;
        @BindView(R.id.activity_telehealthOnboarding_permissionsSkip)
        View permissionsSkip;
        @BindView(R.id.activity_telehealthOnboarding_permissionsWhy)
        View permissionsWhy;
        @BindView(R.id.activity_telehealthOnboarding_permissionsPrivacy)
        View permissionsPrivacy;
        @BindView(R.id.activity_telehealthOnboarding_complete)
        View complete;
        @BindView(R.id.activity_telehealthOnboarding_completeTextFlipper)
        ViewFlipper completeTextFlipper;
        @BindView(R.id.activity_telehealthOnboarding_completePatient)
        View completePatient;
        @BindView(R.id.activity_telehealthOnboarding_completePatientTextContactPractice)
        TextView contactPracticeText;
        @BindView(R.id.activity_telehealthOnboarding_completeSsu)
        View completeSsu;
        @BindView(R.id.activity_telehealthOnboarding_completeSsu_line1)
        TextView completeSsuLine1;
        @BindView(R.id.activity_telehealthOnboarding_completeSsu_line3)
        TextView completeSsuLine3;
        @BindView(R.id.activity_telehealthOnboarding_completeDone)
        View completeDone;
        @BindView(R.id.activity_telehealthOnboarding_completeComputerTablet)
        View computerTablet;

        /**
         * Child indexes are read once from the flippers. These initializers run after the
         * superclass constructor returns, so both flippers and their children must be bound by
         * then.
         */
        final int indexEmpty = contentFlipper.indexOfChild(empty);
        final int indexIntro = contentFlipper.indexOfChild(intro);
        final int indexPermissions = contentFlipper.indexOfChild(permissions);
        final int indexComplete = contentFlipper.indexOfChild(complete);
        final int indexCompletePatient =
                completeTextFlipper.indexOfChild(completePatient);
        final int indexCompleteSsu =
                completeTextFlipper.indexOfChild(completeSsu);

        public ViewHolder(Activity activity)
        {
            super(activity);

            // Replace placeholder text with images.
            PMDUiUtils.replaceTextContentsWithImage(contactPracticeText, "+",
                    R.drawable.ic_example_fab_plus);
            PMDUiUtils.replaceTextContentsWithImage(completeSsuLine1, "+",
                    R.drawable.ic_example_fab_plus);
            PMDUiUtils.replaceTextContentsWithImage(completeSsuLine3,
                    "the camera button", R.drawable.video_icon_simple_purple);
        }

        void showNone()
        {
            // No animation, so the first empty page appears instantly.
            setFlipperAnimNone();
            contentFlipper.setDisplayedChild(indexEmpty);
        }

        /**
         * backwards slides the page in from the left, for returning to an earlier page.
         */
        void showIntro(boolean backwards)
        {
            if(backwards)
            {
                setFlipperAnimBackwards();
            }
            else
            {
                setFlipperAnimForwards();
            }

            contentFlipper.setDisplayedChild(indexIntro);
        }

        void showPermissions(boolean backwards)
        {
            if(backwards)
            {
                setFlipperAnimBackwards();
            }
            else
            {
                setFlipperAnimForwards();
            }

            contentFlipper.setDisplayedChild(indexPermissions);
        }

        boolean isShowingPermissions()
        {
            return contentFlipper.getDisplayedChild() == indexPermissions;
        }

        void showPatientComplete()
        {
            // The inner text flipper is set first, so the completion page already shows the right
            // text as it slides in.
            completeTextFlipper.setDisplayedChild(indexCompletePatient);
            showComplete();
        }

        void showSsuComplete()
        {
            completeTextFlipper.setDisplayedChild(indexCompleteSsu);
            showComplete();
        }

        void showComplete()
        {
            // The completion page always slides in forwards.
            setFlipperAnimForwards();
            contentFlipper.setDisplayedChild(indexComplete);
        }

        boolean isShowingComplete()
        {
            return contentFlipper.getDisplayedChild() == indexComplete;
        }

        /**
         * Must be called before setDisplayedChild, since the flipper uses whichever animations are
         * set at switch time.
         */
        void setFlipperAnimForwards()
        {
            contentFlipper.setInAnimation(getContext(),
                    R.anim.slide_in_from_right);
            contentFlipper.setOutAnimation(getContext(),
                    R.anim.slide_out_to_left);
        }

        void setFlipperAnimBackwards()
        {
            contentFlipper.setInAnimation(getContext(),
                    R.anim.slide_in_from_left);
            contentFlipper.setOutAnimation(getContext(),
                    R.anim.slide_out_to_right);
        }

        void setFlipperAnimNone()
        {
            // Passing null removes both animations.
            contentFlipper.setInAnimation(null);
            contentFlipper.setOutAnimation(null);
        }
    }

    /**
     * Carries the properties between the launcher and the activity as a byte-array extra.
     */
    public static class IntentHelper
        extends com.fenrolio.android.common.intenthelpers.IntentHelper<TelehealthOnboardingActivity.IntentHelper>
    {
        IntentHelper(Context context)
        {
            super(context, TelehealthOnboardingActivity.class);
        }

        IntentHelper(Intent intent)
        {
            super(intent);
        }

        @Override
        public void startActivity(Context context)
        {
            super.startActivity(context);
        }

        public TelehealthOnboardingActivity.IntentHelper withProperties(
                TelehealthOnboardingProperties properties)
        {
            // The properties are marshalled to bytes by ParcelableUtils and stored under the
            // shared extra key.
            getIntent().putExtra(Extras.PROPERTIES,
                    ParcelableUtils.marshall(properties));

            return this;
        }

        public TelehealthOnboardingProperties getProperties()
        {
            // onCreate finishes the activity when this yields null.
            return ParcelableUtils.unmarshall(
                    getIntent().getByteArrayExtra(Extras.PROPERTIES),
                    TelehealthOnboardingProperties.CREATOR);
        }

        static class Extras
        {
            /**
             * One key shared by withProperties and getProperties.
             */
            static final String PROPERTIES = "onboardingProperties";
        }
    }
}
