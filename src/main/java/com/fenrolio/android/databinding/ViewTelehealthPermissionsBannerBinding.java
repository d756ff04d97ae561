/*
 * Binds a permissions banner layout whose root is a LinearLayout and exposes its single text view.
 * Unlike bindings that merge into a parent, this one inflates the layout as a standalone view and
 * optionally adds it to a parent afterwards. The bind method casts the given view to LinearLayout
 * and fails with the missing view's resource name if the text child is absent.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ViewTelehealthPermissionsBannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView viewTelehealthPermissionsBannerText;

  private ViewTelehealthPermissionsBannerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView viewTelehealthPermissionsBannerText) {
    this.rootView = rootView;
    this.viewTelehealthPermissionsBannerText = viewTelehealthPermissionsBannerText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTelehealthPermissionsBannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means the XML root's layout parameters are not resolved against any
    // container, and the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTelehealthPermissionsBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The call always passes false, so the inflater returns the layout's own root rather than
    // parent. Attaching is left to addView below.
    View root = inflater.inflate(R.layout.view_telehealth_permissions_banner, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent at this point.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTelehealthPermissionsBannerBinding bind(@NonNull View rootView) {
    // Breaking out of the block leaves id set to the first view that was not found.
    int id;
    missingId: {
      id = R.id.view_telehealthPermissionsBanner_text;
      TextView viewTelehealthPermissionsBannerText = ViewBindings.findChildViewById(rootView, id);
      if (viewTelehealthPermissionsBannerText == null) {
        break missingId;
      }

      // The cast requires the view passed to bind to be a LinearLayout. Any other view type throws
      // ClassCastException here, after the text lookup has already succeeded.
      return new ViewTelehealthPermissionsBannerBinding((LinearLayout) rootView,
          viewTelehealthPermissionsBannerText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
