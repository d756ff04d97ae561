/*
 * Binds the five text views of a GenericDialogActivity.ViewHolder from a root view, then clears
 * them. The constructor fills the holder's fields, and unbind() sets them back to null. unbind()
 * may run only once per binding object.
 */
package com.fenrolio.android.common;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrolio.android.R;

public class GenericDialogActivity$ViewHolder_ViewBinding implements Unbinder {
  private GenericDialogActivity.ViewHolder target;

  public GenericDialogActivity$ViewHolder_ViewBinding(GenericDialogActivity.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws, with the quoted field name in its message, when source has no view with
    // that id or the view is not a TextView. So a layout without any of these views fails here at
    // construction, not at first use.
    target.title = Utils.findRequiredViewAsType(source, R.id.activity_genericDialog_title, "field 'title'", TextView.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.activity_genericDialog_message, "field 'message'", TextView.class);
    target.neutral = Utils.findRequiredViewAsType(source, R.id.activity_genericDialog_neutral, "field 'neutral'", TextView.class);
    target.negative = Utils.findRequiredViewAsType(source, R.id.activity_genericDialog_negative, "field 'negative'", TextView.class);
    target.positive = Utils.findRequiredViewAsType(source, R.id.activity_genericDialog_positive, "field 'positive'", TextView.class);
  }

  @Override
  public void unbind() {
    GenericDialogActivity.ViewHolder target = this.target;
    // Clearing this.target before nulling the fields means a second unbind() call throws instead
    // of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.message = null;
    target.neutral = null;
    target.negative = null;
    target.positive = null;
  }
}
