/*
 * Shows the appointments for one stored day and lets the user change that day in four ways:
 * swiping the list sideways, paging the week bar, tapping a day in it, or using the toolbar's date
 * picker. Every route goes through tryLoadDateOrShowError. It refuses days older than the
 * archiving window set in onViewCreated, and otherwise stores the day and asks the base class to
 * reload. The stored day defaults lazily to today and reaches the base class through
 * getAppointmentsDate. onMainContentChanging keeps the week bar and the date caption in step with
 * it.
 */
package com.fenrolio.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.fenrolio.android.census.CensusApptBaseFragment;
import com.fenrolio.android.common.KotlinUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.StringProxy;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.databinding.FragmentCensusApptsBaseBinding;
import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.main.MainActivityFragmentInterface;
import com.fenrolio.android.ui.NavLocation;
import com.fenrolio.android.ui.dateviews.WeekViewAdapter;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class AppointmentsFragment extends CensusApptBaseFragment {
	private LocalDate dateToShowAppointments = null;
	/**
	 * Lower bound for navigation, set in onViewCreated; while it is still null,
	 * setDateToShowAppointments accepts any day.
	 */
	private LocalDate earliestDateToShow = null;
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	private WeekViewAdapter weekBarAdapter;

	private LocalDate getDateToShowAppointments() {
		if (dateToShowAppointments == null)
			dateToShowAppointments = new LocalDate();
		return dateToShowAppointments;
	}

	/**
	 * Returns false and keeps the old day when the new one falls before the bound; the bound day
	 * itself is accepted because isBefore is strict.
	 */
	private boolean setDateToShowAppointments(LocalDate dateToShowAppointments) {
		if (earliestDateToShow != null && dateToShowAppointments.isBefore(earliestDateToShow))
			return false;
		this.dateToShowAppointments = dateToShowAppointments;
		return true;
	}

	@Override
	protected void onShow() {
		super.onShow();

		FragmentCensusApptsBaseBinding viewBinding = getViewBinding();
		if (viewBinding != null) {
			viewBinding.fragmentCensusFiltersScrollView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		int windowSizeDays = DatabaseHelper.get().getPreferences().getPreferences(view.getContext())
				.getAppointmentArchivingWindowDays();
		// With a window of 30 days the earliest allowed day is today minus 30. It must be set
		// before the week adapter below is built, because the adapter receives it.
		earliestDateToShow = new LocalDate().minusDays(windowSizeDays);

		gestureDetector = new GestureDetector(new MyGestureDetector());
		// The detector sees every touch on the list, but returning false leaves the event
		// unconsumed, so the list still scrolls and takes taps itself.
		gestureListener = (v, event) -> {
            gestureDetector.onTouchEvent(event);
            return false;
        };

		getRecyclerView().setOnTouchListener(gestureListener);

		LocalDate dateToShow = getDateToShowAppointments();

		ViewPager2 datePager = getViewBinding().fragmentCensusApptsBaseDatePager;
		weekBarAdapter = new WeekViewAdapter(this.earliestDateToShow);
		weekBarAdapter.setOnDateClickedListener(KotlinUtils.asFunction(this::tryLoadDateOrShowError));
		weekBarAdapter.selectDate(dateToShow);
		datePager.setAdapter(weekBarAdapter);
		// The day is selected and the adapter attached first, so this jump without animation lands
		// on the page that holds the stored day.
		datePager.setCurrentItem(weekBarAdapter.indexForDate(dateToShow), false);

		datePager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				if (getViewBinding() == null) return;
				// A page is turned into a week offset from the stored day's page: if that page is
				// 10 and the user lands on 12, the day moves two weeks ahead to the same weekday.
				// Landing on the stored day's own page, as setCurrentItem in onMainContentChanging
				// does, reloads nothing.
				int defaultPage = weekBarAdapter.indexForDate(getDateToShowAppointments());

				if(position != defaultPage) {
					tryLoadDateOrShowError(getDateToShowAppointments().plusWeeks(position - defaultPage));
				}
			}
		});
	}

	@Override
	protected NavLocation getNavLocation() {
		return NavLocation.APPOINTMENTS;
	}

	@Override
	public MainActivity.MainControlsData getControlsData(Context context) {
		long role = getRoleVersionOfApp(context);
		// Roles 3 and 2, or having no appointments at all, send the activity to its default
		// location; the controls data is still built and returned below.
		if (role == 3L || role == 2L || !DatabaseHelper.get().getAppointments().hasAnyAppointmentsAtAll(context)) {
			runActivityAction(MainActivityFragmentInterface::goToDefaultLocation);
		}

		var patientCount = DatabaseHelper.get().getAppointments().getList(context).size();
		// The title is the trimmed label with the list size in brackets, then padded with one
		// space on each side.
		StringBuilder title = PMDUtils.trim(new StringBuilder()
				.append(getString(R.string.appointments_title).trim())
				.append(" (")
				.append(patientCount)
				.append(")")
		).insert(0, ' ').append(' ');

		return super.getControlsData(context)
				.withTitle(StringProxy.forString(title.toString()))
				.withRightButton(StringProxy.forStringResource(R.string.appointments_filters_choose_date, context));
	}

	@Override
	protected void onRightToolbarButtonClicked(Context context) {
		super.onRightToolbarButtonClicked(context);
		showDatePicker(context);
	}

	@Override
	protected void onMainContentChanging(boolean changingTo) {
		super.onMainContentChanging(changingTo);
		FragmentCensusApptsBaseBinding viewBinding = getViewBinding();
		if(viewBinding == null) return;
		TextView dateBar = viewBinding.fragmentCensusDateBar;
		if(changingTo) {
			// OPEN
			LocalDate appointmentsDate = getDateToShowAppointments();
			weekBarAdapter.selectDate(appointmentsDate);
			viewBinding.fragmentCensusApptsBaseDatePager.setCurrentItem(weekBarAdapter.indexForDate(appointmentsDate));

			// The day before, on or after the profile calendar's day gets a word; any other day
			// shows the full weekday, short month, day and four-digit year.
			String dateBarText = PMDUtils.isSameDay(appointmentsDate, PMDUtils.getProfileCalendar()) ? "Today" :
					PMDUtils.isSameDay(appointmentsDate, PMDUtils.getProfileCalendar().plusDays(1)) ? "Tomorrow" :
							PMDUtils.isSameDay(appointmentsDate, PMDUtils.getProfileCalendar().minusDays(1)) ? "Yesterday" :
							PMDUtils.convertDateString(appointmentsDate, DateTimeFormat.forPattern("EEEE MMM d, yyyy"));
			dateBar.setText(dateBarText);
			viewBinding.fragmentCensusApptsBaseDateContainer.setVisibility(View.VISIBLE);
		} else {
			// CLOSE
			viewBinding.fragmentCensusApptsBaseDateContainer.setVisibility(View.GONE);
		}
	}

	@Override
	protected LocalDate getAppointmentsDate() {
		return getDateToShowAppointments();
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null || e2 == null)
				return false;

			// A fling that moves more than 150 pixels up or down counts as vertical scrolling and
			// is ignored.
			if (Math.abs(e1.getY() - e2.getY()) > 150.0F)
				return false;

			if (getContext() == null)
				return false;

			LocalDate newDateToSet;
			// Moving left by over 40 pixels at over 100 pixels per second gives the next day; for
			// example, x going from 300 to 220 is 80 pixels. Moving right by the same margins
			// gives the previous day.
			if (e1.getX() - e2.getX() > 40.0F && Math.abs(velocityX) > 100.0F) {
				newDateToSet = getDateToShowAppointments().plusDays(1);
				return tryLoadDateOrShowError(newDateToSet);
			} else if (e2.getX() - e1.getX() > 40.0F && Math.abs(velocityX) > 100.0F) {
				newDateToSet = getDateToShowAppointments().minusDays(1);
				return tryLoadDateOrShowError(newDateToSet);
			}

			return false;
		}
	}

	/**
	 * Returns whether the day was accepted; a refused day shows a dialog and triggers no reload.
	 */
	private boolean tryLoadDateOrShowError(LocalDate date) {
		if(!setDateToShowAppointments(date)) {
			showErrorMessageWhenNavigatingToOldAppointmentDate();
			return false;
		}

		loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, false, 0L);
		return true;
	}

	private void showDatePicker(Context context) {
		LocalDate date = getDateToShowAppointments();
		int year = date.getYear();
		// Joda months run from 1 to 12 and the picker's from 0 to 11, so March (3) is passed as 2,
		// and onDateSet adds the 1 back.
		int month = date.getMonthOfYear() - 1;
		int day = date.getDayOfMonth();
		FixedDatePickerDialog picker = new FixedDatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				LocalDate pickedDate = new LocalDate(year, monthOfYear + 1, dayOfMonth);
				tryLoadDateOrShowError(pickedDate);
			}
		}, year, month, day);

		picker.show();
	}

	private void showErrorMessageWhenNavigatingToOldAppointmentDate() {
		ViewBinding viewBinding = getViewBinding();
		if(viewBinding == null) return;
		new AlertDialog.Builder(viewBinding.getRoot().getContext())
				.setMessage(R.string.Appointments_DateNotAvailable_Message)
				.setPositiveButton(R.string.Action_OK, null)
				.show();
	}

	@Override
	protected boolean displayUploadCounts() {
		return false;
	}
}
