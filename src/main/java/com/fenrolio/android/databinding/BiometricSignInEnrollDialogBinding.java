/*
 * Binds the biometric_sign_in_enroll_dialog layout: its root LinearLayout together with two
 * Buttons and two TextViews. Both inflate overloads end in bind, which can also wrap a tree
 * inflated elsewhere. bind resolves the four ids in order and constructs the binding only if every
 * one is present. Otherwise it throws with the resource name of the first absent view.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class BiometricSignInEnrollDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button biometricNo;

  @NonNull
  public final Button biometricOk;

  @NonNull
  public final TextView biometricText;

  @NonNull
  public final TextView biometricTitle;

  /**
   * Parameter order matters: biometricNo and biometricOk are both Buttons, and biometricText and
   * biometricTitle are both TextViews. Swapped arguments would compile yet bind the wrong views.
   */
  private BiometricSignInEnrollDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button biometricNo, @NonNull Button biometricOk, @NonNull TextView biometricText,
      @NonNull TextView biometricTitle) {
    this.rootView = rootView;
    this.biometricNo = biometricNo;
    this.biometricOk = biometricOk;
    this.biometricText = biometricText;
    this.biometricTitle = biometricTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BiometricSignInEnrollDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root stays detached and lacks parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BiometricSignInEnrollDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching. parent, when present, only determines the root's layout
    // params.
    View root = inflater.inflate(R.layout.biometric_sign_in_enroll_dialog, parent, false);
    // Needs a non-null parent when attachToParent is true. The root is added as that parent's last
    // child.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BiometricSignInEnrollDialogBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out of the block to report the missing view ID.
    int id;
    missingId: {
      // Lookup order is no, ok, text, title. With biometric_no present but biometric_text and
      // biometric_title missing, the message names biometric_text, because title is never tried.
      id = R.id.biometric_no;
      Button biometricNo = ViewBindings.findChildViewById(rootView, id);
      if (biometricNo == null) {
        break missingId;
      }

      // Uses the same biometric_ok constant as BiometricDialogBinding, but the search covers only
      // this rootView's subtree, so each binding finds the button in its own tree.
      id = R.id.biometric_ok;
      Button biometricOk = ViewBindings.findChildViewById(rootView, id);
      if (biometricOk == null) {
        break missingId;
      }

      id = R.id.biometric_text;
      TextView biometricText = ViewBindings.findChildViewById(rootView, id);
      if (biometricText == null) {
        break missingId;
      }

      id = R.id.biometric_title;
      TextView biometricTitle = ViewBindings.findChildViewById(rootView, id);
      if (biometricTitle == null) {
        break missingId;
      }

      return new BiometricSignInEnrollDialogBinding((LinearLayout) rootView, biometricNo,
          biometricOk, biometricText, biometricTitle);
    }
    // id holds the failed lookup's constant. getResourceName expands it into the full
    // package:type/entry name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
