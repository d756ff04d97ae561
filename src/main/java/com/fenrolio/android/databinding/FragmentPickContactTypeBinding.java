/*
 * Binds the contact-type picker layout, a LinearLayout root holding two MaterialButtons with ids
 * fragment_pickContactType_colleague and fragment_pickContactType_patient. inflate builds the view
 * tree and passes its root to bind. bind finds both buttons under the root and stores them in
 * final fields, or throws a NullPointerException naming the first button it cannot find.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.R;

// @formatter:off
@SuppressWarnings("all")
public final class FragmentPickContactTypeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton fragmentPickContactTypeColleague;

  @NonNull
  public final MaterialButton fragmentPickContactTypePatient;

  /**
   * Reached only from bind once both buttons have been found, so neither field is ever null.
   */
  private FragmentPickContactTypeBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton fragmentPickContactTypeColleague,
      @NonNull MaterialButton fragmentPickContactTypePatient) {
    this.rootView = rootView;
    this.fragmentPickContactTypeColleague = fragmentPickContactTypeColleague;
    this.fragmentPickContactTypePatient = fragmentPickContactTypePatient;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPickContactTypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPickContactTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the returned root is the layout's own; attaching with a null
    // parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_pick_contact_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPickContactTypeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If the colleague button is missing, the patient button is never looked up and only the
    // colleague id is reported.
    missingId: {
      id = R.id.fragment_pickContactType_colleague;
      MaterialButton fragmentPickContactTypeColleague = ViewBindings.findChildViewById(rootView, id);
      if (fragmentPickContactTypeColleague == null) {
        break missingId;
      }

      id = R.id.fragment_pickContactType_patient;
      MaterialButton fragmentPickContactTypePatient = ViewBindings.findChildViewById(rootView, id);
      if (fragmentPickContactTypePatient == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after both lookups have
      // succeeded.
      return new FragmentPickContactTypeBinding((LinearLayout) rootView,
          fragmentPickContactTypeColleague, fragmentPickContactTypePatient);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
