package com.fenrolio.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.fenrolio.android.PMDActivity;
import com.fenrolio.android.R;
import com.fenrolio.android.common.intenthelpers.ActivityForResultHelper;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

import java.util.List;

public class GenericDialogActivity extends PMDActivity {

    private ViewHolder viewHolder;
    private IntentHelper intentHelper;

    public static IntentHelper newIntent(Context context) {
        return new IntentHelper(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_generic_dialog);
        viewHolder = new ViewHolder(this);
        intentHelper = new IntentHelper(getIntent());

        // The listeners call overridable hooks rather than fixed code, so a subclass changes
        // button behaviour by overriding onNeutralClicked and its siblings, without touching this
        // wiring.
        viewHolder.neutral.setOnClickListener(view -> onNeutralClicked());
        viewHolder.negative.setOnClickListener(view -> onNegativeClicked());
        viewHolder.positive.setOnClickListener(view -> onPositiveClicked());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The texts are applied in onResume, not onCreate, so they are read again and reapplied
        // each time the screen comes back to the foreground.
        setTextAndVisibility(viewHolder.title, getTitleText());
        setTextAndVisibility(viewHolder.message, getMessageText());
        // In this class the neutral and negative getters return null, so those two buttons stay
        // hidden unless a subclass returns text for them.
        setTextAndVisibility(viewHolder.neutral, getNeutralButtonText());
        setTextAndVisibility(viewHolder.negative, getNegativeButtonText());
        setTextAndVisibility(viewHolder.positive, getPositiveButtonText());

        // When cancelable is false, touches outside the window do not finish the activity, and
        // onBackPressed ignores Back. Only a button can then close it.
        setFinishOnTouchOutside(isCancelable());
    }

    @Override
    public void onBackPressed() {
        if (isCancelable()) {
            super.onBackPressed();
        }
    }

    protected String getTitleText() {
        return intentHelper.getTitle();
    }

    protected String getMessageText() {
        return intentHelper.getMessage();
    }

    /**
     * A null or empty return hides the matching button through setTextAndVisibility.
     */
    protected String getNeutralButtonText() {
        return null;
    }

    protected String getNegativeButtonText() {
        return null;
    }

    protected String getPositiveButtonText() {
        return intentHelper.getPositiveButton();
    }

    protected boolean isCancelable() {
        return intentHelper.isCancelable();
    }

    protected void onNeutralClicked() {
        dismiss();
    }

    protected void onNegativeClicked() {
        dismiss();
    }

    /**
     * Only this path calls setResult. Neutral and negative finish without one, so a caller using
     * forActivityResult sees the platform default, RESULT_CANCELED, for them.
     */
    protected void onPositiveClicked() {
        setResult(RESULT_OK);
        dismiss();
    }

    protected void dismiss() {
        onDismiss();
    }

    /**
     * Each button reaches this through dismiss(), so a subclass can override it to do work around
     * or instead of finish().
     */
    protected void onDismiss() {
        finish();
    }

    private void setTextAndVisibility(TextView view, String text) {
        // TextUtils.isEmpty treats null and "" alike. GONE takes the view out of the layout, so a
        // hidden button leaves no blank space.
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The fields stay null until the generated binding fills them from the activity's content
     * view. That is why the ViewHolder is created after setContentView in onCreate.
     */
    static class ViewHolder extends com.fenrolio.android.ui.ViewHolder {
        @BindView(R.id.activity_genericDialog_title) TextView title;
        @BindView(R.id.activity_genericDialog_message) TextView message;
        @BindView(R.id.activity_genericDialog_neutral) TextView neutral;
        @BindView(R.id.activity_genericDialog_negative) TextView negative;
        @BindView(R.id.activity_genericDialog_positive) TextView positive;

        public ViewHolder(Activity activity) {
            super(activity);
        }
    }

    /**
     * Left empty, so this dialog ignores notifications about downloaded data changes.
     */
    @Override
    public void handleDownloadedChangesToDatatype(List<Integer> datatypes, boolean wasSuccessful) {
    }

    /**
     * A chainable builder around an Intent. The Context constructor starts a new Intent aimed at
     * GenericDialogActivity for callers, and the Intent constructor wraps a received Intent so the
     * package-private getters can read it back.
     */
    public static class IntentHelper extends ActivityIntentHelper<IntentHelper> {

        IntentHelper(Context context) {
            super(context, GenericDialogActivity.class);
        }

        IntentHelper(Intent intent) {
            super(intent);
        }

        @Override
        public void startActivity(Context context) {
            super.startActivity(context);
        }

        @Override
        public ActivityForResultHelper forActivityResult() {
            return super.forActivityResult();
        }
        /**
         * The resource-id overloads resolve the string through the given Context, then store it
         * exactly as the String overloads do.
         */
        public IntentHelper withTitle(Context context, int title) {
            return withTitle(context.getString(title));
        }

        public IntentHelper withTitle(String title) {
            getIntent().putExtra(Extras.TITLE, title);
            return this;
        }

        String getTitle() {
            return getIntent().getStringExtra(Extras.TITLE);
        }

        public IntentHelper withMessage(Context context, int message) {
            return withMessage(context.getString(message));
        }

        public IntentHelper withMessage(String message) {
            getIntent().putExtra(Extras.MESSAGE, message);
            return this;
        }

        String getMessage() {
            return getIntent().getStringExtra(Extras.MESSAGE);
        }

        public IntentHelper withPositiveButton(Context context, int positive) {
            return withPositiveButton(context.getString(positive));
        }

        public IntentHelper withPositiveButton(String positive) {
            getIntent().putExtra(Extras.POSITIVE, positive);
            return this;
        }

        String getPositiveButton() {
            return getIntent().getStringExtra(Extras.POSITIVE);
        }

        public IntentHelper asCancelable(boolean cancelable) {
            getIntent().putExtra(Extras.CANCELABLE, cancelable);
            return this;
        }

        boolean isCancelable() {
            // The default of true means a dialog is cancelable unless asCancelable(false) was
            // called.
            return getIntent().getBooleanExtra(Extras.CANCELABLE, true);
        }


        /**
         * The with* setters and the getters both read these keys, so the extras written by the
         * caller and those read by the activity always match.
         */
        static class Extras {
            static final String TITLE = "title";
            static final String MESSAGE = "message";
            static final String POSITIVE = "positive";
            static final String CANCELABLE = "cancelable";
        }
    }
}
