/*
 * Gives typed access to the learn-more and note TextViews of the view_login_footer_note layout.
 * The layout is inflated into a required parent, which is then bound as the root, and bind
 * resolves the learn-more view before the note view.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ViewLoginFooterNoteBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView layoutLoginFooterNoteLearnMore;

  @NonNull
  public final TextView layoutLoginFooterNoteNote;

  private ViewLoginFooterNoteBinding(@NonNull View rootView,
      @NonNull TextView layoutLoginFooterNoteLearnMore,
      @NonNull TextView layoutLoginFooterNoteNote) {
    this.rootView = rootView;
    this.layoutLoginFooterNoteLearnMore = layoutLoginFooterNoteLearnMore;
    this.layoutLoginFooterNoteNote = layoutLoginFooterNoteNote;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewLoginFooterNoteBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is rejected here because the views are always attached to it and then looked
    // up beneath it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.view_login_footer_note, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewLoginFooterNoteBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.layout_loginFooterNote_learnMore;
      // If the id exists but belongs to a view that is not a TextView, the cast on this assignment
      // throws ClassCastException rather than the missing-view error.
      TextView layoutLoginFooterNoteLearnMore = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoginFooterNoteLearnMore == null) {
        break missingId;
      }

      id = R.id.layout_loginFooterNote_note;
      TextView layoutLoginFooterNoteNote = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoginFooterNoteNote == null) {
        break missingId;
      }

      return new ViewLoginFooterNoteBinding(rootView, layoutLoginFooterNoteLearnMore,
          layoutLoginFooterNoteNote);
    }
    // getResourceName turns the numeric id into a readable name for the error; it throws
    // Resources.NotFoundException if the id has no resource entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
