/*
 * Gives typed access to the icon ImageView and text TextView of the view_navbar_button layout. The
 * layout is inflated into a required parent that is then bound as the root. bind resolves the icon
 * before the text and throws naming the first id not found.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ViewNavbarButtonBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView viewNavbarButtonIcon;

  @NonNull
  public final TextView viewNavbarButtonText;

  private ViewNavbarButtonBinding(@NonNull View rootView, @NonNull ImageView viewNavbarButtonIcon,
      @NonNull TextView viewNavbarButtonText) {
    this.rootView = rootView;
    this.viewNavbarButtonIcon = viewNavbarButtonIcon;
    this.viewNavbarButtonText = viewNavbarButtonText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewNavbarButtonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.view_navbar_button, parent);
    // getRoot will return this parent, so detaching getRoot detaches the parent with everything
    // else it holds, not just these two views.
    return bind(parent);
  }

  @NonNull
  public static ViewNavbarButtonBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.view_navbarButton_icon;
      ImageView viewNavbarButtonIcon = ViewBindings.findChildViewById(rootView, id);
      if (viewNavbarButtonIcon == null) {
        break missingId;
      }

      id = R.id.view_navbarButton_text;
      TextView viewNavbarButtonText = ViewBindings.findChildViewById(rootView, id);
      if (viewNavbarButtonText == null) {
        break missingId;
      }

      return new ViewNavbarButtonBinding(rootView, viewNavbarButtonIcon, viewNavbarButtonText);
    }
    // When the icon is absent, the text is never looked up, so the message names only the icon id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
