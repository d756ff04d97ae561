/*
 * Gives typed access to the views of the census settings layout so callers need not look them up
 * again. Either inflate overload builds the view tree from that layout and passes its root to
 * bind. bind resolves eighteen required child views by id and hands them, with the root, to the
 * private constructor. The finished object holds only final references, read through public fields
 * and getRoot, and keeps no other state. The root must be a LinearLayout, and the first child view
 * that is absent stops construction with a NullPointerException naming its id.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.R;
import com.fenrolio.android.ui.SettingsCell;
import com.fenrolio.android.ui.SimpleToolbar;

// @formatter:off
@SuppressWarnings("all")
public final class FragmentCensusSettingsBinding implements ViewBinding {
  /**
   * The exact view that bind received, returned unchanged by getRoot; every other field was found
   * by searching beneath it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Looked up in bind by id censusSettings_census and assigned to a SettingsCell variable there,
   * so a view with that id but a different class throws ClassCastException instead of being
   * stored.
   */
  @NonNull
  public final SettingsCell censusSettingsCensus;

  @NonNull
  public final CardView censusSettingsCensusCard;

  @NonNull
  public final SettingsCell censusSettingsCensusSort;

  @NonNull
  public final TextView censusSettingsClearAllFilters;

  @NonNull
  public final LinearLayout censusSettingsCustomFields;

  @NonNull
  public final CardView censusSettingsCustomFieldsCard;

  @NonNull
  public final SettingsCell censusSettingsLocations;

  @NonNull
  public final SettingsCell censusSettingsProviders;

  @NonNull
  public final ViewFlipper fragmentCensusSettingsFlipper;

  @NonNull
  public final LinearLayout fragmentCensusSettingsPickerContainer;

  @NonNull
  public final LinearLayout fragmentCensusSettingsPickerList;

  @NonNull
  public final MaterialButton fragmentCensusSettingsReturnToCensus;

  @NonNull
  public final ScrollView fragmentCensusSettingsScrollView;

  @NonNull
  public final ImageButton fragmentCensusSettingsSearchClearButton;

  @NonNull
  public final LinearLayout fragmentCensusSettingsSearchContainer;

  @NonNull
  public final EditText fragmentCensusSettingsSearchEditText;

  @NonNull
  public final LinearLayout fragmentCensusSettingsSettingsList;

  @NonNull
  public final SimpleToolbar fragmentCensusSettingsToolbar;

  private FragmentCensusSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull SettingsCell censusSettingsCensus, @NonNull CardView censusSettingsCensusCard,
      @NonNull SettingsCell censusSettingsCensusSort,
      @NonNull TextView censusSettingsClearAllFilters,
      @NonNull LinearLayout censusSettingsCustomFields,
      @NonNull CardView censusSettingsCustomFieldsCard, @NonNull SettingsCell censusSettingsLocations,
      @NonNull SettingsCell censusSettingsProviders, @NonNull ViewFlipper fragmentCensusSettingsFlipper,
      @NonNull LinearLayout fragmentCensusSettingsPickerContainer,
      @NonNull LinearLayout fragmentCensusSettingsPickerList,
      @NonNull MaterialButton fragmentCensusSettingsReturnToCensus,
      @NonNull ScrollView fragmentCensusSettingsScrollView,
      @NonNull ImageButton fragmentCensusSettingsSearchClearButton,
      @NonNull LinearLayout fragmentCensusSettingsSearchContainer,
      @NonNull EditText fragmentCensusSettingsSearchEditText,
      @NonNull LinearLayout fragmentCensusSettingsSettingsList,
      @NonNull SimpleToolbar fragmentCensusSettingsToolbar) {
    this.rootView = rootView;
    this.censusSettingsCensus = censusSettingsCensus;
    this.censusSettingsCensusCard = censusSettingsCensusCard;
    this.censusSettingsCensusSort = censusSettingsCensusSort;
    this.censusSettingsClearAllFilters = censusSettingsClearAllFilters;
    this.censusSettingsCustomFields = censusSettingsCustomFields;
    this.censusSettingsCustomFieldsCard = censusSettingsCustomFieldsCard;
    this.censusSettingsLocations = censusSettingsLocations;
    this.censusSettingsProviders = censusSettingsProviders;
    this.fragmentCensusSettingsFlipper = fragmentCensusSettingsFlipper;
    this.fragmentCensusSettingsPickerContainer = fragmentCensusSettingsPickerContainer;
    this.fragmentCensusSettingsPickerList = fragmentCensusSettingsPickerList;
    this.fragmentCensusSettingsReturnToCensus = fragmentCensusSettingsReturnToCensus;
    this.fragmentCensusSettingsScrollView = fragmentCensusSettingsScrollView;
    this.fragmentCensusSettingsSearchClearButton = fragmentCensusSettingsSearchClearButton;
    this.fragmentCensusSettingsSearchContainer = fragmentCensusSettingsSearchContainer;
    this.fragmentCensusSettingsSearchEditText = fragmentCensusSettingsSearchEditText;
    this.fragmentCensusSettingsSettingsList = fragmentCensusSettingsSettingsList;
    this.fragmentCensusSettingsToolbar = fragmentCensusSettingsToolbar;
  }

  /**
   * Returns the same object held in rootView, so it is the view that inflate created or that bind
   * was given.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCensusSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes have no container to build layout
    // parameters for, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCensusSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout's own root rather than
    // the parent, and bind always gets that root; a given parent is still used to build the root's
    // layout parameters.
    View root = inflater.inflate(R.layout.fragment_census_settings, parent, false);
    // When attachToParent is true the parent must be non-null, since a null parent throws
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCensusSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before the lookup, so a break out of this labeled block leaves id
    // holding the first missing view's id. The steps stop at the first miss, so later views are
    // not checked and only one id is ever reported.
    missingId: {
      id = R.id.censusSettings_census;
      SettingsCell censusSettingsCensus = ViewBindings.findChildViewById(rootView, id);
      if (censusSettingsCensus == null) {
        break missingId;
      }

      id = R.id.censusSettings_censusCard;
      CardView censusSettingsCensusCard = ViewBindings.findChildViewById(rootView, id);
      if (censusSettingsCensusCard == null) {
        break missingId;
      }

      id = R.id.censusSettings_censusSort;
      SettingsCell censusSettingsCensusSort = ViewBindings.findChildViewById(rootView, id);
      if (censusSettingsCensusSort == null) {
        break missingId;
      }

      id = R.id.censusSettings_clearAllFilters;
      TextView censusSettingsClearAllFilters = ViewBindings.findChildViewById(rootView, id);
      if (censusSettingsClearAllFilters == null) {
        break missingId;
      }

      id = R.id.censusSettings_customFields;
      LinearLayout censusSettingsCustomFields = ViewBindings.findChildViewById(rootView, id);
      if (censusSettingsCustomFields == null) {
        break missingId;
      }

      id = R.id.censusSettings_customFieldsCard;
      CardView censusSettingsCustomFieldsCard = ViewBindings.findChildViewById(rootView, id);
      if (censusSettingsCustomFieldsCard == null) {
        break missingId;
      }

      id = R.id.censusSettings_locations;
      SettingsCell censusSettingsLocations = ViewBindings.findChildViewById(rootView, id);
      if (censusSettingsLocations == null) {
        break missingId;
      }

      id = R.id.censusSettings_providers;
      SettingsCell censusSettingsProviders = ViewBindings.findChildViewById(rootView, id);
      if (censusSettingsProviders == null) {
        break missingId;
      }

      id = R.id.fragment_censusSettings_flipper;
      ViewFlipper fragmentCensusSettingsFlipper = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusSettingsFlipper == null) {
        break missingId;
      }

      id = R.id.fragment_censusSettings_pickerContainer;
      LinearLayout fragmentCensusSettingsPickerContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusSettingsPickerContainer == null) {
        break missingId;
      }

      id = R.id.fragment_censusSettings_pickerList;
      LinearLayout fragmentCensusSettingsPickerList = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusSettingsPickerList == null) {
        break missingId;
      }

      id = R.id.fragment_censusSettings_returnToCensus;
      MaterialButton fragmentCensusSettingsReturnToCensus = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusSettingsReturnToCensus == null) {
        break missingId;
      }

      id = R.id.fragment_censusSettings_scrollView;
      ScrollView fragmentCensusSettingsScrollView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusSettingsScrollView == null) {
        break missingId;
      }

      id = R.id.fragment_censusSettings_searchClearButton;
      ImageButton fragmentCensusSettingsSearchClearButton = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusSettingsSearchClearButton == null) {
        break missingId;
      }

      id = R.id.fragment_censusSettings_searchContainer;
      LinearLayout fragmentCensusSettingsSearchContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusSettingsSearchContainer == null) {
        break missingId;
      }

      id = R.id.fragment_censusSettings_searchEditText;
      EditText fragmentCensusSettingsSearchEditText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusSettingsSearchEditText == null) {
        break missingId;
      }

      id = R.id.fragment_censusSettings_settingsList;
      LinearLayout fragmentCensusSettingsSettingsList = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusSettingsSettingsList == null) {
        break missingId;
      }

      // Last required lookup; reaching the return below means all eighteen views were found.
      id = R.id.fragment_censusSettings_toolbar;
      SimpleToolbar fragmentCensusSettingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusSettingsToolbar == null) {
        break missingId;
      }

      // The cast makes a LinearLayout root a precondition: any other root class throws
      // ClassCastException here, after every lookup has succeeded, instead of the missing-view
      // exception below.
      return new FragmentCensusSettingsBinding((LinearLayout) rootView, censusSettingsCensus,
          censusSettingsCensusCard, censusSettingsCensusSort, censusSettingsClearAllFilters,
          censusSettingsCustomFields, censusSettingsCustomFieldsCard, censusSettingsLocations,
          censusSettingsProviders, fragmentCensusSettingsFlipper,
          fragmentCensusSettingsPickerContainer, fragmentCensusSettingsPickerList,
          fragmentCensusSettingsReturnToCensus, fragmentCensusSettingsScrollView,
          fragmentCensusSettingsSearchClearButton, fragmentCensusSettingsSearchContainer,
          fragmentCensusSettingsSearchEditText, fragmentCensusSettingsSettingsList,
          fragmentCensusSettingsToolbar);
    }
    // Reached only through a break. Example: with censusSettings_censusSort absent, the first two
    // lookups pass and id keeps that third value, which getResourceName turns into a name of the
    // form package:id/censusSettings_censusSort.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by that resource name, so a failure identifies the
    // view by name rather than by raw integer.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
