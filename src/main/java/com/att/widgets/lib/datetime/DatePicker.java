/*
 * Shows a tappable date label backed by a Calendar and opens a wheel dialog to change it.
 * Construction picks the calendar (the given one, or the current date when none is given),
 * inflates the layout, renders the label, and only then builds the DatePickerDialog. That dialog
 * reads this calendar and the START_YEAR and END_YEAR fields directly. It writes the chosen date
 * back into the same calendar and calls updateScreen to refresh the label.
 */
package com.att.widgets.lib.datetime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.att.widgets.lib.R;

import java.util.Calendar;
import java.util.Date;

public class DatePicker extends RelativeLayout {
	/** StartYear **/
	public int START_YEAR = 1900;
	/** EndYear **/
	public int END_YEAR = 2100;

	/** Current Calendar **/
	public Calendar calendar;

	/** Current YEAR **/
	public int YEAR = -1;
	private int MONTH;
	private int DAY;

	/**
	 * Builds the pattern %02d, so days are zero-padded to two digits, e.g. 5 becomes 05.
	 */
	private String format = String.format("%%0%dd", new Object[] { Integer.valueOf(2) });

	/** Current date String**/
	public String stringCurrentDate = null;

	/**
	 * Indexed by Calendar.MONTH, which is zero-based, so January (0) maps to Jan.
	 */
	private String[] months_string = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec" };

	private ViewGroup inflated;
	private TextView background;
	private TextView dateLabel;
	private TextView currentDate;

	private DatePickerDialog datePickerDialog;
	private StringBuffer sb;
	public Date date;

	/**
	 * 
	 * <p>Title: DatePicker</p>
	 * <p>Description:  Constructor </p>
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public DatePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, null);
	}

	/**
	 * 
	 * <p>Title: DatePicker</p>
	 * <p>Description: Constructor </p>
	 * @param context
	 * @param attrs
	 */
	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, null);
	}


	/**
	 * 
	 * <p>Title: DatePicker</p>
	 * <p>Description: constructor</p>
	 * @param context
	 * @param calendar initial calendar, or null for the current date
	 */
	public DatePicker(Context context, Calendar calendar) {
		super(context);
		init(context, calendar);
	}

	/**
	 * <p>Title: updateScreen</p>
	 * <p>Description: updateScreen DatepickerLabel
	 * 		screen change the value of rendering date label 
	 * </p>
	 */
	public void updateScreen() {

		// YEAR, MONTH and DAY are captured only on the first call, while no label text exists yet;
		// later calls leave them unchanged.
		if (stringCurrentDate == null) {
			YEAR = calendar.get(Calendar.YEAR);
			MONTH = calendar.get(Calendar.MONTH);
			DAY = calendar.get(Calendar.DAY_OF_MONTH);
		}

		String formatDay = String.format(format, new Object[] { Integer.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) });

		// The label is month name, padded day and year separated by two spaces, e.g. 5 March 2024
		// renders as Mar  05  2024.
		sb = new StringBuffer();
		sb.append(months_string[calendar.get(Calendar.MONTH)]).append("  ");
		sb.append(formatDay).append("  ");
		sb.append(String.valueOf(calendar.get(Calendar.YEAR)));

		stringCurrentDate = sb.toString();

		currentDate.setText(stringCurrentDate);
	}

	/**
	 * <p>Title: init</p>
	 * <p>Description: M:init </p>
	 * @param context
	 * @param calendar
	 */
	private void init(Context context, Calendar calendar) {
		// A null calendar falls back to the current date and time, which is what both
		// XML-inflation constructors get, since they pass null.
		if (calendar == null)
			this.calendar = Calendar.getInstance();
		else {
			this.calendar = calendar;
		}
		init(context);
	}

	/**
	 * <p>Title: init</p>
	 * <p>Description: M:init </p>
	 * @param context
	 */
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent and then added, so the findViewById calls below reach its
		// children through this layout.
		inflated = ((ViewGroup) inflater.inflate(R.drawable.date_time_picker, null));
		addView(inflated);

		background = ((TextView) findViewById(R.id.label_background));
		dateLabel = ((TextView) findViewById(R.id.label_text_bold));
		currentDate = ((TextView) findViewById(R.id.label_text_date_time));

		// Must run after currentDate is found and the calendar is set, and before the dialog is
		// built, because the dialog reads the calendar to place its wheels.
		updateScreen();

		datePickerDialog = new DatePickerDialog(context, this);
		datePickerDialog.setFocusable(true);
		datePickerDialog.setFocusableInTouchMode(true);

		dateLabel.setText("Date");

		background.setOnClickListener(clickListener);
	}

	/**
	 * Field initializers run right after the superclass constructor returns, so this listener is
	 * already assigned when init attaches it to the background label.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			datePickerDialog.show();
		}
	};

	public String getCurrentDate() {
		return stringCurrentDate;
	}

	public void setYear(int year) {
		// Only YEAR changes; the calendar and the shown label are left untouched.
		YEAR = year;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public void setCalendar(Calendar calendar) {
		// The calendar must not be null, because setCurrentTime reads its fields; the wheels are
		// repositioned before the label is rebuilt.
		this.calendar = calendar;
		datePickerDialog.setCurrentTime();
		updateScreen();
	}

	public void setDateLabel(String string) {
		dateLabel.setText(string);
	}

	public void setStartAndEndYear(int startYear, int endYear) {
		// The fields are set before the dialog is told, because the dialog rebuilds its year wheel
		// from these fields rather than from its own arguments.
		START_YEAR = startYear;
		END_YEAR = endYear;
		datePickerDialog.setStartAndEndYear(startYear, endYear);
	}
}
