/*
 * Shows an alert in a DialogFragment. Builder gathers texts and content into AlertParams and keeps
 * the listeners in its own fields; create() loads them into a new dialog, and show() adds it
 * through the activity's support FragmentManager. The params are written onto the views in
 * onViewCreated, or at once when loadParams runs after the views exist, and any text left null or
 * empty hides its view. A button click runs its listener, if set, and then dismisses the dialog.
 * Params and listeners live only in fields, so a dialog rebuilt from saved state dismisses itself.
 */
package com.fenrolio.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;

import com.fenrolio.android.R;
import com.raizlabs.coreutils.view.ViewUtils;

@SuppressWarnings({"unused", "WeakerAccess"})
public class PMDAlertDialog extends DialogFragment {

    // Kept from loadParams so onViewCreated can apply it once the views exist; null means nothing
    // is applied.
    private AlertParams alertParams;
    // Read only in onCreateDialog, so a change made after the dialog window exists does not reach
    // it.
    private boolean cancelOnTouchOutside = true;
    // Null until onViewCreated; loadParams and the button setters test it to decide whether they
    // can touch the views yet.
    private ViewHolder viewHolder;
    private ButtonClickListener neutralClickListener;
    private ButtonClickListener negativeClickListener;
    private ButtonClickListener positiveClickListener;
    private DialogInterface.OnCancelListener onCancelListener;
    private DialogInterface.OnDismissListener onDismissListener;

    // A null argument clears alertParams but keeps the current cancelOnTouchOutside. When the
    // views already exist, the params are applied at once; otherwise onViewCreated applies them
    // later.
    public void loadParams(@Nullable final AlertParams alertParams) {
        this.alertParams = alertParams;
        if(alertParams != null) {
            this.cancelOnTouchOutside = alertParams.cancelOnTouchOutside;
        }
        if(viewHolder != null) {
            apply(alertParams);
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt from a saved state (a rotation, say), the dialog has lost its params and
        // listeners, which no Bundle can hold, so it is dismissed rather than shown empty.
        if(savedInstanceState != null) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The value set by loadParams or setCancelOnTouchOutside before this point is the one that
        // counts.
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment places the returned view in its dialog
        // itself.
        return inflater.inflate(R.layout.pmd_alert_dialog, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewHolder = new ViewHolder(view);
        // The params go on first, so when they are set, any button whose text is null or empty is
        // already GONE and cannot be clicked, even though all three buttons get handlers below.
        apply(alertParams);
        viewHolder.neutral.setOnClickListener(this::onNeutralButtonClicked);
        viewHolder.negative.setOnClickListener(this::onNegativeButtonClicked);
        viewHolder.positive.setOnClickListener(this::onPositiveButtonClicked);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Dialog dialog = getDialog();
        if(dialog != null) {
            // The width is 480dp capped at 80% of the screen width, and the height wraps the
            // content. For example, at a density of 2.0, 480dp is 960px; on a 1080px-wide screen
            // 80% is 864px, so the dialog is 864px wide.
            int width = (int) ViewUtils.dipsToPixels(480, getResources());
            width = Math.min(width, (int) (getResources().getDisplayMetrics().widthPixels * 0.8f));
            dialog.getWindow()
                    .setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // A cancel, such as a back press or an outside touch, also dismisses the dialog, so
        // onDismissListener runs after this too.
        super.onCancel(dialog);
        if(onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Runs for every way the dialog closes, including the dismiss after a button click.
        super.onDismiss(dialog);
        if(onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    // These title and message setters use viewHolder without a null check, so they may only be
    // called after onViewCreated; an empty string hides the view.
    protected void setTitle(@StringRes final int title) {
        setTextAndVisibility(viewHolder.title, viewHolder.getContext().getString(title));
    }

    protected void setTitle(@NonNull final String title) {
        setTextAndVisibility(viewHolder.title, title);
    }

    protected void setMessage(@StringRes final int message) {
        setTextAndVisibility(viewHolder.message, viewHolder.getContext().getString(message));
    }

    protected void setMessage(@NonNull final String message) {
        setTextAndVisibility(viewHolder.message, message);
    }

    // Inflates into the container and adds to anything already there, so two calls stack both
    // layouts; before onViewCreated it does nothing.
    protected void setContentView(@LayoutRes final int contentLayoutId) {
        if(viewHolder != null) {
            LayoutInflater.from(viewHolder.getContext()).inflate(contentLayoutId, viewHolder.contentView);
            viewHolder.contentView.setVisibility(View.VISIBLE);
        }
    }

    protected void setContentView(@NonNull final View view) {
        if(viewHolder != null) {
            viewHolder.contentView.addView(view);
            viewHolder.contentView.setVisibility(View.VISIBLE);
        }
    }

    // The text reaches the view only when the view already exists, while the listener is stored
    // either way; called before onViewCreated, the button keeps whatever text the params gave it.
    protected void setNeutralButton(@StringRes final int text, @Nullable final ButtonClickListener neutralClickListener) {
        if(viewHolder != null) {
            setTextAndVisibility(viewHolder.neutral, text);
        }
        setNeutralClickListener(neutralClickListener);
    }

    protected void setNegativeButton(@StringRes final int text, @Nullable final ButtonClickListener negativeClickListener) {
        if(viewHolder != null) {
            setTextAndVisibility(viewHolder.negative, text);
        }
        setNegativeClickListener(negativeClickListener);
    }

    protected void setPositiveButton(@StringRes final int text, @Nullable final ButtonClickListener positiveClickListener) {
        if(viewHolder != null) {
            setTextAndVisibility(viewHolder.positive, text);
        }
        setPositiveClickListener(positiveClickListener);
    }

    // These only store the listener, so they can be called at any time and take effect on the next
    // click.
    public void setNeutralClickListener(@Nullable final ButtonClickListener neutralClickListener) {
        this.neutralClickListener = neutralClickListener;
    }

    public void setNegativeClickListener(@Nullable final ButtonClickListener negativeClickListener) {
        this.negativeClickListener = negativeClickListener;
    }

    public void setPositiveClickListener(@Nullable final ButtonClickListener positiveClickListener) {
        this.positiveClickListener = positiveClickListener;
    }

    public void setOnCancelListener(@Nullable final DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void setOnDismissListener(@Nullable final DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    // Each button handler passes its own listener and the clicked view's context, and then the
    // dialog closes.
    protected void onNeutralButtonClicked(final View view) {
        handleClickAndDismiss(neutralClickListener, view.getContext());
    }

    protected void onNegativeButtonClicked(final View view) {
        handleClickAndDismiss(negativeClickListener, view.getContext());
    }

    protected void onPositiveButtonClicked(final View view) {
        handleClickAndDismiss(positiveClickListener, view.getContext());
    }

    // Has an effect only if called before onCreateDialog reads the field.
    protected void setCancelOnTouchOutside(final boolean cancelOnTouchOutside) {
        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }

    // The listener runs before dismiss, so it still sees the dialog showing; the dialog closes
    // whether or not a listener was set.
    private void handleClickAndDismiss(@Nullable final ButtonClickListener listener, final Context context) {
        if(listener != null) {
            listener.onButtonClick(this, context);
        }
        dismiss();
    }

    private void apply(@Nullable final AlertParams alertParams) {
        if(alertParams == null) {
            return;
        }

        // Each text is shown or hidden on its own. For example, params with only a title and a
        // positive button show those two and leave the message, neutral and negative views GONE.
        setTextAndVisibility(viewHolder.title, alertParams.title);
        setTextAndVisibility(viewHolder.message, alertParams.message);
        setTextAndVisibility(viewHolder.neutral, alertParams.neutralButtonText);
        setTextAndVisibility(viewHolder.negative, alertParams.negativeButtonText);
        setTextAndVisibility(viewHolder.positive, alertParams.positiveButtonText);

        // A content view wins over a layout id, and an id of 0 or below counts as none; the
        // Builder setters clear the other field, so normally only one is set.
        if(alertParams.contentView != null) {
            setContentView(alertParams.contentView);
        } else if(alertParams.contentResId > 0) {
            setContentView(alertParams.contentResId);
        }
    }

    private boolean setTextAndVisibility(@NonNull final TextView view, @StringRes final int resId) {
        return setTextAndVisibility(view, view.getResources().getString(resId));
    }

    // Shows the view with the text when the text is non-empty, otherwise hides it with GONE, and
    // reports which it did; the callers here ignore that result.
    private boolean setTextAndVisibility(@NonNull final TextView view, @Nullable final String text) {
        if(!TextUtils.isEmpty(text)) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
            return true;
        } else {
            view.setVisibility(View.GONE);
            return false;
        }
    }

    // Receives the dialog and the clicked button's context; the dialog is dismissed right after
    // this returns.
    public interface ButtonClickListener {
        void onButtonClick(final PMDAlertDialog dialog, final Context context);
    }

    // The activity resolves string resources for the int overloads and supplies the
    // FragmentManager for show(). The setters return the builder for chaining. Calling create()
    // more than once makes a new dialog each time, and all of them share the same AlertParams
    // object.
    public static class Builder {

        private AppCompatActivity activity;
        private AlertParams alertParams;
        private ButtonClickListener neutralClickListener;
        private ButtonClickListener negativeClickListener;
        private ButtonClickListener positiveClickListener;
        private DialogInterface.OnCancelListener onCancelListener;
        private DialogInterface.OnDismissListener onDismissListener;
        /**
         * Passed to DialogFragment.setCancelable in create(); false blocks both back-press and
         * outside-touch cancels, whatever cancelOnTouchOutside says.
         */
        private boolean cancelable = true;

        public Builder(@NonNull final AppCompatActivity activity) {
            this.activity = activity;
            alertParams = new AlertParams();
        }

        @NonNull
        public Builder setTitle(@StringRes final int title) {
            // Resource ids are resolved to strings at once, so the params only ever hold plain
            // text.
            return setTitle(activity.getString(title));
        }

        @NonNull
        public Builder setTitle(@Nullable final String title) {
            alertParams.title = title;
            return this;
        }

        @NonNull
        public Builder setMessage(@StringRes final int message) {
            return setMessage(activity.getString(message));
        }

        @NonNull
        public Builder setMessage(@Nullable final String message) {
            alertParams.message = message;
            return this;
        }

        @NonNull
        public Builder setContentView(@NonNull final View view) {
            // Setting a view clears any layout id and vice versa, so the last call decides which
            // content is used.
            alertParams.contentView = view;
            alertParams.contentResId = 0;
            return this;
        }

        @NonNull
        public Builder setContentView(@LayoutRes final int view) {
            alertParams.contentView = null;
            alertParams.contentResId = view;
            return this;
        }

        @NonNull
        public Builder setNeutralButton(@StringRes final int text, @Nullable final ButtonClickListener clickListener) {
            return setNeutralButton(activity.getString(text), clickListener);
        }

        @NonNull
        public Builder setNeutralButton(@Nullable final String text, @Nullable final ButtonClickListener clickListener) {
            alertParams.neutralButtonText = text;
            neutralClickListener = clickListener;
            return this;
        }

        @NonNull
        public Builder setNegativeButton(@StringRes final int text, @Nullable final ButtonClickListener clickListener) {
            return setNegativeButton(activity.getString(text), clickListener);
        }

        @NonNull
        public Builder setNegativeButton(@Nullable final String text, @Nullable final ButtonClickListener clickListener) {
            alertParams.negativeButtonText = text;
            negativeClickListener = clickListener;
            return this;
        }

        @NonNull
        public Builder setPositiveButton(@StringRes final int text, @Nullable final ButtonClickListener clickListener) {
            return setPositiveButton(activity.getString(text), clickListener);
        }

        @NonNull
        public Builder setPositiveButton(@Nullable final String text, @Nullable final ButtonClickListener clickListener) {
            alertParams.positiveButtonText = text;
            positiveClickListener = clickListener;
            return this;
        }

        @NonNull
        public Builder setOnCancelListener(@Nullable final DialogInterface.OnCancelListener onCancelListener) {
            this.onCancelListener = onCancelListener;
            return this;
        }

        @NonNull
        public Builder setOnDismissListener(@Nullable final DialogInterface.OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        @NonNull
        public Builder setCancelable(final boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        @NonNull
        public Builder setCancelOnTouchOutside(final boolean cancelOnTouchOutside) {
            alertParams.cancelOnTouchOutside = cancelOnTouchOutside;
            return this;
        }

        @NonNull
        public PMDAlertDialog create() {
            final PMDAlertDialog alert = new PMDAlertDialog();
            // loadParams runs before the dialog has views, so it only stores the params; they are
            // applied in onViewCreated.
            alert.loadParams(alertParams);
            alert.setNeutralClickListener(neutralClickListener);
            alert.setNegativeClickListener(negativeClickListener);
            alert.setPositiveClickListener(positiveClickListener);
            alert.setOnCancelListener(onCancelListener);
            alert.setOnDismissListener(onDismissListener);
            alert.setCancelable(cancelable);
            return alert;
        }

        @NonNull
        public PMDAlertDialog show() {
            final PMDAlertDialog alert = create();
            // Shown with a null tag, so the fragment cannot later be found by tag in the
            // FragmentManager.
            alert.show(activity.getSupportFragmentManager(), null);
            return alert;
        }
    }

    // Plain holder for what the Builder sets; cancelOnTouchOutside defaults to true, matching the
    // dialog's own default.
    private static class AlertParams {

        public String title;
        public String message;
        public View contentView;
        public int contentResId;
        public String neutralButtonText;
        public String negativeButtonText;
        public String positiveButtonText;
        public boolean cancelOnTouchOutside = true;
    }

    static class ViewHolder extends com.fenrolio.android.ui.ViewHolder {

        @BindView(R.id.pmdAlertDialog_title) TextView title;
        @BindView(R.id.pmdAlertDialog_message) TextView message;
        @BindView(R.id.pmdAlertDialog_neutral) TextView neutral;
        @BindView(R.id.pmdAlertDialog_negative) TextView negative;
        @BindView(R.id.pmdAlertDialog_positive) TextView positive;
        /**
         * Holds the custom content; setContentView makes it VISIBLE when content is added.
         */
        @BindView(R.id.pmdAlertDialog_contentView) ViewGroup contentView;

        ViewHolder(@NonNull final View view) {
            super(view);
        }
    }
}
