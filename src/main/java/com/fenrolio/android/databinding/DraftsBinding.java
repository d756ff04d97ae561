/*
 * Binds the drafts layout, a RelativeLayout whose tree contains a RecyclerView, an approve-all
 * button, a title, two control bars and an away message container, to final typed fields. inflate
 * builds the tree from R.layout.drafts and calls bind. bind finds the seven children in turn and
 * throws a NullPointerException naming the first missing id; otherwise the private constructor
 * stores them, and getRoot returns the root.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenrolio.android.R;

public final class DraftsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout awayContainer;

  @NonNull
  public final TextView awayMessage;

  @NonNull
  public final LinearLayout bottomControlBar;

  @NonNull
  public final Button draftsApproveAll;

  @NonNull
  public final RecyclerView draftsRecyclerView;

  @NonNull
  public final TextView draftsScreenTitle;

  @NonNull
  public final LinearLayout topControlBar;

  private DraftsBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout awayContainer,
      @NonNull TextView awayMessage, @NonNull LinearLayout bottomControlBar,
      @NonNull Button draftsApproveAll, @NonNull RecyclerView draftsRecyclerView,
      @NonNull TextView draftsScreenTitle, @NonNull LinearLayout topControlBar) {
    this.rootView = rootView;
    this.awayContainer = awayContainer;
    this.awayMessage = awayMessage;
    this.bottomControlBar = bottomControlBar;
    this.draftsApproveAll = draftsApproveAll;
    this.draftsRecyclerView = draftsRecyclerView;
    this.draftsScreenTitle = draftsScreenTitle;
    this.topControlBar = topControlBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DraftsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DraftsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent supplies layout parameters only; attaching is done separately by addView when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.drafts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DraftsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in this order, so with both away_message and drafts_recyclerView absent, the
    // exception names away_message, the earlier of the two.
    missingId: {
      id = R.id.away_container;
      LinearLayout awayContainer = rootView.findViewById(id);
      if (awayContainer == null) {
        break missingId;
      }

      id = R.id.away_message;
      TextView awayMessage = rootView.findViewById(id);
      if (awayMessage == null) {
        break missingId;
      }

      id = R.id.bottom_control_bar;
      LinearLayout bottomControlBar = rootView.findViewById(id);
      if (bottomControlBar == null) {
        break missingId;
      }

      id = R.id.drafts_approve_all;
      Button draftsApproveAll = rootView.findViewById(id);
      if (draftsApproveAll == null) {
        break missingId;
      }

      id = R.id.drafts_recyclerView;
      RecyclerView draftsRecyclerView = rootView.findViewById(id);
      if (draftsRecyclerView == null) {
        break missingId;
      }

      id = R.id.drafts_screen_title;
      TextView draftsScreenTitle = rootView.findViewById(id);
      if (draftsScreenTitle == null) {
        break missingId;
      }

      // The other screens bind an id of this same name too; findViewById searches only this root's
      // tree, so it resolves to this layout's bar.
      id = R.id.top_control_bar;
      LinearLayout topControlBar = rootView.findViewById(id);
      if (topControlBar == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so bind on a root of another class throws
      // ClassCastException here, after all child lookups have passed.
      return new DraftsBinding((RelativeLayout) rootView, awayContainer, awayMessage,
          bottomControlBar, draftsApproveAll, draftsRecyclerView, draftsScreenTitle, topControlBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
