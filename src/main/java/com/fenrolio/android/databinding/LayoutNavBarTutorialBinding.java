/*
 * Gives typed access to the views of layout_nav_bar_tutorial, whose root must be a FrameLayout.
 * Both inflate methods inflate the layout and pass its root to bind. bind treats the root itself
 * as activityMainTutorialContainer and looks up seven children by id in a fixed order. If one is
 * missing, it throws a NullPointerException with the resource name of the first id it could not
 * find.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class LayoutNavBarTutorialBinding implements ViewBinding {
  /**
   * This is the same object as activityMainTutorialContainer. getRoot returns it typed as
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Set from the root rather than looked up, so it always equals getRoot().
   */
  @NonNull
  public final FrameLayout activityMainTutorialContainer;

  @NonNull
  public final LinearLayout navBarTutorialAppointments;

  @NonNull
  public final Button navBarTutorialAppointmentsNext;

  @NonNull
  public final LinearLayout navBarTutorialFilters;

  @NonNull
  public final Button navBarTutorialFiltersNext;

  @NonNull
  public final LinearLayout navBarTutorialSearch;

  @NonNull
  public final Button navBarTutorialSearchNext;

  @NonNull
  public final LinearLayout navBarTutorialWelcome;

  /**
   * Private, so instances come only from bind, after all seven lookups have succeeded.
   */
  private LayoutNavBarTutorialBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout activityMainTutorialContainer,
      @NonNull LinearLayout navBarTutorialAppointments,
      @NonNull Button navBarTutorialAppointmentsNext,
      @NonNull LinearLayout navBarTutorialFilters, @NonNull Button navBarTutorialFiltersNext,
      @NonNull LinearLayout navBarTutorialSearch, @NonNull Button navBarTutorialSearchNext,
      @NonNull LinearLayout navBarTutorialWelcome) {
    this.rootView = rootView;
    this.activityMainTutorialContainer = activityMainTutorialContainer;
    this.navBarTutorialAppointments = navBarTutorialAppointments;
    this.navBarTutorialAppointmentsNext = navBarTutorialAppointmentsNext;
    this.navBarTutorialFilters = navBarTutorialFilters;
    this.navBarTutorialFiltersNext = navBarTutorialFiltersNext;
    this.navBarTutorialSearch = navBarTutorialSearch;
    this.navBarTutorialSearchNext = navBarTutorialSearchNext;
    this.navBarTutorialWelcome = navBarTutorialWelcome;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutNavBarTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true needs a non-null parent, because the root is added through
   * parent.addView. A given parent also supplies the LayoutParams type for the root.
   */
  @NonNull
  public static LayoutNavBarTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflated root, not the parent, as the view handed to bind. The root
    // is then added by hand, before binding.
    View root = inflater.inflate(R.layout.layout_nav_bar_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNavBarTutorialBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast comes first in the block, so a root that is not a FrameLayout throws
      // ClassCastException before any child lookup runs.
      FrameLayout activityMainTutorialContainer = (FrameLayout) rootView;

      // The lookup order decides which id is reported when several are absent. For example, if
      // navBarTutorial_filters and navBarTutorial_welcome are both missing, the break happens at
      // filters and only that name appears in the message.
      id = R.id.navBarTutorial_appointments;
      LinearLayout navBarTutorialAppointments = ViewBindings.findChildViewById(rootView, id);
      if (navBarTutorialAppointments == null) {
        break missingId;
      }

      id = R.id.navBarTutorial_appointmentsNext;
      Button navBarTutorialAppointmentsNext = ViewBindings.findChildViewById(rootView, id);
      if (navBarTutorialAppointmentsNext == null) {
        break missingId;
      }

      id = R.id.navBarTutorial_filters;
      LinearLayout navBarTutorialFilters = ViewBindings.findChildViewById(rootView, id);
      if (navBarTutorialFilters == null) {
        break missingId;
      }

      id = R.id.navBarTutorial_filtersNext;
      Button navBarTutorialFiltersNext = ViewBindings.findChildViewById(rootView, id);
      if (navBarTutorialFiltersNext == null) {
        break missingId;
      }

      id = R.id.navBarTutorial_search;
      LinearLayout navBarTutorialSearch = ViewBindings.findChildViewById(rootView, id);
      if (navBarTutorialSearch == null) {
        break missingId;
      }

      id = R.id.navBarTutorial_searchNext;
      Button navBarTutorialSearchNext = ViewBindings.findChildViewById(rootView, id);
      if (navBarTutorialSearchNext == null) {
        break missingId;
      }

      id = R.id.navBarTutorial_welcome;
      LinearLayout navBarTutorialWelcome = ViewBindings.findChildViewById(rootView, id);
      if (navBarTutorialWelcome == null) {
        break missingId;
      }

      // Reached only after all seven lookups returned views. The root is cast again for the
      // private rootView field.
      return new LayoutNavBarTutorialBinding((FrameLayout) rootView, activityMainTutorialContainer,
          navBarTutorialAppointments, navBarTutorialAppointmentsNext, navBarTutorialFilters,
          navBarTutorialFiltersNext, navBarTutorialSearch, navBarTutorialSearchNext,
          navBarTutorialWelcome);
    }
    // id holds the last id tried, which is the one that came back null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
