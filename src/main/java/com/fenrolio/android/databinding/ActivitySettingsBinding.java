/*
 * Holds typed references to the views of the settings screen layout, so callers can reach them
 * without repeated lookups. A caller either inflates the layout through one of the two inflate
 * overloads or passes an already inflated root to bind, and inflate always ends in bind. bind
 * looks up each required view by id in a fixed order and throws at the first one it cannot find.
 * When all are found, it hands them to the private constructor, which stores them in final fields.
 * After that, getRoot returns the CoordinatorLayout at the top of the tree, for the caller to
 * attach or display.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;
import com.fenrolio.android.TelehealthPermissionsBannerView;
import com.fenrolio.android.ui.SettingsCell;
import com.fenrolio.android.ui.SimpleToolbar;

/**
 * Instances only come from bind, because the constructor is private, so each object describes one
 * complete tree in which every listed id was found. The fields are final and never reassigned, so
 * a binding keeps pointing at the same views for its whole life and must be built again if the
 * layout is inflated again.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Top of the inflated tree, kept private and exposed through getRoot. bind fills it by casting
   * the root it was given, so the outermost element of the layout has to be a CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * bind refuses to build a binding when any lookup returns null, so every public field below
   * holds a view once the binding exists, matching its NonNull mark.
   */
  @NonNull
  public final LinearLayout activitySettingsAdvancedSearchContainer;

  /**
   * A SwitchCompat is a compound button, so its on or off value is read and set through the usual
   * checked-state methods, and changes are observed with a checked-change listener.
   */
  @NonNull
  public final SwitchCompat activitySettingsAdvancedSearchSwitch;

  @NonNull
  public final TextView activitySettingsAppSettingsBanner;

  @NonNull
  public final LinearLayout activitySettingsAppSettingsContainer;

  @NonNull
  public final LinearLayout activitySettingsAppSettingsContentContainer;

  /**
   * A Space takes up room in the layout but draws nothing; holding a reference lets its visibility
   * or size be changed at runtime.
   */
  @NonNull
  public final Space activitySettingsAppSettingsEmptySpace;

  /**
   * A ViewFlipper shows one of its children at a time, chosen by index, so what this area shows is
   * switched by changing the displayed child rather than the visibility of each child.
   */
  @NonNull
  public final ViewFlipper activitySettingsAppSettingsViewFlipper;

  @NonNull
  public final LinearLayout activitySettingsAwayContainer;

  /**
   * Declared as AppCompatEditText, while the search box further down is a plain EditText. Each
   * declared type has to be compatible with the class the layout actually creates for that id, or
   * the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final AppCompatEditText activitySettingsAwayMessage;

  @NonNull
  public final SwitchCompat activitySettingsAwaySwitch;

  @NonNull
  public final SwitchCompat activitySettingsBiometrics;

  @NonNull
  public final SettingsCell activitySettingsBluetoothpermission;

  @NonNull
  public final LinearLayout activitySettingsBluetoothpermissionContainer;

  @NonNull
  public final SwitchCompat activitySettingsCalling;

  @NonNull
  public final SettingsCell activitySettingsCensusSectionCensus;

  /**
   * Cards sit next to the cells of the same group, and each has its own id and field, so a card
   * and the views inside it can be shown or hidden independently.
   */
  @NonNull
  public final CardView activitySettingsCensusSectionCensusCard;

  @NonNull
  public final SettingsCell activitySettingsCensusSectionCensusSort;

  @NonNull
  public final TextView activitySettingsCensusSectionClearAllFilters;

  @NonNull
  public final LinearLayout activitySettingsCensusSectionCustomFields;

  @NonNull
  public final CardView activitySettingsCensusSectionCustomFieldsCard;

  @NonNull
  public final SettingsCell activitySettingsCensusSectionLocations;

  @NonNull
  public final CardView activitySettingsCensusSectionPickerContainer;

  @NonNull
  public final LinearLayout activitySettingsCensusSectionPickerList;

  @NonNull
  public final SettingsCell activitySettingsCensusSectionProviders;

  @NonNull
  public final LinearLayout activitySettingsCensusSectionSettingsList;

  /**
   * A second ViewFlipper, separate from the one above; each keeps its own displayed index, so
   * switching one has no effect on the other.
   */
  @NonNull
  public final ViewFlipper activitySettingsCensusSectionSortFilterFlipper;

  @NonNull
  public final TextView activitySettingsCensusSettingsBanner;

  @NonNull
  public final LinearLayout activitySettingsCensusSettingsContainer;

  /**
   * Exposed only as TextView, so callers can set text and listeners but see nothing more specific,
   * even where the layout uses a subclass of TextView for this id.
   */
  @NonNull
  public final TextView activitySettingsContactDoctorsOffice;

  @NonNull
  public final TextView activitySettingsContactPMD;

  @NonNull
  public final LinearLayout activitySettingsFindContacts;

  @NonNull
  public final SettingsCell activitySettingsManageAppStorage;

  @NonNull
  public final LinearLayout activitySettingsNonCensusSettings;

  @NonNull
  public final SwitchCompat activitySettingsNotificationContent;

  @NonNull
  public final LinearLayout activitySettingsPatientFAQ;

  @NonNull
  public final TextView activitySettingsPmdBeta;

  @NonNull
  public final TextView activitySettingsPrivacyPolicy;

  /**
   * SettingsCell is a view type of the app; this class only stores it, and anything beyond the
   * View methods comes from that type itself.
   */
  @NonNull
  public final SettingsCell activitySettingsRemindersEmail;

  @NonNull
  public final SettingsCell activitySettingsRemindersSMS;

  @NonNull
  public final SettingsCell activitySettingsRemindersVoice;

  /**
   * A ScrollView may host only one direct child, so whatever this view scrolls has to be wrapped
   * in a single container inside it.
   */
  @NonNull
  public final ScrollView activitySettingsScrollView;

  /**
   * The clear button and the search EditText are separate fields, and nothing in this class links
   * them; any behaviour between them has to be wired up by the code that uses the binding.
   */
  @NonNull
  public final ImageButton activitySettingsSearchClearButton;

  @NonNull
  public final LinearLayout activitySettingsSearchContainer;

  @NonNull
  public final EditText activitySettingsSearchEditText;

  @NonNull
  public final LinearLayout activitySettingsSecurity;

  @NonNull
  public final TextView activitySettingsSignOut;

  /**
   * A custom view type, matched by bind the same way as the framework types; only its presence and
   * class are checked here.
   */
  @NonNull
  public final TelehealthPermissionsBannerView activitySettingsTelehealthPermissionsBanner;

  @NonNull
  public final TextView activitySettingsTermsOfUse;

  @NonNull
  public final SettingsCell activitySettingsTextTones;

  @NonNull
  public final SimpleToolbar activitySettingsToolbar;

  @NonNull
  public final TextView activitySettingsVersionNumber;

  /**
   * Takes the root plus one view per field, in the same order as the fields are declared. bind is
   * the only caller, so adding a view means changing the field list, this parameter list, the
   * assignments and the call in bind together. Many arguments share a type, such as LinearLayout
   * or TextView, so two swapped positions would still compile and quietly bind the wrong views.
   */
  private ActivitySettingsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout activitySettingsAdvancedSearchContainer,
      @NonNull SwitchCompat activitySettingsAdvancedSearchSwitch,
      @NonNull TextView activitySettingsAppSettingsBanner,
      @NonNull LinearLayout activitySettingsAppSettingsContainer,
      @NonNull LinearLayout activitySettingsAppSettingsContentContainer,
      @NonNull Space activitySettingsAppSettingsEmptySpace,
      @NonNull ViewFlipper activitySettingsAppSettingsViewFlipper,
      @NonNull LinearLayout activitySettingsAwayContainer,
      @NonNull AppCompatEditText activitySettingsAwayMessage,
      @NonNull SwitchCompat activitySettingsAwaySwitch,
      @NonNull SwitchCompat activitySettingsBiometrics,
      @NonNull SettingsCell activitySettingsBluetoothpermission,
      @NonNull LinearLayout activitySettingsBluetoothpermissionContainer,
      @NonNull SwitchCompat activitySettingsCalling,
      @NonNull SettingsCell activitySettingsCensusSectionCensus,
      @NonNull CardView activitySettingsCensusSectionCensusCard,
      @NonNull SettingsCell activitySettingsCensusSectionCensusSort,
      @NonNull TextView activitySettingsCensusSectionClearAllFilters,
      @NonNull LinearLayout activitySettingsCensusSectionCustomFields,
      @NonNull CardView activitySettingsCensusSectionCustomFieldsCard,
      @NonNull SettingsCell activitySettingsCensusSectionLocations,
      @NonNull CardView activitySettingsCensusSectionPickerContainer,
      @NonNull LinearLayout activitySettingsCensusSectionPickerList,
      @NonNull SettingsCell activitySettingsCensusSectionProviders,
      @NonNull LinearLayout activitySettingsCensusSectionSettingsList,
      @NonNull ViewFlipper activitySettingsCensusSectionSortFilterFlipper,
      @NonNull TextView activitySettingsCensusSettingsBanner,
      @NonNull LinearLayout activitySettingsCensusSettingsContainer,
      @NonNull TextView activitySettingsContactDoctorsOffice,
      @NonNull TextView activitySettingsContactPMD,
      @NonNull LinearLayout activitySettingsFindContacts,
      @NonNull SettingsCell activitySettingsManageAppStorage,
      @NonNull LinearLayout activitySettingsNonCensusSettings,
      @NonNull SwitchCompat activitySettingsNotificationContent,
      @NonNull LinearLayout activitySettingsPatientFAQ, @NonNull TextView activitySettingsPmdBeta,
      @NonNull TextView activitySettingsPrivacyPolicy,
      @NonNull SettingsCell activitySettingsRemindersEmail,
      @NonNull SettingsCell activitySettingsRemindersSMS,
      @NonNull SettingsCell activitySettingsRemindersVoice,
      @NonNull ScrollView activitySettingsScrollView,
      @NonNull ImageButton activitySettingsSearchClearButton,
      @NonNull LinearLayout activitySettingsSearchContainer,
      @NonNull EditText activitySettingsSearchEditText,
      @NonNull LinearLayout activitySettingsSecurity, @NonNull TextView activitySettingsSignOut,
      @NonNull TelehealthPermissionsBannerView activitySettingsTelehealthPermissionsBanner,
      @NonNull TextView activitySettingsTermsOfUse, @NonNull SettingsCell activitySettingsTextTones,
      @NonNull SimpleToolbar activitySettingsToolbar,
      @NonNull TextView activitySettingsVersionNumber) {
    // Plain copies with no checks; the non-null guarantee comes entirely from bind having tested
    // each view before calling.
    this.rootView = rootView;
    this.activitySettingsAdvancedSearchContainer = activitySettingsAdvancedSearchContainer;
    this.activitySettingsAdvancedSearchSwitch = activitySettingsAdvancedSearchSwitch;
    this.activitySettingsAppSettingsBanner = activitySettingsAppSettingsBanner;
    this.activitySettingsAppSettingsContainer = activitySettingsAppSettingsContainer;
    this.activitySettingsAppSettingsContentContainer = activitySettingsAppSettingsContentContainer;
    this.activitySettingsAppSettingsEmptySpace = activitySettingsAppSettingsEmptySpace;
    this.activitySettingsAppSettingsViewFlipper = activitySettingsAppSettingsViewFlipper;
    this.activitySettingsAwayContainer = activitySettingsAwayContainer;
    this.activitySettingsAwayMessage = activitySettingsAwayMessage;
    this.activitySettingsAwaySwitch = activitySettingsAwaySwitch;
    this.activitySettingsBiometrics = activitySettingsBiometrics;
    this.activitySettingsBluetoothpermission = activitySettingsBluetoothpermission;
    this.activitySettingsBluetoothpermissionContainer = activitySettingsBluetoothpermissionContainer;
    this.activitySettingsCalling = activitySettingsCalling;
    this.activitySettingsCensusSectionCensus = activitySettingsCensusSectionCensus;
    this.activitySettingsCensusSectionCensusCard = activitySettingsCensusSectionCensusCard;
    this.activitySettingsCensusSectionCensusSort = activitySettingsCensusSectionCensusSort;
    this.activitySettingsCensusSectionClearAllFilters = activitySettingsCensusSectionClearAllFilters;
    this.activitySettingsCensusSectionCustomFields = activitySettingsCensusSectionCustomFields;
    this.activitySettingsCensusSectionCustomFieldsCard = activitySettingsCensusSectionCustomFieldsCard;
    this.activitySettingsCensusSectionLocations = activitySettingsCensusSectionLocations;
    this.activitySettingsCensusSectionPickerContainer = activitySettingsCensusSectionPickerContainer;
    this.activitySettingsCensusSectionPickerList = activitySettingsCensusSectionPickerList;
    this.activitySettingsCensusSectionProviders = activitySettingsCensusSectionProviders;
    this.activitySettingsCensusSectionSettingsList = activitySettingsCensusSectionSettingsList;
    this.activitySettingsCensusSectionSortFilterFlipper = activitySettingsCensusSectionSortFilterFlipper;
    this.activitySettingsCensusSettingsBanner = activitySettingsCensusSettingsBanner;
    this.activitySettingsCensusSettingsContainer = activitySettingsCensusSettingsContainer;
    this.activitySettingsContactDoctorsOffice = activitySettingsContactDoctorsOffice;
    this.activitySettingsContactPMD = activitySettingsContactPMD;
    this.activitySettingsFindContacts = activitySettingsFindContacts;
    this.activitySettingsManageAppStorage = activitySettingsManageAppStorage;
    this.activitySettingsNonCensusSettings = activitySettingsNonCensusSettings;
    this.activitySettingsNotificationContent = activitySettingsNotificationContent;
    this.activitySettingsPatientFAQ = activitySettingsPatientFAQ;
    this.activitySettingsPmdBeta = activitySettingsPmdBeta;
    this.activitySettingsPrivacyPolicy = activitySettingsPrivacyPolicy;
    this.activitySettingsRemindersEmail = activitySettingsRemindersEmail;
    this.activitySettingsRemindersSMS = activitySettingsRemindersSMS;
    this.activitySettingsRemindersVoice = activitySettingsRemindersVoice;
    this.activitySettingsScrollView = activitySettingsScrollView;
    this.activitySettingsSearchClearButton = activitySettingsSearchClearButton;
    this.activitySettingsSearchContainer = activitySettingsSearchContainer;
    this.activitySettingsSearchEditText = activitySettingsSearchEditText;
    this.activitySettingsSecurity = activitySettingsSecurity;
    this.activitySettingsSignOut = activitySettingsSignOut;
    this.activitySettingsTelehealthPermissionsBanner = activitySettingsTelehealthPermissionsBanner;
    this.activitySettingsTermsOfUse = activitySettingsTermsOfUse;
    this.activitySettingsTextTones = activitySettingsTextTones;
    this.activitySettingsToolbar = activitySettingsToolbar;
    this.activitySettingsVersionNumber = activitySettingsVersionNumber;
  }

  /**
   * Returns the stored CoordinatorLayout, a narrower type than the View that the ViewBinding
   * interface asks for, so callers get the concrete type without a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching. With no parent, the layout attributes on the
   * outer element are not turned into layout params, and the caller must add the root to a
   * hierarchy itself.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false so that the call returns the layout's own root rather
   * than the parent; attaching, when asked for, happens afterwards. A true attachToParent needs a
   * non-null parent, because a null parent there throws a NullPointerException at addView.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while not attaching still lets the inflater build layout params suited to
    // that parent from the root's layout attributes, even if the view is never attached here.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // Adding the whole root puts it last among the parent's children, with the layout params
      // made during inflation.
      parent.addView(root);
    }
    // bind runs only after any attaching, so if a required view is missing, the exception is
    // thrown while the root is already inside the parent.
    return bind(root);
  }

  /**
   * Accepts a root of this layout that is already inflated, for example one inflated elsewhere,
   * and inflates nothing itself. The root must be a CoordinatorLayout and contain every id checked
   * below, each as its declared view type. Otherwise a ClassCastException or a
   * NullPointerException comes out of this method, and no binding is returned.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block turns each failed lookup into a jump past the return to the code after the
    // block. id is assigned before each lookup, so after a jump it still holds the id that was not
    // found.
    missingId: {
      // Views nested at any depth below the root are found, not only direct children, so moving a
      // view into another container in the layout does not break this lookup.
      id = R.id.activity_settings_advancedSearchContainer;
      // findChildViewById returns null when no view with this id exists below rootView. Its
      // generic return type is taken from the variable, so a view of an unrelated class fails
      // right here with a ClassCastException instead of returning null.
      LinearLayout activitySettingsAdvancedSearchContainer = ViewBindings.findChildViewById(rootView, id);
      // Checks run in this fixed order, and the first failure ends the search. If both the first
      // and the last id were absent, only the first would be reported, and the later views would
      // never be looked up.
      if (activitySettingsAdvancedSearchContainer == null) {
        break missingId;
      }

      id = R.id.activity_settings_advancedSearchSwitch;
      SwitchCompat activitySettingsAdvancedSearchSwitch = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsAdvancedSearchSwitch == null) {
        break missingId;
      }

      id = R.id.activity_settings_AppSettingsBanner;
      TextView activitySettingsAppSettingsBanner = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsAppSettingsBanner == null) {
        break missingId;
      }

      id = R.id.activity_settings_AppSettingsContainer;
      LinearLayout activitySettingsAppSettingsContainer = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsAppSettingsContainer == null) {
        break missingId;
      }

      id = R.id.activity_settings_AppSettingsContentContainer;
      LinearLayout activitySettingsAppSettingsContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsAppSettingsContentContainer == null) {
        break missingId;
      }

      id = R.id.activity_settings_AppSettingsEmptySpace;
      Space activitySettingsAppSettingsEmptySpace = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsAppSettingsEmptySpace == null) {
        break missingId;
      }

      // Only the flipper is bound; its children carry no field here and are reached through the
      // flipper by index.
      id = R.id.activity_settings_AppSettingsViewFlipper;
      ViewFlipper activitySettingsAppSettingsViewFlipper = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsAppSettingsViewFlipper == null) {
        break missingId;
      }

      id = R.id.activity_settings_awayContainer;
      LinearLayout activitySettingsAwayContainer = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsAwayContainer == null) {
        break missingId;
      }

      id = R.id.activity_settings_awayMessage;
      AppCompatEditText activitySettingsAwayMessage = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsAwayMessage == null) {
        break missingId;
      }

      id = R.id.activity_settings_awaySwitch;
      SwitchCompat activitySettingsAwaySwitch = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsAwaySwitch == null) {
        break missingId;
      }

      id = R.id.activity_settings_biometrics;
      SwitchCompat activitySettingsBiometrics = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsBiometrics == null) {
        break missingId;
      }

      // The cell and its container have separate ids and both are required. Removing the container
      // from the layout while keeping the cell would still make bind throw.
      id = R.id.activity_settings_bluetoothpermission;
      SettingsCell activitySettingsBluetoothpermission = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsBluetoothpermission == null) {
        break missingId;
      }

      id = R.id.activity_settings_bluetoothpermission_container;
      LinearLayout activitySettingsBluetoothpermissionContainer = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsBluetoothpermissionContainer == null) {
        break missingId;
      }

      id = R.id.activity_settings_calling;
      SwitchCompat activitySettingsCalling = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsCalling == null) {
        break missingId;
      }

      id = R.id.activity_settings_census_section_census;
      SettingsCell activitySettingsCensusSectionCensus = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsCensusSectionCensus == null) {
        break missingId;
      }

      // A view set to GONE or INVISIBLE at runtime is still found by id, so hiding a card is fine,
      // but deleting it from the layout makes every later bind fail.
      id = R.id.activity_settings_census_section_censusCard;
      CardView activitySettingsCensusSectionCensusCard = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsCensusSectionCensusCard == null) {
        break missingId;
      }

      id = R.id.activity_settings_census_section_censusSort;
      SettingsCell activitySettingsCensusSectionCensusSort = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsCensusSectionCensusSort == null) {
        break missingId;
      }

      id = R.id.activity_settings_census_section_clearAllFilters;
      TextView activitySettingsCensusSectionClearAllFilters = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsCensusSectionClearAllFilters == null) {
        break missingId;
      }

      id = R.id.activity_settings_census_section_customFields;
      LinearLayout activitySettingsCensusSectionCustomFields = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsCensusSectionCustomFields == null) {
        break missingId;
      }

      id = R.id.activity_settings_census_section_customFieldsCard;
      CardView activitySettingsCensusSectionCustomFieldsCard = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsCensusSectionCustomFieldsCard == null) {
        break missingId;
      }

      id = R.id.activity_settings_census_section_locations;
      SettingsCell activitySettingsCensusSectionLocations = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsCensusSectionLocations == null) {
        break missingId;
      }

      // Declared as a CardView although its name speaks of a container; the check is against the
      // declared class, not the name.
      id = R.id.activity_settings_census_section_pickerContainer;
      CardView activitySettingsCensusSectionPickerContainer = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsCensusSectionPickerContainer == null) {
        break missingId;
      }

      id = R.id.activity_settings_census_section_pickerList;
      LinearLayout activitySettingsCensusSectionPickerList = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsCensusSectionPickerList == null) {
        break missingId;
      }

      id = R.id.activity_settings_census_section_providers;
      SettingsCell activitySettingsCensusSectionProviders = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsCensusSectionProviders == null) {
        break missingId;
      }

      id = R.id.activity_settings_census_section_settingsList;
      LinearLayout activitySettingsCensusSectionSettingsList = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsCensusSectionSettingsList == null) {
        break missingId;
      }

      id = R.id.activity_settings_census_section_sortFilterFlipper;
      ViewFlipper activitySettingsCensusSectionSortFilterFlipper = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsCensusSectionSortFilterFlipper == null) {
        break missingId;
      }

      id = R.id.activity_settings_CensusSettingsBanner;
      TextView activitySettingsCensusSettingsBanner = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsCensusSettingsBanner == null) {
        break missingId;
      }

      id = R.id.activity_settings_censusSettingsContainer;
      LinearLayout activitySettingsCensusSettingsContainer = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsCensusSettingsContainer == null) {
        break missingId;
      }

      id = R.id.activity_settings_contactDoctorsOffice;
      TextView activitySettingsContactDoctorsOffice = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsContactDoctorsOffice == null) {
        break missingId;
      }

      id = R.id.activity_settings_contactPMD;
      TextView activitySettingsContactPMD = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsContactPMD == null) {
        break missingId;
      }

      id = R.id.activity_settings_findContacts;
      LinearLayout activitySettingsFindContacts = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsFindContacts == null) {
        break missingId;
      }

      id = R.id.activity_settings_manageAppStorage;
      SettingsCell activitySettingsManageAppStorage = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsManageAppStorage == null) {
        break missingId;
      }

      id = R.id.activity_settings_nonCensusSettings;
      LinearLayout activitySettingsNonCensusSettings = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsNonCensusSettings == null) {
        break missingId;
      }

      id = R.id.activity_settings_notificationContent;
      SwitchCompat activitySettingsNotificationContent = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsNotificationContent == null) {
        break missingId;
      }

      id = R.id.activity_settings_patientFAQ;
      LinearLayout activitySettingsPatientFAQ = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsPatientFAQ == null) {
        break missingId;
      }

      id = R.id.activity_settings_pmdBeta;
      TextView activitySettingsPmdBeta = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsPmdBeta == null) {
        break missingId;
      }

      id = R.id.activity_settings_privacyPolicy;
      TextView activitySettingsPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.activity_settings_remindersEmail;
      SettingsCell activitySettingsRemindersEmail = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsRemindersEmail == null) {
        break missingId;
      }

      id = R.id.activity_settings_remindersSMS;
      SettingsCell activitySettingsRemindersSMS = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsRemindersSMS == null) {
        break missingId;
      }

      id = R.id.activity_settings_remindersVoice;
      SettingsCell activitySettingsRemindersVoice = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsRemindersVoice == null) {
        break missingId;
      }

      // Views inside this scroll view are still found by the lookups, because the search descends
      // through nested containers.
      id = R.id.activity_settings_scrollView;
      ScrollView activitySettingsScrollView = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsScrollView == null) {
        break missingId;
      }

      id = R.id.activity_settings_searchClearButton;
      ImageButton activitySettingsSearchClearButton = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsSearchClearButton == null) {
        break missingId;
      }

      id = R.id.activity_settings_searchContainer;
      LinearLayout activitySettingsSearchContainer = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsSearchContainer == null) {
        break missingId;
      }

      // A plain EditText here; if the layout used an AppCompatEditText for this id the lookup
      // would still pass, since the subclass is assignable to EditText.
      id = R.id.activity_settings_searchEditText;
      EditText activitySettingsSearchEditText = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsSearchEditText == null) {
        break missingId;
      }

      id = R.id.activity_settings_security;
      LinearLayout activitySettingsSecurity = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsSecurity == null) {
        break missingId;
      }

      id = R.id.activity_settings_signOut;
      TextView activitySettingsSignOut = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsSignOut == null) {
        break missingId;
      }

      // If the layout put a plain View or another class under this id, this assignment would throw
      // a ClassCastException, not the NullPointerException used for missing ids.
      id = R.id.activity_settings_telehealthPermissionsBanner;
      TelehealthPermissionsBannerView activitySettingsTelehealthPermissionsBanner = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsTelehealthPermissionsBanner == null) {
        break missingId;
      }

      id = R.id.activity_settings_termsOfUse;
      TextView activitySettingsTermsOfUse = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsTermsOfUse == null) {
        break missingId;
      }

      id = R.id.activity_settings_textTones;
      SettingsCell activitySettingsTextTones = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsTextTones == null) {
        break missingId;
      }

      // Same rule as the other custom types: present and of the declared class, or bind stops
      // here.
      id = R.id.activity_settings_toolbar;
      SimpleToolbar activitySettingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsToolbar == null) {
        break missingId;
      }

      // The last check. Getting past it means every required view was found with a compatible
      // type.
      id = R.id.activity_settings_versionNumber;
      TextView activitySettingsVersionNumber = ViewBindings.findChildViewById(rootView, id);
      if (activitySettingsVersionNumber == null) {
        break missingId;
      }

      // The root is cast only here, so a root that is not a CoordinatorLayout passes all the
      // lookups and fails only at this point with a ClassCastException. The arguments follow the
      // constructor's parameter order.
      return new ActivitySettingsBinding((CoordinatorLayout) rootView,
          activitySettingsAdvancedSearchContainer, activitySettingsAdvancedSearchSwitch,
          activitySettingsAppSettingsBanner, activitySettingsAppSettingsContainer,
          activitySettingsAppSettingsContentContainer, activitySettingsAppSettingsEmptySpace,
          activitySettingsAppSettingsViewFlipper, activitySettingsAwayContainer,
          activitySettingsAwayMessage, activitySettingsAwaySwitch, activitySettingsBiometrics,
          activitySettingsBluetoothpermission, activitySettingsBluetoothpermissionContainer,
          activitySettingsCalling, activitySettingsCensusSectionCensus,
          activitySettingsCensusSectionCensusCard, activitySettingsCensusSectionCensusSort,
          activitySettingsCensusSectionClearAllFilters, activitySettingsCensusSectionCustomFields,
          activitySettingsCensusSectionCustomFieldsCard, activitySettingsCensusSectionLocations,
          activitySettingsCensusSectionPickerContainer, activitySettingsCensusSectionPickerList,
          activitySettingsCensusSectionProviders, activitySettingsCensusSectionSettingsList,
          activitySettingsCensusSectionSortFilterFlipper, activitySettingsCensusSettingsBanner,
          activitySettingsCensusSettingsContainer, activitySettingsContactDoctorsOffice,
          activitySettingsContactPMD, activitySettingsFindContacts,
          activitySettingsManageAppStorage, activitySettingsNonCensusSettings,
          activitySettingsNotificationContent, activitySettingsPatientFAQ, activitySettingsPmdBeta,
          activitySettingsPrivacyPolicy, activitySettingsRemindersEmail,
          activitySettingsRemindersSMS, activitySettingsRemindersVoice,
          activitySettingsScrollView, activitySettingsSearchClearButton,
          activitySettingsSearchContainer, activitySettingsSearchEditText,
          activitySettingsSecurity, activitySettingsSignOut,
          activitySettingsTelehealthPermissionsBanner, activitySettingsTermsOfUse,
          activitySettingsTextTones, activitySettingsToolbar, activitySettingsVersionNumber);
    }
    // Turns the numeric ID of the first missing view into its full resource name. For example, a
    // missing toolbar yields "com.fenrolio.android:id/activity_settings_toolbar". Because every id
    // comes from R, the name lookup resolves for this app's resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, when the given root does not contain one of the required ids.
    // A NullPointerException is unchecked, so callers need no try block, and the message ends with
    // the resource name taken from the line above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
