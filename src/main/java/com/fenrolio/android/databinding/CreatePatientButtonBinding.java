/*
 * Binds the create_patient_button layout to typed fields so callers skip repeated view lookups.
 * Both inflate overloads build the view tree and pass its top view to bind, which can also be used
 * on a tree inflated elsewhere. bind throws if the one required child id is missing. The root
 * LinearLayout itself doubles as createPatientButton, so that field and getRoot return the same
 * view.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class CreatePatientButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout createPatientButton;

  @NonNull
  public final TextView createPatientButtonText;

  private CreatePatientButtonBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout createPatientButton, @NonNull TextView createPatientButtonText) {
    this.rootView = rootView;
    this.createPatientButton = createPatientButton;
    this.createPatientButtonText = createPatientButtonText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CreatePatientButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CreatePatientButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToRoot false makes inflate return the layout's own top view, which bind casts.
    // The parent only supplies layout params, and attachToParent true needs it to be non-null.
    View root = inflater.inflate(R.layout.create_patient_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CreatePatientButtonBinding bind(@NonNull View rootView) {
    LinearLayout createPatientButton = (LinearLayout) rootView;

    TextView createPatientButtonText = ViewBindings.findChildViewById(rootView, R.id.create_patient_button_text);
    if (createPatientButtonText == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.create_patient_button_text);
      // The message carries the full resource name in package:type/entry form, pointing at the
      // view that is missing.
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new CreatePatientButtonBinding((LinearLayout) rootView, createPatientButton,
        createPatientButtonText);
  }
}
