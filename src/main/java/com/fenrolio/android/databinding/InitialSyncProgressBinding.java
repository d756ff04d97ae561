/*
 * Binds the initial_sync_progress layout: inflate builds the tree from the layout resource, and
 * bind collects thirteen views into final public fields, among them a FooterNoteView, a
 * MaterialButton, text views, image views and nested LinearLayouts. Lookup runs in a fixed order,
 * and the first id that cannot be found ends it with a NullPointerException naming that resource,
 * so a returned binding has every field set. The root must be a LinearLayout, which getRoot then
 * returns without a cast.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.R;
import com.fenrolio.android.login.FooterNoteView;

public final class InitialSyncProgressBinding implements ViewBinding {
  /**
   * Not public; callers reach it through getRoot, typed as LinearLayout rather than View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FooterNoteView activitySyncEnterPhoneNumberFooterNote;

  @NonNull
  public final MaterialButton buttonStopInitialSync;

  @NonNull
  public final TextView initialSyncErrorRetrying;

  @NonNull
  public final TextView initialSyncProgressCount;

  /**
   * Looked up from the root like every other field, so any children it has are still reached
   * through their own separate fields.
   */
  @NonNull
  public final LinearLayout initialSyncProgressCountSection;

  @NonNull
  public final TextView initialSyncProgressHeader;

  /**
   * The download, register and enjoy groups are LinearLayouts; only download and register have a
   * matching checkmark ImageView field.
   */
  @NonNull
  public final LinearLayout progressGroupDownload;

  @NonNull
  public final ImageView progressGroupDownloadCheckmark;

  @NonNull
  public final LinearLayout progressGroupEnjoy;

  @NonNull
  public final LinearLayout progressGroupRegister;

  @NonNull
  public final ImageView progressGroupRegisterCheckmark;

  @NonNull
  public final LinearLayout syncConnectingNotifierArea;

  @NonNull
  public final FrameLayout topControlBar;

  /**
   * Fourteen parameters in field order; bind passes them in that order, so swapping two of the
   * same type, such as the two ImageViews, would compile but bind the wrong view.
   */
  private InitialSyncProgressBinding(@NonNull LinearLayout rootView,
      @NonNull FooterNoteView activitySyncEnterPhoneNumberFooterNote,
      @NonNull MaterialButton buttonStopInitialSync, @NonNull TextView initialSyncErrorRetrying,
      @NonNull TextView initialSyncProgressCount,
      @NonNull LinearLayout initialSyncProgressCountSection,
      @NonNull TextView initialSyncProgressHeader, @NonNull LinearLayout progressGroupDownload,
      @NonNull ImageView progressGroupDownloadCheckmark, @NonNull LinearLayout progressGroupEnjoy,
      @NonNull LinearLayout progressGroupRegister,
      @NonNull ImageView progressGroupRegisterCheckmark,
      @NonNull LinearLayout syncConnectingNotifierArea, @NonNull FrameLayout topControlBar) {
    this.rootView = rootView;
    this.activitySyncEnterPhoneNumberFooterNote = activitySyncEnterPhoneNumberFooterNote;
    this.buttonStopInitialSync = buttonStopInitialSync;
    this.initialSyncErrorRetrying = initialSyncErrorRetrying;
    this.initialSyncProgressCount = initialSyncProgressCount;
    this.initialSyncProgressCountSection = initialSyncProgressCountSection;
    this.initialSyncProgressHeader = initialSyncProgressHeader;
    this.progressGroupDownload = progressGroupDownload;
    this.progressGroupDownloadCheckmark = progressGroupDownloadCheckmark;
    this.progressGroupEnjoy = progressGroupEnjoy;
    this.progressGroupRegister = progressGroupRegister;
    this.progressGroupRegisterCheckmark = progressGroupRegisterCheckmark;
    this.syncConnectingNotifierArea = syncConnectingNotifierArea;
    this.topControlBar = topControlBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InitialSyncProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent: no layout params are derived and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InitialSyncProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so the inflater returns the layout's
    // own root rather than the parent; addView then attaches it, which requires a non-null parent.
    View root = inflater.inflate(R.layout.initial_sync_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InitialSyncProgressBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Thirteen ids are checked in this pattern; one missing near the end, such as top_control_bar,
    // is reported only after twelve successful lookups.
    missingId: {
      id = R.id.activity_syncEnterPhoneNumber_footerNote;
      // findChildViewById is generic, so the returned view is cast to FooterNoteView at this
      // assignment; a view of another class under this id throws ClassCastException rather than
      // reaching the null check.
      FooterNoteView activitySyncEnterPhoneNumberFooterNote = ViewBindings.findChildViewById(rootView, id);
      if (activitySyncEnterPhoneNumberFooterNote == null) {
        break missingId;
      }

      id = R.id.buttonStopInitialSync;
      MaterialButton buttonStopInitialSync = ViewBindings.findChildViewById(rootView, id);
      if (buttonStopInitialSync == null) {
        break missingId;
      }

      id = R.id.initial_sync_error_retrying;
      TextView initialSyncErrorRetrying = ViewBindings.findChildViewById(rootView, id);
      if (initialSyncErrorRetrying == null) {
        break missingId;
      }

      id = R.id.initial_sync_progress_count;
      TextView initialSyncProgressCount = ViewBindings.findChildViewById(rootView, id);
      if (initialSyncProgressCount == null) {
        break missingId;
      }

      id = R.id.initial_sync_progress_count_section;
      LinearLayout initialSyncProgressCountSection = ViewBindings.findChildViewById(rootView, id);
      if (initialSyncProgressCountSection == null) {
        break missingId;
      }

      id = R.id.initial_sync_progress_header;
      TextView initialSyncProgressHeader = ViewBindings.findChildViewById(rootView, id);
      if (initialSyncProgressHeader == null) {
        break missingId;
      }

      id = R.id.progress_group_download;
      LinearLayout progressGroupDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressGroupDownload == null) {
        break missingId;
      }

      id = R.id.progress_group_download_checkmark;
      ImageView progressGroupDownloadCheckmark = ViewBindings.findChildViewById(rootView, id);
      if (progressGroupDownloadCheckmark == null) {
        break missingId;
      }

      id = R.id.progress_group_enjoy;
      LinearLayout progressGroupEnjoy = ViewBindings.findChildViewById(rootView, id);
      if (progressGroupEnjoy == null) {
        break missingId;
      }

      id = R.id.progress_group_register;
      LinearLayout progressGroupRegister = ViewBindings.findChildViewById(rootView, id);
      if (progressGroupRegister == null) {
        break missingId;
      }

      id = R.id.progress_group_register_checkmark;
      ImageView progressGroupRegisterCheckmark = ViewBindings.findChildViewById(rootView, id);
      if (progressGroupRegisterCheckmark == null) {
        break missingId;
      }

      id = R.id.sync_connecting_notifier_area;
      LinearLayout syncConnectingNotifierArea = ViewBindings.findChildViewById(rootView, id);
      if (syncConnectingNotifierArea == null) {
        break missingId;
      }

      id = R.id.top_control_bar;
      FrameLayout topControlBar = ViewBindings.findChildViewById(rootView, id);
      if (topControlBar == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeed; the cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new InitialSyncProgressBinding((LinearLayout) rootView,
          activitySyncEnterPhoneNumberFooterNote, buttonStopInitialSync, initialSyncErrorRetrying,
          initialSyncProgressCount, initialSyncProgressCountSection, initialSyncProgressHeader,
          progressGroupDownload, progressGroupDownloadCheckmark, progressGroupEnjoy,
          progressGroupRegister, progressGroupRegisterCheckmark, syncConnectingNotifierArea,
          topControlBar);
    }
    // id is the last one assigned before the break, so the message names the first missing view in
    // lookup order, in the package:id/name form that getResourceName returns.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
