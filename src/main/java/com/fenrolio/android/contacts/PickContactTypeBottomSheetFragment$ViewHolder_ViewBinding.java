/*
 * Connects a PickContactTypeBottomSheetFragment.ViewHolder to its layout. The constructor looks up
 * the colleague and patient views by id and stores them in the holder, and unbind clears them
 * again.
 */
package com.fenrolio.android.contacts;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrolio.android.R;

public class PickContactTypeBottomSheetFragment$ViewHolder_ViewBinding implements Unbinder {
  private PickContactTypeBottomSheetFragment.ViewHolder target;

  public PickContactTypeBottomSheetFragment$ViewHolder_ViewBinding(PickContactTypeBottomSheetFragment.ViewHolder target,
      View source) {
    this.target = target;

    target.colleagueButton = Utils.findRequiredView(source, R.id.fragment_pickContactType_colleague, "field 'colleagueButton'");
    target.patientButton = Utils.findRequiredView(source, R.id.fragment_pickContactType_patient, "field 'patientButton'");
  }

  @Override
  public void unbind() {
    PickContactTypeBottomSheetFragment.ViewHolder target = this.target;
    // A second unbind call fails here, because the first call already cleared the target
    // reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.colleagueButton = null;
    target.patientButton = null;
  }
}
