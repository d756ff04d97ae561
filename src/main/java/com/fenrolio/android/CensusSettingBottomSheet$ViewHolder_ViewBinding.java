/*
 * Fills and clears the three view fields of CensusSettingBottomSheet.ViewHolder. The constructor
 * looks each view up by id under the given root view and assigns it, and unbind() sets the same
 * fields back to null so the holder no longer refers to those views. The binding keeps its target
 * only until the first unbind().
 */
package com.fenrolio.android;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class CensusSettingBottomSheet$ViewHolder_ViewBinding implements Unbinder {
  private CensusSettingBottomSheet.ViewHolder target;

  public CensusSettingBottomSheet$ViewHolder_ViewBinding(CensusSettingBottomSheet.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of another class makes it throw, and the
    // quoted field name appears in that error.
    target.pickerList = Utils.findRequiredViewAsType(source, R.id.fragment_censusSettingBottomSheet_pickerList, "field 'pickerList'", LinearLayout.class);
    target.searchEditText = Utils.findRequiredViewAsType(source, R.id.fragment_censusSettingBottomSheet_searchEditText, "field 'searchEditText'", EditText.class);
    target.searchClearButton = Utils.findRequiredViewAsType(source, R.id.fragment_censusSettingBottomSheet_searchClearButton, "field 'searchClearButton'", ImageButton.class);
  }

  @Override
  public void unbind() {
    CensusSettingBottomSheet.ViewHolder target = this.target;
    // A second unbind() fails here, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pickerList = null;
    target.searchEditText = null;
    target.searchClearButton = null;
  }
}
