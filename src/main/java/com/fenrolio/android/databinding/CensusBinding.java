/*
 * Binds the census layout. inflate creates the view tree, optionally adds it to a parent, and
 * passes the root to bind, which looks up each of the 29 required child views by id and keeps them
 * in public final fields. The root must be a RelativeLayout and is exposed through getRoot. bind
 * checks the views in a fixed order and stops at the first one absent, throwing a
 * NullPointerException that names only that id. Any later missing view is therefore not reported
 * until the earlier one is present.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.att.widgets.lib.button.SegmentedTextToggleButton;
import com.att.widgets.lib.button.TextToggleButton;
import com.fenrolio.android.R;
import com.fenrolio.android.SwipeToRefreshSyncLayout;

public final class CensusBinding implements ViewBinding {
  /**
   * Held privately and returned by getRoot; it is the same object bind received, cast to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView appointmentsDateBar;

  @NonNull
  public final LinearLayout bottomControlBar;

  @NonNull
  public final TextToggleButton censusApptsSwitcherApptsText;

  @NonNull
  public final SegmentedTextToggleButton censusApptsSwitcherButton;

  @NonNull
  public final TextToggleButton censusApptsSwitcherCensusText;

  @NonNull
  public final FrameLayout censusApptsSwitcherContainer;

  @NonNull
  public final TextView censusButtonNew;

  @NonNull
  public final LinearLayout censusCheckmarkDisplay;

  @NonNull
  public final ImageView censusDraftsCheckmarkImage;

  @NonNull
  public final TextView censusDraftsText;

  @NonNull
  public final LinearLayout censusFiltersDisplay;

  @NonNull
  public final TextView censusFiltersTextLabel;

  @NonNull
  public final LinearLayout censusMessagesDisplay;

  @NonNull
  public final ImageView censusMessagesIcon;

  @NonNull
  public final TextView censusMessagesTextLabel;

  @NonNull
  public final TextView censusMessagesUnreadCount;

  @NonNull
  public final TextView censusNoApptsTitleText;

  @NonNull
  public final ImageView censusFenrolioLogoDisplay;

  @NonNull
  public final LinearLayout censusSearchDisplay;

  @NonNull
  public final ImageView censusSearchIcon;

  @NonNull
  public final TextView censusSearchIconLabel;

  @NonNull
  public final EditText censusSearchbarTextview;

  @NonNull
  public final LinearLayout createPatientLayout;

  @NonNull
  public final TextView labelCensusNoSearchResults;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final RecyclerView patientList;

  @NonNull
  public final SwipeToRefreshSyncLayout syncRefreshLayout;

  @NonNull
  public final LinearLayout topControlBar;

  @NonNull
  public final TextView upgradeWarning;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private CensusBinding(@NonNull RelativeLayout rootView, @NonNull TextView appointmentsDateBar,
      @NonNull LinearLayout bottomControlBar,
      @NonNull TextToggleButton censusApptsSwitcherApptsText,
      @NonNull SegmentedTextToggleButton censusApptsSwitcherButton,
      @NonNull TextToggleButton censusApptsSwitcherCensusText,
      @NonNull FrameLayout censusApptsSwitcherContainer, @NonNull TextView censusButtonNew,
      @NonNull LinearLayout censusCheckmarkDisplay, @NonNull ImageView censusDraftsCheckmarkImage,
      @NonNull TextView censusDraftsText, @NonNull LinearLayout censusFiltersDisplay,
      @NonNull TextView censusFiltersTextLabel, @NonNull LinearLayout censusMessagesDisplay,
      @NonNull ImageView censusMessagesIcon, @NonNull TextView censusMessagesTextLabel,
      @NonNull TextView censusMessagesUnreadCount, @NonNull TextView censusNoApptsTitleText,
      @NonNull ImageView censusFenrolioLogoDisplay, @NonNull LinearLayout censusSearchDisplay,
      @NonNull ImageView censusSearchIcon, @NonNull TextView censusSearchIconLabel,
      @NonNull EditText censusSearchbarTextview, @NonNull LinearLayout createPatientLayout,
      @NonNull TextView labelCensusNoSearchResults, @NonNull ProgressBar loading,
      @NonNull RecyclerView patientList, @NonNull SwipeToRefreshSyncLayout syncRefreshLayout,
      @NonNull LinearLayout topControlBar, @NonNull TextView upgradeWarning) {
    this.rootView = rootView;
    this.appointmentsDateBar = appointmentsDateBar;
    this.bottomControlBar = bottomControlBar;
    this.censusApptsSwitcherApptsText = censusApptsSwitcherApptsText;
    this.censusApptsSwitcherButton = censusApptsSwitcherButton;
    this.censusApptsSwitcherCensusText = censusApptsSwitcherCensusText;
    this.censusApptsSwitcherContainer = censusApptsSwitcherContainer;
    this.censusButtonNew = censusButtonNew;
    this.censusCheckmarkDisplay = censusCheckmarkDisplay;
    this.censusDraftsCheckmarkImage = censusDraftsCheckmarkImage;
    this.censusDraftsText = censusDraftsText;
    this.censusFiltersDisplay = censusFiltersDisplay;
    this.censusFiltersTextLabel = censusFiltersTextLabel;
    this.censusMessagesDisplay = censusMessagesDisplay;
    this.censusMessagesIcon = censusMessagesIcon;
    this.censusMessagesTextLabel = censusMessagesTextLabel;
    this.censusMessagesUnreadCount = censusMessagesUnreadCount;
    this.censusNoApptsTitleText = censusNoApptsTitleText;
    this.censusFenrolioLogoDisplay = censusFenrolioLogoDisplay;
    this.censusSearchDisplay = censusSearchDisplay;
    this.censusSearchIcon = censusSearchIcon;
    this.censusSearchIconLabel = censusSearchIconLabel;
    this.censusSearchbarTextview = censusSearchbarTextview;
    this.createPatientLayout = createPatientLayout;
    this.labelCensusNoSearchResults = labelCensusNoSearchResults;
    this.loading = loading;
    this.patientList = patientList;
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
  public static CensusBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have no container to build LayoutParams from,
    // and the view is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CensusBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attach set to false still lets a non-null parent supply LayoutParams for the
    // root, while the returned view stays the layout root rather than the parent; attaching is
    // then done by hand. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.census, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CensusBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure below can name the missing view.
    int id;
    // break missingId jumps past this block to the throw, with id still holding the lookup that
    // just returned null. The block is left without throwing only through the return.
    missingId: {
      id = R.id.appointments_date_bar;
      // If there is no match, the exception names appointments_date_bar and no later lookup runs.
      TextView appointmentsDateBar = rootView.findViewById(id);
      if (appointmentsDateBar == null) {
        break missingId;
      }

      id = R.id.bottom_control_bar;
      LinearLayout bottomControlBar = rootView.findViewById(id);
      if (bottomControlBar == null) {
        break missingId;
      }

      id = R.id.census_appts_switcher_appts_text;
      // findViewById is generic, so its result is cast to the variable's type here. A view of
      // another class under this id throws ClassCastException instead of taking the break.
      TextToggleButton censusApptsSwitcherApptsText = rootView.findViewById(id);
      if (censusApptsSwitcherApptsText == null) {
        break missingId;
      }

      id = R.id.census_appts_switcher_button;
      // The switcher button, its two text toggles and their container are each searched from the
      // root, so the ids need only exist somewhere in the tree. When an id repeats, the first
      // match found is used.
      SegmentedTextToggleButton censusApptsSwitcherButton = rootView.findViewById(id);
      if (censusApptsSwitcherButton == null) {
        break missingId;
      }

      id = R.id.census_appts_switcher_census_text;
      TextToggleButton censusApptsSwitcherCensusText = rootView.findViewById(id);
      if (censusApptsSwitcherCensusText == null) {
        break missingId;
      }

      id = R.id.census_appts_switcher_container;
      FrameLayout censusApptsSwitcherContainer = rootView.findViewById(id);
      if (censusApptsSwitcherContainer == null) {
        break missingId;
      }

      id = R.id.census_button_new;
      TextView censusButtonNew = rootView.findViewById(id);
      if (censusButtonNew == null) {
        break missingId;
      }

      id = R.id.census_checkmark_display;
      LinearLayout censusCheckmarkDisplay = rootView.findViewById(id);
      if (censusCheckmarkDisplay == null) {
        break missingId;
      }

      id = R.id.census_drafts_checkmark_image;
      ImageView censusDraftsCheckmarkImage = rootView.findViewById(id);
      if (censusDraftsCheckmarkImage == null) {
        break missingId;
      }

      id = R.id.census_drafts_text;
      TextView censusDraftsText = rootView.findViewById(id);
      if (censusDraftsText == null) {
        break missingId;
      }

      id = R.id.census_filters_display;
      LinearLayout censusFiltersDisplay = rootView.findViewById(id);
      if (censusFiltersDisplay == null) {
        break missingId;
      }

      id = R.id.census_filters_text_label;
      TextView censusFiltersTextLabel = rootView.findViewById(id);
      if (censusFiltersTextLabel == null) {
        break missingId;
      }

      id = R.id.census_messages_display;
      LinearLayout censusMessagesDisplay = rootView.findViewById(id);
      if (censusMessagesDisplay == null) {
        break missingId;
      }

      id = R.id.census_messages_icon;
      ImageView censusMessagesIcon = rootView.findViewById(id);
      if (censusMessagesIcon == null) {
        break missingId;
      }

      id = R.id.census_messages_text_label;
      TextView censusMessagesTextLabel = rootView.findViewById(id);
      if (censusMessagesTextLabel == null) {
        break missingId;
      }

      id = R.id.census_messages_unread_count;
      TextView censusMessagesUnreadCount = rootView.findViewById(id);
      if (censusMessagesUnreadCount == null) {
        break missingId;
      }

      id = R.id.census_no_appts_title_text;
      TextView censusNoApptsTitleText = rootView.findViewById(id);
      if (censusNoApptsTitleText == null) {
        break missingId;
      }

      id = R.id.census_fenrolio_logo_display;
      ImageView censusFenrolioLogoDisplay = rootView.findViewById(id);
      if (censusFenrolioLogoDisplay == null) {
        break missingId;
      }

      id = R.id.census_search_display;
      LinearLayout censusSearchDisplay = rootView.findViewById(id);
      if (censusSearchDisplay == null) {
        break missingId;
      }

      id = R.id.census_search_icon;
      ImageView censusSearchIcon = rootView.findViewById(id);
      if (censusSearchIcon == null) {
        break missingId;
      }

      id = R.id.census_search_icon_label;
      TextView censusSearchIconLabel = rootView.findViewById(id);
      if (censusSearchIconLabel == null) {
        break missingId;
      }

      id = R.id.census_searchbar_textview;
      EditText censusSearchbarTextview = rootView.findViewById(id);
      if (censusSearchbarTextview == null) {
        break missingId;
      }

      id = R.id.create_patient_layout;
      LinearLayout createPatientLayout = rootView.findViewById(id);
      if (createPatientLayout == null) {
        break missingId;
      }

      id = R.id.label_census_no_search_results;
      TextView labelCensusNoSearchResults = rootView.findViewById(id);
      if (labelCensusNoSearchResults == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = rootView.findViewById(id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.patient_list;
      // Must be an androidx RecyclerView; a platform list view under this id fails the cast.
      RecyclerView patientList = rootView.findViewById(id);
      if (patientList == null) {
        break missingId;
      }

      id = R.id.sync_refresh_layout;
      // The layout must declare SwipeToRefreshSyncLayout, or a subclass of it, under this id for
      // the cast to succeed.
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
      // Last lookup; getting past it means all 29 required views exist.
      TextView upgradeWarning = rootView.findViewById(id);
      if (upgradeWarning == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a missing child is reported before a
      // root of the wrong type would throw ClassCastException.
      return new CensusBinding((RelativeLayout) rootView, appointmentsDateBar, bottomControlBar,
          censusApptsSwitcherApptsText, censusApptsSwitcherButton, censusApptsSwitcherCensusText,
          censusApptsSwitcherContainer, censusButtonNew, censusCheckmarkDisplay,
          censusDraftsCheckmarkImage, censusDraftsText, censusFiltersDisplay,
          censusFiltersTextLabel, censusMessagesDisplay, censusMessagesIcon,
          censusMessagesTextLabel, censusMessagesUnreadCount, censusNoApptsTitleText,
          censusFenrolioLogoDisplay, censusSearchDisplay, censusSearchIcon, censusSearchIconLabel,
          censusSearchbarTextview, createPatientLayout, labelCensusNoSearchResults, loading,
          patientList, syncRefreshLayout, topControlBar, upgradeWarning);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
