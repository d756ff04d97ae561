/*
 * Holds direct references to the views of the main screen layout so callers can reach each one
 * without repeated lookups. A binding comes from inflate, which inflates R.layout.activity_main
 * and passes the root to bind, or from bind alone on a root that is already inflated. bind checks
 * every required child in a fixed order and builds the nested ActivityMainTabsBinding for the tabs
 * view. Only then does it call the private constructor, so every public field of a returned
 * binding is non-null. The root must be a DrawerLayout, and that one object serves as both
 * getRoot() and activityMainDrawer.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.fenrolio.android.R;
import com.fenrolio.android.ui.PmdNavBar;

/**
 * Fixed after construction: all fields are final and set once by the private constructor, and only
 * bind reaches that constructor.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Same DrawerLayout instance as activityMainDrawer; kept private and exposed through getRoot().
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LinearLayout activityMainAwayBanner;

  @NonNull
  public final AppCompatTextView activityMainAwayText;

  @NonNull
  public final CoordinatorLayout activityMainBottomBanners;

  @NonNull
  public final FrameLayout activityMainContent;

  @NonNull
  public final View activityMainContentShade;

  @NonNull
  public final View activityMainContentShadeRevealBottomBanners;

  /**
   * Not looked up by id. bind assigns the root itself here, because findChildViewById searches
   * only the root's descendants and would never return the root.
   */
  @NonNull
  public final DrawerLayout activityMainDrawer;

  @NonNull
  public final ExtendedFloatingActionButton activityMainFab;

  @NonNull
  public final TextView activityMainFabBalloon;

  @NonNull
  public final FrameLayout activityMainFabContainer;

  @NonNull
  public final FrameLayout activityMainLeftDrawer;

  @NonNull
  public final LinearLayout activityMainMessagesSearchbar;

  @NonNull
  public final ImageButton activityMainMessagesSearchbarClear;

  @NonNull
  public final EditText activityMainMessagesSearchbarText;

  @NonNull
  public final PmdNavBar activityMainNavBar;

  @NonNull
  public final FrameLayout activityMainNavBarContainer;

  @NonNull
  public final View activityMainNavBarShade;

  /**
   * Refers to the stub as found at bind time. Inflating a ViewStub replaces it in its parent, so
   * afterwards this field does not point to the inflated view.
   */
  @NonNull
  public final ViewStub activityMainNavBarTutorialStub;

  @NonNull
  public final LinearLayout activityMainSearchbar;

  @NonNull
  public final ImageView activityMainSearchbarBack;

  @NonNull
  public final ImageButton activityMainSearchbarClear;

  @NonNull
  public final EditText activityMainSearchbarText;

  /**
   * A nested binding rather than a view. Its getRoot() is the LinearLayout found under
   * R.id.activity_main_tabs, and its own fields reach the tab children.
   */
  @NonNull
  public final ActivityMainTabsBinding activityMainTabs;

  @NonNull
  public final LinearLayout activityMainTabsAndMessagesSearchContainer;

  @NonNull
  public final TextView activityMainTitle;

  @NonNull
  public final ConstraintLayout activityMainToolbar;

  @NonNull
  public final MaterialButton activityMainToolbarLeftAction;

  @NonNull
  public final ImageView activityMainToolbarLogo;

  @NonNull
  public final MaterialButton activityMainToolbarRightAction;

  @NonNull
  public final ImageButton activityMainToolbarRightActionImage;

  @NonNull
  public final View activityMainToolbarShade;

  @NonNull
  public final LinearLayout activityMainUnderToolbarBanners;

  @NonNull
  public final View activityMainUnderToolbarShade;

  @NonNull
  public final TextView activityMainUpgradeWarning;

  private ActivityMainBinding(@NonNull DrawerLayout rootView,
      @NonNull LinearLayout activityMainAwayBanner, @NonNull AppCompatTextView activityMainAwayText,
      @NonNull CoordinatorLayout activityMainBottomBanners,
      @NonNull FrameLayout activityMainContent, @NonNull View activityMainContentShade,
      @NonNull View activityMainContentShadeRevealBottomBanners,
      @NonNull DrawerLayout activityMainDrawer,
      @NonNull ExtendedFloatingActionButton activityMainFab, @NonNull TextView activityMainFabBalloon,
      @NonNull FrameLayout activityMainFabContainer, @NonNull FrameLayout activityMainLeftDrawer,
      @NonNull LinearLayout activityMainMessagesSearchbar,
      @NonNull ImageButton activityMainMessagesSearchbarClear,
      @NonNull EditText activityMainMessagesSearchbarText, @NonNull PmdNavBar activityMainNavBar,
      @NonNull FrameLayout activityMainNavBarContainer, @NonNull View activityMainNavBarShade,
      @NonNull ViewStub activityMainNavBarTutorialStub, @NonNull LinearLayout activityMainSearchbar,
      @NonNull ImageView activityMainSearchbarBack, @NonNull ImageButton activityMainSearchbarClear,
      @NonNull EditText activityMainSearchbarText, @NonNull ActivityMainTabsBinding activityMainTabs,
      @NonNull LinearLayout activityMainTabsAndMessagesSearchContainer,
      @NonNull TextView activityMainTitle, @NonNull ConstraintLayout activityMainToolbar,
      @NonNull MaterialButton activityMainToolbarLeftAction,
      @NonNull ImageView activityMainToolbarLogo,
      @NonNull MaterialButton activityMainToolbarRightAction,
      @NonNull ImageButton activityMainToolbarRightActionImage,
      @NonNull View activityMainToolbarShade, @NonNull LinearLayout activityMainUnderToolbarBanners,
      @NonNull View activityMainUnderToolbarShade, @NonNull TextView activityMainUpgradeWarning) {
    this.rootView = rootView;
    this.activityMainAwayBanner = activityMainAwayBanner;
    this.activityMainAwayText = activityMainAwayText;
    this.activityMainBottomBanners = activityMainBottomBanners;
    this.activityMainContent = activityMainContent;
    this.activityMainContentShade = activityMainContentShade;
    this.activityMainContentShadeRevealBottomBanners = activityMainContentShadeRevealBottomBanners;
    this.activityMainDrawer = activityMainDrawer;
    this.activityMainFab = activityMainFab;
    this.activityMainFabBalloon = activityMainFabBalloon;
    this.activityMainFabContainer = activityMainFabContainer;
    this.activityMainLeftDrawer = activityMainLeftDrawer;
    this.activityMainMessagesSearchbar = activityMainMessagesSearchbar;
    this.activityMainMessagesSearchbarClear = activityMainMessagesSearchbarClear;
    this.activityMainMessagesSearchbarText = activityMainMessagesSearchbarText;
    this.activityMainNavBar = activityMainNavBar;
    this.activityMainNavBarContainer = activityMainNavBarContainer;
    this.activityMainNavBarShade = activityMainNavBarShade;
    this.activityMainNavBarTutorialStub = activityMainNavBarTutorialStub;
    this.activityMainSearchbar = activityMainSearchbar;
    this.activityMainSearchbarBack = activityMainSearchbarBack;
    this.activityMainSearchbarClear = activityMainSearchbarClear;
    this.activityMainSearchbarText = activityMainSearchbarText;
    this.activityMainTabs = activityMainTabs;
    this.activityMainTabsAndMessagesSearchContainer = activityMainTabsAndMessagesSearchContainer;
    this.activityMainTitle = activityMainTitle;
    this.activityMainToolbar = activityMainToolbar;
    this.activityMainToolbarLeftAction = activityMainToolbarLeftAction;
    this.activityMainToolbarLogo = activityMainToolbarLogo;
    this.activityMainToolbarRightAction = activityMainToolbarRightAction;
    this.activityMainToolbarRightActionImage = activityMainToolbarRightActionImage;
    this.activityMainToolbarShade = activityMainToolbarShade;
    this.activityMainUnderToolbarBanners = activityMainUnderToolbarBanners;
    this.activityMainUnderToolbarShade = activityMainUnderToolbarShade;
    this.activityMainUpgradeWarning = activityMainUpgradeWarning;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    // Returns the same object that bind received, which bind required to be a DrawerLayout.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout params from the XML are not resolved against
    // any container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when asked to attach, so the parent is used only to
    // build the root's layout params. Attaching happens below through addView. Passing true with a
    // null parent fails there with a NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Attaching happens before bind, so if bind then throws for a missing view, the root stays
      // added to parent.
      parent.addView(root);
    }
    // Both inflate overloads end here, so inflated and externally supplied roots pass the same
    // checks.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // The labelled block lets any failed lookup jump straight past the constructor call, with id
    // still holding the resource id that failed. Example: if activity_main_fab is absent, the
    // break at the fab check leaves id equal to R.id.activity_main_fab, and the views found before
    // it are discarded.
    missingId: {
      id = R.id.activity_main_awayBanner;
      // findChildViewById returns the first match among rootView's descendants, cast to the
      // declared type. A view with this id but a different class fails with ClassCastException at
      // this assignment, not with the missing-view error.
      LinearLayout activityMainAwayBanner = ViewBindings.findChildViewById(rootView, id);
      // Null means no descendant carries this id. The order of these checks decides which id is
      // reported when several views are missing.
      if (activityMainAwayBanner == null) {
        break missingId;
      }

      id = R.id.activity_main_awayText;
      AppCompatTextView activityMainAwayText = ViewBindings.findChildViewById(rootView, id);
      if (activityMainAwayText == null) {
        break missingId;
      }

      id = R.id.activity_main_bottomBanners;
      CoordinatorLayout activityMainBottomBanners = ViewBindings.findChildViewById(rootView, id);
      if (activityMainBottomBanners == null) {
        break missingId;
      }

      id = R.id.activity_main_content;
      FrameLayout activityMainContent = ViewBindings.findChildViewById(rootView, id);
      if (activityMainContent == null) {
        break missingId;
      }

      id = R.id.activity_main_contentShade;
      View activityMainContentShade = ViewBindings.findChildViewById(rootView, id);
      if (activityMainContentShade == null) {
        break missingId;
      }

      id = R.id.activity_main_contentShadeRevealBottomBanners;
      View activityMainContentShadeRevealBottomBanners = ViewBindings.findChildViewById(rootView, id);
      if (activityMainContentShadeRevealBottomBanners == null) {
        break missingId;
      }

      // The root doubles as the drawer. A root that is not a DrawerLayout throws
      // ClassCastException at this cast instead of the missing-view error, and only after the six
      // lookups above have passed.
      DrawerLayout activityMainDrawer = (DrawerLayout) rootView;

      id = R.id.activity_main_fab;
      ExtendedFloatingActionButton activityMainFab = ViewBindings.findChildViewById(rootView, id);
      if (activityMainFab == null) {
        break missingId;
      }

      id = R.id.activity_main_fabBalloon;
      TextView activityMainFabBalloon = ViewBindings.findChildViewById(rootView, id);
      if (activityMainFabBalloon == null) {
        break missingId;
      }

      id = R.id.activity_main_fabContainer;
      FrameLayout activityMainFabContainer = ViewBindings.findChildViewById(rootView, id);
      if (activityMainFabContainer == null) {
        break missingId;
      }

      id = R.id.activity_main_leftDrawer;
      FrameLayout activityMainLeftDrawer = ViewBindings.findChildViewById(rootView, id);
      if (activityMainLeftDrawer == null) {
        break missingId;
      }

      id = R.id.activity_main_messages_searchbar;
      LinearLayout activityMainMessagesSearchbar = ViewBindings.findChildViewById(rootView, id);
      if (activityMainMessagesSearchbar == null) {
        break missingId;
      }

      id = R.id.activity_main_messages_searchbar_clear;
      ImageButton activityMainMessagesSearchbarClear = ViewBindings.findChildViewById(rootView, id);
      if (activityMainMessagesSearchbarClear == null) {
        break missingId;
      }

      id = R.id.activity_main_messages_searchbar_text;
      EditText activityMainMessagesSearchbarText = ViewBindings.findChildViewById(rootView, id);
      if (activityMainMessagesSearchbarText == null) {
        break missingId;
      }

      id = R.id.activity_main_navBar;
      PmdNavBar activityMainNavBar = ViewBindings.findChildViewById(rootView, id);
      if (activityMainNavBar == null) {
        break missingId;
      }

      id = R.id.activity_main_navBarContainer;
      FrameLayout activityMainNavBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (activityMainNavBarContainer == null) {
        break missingId;
      }

      id = R.id.activity_main_navBarShade;
      View activityMainNavBarShade = ViewBindings.findChildViewById(rootView, id);
      if (activityMainNavBarShade == null) {
        break missingId;
      }

      id = R.id.activity_main_navBarTutorialStub;
      ViewStub activityMainNavBarTutorialStub = ViewBindings.findChildViewById(rootView, id);
      if (activityMainNavBarTutorialStub == null) {
        break missingId;
      }

      id = R.id.activity_main_searchbar;
      LinearLayout activityMainSearchbar = ViewBindings.findChildViewById(rootView, id);
      if (activityMainSearchbar == null) {
        break missingId;
      }

      id = R.id.activity_main_searchbar_back;
      ImageView activityMainSearchbarBack = ViewBindings.findChildViewById(rootView, id);
      if (activityMainSearchbarBack == null) {
        break missingId;
      }

      id = R.id.activity_main_searchbar_clear;
      ImageButton activityMainSearchbarClear = ViewBindings.findChildViewById(rootView, id);
      if (activityMainSearchbarClear == null) {
        break missingId;
      }

      id = R.id.activity_main_searchbar_text;
      EditText activityMainSearchbarText = ViewBindings.findChildViewById(rootView, id);
      if (activityMainSearchbarText == null) {
        break missingId;
      }

      id = R.id.activity_main_tabs;
      // Looked up as a plain View because the included layout gets its own binding. The cast to
      // that binding's root type happens inside ActivityMainTabsBinding.bind.
      View activityMainTabs = ViewBindings.findChildViewById(rootView, id);
      if (activityMainTabs == null) {
        break missingId;
      }
      // Binds the included tabs view with its own checks. If one of its three children is missing,
      // that bind throws its own NullPointerException naming the tab view, and the lookups after
      // this line never run.
      ActivityMainTabsBinding binding_activityMainTabs = ActivityMainTabsBinding.bind(activityMainTabs);

      id = R.id.activity_main_tabs_and_messages_search_container;
      LinearLayout activityMainTabsAndMessagesSearchContainer = ViewBindings.findChildViewById(rootView, id);
      if (activityMainTabsAndMessagesSearchContainer == null) {
        break missingId;
      }

      id = R.id.activity_main_title;
      TextView activityMainTitle = ViewBindings.findChildViewById(rootView, id);
      if (activityMainTitle == null) {
        break missingId;
      }

      id = R.id.activity_main_toolbar;
      ConstraintLayout activityMainToolbar = ViewBindings.findChildViewById(rootView, id);
      if (activityMainToolbar == null) {
        break missingId;
      }

      id = R.id.activity_main_toolbar_leftAction;
      MaterialButton activityMainToolbarLeftAction = ViewBindings.findChildViewById(rootView, id);
      if (activityMainToolbarLeftAction == null) {
        break missingId;
      }

      id = R.id.activity_main_toolbar_logo;
      ImageView activityMainToolbarLogo = ViewBindings.findChildViewById(rootView, id);
      if (activityMainToolbarLogo == null) {
        break missingId;
      }

      id = R.id.activity_main_toolbar_rightAction;
      MaterialButton activityMainToolbarRightAction = ViewBindings.findChildViewById(rootView, id);
      if (activityMainToolbarRightAction == null) {
        break missingId;
      }

      id = R.id.activity_main_toolbar_rightActionImage;
      ImageButton activityMainToolbarRightActionImage = ViewBindings.findChildViewById(rootView, id);
      if (activityMainToolbarRightActionImage == null) {
        break missingId;
      }

      id = R.id.activity_main_toolbarShade;
      View activityMainToolbarShade = ViewBindings.findChildViewById(rootView, id);
      if (activityMainToolbarShade == null) {
        break missingId;
      }

      id = R.id.activity_main_underToolbarBanners;
      LinearLayout activityMainUnderToolbarBanners = ViewBindings.findChildViewById(rootView, id);
      if (activityMainUnderToolbarBanners == null) {
        break missingId;
      }

      id = R.id.activity_main_underToolbarShade;
      View activityMainUnderToolbarShade = ViewBindings.findChildViewById(rootView, id);
      if (activityMainUnderToolbarShade == null) {
        break missingId;
      }

      id = R.id.activity_main_upgradeWarning;
      TextView activityMainUpgradeWarning = ViewBindings.findChildViewById(rootView, id);
      if (activityMainUpgradeWarning == null) {
        break missingId;
      }

      // Reached only when every lookup above succeeded. The root is passed twice, once as the
      // private root and once as activityMainDrawer, so both fields refer to one object.
      return new ActivityMainBinding((DrawerLayout) rootView, activityMainAwayBanner,
          activityMainAwayText, activityMainBottomBanners, activityMainContent,
          activityMainContentShade, activityMainContentShadeRevealBottomBanners,
          activityMainDrawer, activityMainFab, activityMainFabBalloon, activityMainFabContainer,
          activityMainLeftDrawer, activityMainMessagesSearchbar,
          activityMainMessagesSearchbarClear, activityMainMessagesSearchbarText, activityMainNavBar,
          activityMainNavBarContainer, activityMainNavBarShade, activityMainNavBarTutorialStub,
          activityMainSearchbar, activityMainSearchbarBack, activityMainSearchbarClear,
          activityMainSearchbarText, binding_activityMainTabs, activityMainTabsAndMessagesSearchContainer,
          activityMainTitle, activityMainToolbar, activityMainToolbarLeftAction,
          activityMainToolbarLogo, activityMainToolbarRightAction,
          activityMainToolbarRightActionImage, activityMainToolbarShade,
          activityMainUnderToolbarBanners, activityMainUnderToolbarShade,
          activityMainUpgradeWarning);
    }
    // getResourceName returns the full name in package:type/entry form, so the message ends in
    // something like id/activity_main_fab. If the id cannot be resolved, it throws
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers need no try block. A layout that lacks a required view
    // fails on the first bind rather than later on a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
