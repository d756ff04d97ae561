/*
 * Holds references to the storage management screen's views, so code can reach its toolbar, the
 * four SettingsCell rows and the total-space text without repeated lookups. inflate builds
 * R.layout.activity_manage_app_storage and passes the root to bind, and bind can also be called on
 * a root inflated elsewhere. bind requires each of the six children, checked in a fixed order, and
 * the root must be a CoordinatorLayout, which getRoot() returns. Unlike the main screen binding,
 * no public field refers to the root itself.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;
import com.fenrolio.android.ui.SettingsCell;
import com.fenrolio.android.ui.SimpleToolbar;

public final class ActivityManageAppStorageBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final SettingsCell activityManageappstorageAudio;

  @NonNull
  public final SettingsCell activityManageappstorageOther;

  @NonNull
  public final SettingsCell activityManageappstoragePhotos;

  @NonNull
  public final SimpleToolbar activityManageappstorageToolbar;

  @NonNull
  public final SettingsCell activityManageappstorageVideos;

  /**
   * The field name follows its id, R.id.totalSpaceUsedText, which lacks the
   * activity_manageappstorage_ prefix that the other ids share.
   */
  @NonNull
  public final TextView totalSpaceUsedText;

  private ActivityManageAppStorageBinding(@NonNull CoordinatorLayout rootView,
      @NonNull SettingsCell activityManageappstorageAudio,
      @NonNull SettingsCell activityManageappstorageOther,
      @NonNull SettingsCell activityManageappstoragePhotos,
      @NonNull SimpleToolbar activityManageappstorageToolbar,
      @NonNull SettingsCell activityManageappstorageVideos, @NonNull TextView totalSpaceUsedText) {
    this.rootView = rootView;
    this.activityManageappstorageAudio = activityManageappstorageAudio;
    this.activityManageappstorageOther = activityManageappstorageOther;
    this.activityManageappstoragePhotos = activityManageappstoragePhotos;
    this.activityManageappstorageToolbar = activityManageappstorageToolbar;
    this.activityManageappstorageVideos = activityManageappstorageVideos;
    this.totalSpaceUsedText = totalSpaceUsedText;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityManageAppStorageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout params are dropped and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityManageAppStorageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the parent only shapes layout params. addView below does the
    // attaching, and it needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_manage_app_storage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityManageAppStorageBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // Any failed lookup breaks out of this block with id still naming that view, skipping the
    // constructor call.
    missingId: {
      id = R.id.activity_manageappstorage_audio;
      SettingsCell activityManageappstorageAudio = ViewBindings.findChildViewById(rootView, id);
      if (activityManageappstorageAudio == null) {
        break missingId;
      }

      id = R.id.activity_manageappstorage_other;
      SettingsCell activityManageappstorageOther = ViewBindings.findChildViewById(rootView, id);
      if (activityManageappstorageOther == null) {
        break missingId;
      }

      id = R.id.activity_manageappstorage_photos;
      SettingsCell activityManageappstoragePhotos = ViewBindings.findChildViewById(rootView, id);
      if (activityManageappstoragePhotos == null) {
        break missingId;
      }

      id = R.id.activity_manageappstorage_toolbar;
      SimpleToolbar activityManageappstorageToolbar = ViewBindings.findChildViewById(rootView, id);
      if (activityManageappstorageToolbar == null) {
        break missingId;
      }

      id = R.id.activity_manageappstorage_videos;
      SettingsCell activityManageappstorageVideos = ViewBindings.findChildViewById(rootView, id);
      if (activityManageappstorageVideos == null) {
        break missingId;
      }

      // Checked last, so it is reported only when the five other children were found.
      id = R.id.totalSpaceUsedText;
      TextView totalSpaceUsedText = ViewBindings.findChildViewById(rootView, id);
      if (totalSpaceUsedText == null) {
        break missingId;
      }

      // The root is cast only here, after all six children were found. A root of another class
      // throws ClassCastException rather than the missing-view error.
      return new ActivityManageAppStorageBinding((CoordinatorLayout) rootView,
          activityManageappstorageAudio, activityManageappstorageOther,
          activityManageappstoragePhotos, activityManageappstorageToolbar,
          activityManageappstorageVideos, totalSpaceUsedText);
    }
    // The message carries the full package:type/entry name of the first missing id. An id that
    // cannot be resolved makes getResourceName throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
