/*
 * Dialog fragment that lets the user pick an hour and minute and reports them to a listener. The
 * title, start time, 24-hour flag and transition type are kept in the fragment's arguments bundle
 * through FragmentArgsHelper, while the listener is only a field. Callers chain the setters after
 * newInstance, and onViewCreated then reads the arguments into the view: OK reports the picked
 * time and dismisses, Cancel dismisses, and Now moves the picker to the current time. The window
 * animation style is chosen from the transition type in onActivityCreated.
 */
package com.fenrolio.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;

import com.fenrolio.android.R;
import com.fenrolio.android.common.FragmentArgsHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.joda.time.LocalTime;

public class TimePickerDialog extends DialogFragment {

    private FragmentArgsHelper argsHelper = new FragmentArgsHelper(this);

    private TimePickedListener timePickedListener;
    private ViewHolder viewHolder;

    /**
     * Argument bundle keys; each getter falls back to the bundle's default value when its key is
     * absent.
     */
    private static class Keys {
        private static final String TITLE = "title";
        private static final String DEFAULT_START_HOUR = "defaultStartHour";
        private static final String DEFAULT_START_MIN = "defaultStartMin";
        private static final String AS_24_HOUR = "as24Hour";
        private static final String TRANSITION = "transition";
    }

    public static TimePickerDialog newInstance() {
        // Starts the picker at 00:00.
        return newInstance(0, 0);
    }

    public static TimePickerDialog newInstance(LocalTime defaultStartValues) {
        // A null time falls back to 00:00; otherwise 14:30 gives hour 14 and minute 30.
        if (defaultStartValues != null) {
            return newInstance(defaultStartValues.getHourOfDay(), defaultStartValues.getMinuteOfHour());
        } else {
            return newInstance();
        }
    }

    public static TimePickerDialog newInstance(int defaultStartHour, int defaultStartMin) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.setDefaultStartHour(defaultStartHour);
        dialog.setDefaultStartMinute(defaultStartMin);
        return dialog;
    }

    /**
     * Every getter and setter reads or writes the bundle obtained here.
     */
    private Bundle getArgumentsSafe() {
        return argsHelper.getArguments();
    }

    private String getTitle() {
        return getArgumentsSafe().getString(Keys.TITLE);
    }

    /**
     * Resolves the string at once, so the stored title is plain text.
     */
    public TimePickerDialog setTitle(Context context, int stringRes) {
        return setTitle(context.getString(stringRes));
    }

    public TimePickerDialog setTitle(String title) {
        getArgumentsSafe().putString(Keys.TITLE, title);
        return this;
    }

    private int getDefaultStartHour() {
        return getArgumentsSafe().getInt(Keys.DEFAULT_START_HOUR);
    }

    private TimePickerDialog setDefaultStartHour(int hour) {
        getArgumentsSafe().putInt(Keys.DEFAULT_START_HOUR, hour);
        return this;
    }

    private int getDefaultStartMinute() {
        return getArgumentsSafe().getInt(Keys.DEFAULT_START_MIN);
    }

    private TimePickerDialog setDefaultStartMinute(int minute) {
        getArgumentsSafe().putInt(Keys.DEFAULT_START_MIN, minute);
        return this;
    }

    private boolean getAs24Hour() {
        // Defaults to false, so the picker shows the 12-hour view unless this was set.
        return getArgumentsSafe().getBoolean(Keys.AS_24_HOUR);
    }

    public TimePickerDialog setAs24Hour(boolean as24Hour) {
        getArgumentsSafe().putBoolean(Keys.AS_24_HOUR, as24Hour);
        return this;
    }

    /**
     * Kept in a field rather than the arguments bundle, so it is not carried along with the
     * arguments.
     */
    public TimePickerDialog setTimePickedListener(TimePickedListener timePickedListener) {
        this.timePickedListener = timePickedListener;
        return this;
    }

    public TimePickerDialog setTransitionType(@TransitionType int transitionType) {
        getArgumentsSafe().putInt(Keys.TRANSITION, transitionType);
        return this;
    }

    public @TransitionType int getTransitionType() {
        // Returns NONE when no type was stored.
        return getArgumentsSafe().getInt(Keys.TRANSITION, TransitionTypes.NONE);
    }

    @StyleRes
    private int getTransitionStyle() {
        @TransitionType int transitionType = getTransitionType();
        // NONE and any unlisted value fall into default, which shares the UP_AND_DOWN branch, so
        // they get the up-and-down style.
        switch (transitionType) {
            case TransitionTypes.UP_AND_DOWN:
            default:
                return R.style.TimePicker_UpAndDown;
            case TransitionTypes.UP_AND_LEFT:
                return R.style.TimePicker_UpAndLeft;
            case TransitionTypes.LEFT_AND_DOWN:
                return R.style.TimePicker_LeftAndDown;
            case TransitionTypes.LEFT_AND_LEFT:
                return R.style.TimePicker_LeftAndLeft;
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        attachDialogWindowTransitions();
    }

    private void attachDialogWindowTransitions() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Sets the window's enter and exit animations from the chosen style resource; nothing
            // is done when there is no dialog.
            dialog.getWindow().getAttributes().windowAnimations = getTransitionStyle();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_time_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The holder's constructor binds the views through ButterKnife.
        viewHolder = new ViewHolder(view);

        // Start values come from the arguments, so a missing hour or minute shows as 0.
        viewHolder.timePicker.setIs24HourView(getAs24Hour());
        viewHolder.timePicker.setHour(getDefaultStartHour());
        viewHolder.timePicker.setMinute(getDefaultStartMinute());

        viewHolder.cancel.setOnClickListener(v -> TimePickerDialog.this.dismiss());

        viewHolder.ok.setOnClickListener(v -> {
            // validateInput exists only from API 26 (O), so earlier versions accept the input as
            // is; on newer versions an invalid entry leaves the dialog open.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || viewHolder.timePicker.validateInput()) {
                // With no listener set, OK only dismisses.
                if (timePickedListener != null) {
                    timePickedListener.onTimePicked(viewHolder.timePicker.getHour(), viewHolder.timePicker.getMinute());
                }
                TimePickerDialog.this.dismiss();
            }
        });

        String title = getTitle();
        // A null or empty title sets the title view to GONE, so it takes no space.
        if (TextUtils.isEmpty(title)) {
            viewHolder.title.setVisibility(View.GONE);
        } else {
            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.title.setText(title);
        }
        viewHolder.now.setOnClickListener(v -> {
            // Uses the device's default time zone; it only updates the picker and neither notifies
            // the listener nor dismisses.
            LocalTime now = new LocalTime();
            viewHolder.timePicker.setHour(now.getHourOfDay());
            viewHolder.timePicker.setMinute(now.getMinuteOfHour());
        });

    }

    public interface TimePickedListener {
        void onTimePicked(int hour, int minute);
    }

    /**
     * Source-only marker for int values from TransitionTypes; it adds no check at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TransitionType {
    }

    public static class TransitionTypes {
        public static final int NONE = 0;
        public static final int UP_AND_DOWN = 1;
        public static final int UP_AND_LEFT = 2;
        public static final int LEFT_AND_DOWN = 3;
        public static final int LEFT_AND_LEFT = 4;
    }

    /**
     * These fields are filled by ButterKnife when the base holder's constructor binds the view.
     */
    static class ViewHolder extends com.fenrolio.android.ui.ViewHolder {
        @BindView(R.id.dialog_timePicker_title)
        TextView title;
        @BindView(R.id.dialog_timePicker_timePicker)
        TimePicker timePicker;
        @BindView(R.id.dialog_timePicker_now)
        View now;
        @BindView(R.id.dialog_timePicker_ok)
        View ok;
        @BindView(R.id.dialog_timePicker_cancel)
        View cancel;

        public ViewHolder(View view) {
            super(view);
        }
    }
}
