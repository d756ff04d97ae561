/*
 * Gives typed access to the four PmdNavBarButton children of the view_navbar layout, whose root is
 * a LinearLayout. Unlike the parent-only bindings, inflate creates a standalone root and attaches
 * it to a parent only on request. bind then resolves appointments, census, drafts and messages in
 * that order and casts the root.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;
import com.fenrolio.android.ui.PmdNavBarButton;

public final class ViewNavbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final PmdNavBarButton viewNavbarAppointments;

  @NonNull
  public final PmdNavBarButton viewNavbarCensus;

  @NonNull
  public final PmdNavBarButton viewNavbarDrafts;

  @NonNull
  public final PmdNavBarButton viewNavbarMessages;

  private ViewNavbarBinding(@NonNull LinearLayout rootView,
      @NonNull PmdNavBarButton viewNavbarAppointments, @NonNull PmdNavBarButton viewNavbarCensus,
      @NonNull PmdNavBarButton viewNavbarDrafts, @NonNull PmdNavBarButton viewNavbarMessages) {
    this.rootView = rootView;
    this.viewNavbarAppointments = viewNavbarAppointments;
    this.viewNavbarCensus = viewNavbarCensus;
    this.viewNavbarDrafts = viewNavbarDrafts;
    this.viewNavbarMessages = viewNavbarMessages;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewNavbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attachment, so the root's XML layout attributes have no parent from
    // which to build layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewNavbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given with attachToRoot false so its layout params can be applied to the root
    // without attaching it; attachment happens below only when requested.
    View root = inflater.inflate(R.layout.view_navbar, parent, false);
    if (attachToParent) {
      // parent is @Nullable, but asking to attach with a null parent throws NullPointerException
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewNavbarBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.view_navbar_appointments;
      PmdNavBarButton viewNavbarAppointments = ViewBindings.findChildViewById(rootView, id);
      if (viewNavbarAppointments == null) {
        break missingId;
      }

      id = R.id.view_navbar_census;
      PmdNavBarButton viewNavbarCensus = ViewBindings.findChildViewById(rootView, id);
      if (viewNavbarCensus == null) {
        break missingId;
      }

      id = R.id.view_navbar_drafts;
      PmdNavBarButton viewNavbarDrafts = ViewBindings.findChildViewById(rootView, id);
      if (viewNavbarDrafts == null) {
        break missingId;
      }

      id = R.id.view_navbar_messages;
      PmdNavBarButton viewNavbarMessages = ViewBindings.findChildViewById(rootView, id);
      if (viewNavbarMessages == null) {
        break missingId;
      }

      // The cast runs only after all four lookups succeed. Binding a view whose root is not a
      // LinearLayout therefore fails with ClassCastException, not the missing-id error.
      return new ViewNavbarBinding((LinearLayout) rootView, viewNavbarAppointments, viewNavbarCensus,
          viewNavbarDrafts, viewNavbarMessages);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
