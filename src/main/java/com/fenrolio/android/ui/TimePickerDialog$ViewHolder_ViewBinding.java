/*
 * Fills the five view fields of TimePickerDialog.ViewHolder from a source view by id and clears
 * them again on unbind. The required lookups fail when an id is missing or, for the two typed
 * fields, when the view has another type, and the description strings name the field in that
 * error.
 */
package com.fenrolio.android.ui;

import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrolio.android.R;

public class TimePickerDialog$ViewHolder_ViewBinding implements Unbinder {
  private TimePickerDialog.ViewHolder target;

  public TimePickerDialog$ViewHolder_ViewBinding(TimePickerDialog.ViewHolder target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.dialog_timePicker_title, "field 'title'", TextView.class);
    target.timePicker = Utils.findRequiredViewAsType(source, R.id.dialog_timePicker_timePicker, "field 'timePicker'", TimePicker.class);
    target.now = Utils.findRequiredView(source, R.id.dialog_timePicker_now, "field 'now'");
    target.ok = Utils.findRequiredView(source, R.id.dialog_timePicker_ok, "field 'ok'");
    target.cancel = Utils.findRequiredView(source, R.id.dialog_timePicker_cancel, "field 'cancel'");
  }

  @Override
  public void unbind() {
    TimePickerDialog.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is cleared before the fields, so any later unbind call hits the check above and
    // throws.
    this.target = null;

    target.title = null;
    target.timePicker = null;
    target.now = null;
    target.ok = null;
    target.cancel = null;
  }
}
