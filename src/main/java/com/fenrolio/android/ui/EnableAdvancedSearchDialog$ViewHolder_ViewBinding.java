/*
 * Binds the dialog's continue and cancel views by resource id onto its holder, and clears both
 * fields on unbind. Binding fails at once if either id is missing from the source view.
 */
package com.fenrolio.android.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrolio.android.R;

public class EnableAdvancedSearchDialog$ViewHolder_ViewBinding implements Unbinder {
  private EnableAdvancedSearchDialog.ViewHolder target;

  public EnableAdvancedSearchDialog$ViewHolder_ViewBinding(
      EnableAdvancedSearchDialog.ViewHolder target, View source) {
    this.target = target;

    target.continueBtn = Utils.findRequiredView(source, R.id.dialog_enableAdvancedSearch_continue, "field 'continueBtn'");
    target.cancelBtn = Utils.findRequiredView(source, R.id.dialog_enableAdvancedSearch_cancel, "field 'cancelBtn'");
  }

  @Override
  public void unbind() {
    EnableAdvancedSearchDialog.ViewHolder target = this.target;
    // Unbinding twice throws, since the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.continueBtn = null;
    target.cancelBtn = null;
  }
}
