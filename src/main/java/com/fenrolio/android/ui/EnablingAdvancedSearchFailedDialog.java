/*
 * A dialog fragment shown when enabling advanced search has failed, offering to try again or
 * cancel. Try again dismisses and reopens EnablingAdvancedSearchScreen with the back-button text
 * kept in the fragment arguments, and cancel only dismisses. Every dismissal, whatever its cause,
 * calls the optional listener's onDismiss.
 */
package com.fenrolio.android.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;

import com.fenrolio.android.EnablingAdvancedSearchScreen;
import com.fenrolio.android.R;
import com.fenrolio.android.common.FragmentArgsHelper;

public class EnablingAdvancedSearchFailedDialog extends DialogFragment {

    private ViewHolder viewHolder;
    private DismissListener dismissListener;

    private FragmentArgsHelper argsHelper = new FragmentArgsHelper(this);

    private Bundle getArgumentsSafe() {
        return argsHelper.getArguments();
    }

    /**
     * The listener is a plain field rather than an argument, so it is not restored if the fragment
     * is recreated. Returns this for chaining.
     */
    public EnablingAdvancedSearchFailedDialog setDismissListener(DismissListener dismissListener){
        this.dismissListener = dismissListener;
        return this;
    }

    /**
     * Kept in the arguments so a retry passes it to newIntent; if never set, getString yields
     * null.
     */
    public EnablingAdvancedSearchFailedDialog setBackToButtonText(String backToButtonText) {
        getArgumentsSafe().putString(Keys.BACKTO_BUTTON_TEXT,backToButtonText);
        return this;
    }

    private String getBackToButtonText(){
        return getArgumentsSafe().getString(Keys.BACKTO_BUTTON_TEXT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_enabling_advanced_search_failed, container, false);
    }

    /**
     * Fires alike for cancel, try again, back and outside taps, so the listener cannot tell them
     * apart.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(dismissListener != null){
            dismissListener.onDismiss();

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewHolder = new ViewHolder(view);

        viewHolder.cancelBtn.setOnClickListener(view1 -> dismiss());
        // Dismisses first, then starts the screen only if the fragment still has an activity;
        // otherwise the retry is skipped without notice.
        viewHolder.tryAgainBtn.setOnClickListener(view1 -> {

            dismiss();
            FragmentActivity activity = getActivity();
            if(activity != null){
                EnablingAdvancedSearchScreen.newIntent(activity,getBackToButtonText()).startActivity(activity);
            }

        });

    }

    private static class Keys{
        private static final String BACKTO_BUTTON_TEXT = "buttonText";
    }

    public interface DismissListener{
        void onDismiss();
    }

    /**
     * EnablingAdvancedSearchFailedDialog$ViewHolder_ViewBinding fills these fields from the
     * annotated ids.
     */
    static class ViewHolder extends com.fenrolio.android.ui.ViewHolder{

        @BindView(R.id.dialog_enablingAdvancedSearchFailed_tryAgain)
        View tryAgainBtn;

        @BindView(R.id.dialog_enablingAdvancedSearchFailed_cancel)
        View cancelBtn;

        public ViewHolder(View view) {
            super(view);
        }
    }
}
