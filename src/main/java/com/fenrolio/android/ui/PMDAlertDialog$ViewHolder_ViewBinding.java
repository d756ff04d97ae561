/*
 * Wires PMDAlertDialog.ViewHolder to its layout: the constructor finds the title, the message, the
 * three button text views and the content container by id under the source view, throwing if any
 * of them is absent or of the wrong class. unbind sets all six fields back to null.
 */
package com.fenrolio.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrolio.android.R;

public class PMDAlertDialog$ViewHolder_ViewBinding implements Unbinder {
  private PMDAlertDialog.ViewHolder target;

  public PMDAlertDialog$ViewHolder_ViewBinding(PMDAlertDialog.ViewHolder target, View source) {
    this.target = target;

    // The quoted name is used only in the failure message.
    target.title = Utils.findRequiredViewAsType(source, R.id.pmdAlertDialog_title, "field 'title'", TextView.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.pmdAlertDialog_message, "field 'message'", TextView.class);
    target.neutral = Utils.findRequiredViewAsType(source, R.id.pmdAlertDialog_neutral, "field 'neutral'", TextView.class);
    target.negative = Utils.findRequiredViewAsType(source, R.id.pmdAlertDialog_negative, "field 'negative'", TextView.class);
    target.positive = Utils.findRequiredViewAsType(source, R.id.pmdAlertDialog_positive, "field 'positive'", TextView.class);
    target.contentView = Utils.findRequiredViewAsType(source, R.id.pmdAlertDialog_contentView, "field 'contentView'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    PMDAlertDialog.ViewHolder target = this.target;
    // Clearing target first means a second unbind throws rather than running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.message = null;
    target.neutral = null;
    target.negative = null;
    target.positive = null;
    target.contentView = null;
  }
}
