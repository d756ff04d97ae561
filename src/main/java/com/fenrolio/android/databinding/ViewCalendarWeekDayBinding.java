/*
 * Gives typed access to the date and day-header TextViews of the view_calendar_week_day layout.
 * inflate adds the layout's views into the given parent and binds that parent as the root. bind
 * checks the date view first, then the header, and throws naming whichever id it failed on first.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ViewCalendarWeekDayBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView viewCalendarWeekDayDate;

  @NonNull
  public final TextView viewCalendarWeekDayDayHeader;

  private ViewCalendarWeekDayBinding(@NonNull View rootView,
      @NonNull TextView viewCalendarWeekDayDate, @NonNull TextView viewCalendarWeekDayDayHeader) {
    this.rootView = rootView;
    this.viewCalendarWeekDayDate = viewCalendarWeekDayDate;
    this.viewCalendarWeekDayDayHeader = viewCalendarWeekDayDayHeader;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCalendarWeekDayBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaches the inflated views to parent immediately because a parent is passed as root; the
    // parent, not a new view, is what getRoot later returns.
    inflater.inflate(R.layout.view_calendar_week_day, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewCalendarWeekDayBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.view_calendarWeekDay_date;
      TextView viewCalendarWeekDayDate = ViewBindings.findChildViewById(rootView, id);
      if (viewCalendarWeekDayDate == null) {
        break missingId;
      }

      id = R.id.view_calendarWeekDay_dayHeader;
      TextView viewCalendarWeekDayDayHeader = ViewBindings.findChildViewById(rootView, id);
      if (viewCalendarWeekDayDayHeader == null) {
        break missingId;
      }

      return new ViewCalendarWeekDayBinding(rootView, viewCalendarWeekDayDate,
          viewCalendarWeekDayDayHeader);
    }
    // Reached only through a break, so id is the date id when the date view is absent, even if the
    // header is absent as well.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
