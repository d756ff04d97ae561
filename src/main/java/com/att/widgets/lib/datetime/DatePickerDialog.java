/*
 * Modal dialog with three wheels (days, months, years) that edits the Calendar owned by a
 * DatePicker. Wheel positions are item indexes: the year index is the year minus START_YEAR, the
 * month index is Calendar.MONTH, and the day index is the day minus one. Turning the year or month
 * wheel rebuilds the day wheel for that month's length and clamps the selected day. That rebuild
 * also moves the picker's calendar to day 1 of the shown month. The confirm button writes the
 * three selections into the calendar and asks the picker to redraw its label.
 */
package com.att.widgets.lib.datetime;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.att.widgets.lib.R;
import com.att.widgets.lib.button.StaticTextButton;

import java.util.Calendar;

public class DatePickerDialog extends Dialog implements View.OnClickListener {
	private DatePicker datePicker;
	private WheelView days;
	private WheelView years;
	private WheelView months;
	private String format = String.format("%%0%dd", new Object[] { Integer.valueOf(2) });

	public String stringCurrentDate;	
	private int currentDay;
	private StaticTextButton buttonPicker;

	private String[] months_string = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov","Dec" };
	private boolean wheelScrolled = false;

	/**
	 * <p>Title: DatePickerDialog</p>
	 * <p>Description: M:DatePickerDialog </p>
	 * @param context
	 * @param picker
	 */
	public DatePickerDialog(Context context, DatePicker picker) {
		super(context, R.style.dialog);
		this.datePicker = picker;
		init(context);
	}

	/**
	 * <p>Title: init</p>
	 * <p>Description: M: init </p>
	 */
	private void init(Context context) {
		// Wheels are built days first, and setCurrentTime runs only after all three exist, because
		// the year and month listeners read every wheel.
		setContentView(R.drawable.date_picker);

		initWheelDays(R.id.days);
		initWheelYear(R.id.years);
		initWheelMonths(R.id.months);

		setCurrentTime();

		buttonPicker = ((StaticTextButton) findViewById(R.id.primary_button_time_picker));

		buttonPicker.setType(2);
		buttonPicker.setTextColor(-1);
		buttonPicker.setOnClickListener(this);
	}
	
		public void setCurrentTime() {
			int year = datePicker.calendar.get(Calendar.YEAR);
			int month = datePicker.calendar.get(Calendar.MONTH);
			int day = datePicker.calendar.get(Calendar.DAY_OF_MONTH);
			// Example: 15 March 2024 with START_YEAR 1900 puts the year wheel at 124, the month
			// wheel at 2 and the day wheel at 14.
			years.setCurrentItem(year - datePicker.START_YEAR);
			months.setCurrentItem(month);
			days.setCurrentItem(day - 1);
			// If the wheel listeners fired during the moves above, daysOfMonths will have set the
			// calendar to day 1; re-setting the values read first restores the original date.
			datePicker.calendar.set(year, month, day);
		}

	/**
	 * Sets both touch-mode and ordinary focusability on each wheel.
	 */
	public void setFocusableInTouchMode(boolean focusableInTouchMode) {
		days.setFocusableInTouchMode(focusableInTouchMode);
		years.setFocusableInTouchMode(focusableInTouchMode);
		months.setFocusableInTouchMode(focusableInTouchMode);

		days.setFocusable(focusableInTouchMode);
		years.setFocusable(focusableInTouchMode);
		months.setFocusable(focusableInTouchMode);
	}

	/**
	 * <p>Title: initWheelDays</p>
	 * <p>Description:Initilize Days of the Month  </p>
	 * @param resId
	 */
	private void initWheelDays(int resId) {
		days = getWheel(resId);
		days.setImg_wheel(2);
		int month_31_days = 31;
		// Starts with 31 items so any day can be shown before a month is chosen; the year and
		// month listeners later replace it with the real month length.
		NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, month_31_days, format);
		days.setAdapter(numericWheelAdapter);
		days.addChangingListener(changedListener);
		days.addScrollingListener(scrolledListener);
		days.setCyclic(true);
	}

	/**
	 * Marks whether a wheel is mid-scroll through the shared wheelScrolled flag; the months and
	 * years wheels use separate listeners that set the same flag.
	 */
	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolled = true;
		}

		public void onScrollingFinished(WheelView wheel) {
			wheelScrolled = false;
		}
	};

	private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (!wheelScrolled);
		}
	};

	/**
	 * <p>Title: initWheelYear</p>
	 * <p>Description:Initilize the date Year wheel </p>
	 * @param resid
	 */
	private void initWheelYear(int resid) {
		years = getWheel(resid);
		years.setImg_wheel(3);
		years.setAdapter(new NumericWheelAdapter(datePicker.START_YEAR, datePicker.END_YEAR));

		years.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Keeps the current day index, rebuilds the day wheel for the new year (February
				// changes between 28 and 29 days), then restores a day index that fits.
				currentDay = days.getCurrentItem();

				days.setAdapter(daysOfMonths(years, months));

				days.setCurrentItem(maxDayOfMonth(currentDay));
			}
		});

		years.addScrollingListener(scrolledListener02);
		years.setCyclic(true);
	}

	OnWheelScrollListener scrolledListener02 = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolled = true;
		}

		public void onScrollingFinished(WheelView wheel) {
			wheelScrolled = false;
		}
	};

	private OnWheelChangedListener changedListener02 = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (!wheelScrolled){};
		}
	};

	/**
	 * The arguments are not read; the adapter is rebuilt from the picker's START_YEAR and
	 * END_YEAR, so the picker must update those first, and the year wheel is placed on the
	 * calendar's year relative to the new start.
	 */
	public void setStartAndEndYear(int startYear, int endYear) {
		years.setAdapter(new NumericWheelAdapter(datePicker.START_YEAR, datePicker.END_YEAR));
		years.setCurrentItem(
				datePicker.calendar.get(Calendar.YEAR) - datePicker.START_YEAR);
	}

	/**
	 * <p>Title: initWheelMonths</p>
	 * <p>Description: Initilize the date Month wheel </p>
	 * @param resid
	 */
	private void initWheelMonths(int resid) {
		months = getWheel(resid);
		months.setImg_wheel(1);
		months.setAdapter(new ArrayWheelAdapter<String>(months_string));
		months.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Same rebuild as the year listener; daysOfMonths must run before maxDayOfMonth,
				// which reads the month length from the calendar state that daysOfMonths sets.
				currentDay = days.getCurrentItem();
				days.setAdapter(daysOfMonths(years, months));
				days.setCurrentItem(maxDayOfMonth(currentDay));
			}

		});

		months.addScrollingListener(scrolledListener03);
		months.setCyclic(true);
		days.invalidate();
	}

	OnWheelScrollListener scrolledListener03 = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolled = true;
		}

		public void onScrollingFinished(WheelView wheel) {
			wheelScrolled = false;
		}
	};

	private WheelView getWheel(int resId) {
		return (WheelView) findViewById(resId);
	}

	public void setEnabled(boolean enabled) {
		months.setEnabled(enabled);
		years.setEnabled(enabled);
		days.setEnabled(enabled);
	}

	/**
	 * Also enables or disables each wheel, so passing false makes them both unfocusable and
	 * disabled.
	 */
	public void setFocusable(boolean focusable) {
		this.months.setFocusable(focusable);
		this.months.setEnabled(focusable);

		this.days.setFocusable(focusable);
		this.days.setEnabled(focusable);

		this.years.setFocusable(focusable);
		this.years.setEnabled(focusable);
	}

	/**
	 * <p>Title: daysOfMonths</p>
	 * <p>Description:DaysOfMonth Validation </p>
	 * @param years
	 * @param months
	 * @return
	 */
	private NumericWheelAdapter daysOfMonths(WheelView years, WheelView months) {
		// Day 1 is used so that moving to a shorter month never rolls over: a lenient Calendar
		// would normalize 31 February into March and report the wrong month length.
		datePicker.calendar.set(years.getCurrentItem() + datePicker.START_YEAR, months.getCurrentItem(), 1);

		int days = datePicker.calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		return new NumericWheelAdapter(1, days, format);
	}

	/**
	 * <p>Title: maxDayOfMonth</p>
	 * <p>Description: days Of month callendar  </p>
	 * @param daysMonth
	 * @return
	 */
	private int maxDayOfMonth(int daysMonth) {
		// Clamps a zero-based day index to the month held in the calendar: index 30 (day 31) in
		// February 2024, which has 29 days, fails 31 <= 29 and gives 28, the index of day 29;
		// index 10 stays 10.
		int days = datePicker.calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		if (daysMonth == 0) {
			return days;
		}

		if (daysMonth + 1 <= days) {
			return daysMonth;
		}

		return days - 1;
	}

	public void onClick(View v) {
		// Converts indexes back to a date: year item 124, month item 1 and day item 28 with
		// START_YEAR 1900 give 29 February 2024, which updateScreen then turns into the label
		// before the dialog closes.
		datePicker.calendar.set(years.getCurrentItem() + datePicker.START_YEAR, months.getCurrentItem(), days.getCurrentItem() + 1);

		datePicker.updateScreen();
		datePicker.invalidate();
		this.dismiss();
	}
}
