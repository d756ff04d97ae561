/*
 * A dialog fragment that asks the user to turn on advanced patient search. Once its view is
 * created it sends an internal broadcast, which other components can match with the static filter
 * and check helpers. Continue marks the choice, dismisses and opens EnablingAdvancedSearchScreen
 * with the stored back-button text. Any other dismissal can show a reminder alert and calls the
 * optional negative listener. Options are chained setters written into the fragment arguments, so
 * they are restored with the fragment, while the listener is a plain field that is not.
 */
package com.fenrolio.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;

import com.fenrolio.android.EnablingAdvancedSearchScreen;
import com.fenrolio.android.R;
import com.fenrolio.android.common.FragmentArgsHelper;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;

public class EnableAdvancedSearchDialog extends DialogFragment {

    /**
     * The broadcast helper, the filter and the check all read this one constant, so senders and
     * receivers match.
     */
    private static final String ACTION_USER_ASKED_TO_ENABLE_PATIENT_ADVANCED_SEARCH = "fenroLio user asked to enable patient advanced search";
    private ViewHolder viewHolder;
    private NegativeDismissListener negativeDismissListener;
    private FragmentArgsHelper argsHelper = new FragmentArgsHelper(this);
    /**
     * Only the continue button sets this, before dismissing, so onDismiss can tell acceptance from
     * cancel, back or outside taps.
     */
    private boolean clickedContinue;

    private Bundle getArgumentsSafe() {
        return argsHelper.getArguments();
    }

    public EnableAdvancedSearchDialog setNegativeDismissListener(NegativeDismissListener negativeDismissListener) {
        this.negativeDismissListener = negativeDismissListener;
        return this;
    }

    /**
     * Returns this so options can be chained before showing. The stored text is later handed to
     * EnablingAdvancedSearchScreen.newIntent.
     */
    public EnableAdvancedSearchDialog setBackToButtonText(String backToButtonText) {
        getArgumentsSafe().putString(Keys.BACKTO_BUTTON_TEXT,backToButtonText);
        return this;
    }

    public EnableAdvancedSearchDialog setRemindAfterDismiss(boolean remindAfterDismiss){
        getArgumentsSafe().putBoolean(Keys.REMIND_AFTER_DISMISS,remindAfterDismiss);
        return this;
    }

    /**
     * Bundle.getBoolean yields false for a key never set, so the reminder is off by default.
     */
    private boolean getRemindAfterDismiss(){
        return getArgumentsSafe().getBoolean(Keys.REMIND_AFTER_DISMISS);
    }

    /**
     * Yields null when the setter was never called.
     */
    private String getBackToButtonText(){
        return getArgumentsSafe().getString(Keys.BACKTO_BUTTON_TEXT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_enable_advanced_search, container, false);
    }

    /**
     * Runs for every dismissal, including the one continue causes, so both actions below are gated
     * on clickedContinue. With no activity, the fragment is detached and neither the reminder nor
     * the listener fires.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        Context context = getActivity();
        if(context != null){

            if(!clickedContinue && getRemindAfterDismiss()){

                // Requires the host to be an AppCompatActivity, or the cast throws.
                new PMDAlertDialog.Builder((AppCompatActivity)getActivity())
                        .setMessage(getResources().getString(R.string.AdvancedSearch_Dialog_SettingsNotice))
                        .setPositiveButton(R.string.Action_OK,null)
                        .show();

            }


            // Called after the reminder alert is shown, with the activity as context.
            if (!clickedContinue && negativeDismissListener != null) {
                negativeDismissListener.onNegativeDismiss(this, context);
            }
        }
    }

    /**
     * Each time a view is created the broadcast goes out, so a recreated dialog announces again.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PMDUtils.logComment("setting preference on user being asked about advanced search to true");

        sendUserAskedToEnablePatientAdvancedSearchBroadcast(getActivity());

        viewHolder = new ViewHolder(view);

        viewHolder.cancelBtn.setOnClickListener(v -> dismiss());
        // clickedContinue must be set before dismiss so onDismiss sees it whenever it runs. The
        // activity is then checked, because a detached fragment cannot start the screen.
        viewHolder.continueBtn.setOnClickListener(v -> {

            clickedContinue = true;
            dismiss();
            FragmentActivity context = getActivity();
            if (context != null) {
                EnablingAdvancedSearchScreen.newIntent(context, getBackToButtonText()).startActivity(context);
            }
        });
    }

    /**
     * Its fields are filled from the annotated ids by
     * EnableAdvancedSearchDialog$ViewHolder_ViewBinding.
     */
    static class ViewHolder extends com.fenrolio.android.ui.ViewHolder {

        @BindView(R.id.dialog_enableAdvancedSearch_continue)
        View continueBtn;

        @BindView(R.id.dialog_enableAdvancedSearch_cancel)
        View cancelBtn;


        public ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Called only when the dialog closes without continue while an activity is still present.
     */
    public interface NegativeDismissListener {
        void onNegativeDismiss(DialogFragment enableAdvancedSearchDialog, Context context);
    }

    /**
     * Keys into the fragment's own argument bundle.
     */
    private static class Keys {
        private static final String BACKTO_BUTTON_TEXT = "buttonText";
        private static final String REMIND_AFTER_DISMISS = "remindAfterDismiss";
    }

    /**
     * Receivers register with this filter to hear the broadcast sent from onViewCreated.
     */
    public static IntentFilter getUserAskedToEnablePatientAdvancedSearchIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_USER_ASKED_TO_ENABLE_PATIENT_ADVANCED_SEARCH);
        return intentFilter;
    }

    /**
     * Comparing from the constant side means a null action returns false instead of throwing.
     */
    public static boolean isUserAskedToEnablePatientAdvancedSearchBroadcast(Intent intent) {
        return ACTION_USER_ASKED_TO_ENABLE_PATIENT_ADVANCED_SEARCH.equals(intent.getAction());
    }

    private static void sendUserAskedToEnablePatientAdvancedSearchBroadcast(Context context) {
        new UserAskedToEnablePatientAdvancedSearchBroadcastIntentHelper().sendBroadcast(context);
    }

    /**
     * The constructor fixes this helper to the dialog's action, and only the dialog can create
     * one, through the private send method.
     */
    public static class UserAskedToEnablePatientAdvancedSearchBroadcastIntentHelper extends InternalBroadcastIntentHelper<UserAskedToEnablePatientAdvancedSearchBroadcastIntentHelper> {

        protected UserAskedToEnablePatientAdvancedSearchBroadcastIntentHelper() {
            super(EnableAdvancedSearchDialog.ACTION_USER_ASKED_TO_ENABLE_PATIENT_ADVANCED_SEARCH);
        }
    }
}
