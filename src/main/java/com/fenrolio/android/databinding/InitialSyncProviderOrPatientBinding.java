/*
 * Binds the initial_sync_provider_or_patient layout, a ScrollView holding a FooterNoteView and two
 * MaterialButtons. inflate builds the tree and passes the root to bind. bind looks up the three
 * views in order and throws a NullPointerException naming the first id it cannot find, so a
 * returned binding has no null field.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.R;
import com.fenrolio.android.login.FooterNoteView;

public final class InitialSyncProviderOrPatientBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final FooterNoteView activityInitialSyncProviderOrPatientFooterNote;

  @NonNull
  public final MaterialButton patient;

  @NonNull
  public final MaterialButton provider;

  /**
   * Private; bind is the only caller, after checking each view against null.
   */
  private InitialSyncProviderOrPatientBinding(@NonNull ScrollView rootView,
      @NonNull FooterNoteView activityInitialSyncProviderOrPatientFooterNote,
      @NonNull MaterialButton patient, @NonNull MaterialButton provider) {
    this.rootView = rootView;
    this.activityInitialSyncProviderOrPatientFooterNote = activityInitialSyncProviderOrPatientFooterNote;
    this.patient = patient;
    this.provider = provider;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static InitialSyncProviderOrPatientBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InitialSyncProviderOrPatientBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; attaching happens through addView, so a true
    // attachToParent with a null parent throws there.
    View root = inflater.inflate(R.layout.initial_sync_provider_or_patient, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InitialSyncProviderOrPatientBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // If, say, patient is missing, id holds R.id.patient at the break, provider is never looked
    // up, and the message ends in id/patient.
    missingId: {
      id = R.id.activity_initialSyncProviderOrPatient_footerNote;
      FooterNoteView activityInitialSyncProviderOrPatientFooterNote = ViewBindings.findChildViewById(rootView, id);
      if (activityInitialSyncProviderOrPatientFooterNote == null) {
        break missingId;
      }

      id = R.id.patient;
      MaterialButton patient = ViewBindings.findChildViewById(rootView, id);
      if (patient == null) {
        break missingId;
      }

      id = R.id.provider;
      MaterialButton provider = ViewBindings.findChildViewById(rootView, id);
      if (provider == null) {
        break missingId;
      }

      // The root itself is not looked up; this cast throws ClassCastException if the view passed
      // to bind is not a ScrollView.
      return new InitialSyncProviderOrPatientBinding((ScrollView) rootView,
          activityInitialSyncProviderOrPatientFooterNote, patient, provider);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
