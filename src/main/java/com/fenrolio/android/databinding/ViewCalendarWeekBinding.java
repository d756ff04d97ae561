/*
 * Gives typed access to the seven CalendarWeekDayView children of the view_calendar_week layout.
 * inflate adds the layout's views directly into a caller-supplied parent and passes that same
 * parent to bind, so the parent becomes the binding's root. bind looks the day views up by id from
 * day 1 to day 7. It builds the binding only when all seven are present; otherwise it throws
 * naming the first absent id.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;
import com.fenrolio.android.ui.dateviews.CalendarWeekDayView;

public final class ViewCalendarWeekBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * The constructor is private and called only at the end of bind, so all seven day fields are
   * non-null for the binding's whole life.
   */
  @NonNull
  public final CalendarWeekDayView viewCalendarWeekDay1;

  @NonNull
  public final CalendarWeekDayView viewCalendarWeekDay2;

  @NonNull
  public final CalendarWeekDayView viewCalendarWeekDay3;

  @NonNull
  public final CalendarWeekDayView viewCalendarWeekDay4;

  @NonNull
  public final CalendarWeekDayView viewCalendarWeekDay5;

  @NonNull
  public final CalendarWeekDayView viewCalendarWeekDay6;

  @NonNull
  public final CalendarWeekDayView viewCalendarWeekDay7;

  private ViewCalendarWeekBinding(@NonNull View rootView,
      @NonNull CalendarWeekDayView viewCalendarWeekDay1,
      @NonNull CalendarWeekDayView viewCalendarWeekDay2,
      @NonNull CalendarWeekDayView viewCalendarWeekDay3,
      @NonNull CalendarWeekDayView viewCalendarWeekDay4,
      @NonNull CalendarWeekDayView viewCalendarWeekDay5,
      @NonNull CalendarWeekDayView viewCalendarWeekDay6,
      @NonNull CalendarWeekDayView viewCalendarWeekDay7) {
    this.rootView = rootView;
    this.viewCalendarWeekDay1 = viewCalendarWeekDay1;
    this.viewCalendarWeekDay2 = viewCalendarWeekDay2;
    this.viewCalendarWeekDay3 = viewCalendarWeekDay3;
    this.viewCalendarWeekDay4 = viewCalendarWeekDay4;
    this.viewCalendarWeekDay5 = viewCalendarWeekDay5;
    this.viewCalendarWeekDay6 = viewCalendarWeekDay6;
    this.viewCalendarWeekDay7 = viewCalendarWeekDay7;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCalendarWeekBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Checked before inflating so that a null parent fails with the message parent rather than
    // somewhere inside the inflater.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the new views to parent and returns nothing this code
    // keeps, so bind must search the parent for them.
    inflater.inflate(R.layout.view_calendar_week, parent);
    // Lookups return the first match among parent's children, so if this layout is inflated twice
    // into one parent the binding can point at the earlier copy's views.
    return bind(parent);
  }

  @NonNull
  public static ViewCalendarWeekBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.view_calendarWeek_day1;
      // The result is cast to CalendarWeekDayView at this assignment, so a view with this id but
      // another type throws ClassCastException instead of taking the missing-id path.
      CalendarWeekDayView viewCalendarWeekDay1 = ViewBindings.findChildViewById(rootView, id);
      if (viewCalendarWeekDay1 == null) {
        break missingId;
      }

      id = R.id.view_calendarWeek_day2;
      CalendarWeekDayView viewCalendarWeekDay2 = ViewBindings.findChildViewById(rootView, id);
      if (viewCalendarWeekDay2 == null) {
        break missingId;
      }

      id = R.id.view_calendarWeek_day3;
      CalendarWeekDayView viewCalendarWeekDay3 = ViewBindings.findChildViewById(rootView, id);
      if (viewCalendarWeekDay3 == null) {
        break missingId;
      }

      id = R.id.view_calendarWeek_day4;
      CalendarWeekDayView viewCalendarWeekDay4 = ViewBindings.findChildViewById(rootView, id);
      if (viewCalendarWeekDay4 == null) {
        break missingId;
      }

      id = R.id.view_calendarWeek_day5;
      CalendarWeekDayView viewCalendarWeekDay5 = ViewBindings.findChildViewById(rootView, id);
      if (viewCalendarWeekDay5 == null) {
        break missingId;
      }

      id = R.id.view_calendarWeek_day6;
      CalendarWeekDayView viewCalendarWeekDay6 = ViewBindings.findChildViewById(rootView, id);
      if (viewCalendarWeekDay6 == null) {
        break missingId;
      }

      id = R.id.view_calendarWeek_day7;
      CalendarWeekDayView viewCalendarWeekDay7 = ViewBindings.findChildViewById(rootView, id);
      if (viewCalendarWeekDay7 == null) {
        break missingId;
      }

      return new ViewCalendarWeekBinding(rootView, viewCalendarWeekDay1, viewCalendarWeekDay2,
          viewCalendarWeekDay3, viewCalendarWeekDay4, viewCalendarWeekDay5, viewCalendarWeekDay6,
          viewCalendarWeekDay7);
    }
    // For example, if days 3 and 5 are both absent, id still holds day 3's id because the block
    // was left at the first failure, and the message shows its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
