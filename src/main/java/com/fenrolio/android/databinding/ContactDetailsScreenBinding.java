/*
 * Binds the contact details screen layout, a LinearLayout root holding two text views, four
 * LinearLayouts and a RelativeLayout control bar, each stored in a final field. inflate builds the
 * layout, optionally attaches it to a parent, and passes the root to bind. bind looks up the seven
 * children in order, stops at the first one absent, and otherwise calls the private constructor,
 * so a constructed binding has every field non-null. The top_control_bar id is bound here as a
 * RelativeLayout while ClinicalNoteBinding binds it as a LinearLayout, so each binding depends on
 * its own layout file.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ContactDetailsScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contactDetailsCallLayout;

  @NonNull
  public final TextView contactDetailsContactName;

  @NonNull
  public final LinearLayout contactDetailsIsProvider;

  @NonNull
  public final LinearLayout contactDetailsMessageLayout;

  @NonNull
  public final TextView contactDetailsPracticeNames;

  @NonNull
  public final LinearLayout contactDetailsVideoCallLayout;

  /**
   * Typed as RelativeLayout: bind's generic lookup returns whatever view carries this id, so a
   * different view type in the layout makes the assignment throw ClassCastException.
   */
  @NonNull
  public final RelativeLayout topControlBar;

  /**
   * Private; instances come only from bind after all seven views are found.
   */
  private ContactDetailsScreenBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contactDetailsCallLayout, @NonNull TextView contactDetailsContactName,
      @NonNull LinearLayout contactDetailsIsProvider,
      @NonNull LinearLayout contactDetailsMessageLayout,
      @NonNull TextView contactDetailsPracticeNames,
      @NonNull LinearLayout contactDetailsVideoCallLayout, @NonNull RelativeLayout topControlBar) {
    this.rootView = rootView;
    this.contactDetailsCallLayout = contactDetailsCallLayout;
    this.contactDetailsContactName = contactDetailsContactName;
    this.contactDetailsIsProvider = contactDetailsIsProvider;
    this.contactDetailsMessageLayout = contactDetailsMessageLayout;
    this.contactDetailsPracticeNames = contactDetailsPracticeNames;
    this.contactDetailsVideoCallLayout = contactDetailsVideoCallLayout;
    this.topControlBar = topControlBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactDetailsScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent, so the screen root is standalone and has no container layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactDetailsScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation, so bind receives the screen root; attaching is a separate
    // addView call that needs a non-null parent.
    View root = inflater.inflate(R.layout.contact_details_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactDetailsScreenBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // Each lookup first stores its id, so a break leaves the id of the first missing view; the
    // checks run in the order listed, ending with top_control_bar.
    missingId: {
      id = R.id.contact_details_call_layout;
      LinearLayout contactDetailsCallLayout = ViewBindings.findChildViewById(rootView, id);
      if (contactDetailsCallLayout == null) {
        break missingId;
      }

      id = R.id.contact_details_contact_name;
      TextView contactDetailsContactName = ViewBindings.findChildViewById(rootView, id);
      if (contactDetailsContactName == null) {
        break missingId;
      }

      id = R.id.contact_details_is_provider;
      LinearLayout contactDetailsIsProvider = ViewBindings.findChildViewById(rootView, id);
      if (contactDetailsIsProvider == null) {
        break missingId;
      }

      id = R.id.contact_details_message_layout;
      LinearLayout contactDetailsMessageLayout = ViewBindings.findChildViewById(rootView, id);
      if (contactDetailsMessageLayout == null) {
        break missingId;
      }

      id = R.id.contact_details_practice_names;
      TextView contactDetailsPracticeNames = ViewBindings.findChildViewById(rootView, id);
      if (contactDetailsPracticeNames == null) {
        break missingId;
      }

      id = R.id.contact_details_video_call_layout;
      LinearLayout contactDetailsVideoCallLayout = ViewBindings.findChildViewById(rootView, id);
      if (contactDetailsVideoCallLayout == null) {
        break missingId;
      }

      id = R.id.top_control_bar;
      RelativeLayout topControlBar = ViewBindings.findChildViewById(rootView, id);
      if (topControlBar == null) {
        break missingId;
      }

      return new ContactDetailsScreenBinding((LinearLayout) rootView, contactDetailsCallLayout,
          contactDetailsContactName, contactDetailsIsProvider, contactDetailsMessageLayout,
          contactDetailsPracticeNames, contactDetailsVideoCallLayout, topControlBar);
    }
    // Reports the missing view by resource name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
