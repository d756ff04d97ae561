/*
 * Shows the stored away message as this preference's summary and colors the summary row according
 * to a static away flag. setText stores the text and also makes it the summary, and getSummary
 * later formats that summary with the text, or falls back to the edit box's hint when away with no
 * text. onBindView reads the same flag and text to pick colors, and onClick saves the edit box's
 * contents only for the positive button.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.apache.commons.lang.StringUtils;

/**
 * Edit text preference for the away message. While away, an empty message shows the edit text's hint as summary.
 */
public class AwayMessagePreference extends EditTextPreference {

    public AwayMessagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        // The stored text, with percent signs doubled, is passed as the summary. getSummary then uses
        // that summary as a format string, with the text as its argument.
        setSummary(StringUtils.replace(getText(), "%", "%%"));
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        final TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        final RelativeLayout holder = (RelativeLayout) view.findViewById(R.id.away_message_holder);

        // isAway is static, so a flag set through setAway on any instance applies to every
        // instance.
        if (isAway) {
            // An empty message is drawn in grey3, the same as when not away. A real message uses
            // grey4.
            if (StringUtils.isEmpty(getText())) {
                summaryView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey3));
            } else {
                summaryView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey4));
            }
            summaryView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            holder.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        } else {
            summaryView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey3));
            summaryView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
            holder.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey1));
        }
    }

    /**
     * -1 is the id DialogInterface passes for the positive button, so only that button saves the
     * text.
     */
    static int WHICH_OK = -1;
    static boolean isAway;

    public CharSequence getSummary() {
        String text = getText();
        if (StringUtils.isEmpty(text) && isAway) {
            return getEditText().getHint();
        } else {

            // Example: text "50% off" was stored as summary "50%% off", and formatting it with the
            // text as its argument gives back "50% off".
            CharSequence summary = super.getSummary();

            if (summary != null) {
                return String.format(summary.toString(), text);
            } else {
                return null;
            }

        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button leaves the stored text unchanged.
        if (which == WHICH_OK) {
            setText(getEditText().getText().toString());
        }
    }

    /**
     * Only the static flag changes. Views that are already bound keep their colors until
     * onBindView runs again.
     */
    public void setAway(boolean away) {
        isAway = away;
    }

}
