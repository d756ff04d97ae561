/*
 * Binds the generic dialog layout: a title and message text plus negative, neutral and positive
 * material buttons. Callers inflate, optionally into a parent, and bind resolves all five children
 * before returning. The fields are public and final, so calling code reads and configures the
 * views directly. A layout missing any of the five makes bind throw, so all five IDs must stay in
 * the layout.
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

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.R;

@SuppressWarnings("all")
public final class ActivityGenericDialogBinding implements ViewBinding {
  /**
   * Private, with getRoot as its accessor; the narrowed return type lets callers treat it as a
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView activityGenericDialogMessage;

  @NonNull
  public final MaterialButton activityGenericDialogNegative;

  @NonNull
  public final MaterialButton activityGenericDialogNeutral;

  @NonNull
  public final MaterialButton activityGenericDialogPositive;

  @NonNull
  public final TextView activityGenericDialogTitle;

  private ActivityGenericDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView activityGenericDialogMessage,
      @NonNull MaterialButton activityGenericDialogNegative,
      @NonNull MaterialButton activityGenericDialogNeutral,
      @NonNull MaterialButton activityGenericDialogPositive,
      @NonNull TextView activityGenericDialogTitle) {
    this.rootView = rootView;
    this.activityGenericDialogMessage = activityGenericDialogMessage;
    this.activityGenericDialogNegative = activityGenericDialogNegative;
    this.activityGenericDialogNeutral = activityGenericDialogNeutral;
    this.activityGenericDialogPositive = activityGenericDialogPositive;
    this.activityGenericDialogTitle = activityGenericDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGenericDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the view is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGenericDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed to inflate only for layout params; attaching happens below through
    // addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_generic_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGenericDialogBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so the error can name the missing one.
    int id;
    // Checks run message, negative, neutral, positive, title. For example, with neutral and title
    // absent, id stops at neutral's ID, positive and title are skipped, and only neutral is named.
    missingId: {
      id = R.id.activity_genericDialog_message;
      TextView activityGenericDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (activityGenericDialogMessage == null) {
        break missingId;
      }

      id = R.id.activity_genericDialog_negative;
      MaterialButton activityGenericDialogNegative = ViewBindings.findChildViewById(rootView, id);
      if (activityGenericDialogNegative == null) {
        break missingId;
      }

      id = R.id.activity_genericDialog_neutral;
      MaterialButton activityGenericDialogNeutral = ViewBindings.findChildViewById(rootView, id);
      if (activityGenericDialogNeutral == null) {
        break missingId;
      }

      id = R.id.activity_genericDialog_positive;
      MaterialButton activityGenericDialogPositive = ViewBindings.findChildViewById(rootView, id);
      if (activityGenericDialogPositive == null) {
        break missingId;
      }

      id = R.id.activity_genericDialog_title;
      TextView activityGenericDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (activityGenericDialogTitle == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed; the cast requires the root element to be a
      // LinearLayout and throws ClassCastException otherwise.
      return new ActivityGenericDialogBinding((LinearLayout) rootView, activityGenericDialogMessage,
          activityGenericDialogNegative, activityGenericDialogNeutral, activityGenericDialogPositive,
          activityGenericDialogTitle);
    }
    // Converts the failed lookup's id to its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
