/*
 * Binds the biometric_dialog layout: its root LinearLayout together with two Buttons, an EditText
 * and a TextView. inflate creates the tree, optionally appends it to a parent, and delegates to
 * bind. bind looks up the four views in turn and throws on the first absent one, naming it.
 * Callers therefore get all four views or an exception, never a partially filled binding.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class BiometricDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button biometricCancel;

  @NonNull
  public final Button biometricOk;

  @NonNull
  public final EditText biometricPassword;

  @NonNull
  public final TextView biometricTitle;

  /**
   * Private, so only bind creates instances, and only after every view was found. biometricCancel
   * and biometricOk are both Buttons, so swapping them at the call compiles but binds the wrong
   * views.
   */
  private BiometricDialogBinding(@NonNull LinearLayout rootView, @NonNull Button biometricCancel,
      @NonNull Button biometricOk, @NonNull EditText biometricPassword,
      @NonNull TextView biometricTitle) {
    this.rootView = rootView;
    this.biometricCancel = biometricCancel;
    this.biometricOk = biometricOk;
    this.biometricPassword = biometricPassword;
    this.biometricTitle = biometricTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BiometricDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached tree with no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BiometricDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. parent is used only to build the root's layout params of the
    // matching type.
    View root = inflater.inflate(R.layout.biometric_dialog, parent, false);
    // When attachToParent is true, parent must be non-null, and the root is appended as its last
    // child.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BiometricDialogBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out of the block to report the missing view ID.
    int id;
    missingId: {
      // Lookup order is cancel, ok, password, title. If biometric_ok and biometric_title were both
      // absent, the block would exit at biometric_ok, and the message would name that id.
      id = R.id.biometric_cancel;
      Button biometricCancel = ViewBindings.findChildViewById(rootView, id);
      if (biometricCancel == null) {
        break missingId;
      }

      id = R.id.biometric_ok;
      Button biometricOk = ViewBindings.findChildViewById(rootView, id);
      if (biometricOk == null) {
        break missingId;
      }

      id = R.id.biometric_password;
      // The generic lookup casts to EditText on assignment, so a view of another class under this
      // id fails with ClassCastException rather than with the missing-view error.
      EditText biometricPassword = ViewBindings.findChildViewById(rootView, id);
      if (biometricPassword == null) {
        break missingId;
      }

      id = R.id.biometric_title;
      TextView biometricTitle = ViewBindings.findChildViewById(rootView, id);
      if (biometricTitle == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded. The root must be a LinearLayout for this
      // cast to pass.
      return new BiometricDialogBinding((LinearLayout) rootView, biometricCancel, biometricOk,
          biometricPassword, biometricTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
