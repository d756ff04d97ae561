/*
 * Binds a toolbar layout's left and right Material buttons, title text and up container to typed
 * fields. The layout is inflated directly into a caller-supplied parent, and that parent is then
 * passed to bind, so it serves as the root returned by getRoot. The bind method searches the four
 * children in a fixed order and stops at the first absent one. It throws a NullPointerException
 * naming that ID, so a half-filled binding is never built.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.R;

public final class ViewSimpleToolbarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialButton viewSimpleToolbarLeftButton;

  @NonNull
  public final MaterialButton viewSimpleToolbarRightButton;

  @NonNull
  public final TextView viewSimpleToolbarTitle;

  @NonNull
  public final FrameLayout viewSimpleToolbarUp;

  private ViewSimpleToolbarBinding(@NonNull View rootView,
      @NonNull MaterialButton viewSimpleToolbarLeftButton,
      @NonNull MaterialButton viewSimpleToolbarRightButton,
      @NonNull TextView viewSimpleToolbarTitle, @NonNull FrameLayout viewSimpleToolbarUp) {
    this.rootView = rootView;
    this.viewSimpleToolbarLeftButton = viewSimpleToolbarLeftButton;
    this.viewSimpleToolbarRightButton = viewSimpleToolbarRightButton;
    this.viewSimpleToolbarTitle = viewSimpleToolbarTitle;
    this.viewSimpleToolbarUp = viewSimpleToolbarUp;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSimpleToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent cannot be used as the root, so it is rejected up front with a message that
    // names the parameter.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Passing parent as the root attaches the toolbar's views to it immediately. Because of this,
    // the later lookups must search parent and not a separately returned view.
    inflater.inflate(R.layout.view_simple_toolbar, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewSimpleToolbarBinding bind(@NonNull View rootView) {
    // Breaking out of the block leaves id set to the first view that was not found.
    int id;
    // Lookups run in field order. For example, if both buttons are found but the title is not, id
    // holds the title's ID when the break leaves the block, and the up container is never
    // searched.
    missingId: {
      id = R.id.view_simpleToolbar_leftButton;
      MaterialButton viewSimpleToolbarLeftButton = ViewBindings.findChildViewById(rootView, id);
      if (viewSimpleToolbarLeftButton == null) {
        break missingId;
      }

      id = R.id.view_simpleToolbar_rightButton;
      MaterialButton viewSimpleToolbarRightButton = ViewBindings.findChildViewById(rootView, id);
      if (viewSimpleToolbarRightButton == null) {
        break missingId;
      }

      id = R.id.view_simpleToolbar_title;
      TextView viewSimpleToolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (viewSimpleToolbarTitle == null) {
        break missingId;
      }

      id = R.id.view_simpleToolbar_up;
      FrameLayout viewSimpleToolbarUp = ViewBindings.findChildViewById(rootView, id);
      if (viewSimpleToolbarUp == null) {
        break missingId;
      }

      // This line is reached only when all four lookups succeeded, so every public field is
      // non-null, as its annotation promises.
      return new ViewSimpleToolbarBinding(rootView, viewSimpleToolbarLeftButton,
          viewSimpleToolbarRightButton, viewSimpleToolbarTitle, viewSimpleToolbarUp);
    }
    // getResourceName converts the int ID into a readable name, which makes the exception point at
    // the exact view missing from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
