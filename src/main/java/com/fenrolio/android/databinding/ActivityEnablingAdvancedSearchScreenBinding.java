/*
 * Wraps the enabling-advanced-search screen layout, giving typed access to its back-to-search
 * button, two LinearLayout sections and a progress bar. Either inflate overload builds the view
 * tree and hands it to bind, which resolves the four children in order and constructs the holder
 * only if all of them exist. The fields are final and set once, so a holder always refers to the
 * tree it was bound to; another tree needs its own call to bind.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

@SuppressWarnings("all")
public final class ActivityEnablingAdvancedSearchScreenBinding implements ViewBinding {
  /**
   * Private; callers get it through getRoot, which returns the concrete LinearLayout type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button enablingAdvancedSearchBackToSearch;

  @NonNull
  public final LinearLayout enablingAdvancedSearchDone;

  @NonNull
  public final LinearLayout enablingAdvancedSearchEnabling;

  @NonNull
  public final ProgressBar enablingAdvancedSearchProgressbar;

  private ActivityEnablingAdvancedSearchScreenBinding(@NonNull LinearLayout rootView,
      @NonNull Button enablingAdvancedSearchBackToSearch,
      @NonNull LinearLayout enablingAdvancedSearchDone,
      @NonNull LinearLayout enablingAdvancedSearchEnabling,
      @NonNull ProgressBar enablingAdvancedSearchProgressbar) {
    this.rootView = rootView;
    this.enablingAdvancedSearchBackToSearch = enablingAdvancedSearchBackToSearch;
    this.enablingAdvancedSearchDone = enablingAdvancedSearchDone;
    this.enablingAdvancedSearchEnabling = enablingAdvancedSearchEnabling;
    this.enablingAdvancedSearchProgressbar = enablingAdvancedSearchProgressbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEnablingAdvancedSearchScreenBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEnablingAdvancedSearchScreenBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the parent only contributes layout params; a caller
    // passing true must also pass a non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_enabling_advanced_search_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEnablingAdvancedSearchScreenBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so the error can name the missing one.
    int id;
    // Lookups run back-to-search, done, enabling, progressbar, and the first null breaks to the
    // throw with id on that view. So a tree lacking both done and progressbar reports only done.
    missingId: {
      id = R.id.enabling_advanced_search_back_to_search;
      Button enablingAdvancedSearchBackToSearch = ViewBindings.findChildViewById(rootView, id);
      if (enablingAdvancedSearchBackToSearch == null) {
        break missingId;
      }

      id = R.id.enabling_advanced_search_done;
      LinearLayout enablingAdvancedSearchDone = ViewBindings.findChildViewById(rootView, id);
      if (enablingAdvancedSearchDone == null) {
        break missingId;
      }

      id = R.id.enabling_advanced_search_enabling;
      LinearLayout enablingAdvancedSearchEnabling = ViewBindings.findChildViewById(rootView, id);
      if (enablingAdvancedSearchEnabling == null) {
        break missingId;
      }

      id = R.id.enabling_advanced_search_progressbar;
      ProgressBar enablingAdvancedSearchProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (enablingAdvancedSearchProgressbar == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; the LinearLayout cast relies on the layout's
      // root element being that type.
      return new ActivityEnablingAdvancedSearchScreenBinding((LinearLayout) rootView,
          enablingAdvancedSearchBackToSearch, enablingAdvancedSearchDone,
          enablingAdvancedSearchEnabling, enablingAdvancedSearchProgressbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
