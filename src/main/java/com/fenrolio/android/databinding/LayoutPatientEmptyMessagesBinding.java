/*
 * Binds the layout_patient_empty_messages layout, whose only required child is a
 * ScrollingCloudsView found by id. The root is held as a plain View, so bind accepts a root of any
 * type without a cast. bind fails only if the child is absent, and then throws a
 * NullPointerException naming the missing id.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;
import com.fenrolio.android.ui.ScrollingCloudsView;

public final class LayoutPatientEmptyMessagesBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ScrollingCloudsView conversationsScrollingClouds;

  private LayoutPatientEmptyMessagesBinding(@NonNull View rootView,
      @NonNull ScrollingCloudsView conversationsScrollingClouds) {
    this.rootView = rootView;
    this.conversationsScrollingClouds = conversationsScrollingClouds;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutPatientEmptyMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true needs a non-null parent, because the root is added with
   * parent.addView after inflation.
   */
  @NonNull
  public static LayoutPatientEmptyMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflated root, not the parent, as the view passed to bind.
    View root = inflater.inflate(R.layout.layout_patient_empty_messages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPatientEmptyMessagesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Only the root's descendants are searched, so a root that itself carries this id does not
      // satisfy the lookup.
      id = R.id.conversations_scrollingClouds;
      ScrollingCloudsView conversationsScrollingClouds = ViewBindings.findChildViewById(rootView, id);
      if (conversationsScrollingClouds == null) {
        break missingId;
      }

      // The root is stored unchanged, with no cast, because the field is typed as View.
      return new LayoutPatientEmptyMessagesBinding(rootView, conversationsScrollingClouds);
    }
    // Reached only through the break above, so id is always R.id.conversations_scrollingClouds
    // here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
