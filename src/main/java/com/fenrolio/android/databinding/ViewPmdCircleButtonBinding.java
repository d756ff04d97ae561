/*
 * Gives typed access to a FloatingActionButton and an AppCompatTextView from the
 * view_pmd_circle_button layout. The layout is inflated into a required parent and that parent is
 * bound as the root. bind checks the icon id before the text id and throws for the first one
 * absent.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenrolio.android.R;

public final class ViewPmdCircleButtonBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final FloatingActionButton viewPmdCircleButtonIcon;

  @NonNull
  public final AppCompatTextView viewPmdCircleButtonText;

  private ViewPmdCircleButtonBinding(@NonNull View rootView,
      @NonNull FloatingActionButton viewPmdCircleButtonIcon,
      @NonNull AppCompatTextView viewPmdCircleButtonText) {
    this.rootView = rootView;
    this.viewPmdCircleButtonIcon = viewPmdCircleButtonIcon;
    this.viewPmdCircleButtonText = viewPmdCircleButtonText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPmdCircleButtonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.view_pmd_circle_button, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewPmdCircleButtonBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.view_pmdCircleButton_icon;
      // Typed as FloatingActionButton, so the icon id must belong to that class or a subclass; any
      // other view type throws ClassCastException at this assignment.
      FloatingActionButton viewPmdCircleButtonIcon = ViewBindings.findChildViewById(rootView, id);
      if (viewPmdCircleButtonIcon == null) {
        break missingId;
      }

      id = R.id.view_pmdCircleButton_text;
      // Likewise, the text view must be an AppCompatTextView; a view with this id that is only a
      // plain TextView instance would fail the cast.
      AppCompatTextView viewPmdCircleButtonText = ViewBindings.findChildViewById(rootView, id);
      if (viewPmdCircleButtonText == null) {
        break missingId;
      }

      return new ViewPmdCircleButtonBinding(rootView, viewPmdCircleButtonIcon,
          viewPmdCircleButtonText);
    }
    // Only the first failing id is ever reported, because each break leaves the block at once.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
