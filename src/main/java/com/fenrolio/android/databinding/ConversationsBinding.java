/*
 * Holds typed references to the views of the conversations layout, so callers can reach them
 * without their own id lookups. The two inflate methods build the view tree from
 * R.layout.conversations and pass its root to bind. bind looks up each required child by id and
 * stops at the first one that is absent, reporting it by resource name in a NullPointerException.
 * When every lookup succeeds, bind passes the root and all children to the private constructor,
 * which stores them in final fields, so a binding never holds a null view.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenrolio.android.ConversationListView;
import com.fenrolio.android.R;
import com.fenrolio.android.SwipeToRefreshSyncLayout;
import com.fenrolio.android.TelehealthPermissionsBannerView;
import com.fenrolio.android.ui.PMDLegacyButton;

public final class ConversationsBinding implements ViewBinding {
  /**
   * Root of the inflated tree; it is kept private and exposed only through getRoot, whose
   * RelativeLayout return type narrows the View that ViewBinding declares.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final PMDLegacyButton colleaguesButton;

  @NonNull
  public final ViewFlipper converationsListFlipper;

  @NonNull
  public final FloatingActionButton conversationButtonCompose;

  @NonNull
  public final LinearLayout conversationButtonComposeContainer;

  @NonNull
  public final TextView conversationButtonSettings;

  @NonNull
  public final LinearLayout conversationButtonSupportContainer;

  @NonNull
  public final ConversationListView conversationList;

  @NonNull
  public final TextView conversationTitleDisplay;

  @NonNull
  public final TextView conversationsChatPracticeBalloon;

  @NonNull
  public final FrameLayout conversationsChatPracticeBalloonContainer;

  /**
   * conversationsEmptyState and syncRefreshLayout share a type but are found under different ids,
   * so they are two distinct views.
   */
  @NonNull
  public final SwipeToRefreshSyncLayout conversationsEmptyState;

  @NonNull
  public final TelehealthPermissionsBannerView conversationsPermissionsBanner;

  @NonNull
  public final TextView emptyConversationListDisplay;

  @NonNull
  public final LinearLayout filtersBottomControlBar;

  /**
   * Same object as rootView: bind assigns it by casting the root rather than by an id lookup, so
   * changes made through this field affect the view that getRoot returns.
   */
  @NonNull
  public final RelativeLayout filtersScreenRootView;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final LinearLayout patientConversationsToggle;

  @NonNull
  public final PMDLegacyButton patientsButton;

  @NonNull
  public final SwipeToRefreshSyncLayout syncRefreshLayout;

  @NonNull
  public final LinearLayout topControlBar;

  @NonNull
  public final TextView upgradeWarning;

  /**
   * Only bind calls this private constructor, and only after every lookup has returned non-null,
   * so each final field is set once with a present view; the arguments follow the field order.
   */
  private ConversationsBinding(@NonNull RelativeLayout rootView,
      @NonNull PMDLegacyButton colleaguesButton, @NonNull ViewFlipper converationsListFlipper,
      @NonNull FloatingActionButton conversationButtonCompose,
      @NonNull LinearLayout conversationButtonComposeContainer,
      @NonNull TextView conversationButtonSettings,
      @NonNull LinearLayout conversationButtonSupportContainer,
      @NonNull ConversationListView conversationList, @NonNull TextView conversationTitleDisplay,
      @NonNull TextView conversationsChatPracticeBalloon,
      @NonNull FrameLayout conversationsChatPracticeBalloonContainer,
      @NonNull SwipeToRefreshSyncLayout conversationsEmptyState,
      @NonNull TelehealthPermissionsBannerView conversationsPermissionsBanner,
      @NonNull TextView emptyConversationListDisplay,
      @NonNull LinearLayout filtersBottomControlBar,
      @NonNull RelativeLayout filtersScreenRootView, @NonNull ProgressBar loading,
      @NonNull LinearLayout patientConversationsToggle, @NonNull PMDLegacyButton patientsButton,
      @NonNull SwipeToRefreshSyncLayout syncRefreshLayout, @NonNull LinearLayout topControlBar,
      @NonNull TextView upgradeWarning) {
    this.rootView = rootView;
    this.colleaguesButton = colleaguesButton;
    this.converationsListFlipper = converationsListFlipper;
    this.conversationButtonCompose = conversationButtonCompose;
    this.conversationButtonComposeContainer = conversationButtonComposeContainer;
    this.conversationButtonSettings = conversationButtonSettings;
    this.conversationButtonSupportContainer = conversationButtonSupportContainer;
    this.conversationList = conversationList;
    this.conversationTitleDisplay = conversationTitleDisplay;
    this.conversationsChatPracticeBalloon = conversationsChatPracticeBalloon;
    this.conversationsChatPracticeBalloonContainer = conversationsChatPracticeBalloonContainer;
    this.conversationsEmptyState = conversationsEmptyState;
    this.conversationsPermissionsBanner = conversationsPermissionsBanner;
    this.emptyConversationListDisplay = emptyConversationListDisplay;
    this.filtersBottomControlBar = filtersBottomControlBar;
    this.filtersScreenRootView = filtersScreenRootView;
    this.loading = loading;
    this.patientConversationsToggle = patientConversationsToggle;
    this.patientsButton = patientsButton;
    this.syncRefreshLayout = syncRefreshLayout;
    this.topControlBar = topControlBar;
    this.upgradeWarning = upgradeWarning;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into layout parameters and the
    // view is not attached, so the caller must add it to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout parameters for the root from it, but
    // attachment is always deferred here and done below with addView; attachToParent true
    // therefore requires a non-null parent.
    View root = inflater.inflate(R.layout.conversations, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Because id is set before each lookup, a break leaves the block with id still naming the view
    // that was not found. For example, if every view up to conversation_list is present and
    // conversation_list is absent, the block exits with id equal to R.id.conversation_list and no
    // later lookup runs.
    missingId: {
      id = R.id.colleagues_button;
      // findViewById searches rootView and its descendants, and its generic result is cast to the
      // declared local type, so a view of another class under this id fails with
      // ClassCastException rather than a null.
      PMDLegacyButton colleaguesButton = rootView.findViewById(id);
      if (colleaguesButton == null) {
        break missingId;
      }

      id = R.id.converations_list_flipper;
      ViewFlipper converationsListFlipper = rootView.findViewById(id);
      if (converationsListFlipper == null) {
        break missingId;
      }

      id = R.id.conversation_button_compose;
      FloatingActionButton conversationButtonCompose = rootView.findViewById(id);
      if (conversationButtonCompose == null) {
        break missingId;
      }

      id = R.id.conversation_button_compose_container;
      LinearLayout conversationButtonComposeContainer = rootView.findViewById(id);
      if (conversationButtonComposeContainer == null) {
        break missingId;
      }

      id = R.id.conversation_button_settings;
      TextView conversationButtonSettings = rootView.findViewById(id);
      if (conversationButtonSettings == null) {
        break missingId;
      }

      id = R.id.conversation_button_support_container;
      LinearLayout conversationButtonSupportContainer = rootView.findViewById(id);
      if (conversationButtonSupportContainer == null) {
        break missingId;
      }

      id = R.id.conversation_list;
      ConversationListView conversationList = rootView.findViewById(id);
      if (conversationList == null) {
        break missingId;
      }

      id = R.id.conversation_title_display;
      TextView conversationTitleDisplay = rootView.findViewById(id);
      if (conversationTitleDisplay == null) {
        break missingId;
      }

      id = R.id.conversations_chatPracticeBalloon;
      TextView conversationsChatPracticeBalloon = rootView.findViewById(id);
      if (conversationsChatPracticeBalloon == null) {
        break missingId;
      }

      id = R.id.conversations_chatPracticeBalloonContainer;
      FrameLayout conversationsChatPracticeBalloonContainer = rootView.findViewById(id);
      if (conversationsChatPracticeBalloonContainer == null) {
        break missingId;
      }

      id = R.id.conversations_empty_state;
      SwipeToRefreshSyncLayout conversationsEmptyState = rootView.findViewById(id);
      if (conversationsEmptyState == null) {
        break missingId;
      }

      id = R.id.conversations_permissionsBanner;
      TelehealthPermissionsBannerView conversationsPermissionsBanner = rootView.findViewById(id);
      if (conversationsPermissionsBanner == null) {
        break missingId;
      }

      id = R.id.empty_conversation_list_display;
      TextView emptyConversationListDisplay = rootView.findViewById(id);
      if (emptyConversationListDisplay == null) {
        break missingId;
      }

      id = R.id.filters_bottom_control_bar;
      LinearLayout filtersBottomControlBar = rootView.findViewById(id);
      if (filtersBottomControlBar == null) {
        break missingId;
      }

      // The root itself serves as the filters screen view, so this step needs no null check, but a
      // root that is not a RelativeLayout throws ClassCastException here.
      RelativeLayout filtersScreenRootView = (RelativeLayout) rootView;

      id = R.id.loading;
      ProgressBar loading = rootView.findViewById(id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.patient_conversations_toggle;
      LinearLayout patientConversationsToggle = rootView.findViewById(id);
      if (patientConversationsToggle == null) {
        break missingId;
      }

      id = R.id.patients_button;
      PMDLegacyButton patientsButton = rootView.findViewById(id);
      if (patientsButton == null) {
        break missingId;
      }

      id = R.id.sync_refresh_layout;
      SwipeToRefreshSyncLayout syncRefreshLayout = rootView.findViewById(id);
      if (syncRefreshLayout == null) {
        break missingId;
      }

      id = R.id.top_control_bar;
      LinearLayout topControlBar = rootView.findViewById(id);
      if (topControlBar == null) {
        break missingId;
      }

      id = R.id.upgrade_warning;
      TextView upgradeWarning = rootView.findViewById(id);
      if (upgradeWarning == null) {
        break missingId;
      }

      // Reached only when all lookups have succeeded; the same root is cast again for the rootView
      // field, so rootView and filtersScreenRootView refer to one view.
      return new ConversationsBinding((RelativeLayout) rootView, colleaguesButton,
          converationsListFlipper, conversationButtonCompose, conversationButtonComposeContainer,
          conversationButtonSettings, conversationButtonSupportContainer, conversationList,
          conversationTitleDisplay, conversationsChatPracticeBalloon,
          conversationsChatPracticeBalloonContainer, conversationsEmptyState,
          conversationsPermissionsBanner, emptyConversationListDisplay, filtersBottomControlBar,
          filtersScreenRootView, loading, patientConversationsToggle, patientsButton,
          syncRefreshLayout, topControlBar, upgradeWarning);
    }
    // getResourceName turns the numeric id into a readable name in package:type/entry form, for
    // example one ending in id/conversation_list, so the message identifies the view by its layout
    // id.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that drops or renames a required id fails here at bind time with a message naming
    // that view, rather than later at the first use of a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
