package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class FiltersBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout bottomControlBar;

  @NonNull
  public final Button filtersButtonDone;

  @NonNull
  public final LinearLayout filtersButtonDoneContainer;

  @NonNull
  public final Button filtersButtonLocations;

  @NonNull
  public final Button filtersButtonProviders;

  /**
   * This is the same object as rootView, since bind passes the cast root for both parameters.
   */
  @NonNull
  public final RelativeLayout filtersScreenRootView;

  @NonNull
  public final TextView filtersTitleDisplay;

  /**
   * This field is bound through the platform id android.R.id.list rather than an app id. That is
   * the id ListActivity and ListFragment look up for their list.
   */
  @NonNull
  public final ListView list;

  @NonNull
  public final LinearLayout topControlBar;

  private FiltersBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bottomControlBar, @NonNull Button filtersButtonDone,
      @NonNull LinearLayout filtersButtonDoneContainer, @NonNull Button filtersButtonLocations,
      @NonNull Button filtersButtonProviders, @NonNull RelativeLayout filtersScreenRootView,
      @NonNull TextView filtersTitleDisplay, @NonNull ListView list,
      @NonNull LinearLayout topControlBar) {
    this.rootView = rootView;
    this.bottomControlBar = bottomControlBar;
    this.filtersButtonDone = filtersButtonDone;
    this.filtersButtonDoneContainer = filtersButtonDoneContainer;
    this.filtersButtonLocations = filtersButtonLocations;
    this.filtersButtonProviders = filtersButtonProviders;
    this.filtersScreenRootView = filtersScreenRootView;
    this.filtersTitleDisplay = filtersTitleDisplay;
    this.list = list;
    this.topControlBar = topControlBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the root is neither attached nor given layout params from a container.
   */
  @NonNull
  public static FiltersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FiltersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here. The root is added below when attachToParent is
    // true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.filters, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FiltersBinding bind(@NonNull View rootView) {
    // Looks up each required child view; a missing one ends in an exception naming its id.
    int id;
    missingId: {
      id = R.id.bottom_control_bar;
      LinearLayout bottomControlBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlBar == null) {
        break missingId;
      }

      id = R.id.filters_button_done;
      Button filtersButtonDone = ViewBindings.findChildViewById(rootView, id);
      if (filtersButtonDone == null) {
        break missingId;
      }

      id = R.id.filters_button_done_container;
      LinearLayout filtersButtonDoneContainer = ViewBindings.findChildViewById(rootView, id);
      if (filtersButtonDoneContainer == null) {
        break missingId;
      }

      id = R.id.filters_button_locations;
      Button filtersButtonLocations = ViewBindings.findChildViewById(rootView, id);
      if (filtersButtonLocations == null) {
        break missingId;
      }

      id = R.id.filters_button_providers;
      Button filtersButtonProviders = ViewBindings.findChildViewById(rootView, id);
      if (filtersButtonProviders == null) {
        break missingId;
      }

      // This cast sits between the lookups. A root that is not a RelativeLayout therefore fails
      // with ClassCastException before the title, list and top bar are checked.
      RelativeLayout filtersScreenRootView = (RelativeLayout) rootView;

      id = R.id.filters_title_display;
      TextView filtersTitleDisplay = ViewBindings.findChildViewById(rootView, id);
      if (filtersTitleDisplay == null) {
        break missingId;
      }

      // Because this is a platform id, a missing list yields the name android:id/list in the
      // message rather than an app resource name.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.top_control_bar;
      LinearLayout topControlBar = ViewBindings.findChildViewById(rootView, id);
      if (topControlBar == null) {
        break missingId;
      }

      return new FiltersBinding((RelativeLayout) rootView, bottomControlBar, filtersButtonDone,
          filtersButtonDoneContainer, filtersButtonLocations, filtersButtonProviders,
          filtersScreenRootView, filtersTitleDisplay, list, topControlBar);
    }
    // id holds the id of the lookup that broke out. For example, if only the providers button is
    // absent, the first four lookups succeed, the message names filters_button_providers, and the
    // title, list and top bar are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
