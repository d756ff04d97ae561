package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.R;

/**
 * Every binding class implements {@link ViewBinding}, which has one method to get its root {@link
 * android.view.View}. There are also static methods for inflating the views:
 *
 * <ul>
 *   <li>{@link #inflate(LayoutInflater, ViewGroup, boolean)}: includes dealing with attaching to
 *       the view hierarchy.
 *   <li>{@link #inflate(LayoutInflater)}: only inflates the View, and leaves attaching it to the
 *       view hierarchy to the client.
 *   <li>{@link #bind(View)}: only binds views in an existing inflated layout, and assumes that the
 *       given {@link View} is the root.
 * </ul>
 */
public final class PmdAlertDialogBinding implements ViewBinding {
  /**
   * All three button fields are required. bind fails if any of them is missing from the layout,
   * whichever buttons a dialog later shows.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout pmdAlertDialogContentView;

  @NonNull
  public final TextView pmdAlertDialogMessage;

  @NonNull
  public final MaterialButton pmdAlertDialogNegative;

  @NonNull
  public final MaterialButton pmdAlertDialogNeutral;

  @NonNull
  public final MaterialButton pmdAlertDialogPositive;

  @NonNull
  public final TextView pmdAlertDialogTitle;

  private PmdAlertDialogBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout pmdAlertDialogContentView, @NonNull TextView pmdAlertDialogMessage,
      @NonNull MaterialButton pmdAlertDialogNegative,
      @NonNull MaterialButton pmdAlertDialogNeutral,
      @NonNull MaterialButton pmdAlertDialogPositive, @NonNull TextView pmdAlertDialogTitle) {
    this.rootView = rootView;
    this.pmdAlertDialogContentView = pmdAlertDialogContentView;
    this.pmdAlertDialogMessage = pmdAlertDialogMessage;
    this.pmdAlertDialogNegative = pmdAlertDialogNegative;
    this.pmdAlertDialogNeutral = pmdAlertDialogNeutral;
    this.pmdAlertDialogPositive = pmdAlertDialogPositive;
    this.pmdAlertDialogTitle = pmdAlertDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PmdAlertDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PmdAlertDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params from it. Attaching happens only through
    // addView below.
    View root = inflater.inflate(R.layout.pmd_alert_dialog, parent, false);
    // If attachToParent is true, parent must be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PmdAlertDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // id is updated before each lookup, so a break leaves it naming the first missing view.
    missingId: {
      id = R.id.pmdAlertDialog_contentView;
      // The content view must be a FrameLayout, or the generic lookup's cast throws
      // ClassCastException.
      FrameLayout pmdAlertDialogContentView = ViewBindings.findChildViewById(rootView, id);
      if (pmdAlertDialogContentView == null) {
        break missingId;
      }

      id = R.id.pmdAlertDialog_message;
      TextView pmdAlertDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (pmdAlertDialogMessage == null) {
        break missingId;
      }

      id = R.id.pmdAlertDialog_negative;
      // The buttons must be MaterialButton instances. A plain Button under these ids fails the
      // cast.
      MaterialButton pmdAlertDialogNegative = ViewBindings.findChildViewById(rootView, id);
      if (pmdAlertDialogNegative == null) {
        break missingId;
      }

      id = R.id.pmdAlertDialog_neutral;
      MaterialButton pmdAlertDialogNeutral = ViewBindings.findChildViewById(rootView, id);
      if (pmdAlertDialogNeutral == null) {
        break missingId;
      }

      id = R.id.pmdAlertDialog_positive;
      MaterialButton pmdAlertDialogPositive = ViewBindings.findChildViewById(rootView, id);
      if (pmdAlertDialogPositive == null) {
        break missingId;
      }

      id = R.id.pmdAlertDialog_title;
      TextView pmdAlertDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (pmdAlertDialogTitle == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or this cast throws ClassCastException.
      return new PmdAlertDialogBinding((LinearLayout) rootView, pmdAlertDialogContentView,
          pmdAlertDialogMessage, pmdAlertDialogNegative, pmdAlertDialogNeutral,
          pmdAlertDialogPositive, pmdAlertDialogTitle);
    }
    // Runs only after a break. getResourceName turns the id into a name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
