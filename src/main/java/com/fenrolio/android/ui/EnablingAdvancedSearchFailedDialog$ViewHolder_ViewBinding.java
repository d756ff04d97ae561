/*
 * Binds the failure dialog's try-again and cancel views by resource id onto its holder, and clears
 * both fields on unbind. Binding throws at once if either id is missing from the source view.
 */
package com.fenrolio.android.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrolio.android.R;

public class EnablingAdvancedSearchFailedDialog$ViewHolder_ViewBinding implements Unbinder {
  private EnablingAdvancedSearchFailedDialog.ViewHolder target;

  public EnablingAdvancedSearchFailedDialog$ViewHolder_ViewBinding(
      EnablingAdvancedSearchFailedDialog.ViewHolder target, View source) {
    this.target = target;

    target.tryAgainBtn = Utils.findRequiredView(source, R.id.dialog_enablingAdvancedSearchFailed_tryAgain, "field 'tryAgainBtn'");
    target.cancelBtn = Utils.findRequiredView(source, R.id.dialog_enablingAdvancedSearchFailed_cancel, "field 'cancelBtn'");
  }

  @Override
  public void unbind() {
    EnablingAdvancedSearchFailedDialog.ViewHolder target = this.target;
    // Calling unbind a second time throws, since the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tryAgainBtn = null;
    target.cancelBtn = null;
  }
}
