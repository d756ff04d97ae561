/*
 * Gives typed access to the dialog_time_picker layout: a title, a TimePicker and cancel, now and
 * OK buttons under a LinearLayout root. Inflating delegates to bind. bind finds all five children
 * by id in a fixed order and builds the holder only if none is missing. Otherwise it throws a
 * NullPointerException naming the first absent view. The binding only holds the references;
 * reading the picker's time and wiring the buttons are up to callers.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class DialogTimePickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button dialogTimePickerCancel;

  @NonNull
  public final Button dialogTimePickerNow;

  @NonNull
  public final Button dialogTimePickerOk;

  @NonNull
  public final TimePicker dialogTimePickerTimePicker;

  @NonNull
  public final TextView dialogTimePickerTitle;

  private DialogTimePickerBinding(@NonNull LinearLayout rootView,
      @NonNull Button dialogTimePickerCancel, @NonNull Button dialogTimePickerNow,
      @NonNull Button dialogTimePickerOk, @NonNull TimePicker dialogTimePickerTimePicker,
      @NonNull TextView dialogTimePickerTitle) {
    this.rootView = rootView;
    this.dialogTimePickerCancel = dialogTimePickerCancel;
    this.dialogTimePickerNow = dialogTimePickerNow;
    this.dialogTimePickerOk = dialogTimePickerOk;
    this.dialogTimePickerTimePicker = dialogTimePickerTimePicker;
    this.dialogTimePickerTitle = dialogTimePickerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTimePickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the inflated root is unattached and lacks container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTimePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false for attachToRoot keeps the dialog's own root as the return value, so bind
    // searches and casts the right view.
    View root = inflater.inflate(R.layout.dialog_time_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTimePickerBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is cancel, now, OK, picker, then title. Because id is overwritten before each
    // step, a break leaves the id of the first view not found. For example, a layout lacking only
    // the title reaches the throw with R.id.dialog_timePicker_title.
    missingId: {
      id = R.id.dialog_timePicker_cancel;
      Button dialogTimePickerCancel = ViewBindings.findChildViewById(rootView, id);
      if (dialogTimePickerCancel == null) {
        break missingId;
      }

      id = R.id.dialog_timePicker_now;
      Button dialogTimePickerNow = ViewBindings.findChildViewById(rootView, id);
      if (dialogTimePickerNow == null) {
        break missingId;
      }

      id = R.id.dialog_timePicker_ok;
      Button dialogTimePickerOk = ViewBindings.findChildViewById(rootView, id);
      if (dialogTimePickerOk == null) {
        break missingId;
      }

      id = R.id.dialog_timePicker_timePicker;
      TimePicker dialogTimePickerTimePicker = ViewBindings.findChildViewById(rootView, id);
      if (dialogTimePickerTimePicker == null) {
        break missingId;
      }

      id = R.id.dialog_timePicker_title;
      TextView dialogTimePickerTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTimePickerTitle == null) {
        break missingId;
      }

      // Reached only when all five views exist. The root must be a LinearLayout for the cast.
      return new DialogTimePickerBinding((LinearLayout) rootView, dialogTimePickerCancel,
          dialogTimePickerNow, dialogTimePickerOk, dialogTimePickerTimePicker, dialogTimePickerTitle);
    }
    // Resolves the numeric id to its resource name so the failure says which of the five views is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
