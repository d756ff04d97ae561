/*
 * Binds the drafts layout, whose root is itself a ViewFlipper, to typed fields for a TextView and
 * a RecyclerView. inflate builds the layout and passes its root to bind. bind finds the two
 * children by id, throws a NullPointerException naming the first one missing, and stores the root
 * in two fields.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

// @formatter:off
@SuppressWarnings("all")
public final class FragmentDraftsBinding implements ViewBinding {
  @NonNull
  private final ViewFlipper rootView;

  @NonNull
  public final TextView fragmentDraftsEmpty;

  /**
   * Holds the same object as rootView, because bind takes the flipper from the root itself instead
   * of searching for it.
   */
  @NonNull
  public final ViewFlipper fragmentDraftsFlipper;

  @NonNull
  public final RecyclerView fragmentDraftsList;

  private FragmentDraftsBinding(@NonNull ViewFlipper rootView,
      @NonNull TextView fragmentDraftsEmpty, @NonNull ViewFlipper fragmentDraftsFlipper,
      @NonNull RecyclerView fragmentDraftsList) {
    this.rootView = rootView;
    this.fragmentDraftsEmpty = fragmentDraftsEmpty;
    this.fragmentDraftsFlipper = fragmentDraftsFlipper;
    this.fragmentDraftsList = fragmentDraftsList;
  }

  @Override
  @NonNull
  public ViewFlipper getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDraftsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDraftsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_drafts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDraftsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.fragment_drafts_empty;
      TextView fragmentDraftsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (fragmentDraftsEmpty == null) {
        break missingId;
      }

      // No lookup and no null check here: the root is cast directly, which throws
      // ClassCastException if it is not a ViewFlipper, and id still holds fragment_drafts_empty at
      // this point.
      ViewFlipper fragmentDraftsFlipper = (ViewFlipper) rootView;

      id = R.id.fragment_drafts_list;
      RecyclerView fragmentDraftsList = ViewBindings.findChildViewById(rootView, id);
      if (fragmentDraftsList == null) {
        break missingId;
      }

      return new FragmentDraftsBinding((ViewFlipper) rootView, fragmentDraftsEmpty,
          fragmentDraftsFlipper, fragmentDraftsList);
    }
    // Only two ids can reach here: fragment_drafts_empty or fragment_drafts_list, whichever is
    // found missing first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
