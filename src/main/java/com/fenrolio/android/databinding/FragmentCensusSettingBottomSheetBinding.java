package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class FragmentCensusSettingBottomSheetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout fragmentCensusSettingBottomSheetPickerList;

  @NonNull
  public final ImageButton fragmentCensusSettingBottomSheetSearchClearButton;

  @NonNull
  public final EditText fragmentCensusSettingBottomSheetSearchEditText;

  /**
   * Private, so bind is the only way to build an instance. No field can hold a view that bind has
   * not checked for null.
   */
  private FragmentCensusSettingBottomSheetBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fragmentCensusSettingBottomSheetPickerList,
      @NonNull ImageButton fragmentCensusSettingBottomSheetSearchClearButton,
      @NonNull EditText fragmentCensusSettingBottomSheetSearchEditText) {
    this.rootView = rootView;
    this.fragmentCensusSettingBottomSheetPickerList = fragmentCensusSettingBottomSheetPickerList;
    this.fragmentCensusSettingBottomSheetSearchClearButton = fragmentCensusSettingBottomSheetSearchClearButton;
    this.fragmentCensusSettingBottomSheetSearchEditText = fragmentCensusSettingBottomSheetSearchEditText;
  }

  /**
   * Returns the LinearLayout that bind received, which is the view to place in the bottom sheet or
   * another container.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attach, so the caller must add getRoot to a container
   * itself.
   */
  @NonNull
  public static FragmentCensusSettingBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCensusSettingBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies only layout params here. Attaching is done by addView below and requires
    // parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_census_setting_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCensusSettingBottomSheetBinding bind(@NonNull View rootView) {
    // Looks up each required child view; a missing one ends in an exception naming its id.
    int id;
    missingId: {
      // Lookups run picker list, then clear button, then search field. The first that returns null
      // ends the block, and the later ones are skipped.
      id = R.id.fragment_censusSettingBottomSheet_pickerList;
      LinearLayout fragmentCensusSettingBottomSheetPickerList = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusSettingBottomSheetPickerList == null) {
        break missingId;
      }

      id = R.id.fragment_censusSettingBottomSheet_searchClearButton;
      ImageButton fragmentCensusSettingBottomSheetSearchClearButton = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusSettingBottomSheetSearchClearButton == null) {
        break missingId;
      }

      id = R.id.fragment_censusSettingBottomSheet_searchEditText;
      // The result takes the EditText type of this variable, so a view of another class under this
      // id throws ClassCastException rather than the missing-view error.
      EditText fragmentCensusSettingBottomSheetSearchEditText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusSettingBottomSheetSearchEditText == null) {
        break missingId;
      }

      // The root cast comes after the lookups. A root that is not a LinearLayout but holds all
      // three children throws ClassCastException instead of the missing-view error.
      return new FragmentCensusSettingBottomSheetBinding((LinearLayout) rootView,
          fragmentCensusSettingBottomSheetPickerList, fragmentCensusSettingBottomSheetSearchClearButton,
          fragmentCensusSettingBottomSheetSearchEditText);
    }
    // id names the failed lookup. For example, with only the search field missing, the first two
    // lookups succeed and the message names fragment_censusSettingBottomSheet_searchEditText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
