/*
 * Binds the nine required views of the contact_practice_or_support_message_screen layout, under a
 * FrameLayout root, to final fields. The views are header, practice-name and export-logs text, a
 * message editor with a submit image, a type spinner, a loading container and a top control bar.
 * Both inflate methods pass their root to bind, which checks each view in turn and throws on the
 * first one missing, so callers never get a binding with a null field.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ContactPracticeOrSupportMessageScreenBinding implements ViewBinding {
  /**
   * getRoot returns this field with its narrower FrameLayout type, so callers need no cast.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView contactPracticeExportLogs;

  @NonNull
  public final TextView contactPracticeName;

  @NonNull
  public final RelativeLayout loading;

  @NonNull
  public final ImageView practiceRequestImage;

  @NonNull
  public final TextView requestHeader;

  @NonNull
  public final EditText requestMessageEditor;

  @NonNull
  public final ImageView requestMessageSubmit;

  @NonNull
  public final Spinner requestTypeSpinner;

  @NonNull
  public final LinearLayout topControlBar;

  private ContactPracticeOrSupportMessageScreenBinding(@NonNull FrameLayout rootView,
      @NonNull TextView contactPracticeExportLogs, @NonNull TextView contactPracticeName,
      @NonNull RelativeLayout loading, @NonNull ImageView practiceRequestImage,
      @NonNull TextView requestHeader, @NonNull EditText requestMessageEditor,
      @NonNull ImageView requestMessageSubmit, @NonNull Spinner requestTypeSpinner,
      @NonNull LinearLayout topControlBar) {
    this.rootView = rootView;
    this.contactPracticeExportLogs = contactPracticeExportLogs;
    this.contactPracticeName = contactPracticeName;
    this.loading = loading;
    this.practiceRequestImage = practiceRequestImage;
    this.requestHeader = requestHeader;
    this.requestMessageEditor = requestMessageEditor;
    this.requestMessageSubmit = requestMessageSubmit;
    this.requestTypeSpinner = requestTypeSpinner;
    this.topControlBar = topControlBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactPracticeOrSupportMessageScreenBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactPracticeOrSupportMessageScreenBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned View is the screen's own FrameLayout
    // root, which bind requires; with true, inflate would return the parent instead.
    View root = inflater.inflate(R.layout.contact_practice_or_support_message_screen, parent, false);
    // Requires a non-null parent when attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactPracticeOrSupportMessageScreenBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // The nine lookups run in the order below; the first absent view breaks out with id set to its
    // resource id, and the views after it are not looked up.
    missingId: {
      id = R.id.contactPractice_exportLogs;
      // The search covers views under rootView; a null result means the inflated layout has no
      // view with this id.
      TextView contactPracticeExportLogs = ViewBindings.findChildViewById(rootView, id);
      if (contactPracticeExportLogs == null) {
        break missingId;
      }

      id = R.id.contact_practice_name;
      TextView contactPracticeName = ViewBindings.findChildViewById(rootView, id);
      if (contactPracticeName == null) {
        break missingId;
      }

      id = R.id.loading;
      RelativeLayout loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.practice_request_image;
      ImageView practiceRequestImage = ViewBindings.findChildViewById(rootView, id);
      if (practiceRequestImage == null) {
        break missingId;
      }

      id = R.id.request_header;
      TextView requestHeader = ViewBindings.findChildViewById(rootView, id);
      if (requestHeader == null) {
        break missingId;
      }

      id = R.id.request_message_editor;
      EditText requestMessageEditor = ViewBindings.findChildViewById(rootView, id);
      if (requestMessageEditor == null) {
        break missingId;
      }

      id = R.id.request_message_submit;
      ImageView requestMessageSubmit = ViewBindings.findChildViewById(rootView, id);
      if (requestMessageSubmit == null) {
        break missingId;
      }

      id = R.id.request_type_spinner;
      Spinner requestTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (requestTypeSpinner == null) {
        break missingId;
      }

      id = R.id.top_control_bar;
      LinearLayout topControlBar = ViewBindings.findChildViewById(rootView, id);
      if (topControlBar == null) {
        break missingId;
      }

      // This return runs only when all nine lookups found a view, and the root cast throws
      // ClassCastException if the root is not a FrameLayout.
      return new ContactPracticeOrSupportMessageScreenBinding((FrameLayout) rootView,
          contactPracticeExportLogs, contactPracticeName, loading, practiceRequestImage,
          requestHeader, requestMessageEditor, requestMessageSubmit, requestTypeSpinner,
          topControlBar);
    }
    // Example: if the spinner and the top control bar are both missing, request_type_spinner is
    // checked first, so the message names only the spinner.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
