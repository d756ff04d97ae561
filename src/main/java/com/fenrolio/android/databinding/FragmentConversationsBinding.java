/*
 * Gives typed access to the ten required views of the conversations layout. inflate builds the
 * view tree from that layout, bind finds each view by id under the root, and the private
 * constructor stores them in final fields beside the root that getRoot returns. Two
 * ConversationListView fields, two SwipeToRefreshSyncLayout fields and three TextView fields share
 * a type, so only their ids tell them apart. The root must be a LinearLayout, and any missing view
 * stops bind with a NullPointerException naming its id.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.ConversationListView;
import com.fenrolio.android.R;
import com.fenrolio.android.SwipeToRefreshSyncLayout;
import com.fenrolio.android.TelehealthPermissionsBannerView;

// @formatter:off
@SuppressWarnings("all")
public final class FragmentConversationsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Looked up by id fragment_conversation_search_results_list, which uses singular conversation
   * and underscores unlike the fragment_conversations_ ids of the other views; the field and the
   * layout id must match exactly for bind to succeed.
   */
  @NonNull
  public final ConversationListView fragmentConversationSearchResultsList;

  @NonNull
  public final TextView fragmentConversationsEmptyMessage;

  @NonNull
  public final SwipeToRefreshSyncLayout fragmentConversationsEmptyRefresh;

  @NonNull
  public final ViewFlipper fragmentConversationsFlipper;

  @NonNull
  public final ConversationListView fragmentConversationsList;

  @NonNull
  public final SwipeToRefreshSyncLayout fragmentConversationsListRefresh;

  @NonNull
  public final TextView fragmentConversationsNoSearchResults;

  @NonNull
  public final TelehealthPermissionsBannerView fragmentConversationsPermissionsBanner;

  @NonNull
  public final TextView fragmentConversationsStartSearchingMessage;

  /**
   * Bound from the plain id loading, which carries no fragment prefix; if the layout held more
   * than one view with that id, the lookup would return whichever the search reaches first.
   */
  @NonNull
  public final ProgressBar loading;

  /**
   * Called only from bind once all ten lookups have returned non-null views; it just stores the
   * references.
   */
  private FragmentConversationsBinding(@NonNull LinearLayout rootView,
      @NonNull ConversationListView fragmentConversationSearchResultsList,
      @NonNull TextView fragmentConversationsEmptyMessage,
      @NonNull SwipeToRefreshSyncLayout fragmentConversationsEmptyRefresh,
      @NonNull ViewFlipper fragmentConversationsFlipper,
      @NonNull ConversationListView fragmentConversationsList,
      @NonNull SwipeToRefreshSyncLayout fragmentConversationsListRefresh,
      @NonNull TextView fragmentConversationsNoSearchResults,
      @NonNull TelehealthPermissionsBannerView fragmentConversationsPermissionsBanner,
      @NonNull TextView fragmentConversationsStartSearchingMessage, @NonNull ProgressBar loading) {
    this.rootView = rootView;
    this.fragmentConversationSearchResultsList = fragmentConversationSearchResultsList;
    this.fragmentConversationsEmptyMessage = fragmentConversationsEmptyMessage;
    this.fragmentConversationsEmptyRefresh = fragmentConversationsEmptyRefresh;
    this.fragmentConversationsFlipper = fragmentConversationsFlipper;
    this.fragmentConversationsList = fragmentConversationsList;
    this.fragmentConversationsListRefresh = fragmentConversationsListRefresh;
    this.fragmentConversationsNoSearchResults = fragmentConversationsNoSearchResults;
    this.fragmentConversationsPermissionsBanner = fragmentConversationsPermissionsBanner;
    this.fragmentConversationsStartSearchingMessage = fragmentConversationsStartSearchingMessage;
    this.loading = loading;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConversationsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so nothing is attached and the root's layout_ attributes have no
    // container to apply to.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConversationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout's own root even when a parent is given,
    // while that parent still shapes the root's layout parameters.
    View root = inflater.inflate(R.layout.fragment_conversations, parent, false);
    // Attaching here needs a non-null parent; true with a null parent throws NullPointerException
    // at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConversationsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is rewritten before every lookup, so after a break it holds the id of the first view
    // found missing, and the views after it are never looked up.
    missingId: {
      id = R.id.fragment_conversation_search_results_list;
      ConversationListView fragmentConversationSearchResultsList = ViewBindings.findChildViewById(rootView, id);
      if (fragmentConversationSearchResultsList == null) {
        break missingId;
      }

      id = R.id.fragment_conversations_emptyMessage;
      TextView fragmentConversationsEmptyMessage = ViewBindings.findChildViewById(rootView, id);
      if (fragmentConversationsEmptyMessage == null) {
        break missingId;
      }

      id = R.id.fragment_conversations_emptyRefresh;
      SwipeToRefreshSyncLayout fragmentConversationsEmptyRefresh = ViewBindings.findChildViewById(rootView, id);
      if (fragmentConversationsEmptyRefresh == null) {
        break missingId;
      }

      id = R.id.fragment_conversations_flipper;
      ViewFlipper fragmentConversationsFlipper = ViewBindings.findChildViewById(rootView, id);
      if (fragmentConversationsFlipper == null) {
        break missingId;
      }

      id = R.id.fragment_conversations_list;
      ConversationListView fragmentConversationsList = ViewBindings.findChildViewById(rootView, id);
      if (fragmentConversationsList == null) {
        break missingId;
      }

      id = R.id.fragment_conversations_listRefresh;
      SwipeToRefreshSyncLayout fragmentConversationsListRefresh = ViewBindings.findChildViewById(rootView, id);
      if (fragmentConversationsListRefresh == null) {
        break missingId;
      }

      id = R.id.fragment_conversations_noSearchResults;
      TextView fragmentConversationsNoSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (fragmentConversationsNoSearchResults == null) {
        break missingId;
      }

      id = R.id.fragment_conversations_permissionsBanner;
      TelehealthPermissionsBannerView fragmentConversationsPermissionsBanner = ViewBindings.findChildViewById(rootView, id);
      if (fragmentConversationsPermissionsBanner == null) {
        break missingId;
      }

      id = R.id.fragment_conversations_startSearchingMessage;
      TextView fragmentConversationsStartSearchingMessage = ViewBindings.findChildViewById(rootView, id);
      if (fragmentConversationsStartSearchingMessage == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      // Casting the root requires it to be a LinearLayout; any other class throws
      // ClassCastException here even though all lookups passed.
      return new FragmentConversationsBinding((LinearLayout) rootView,
          fragmentConversationSearchResultsList, fragmentConversationsEmptyMessage,
          fragmentConversationsEmptyRefresh, fragmentConversationsFlipper,
          fragmentConversationsList, fragmentConversationsListRefresh,
          fragmentConversationsNoSearchResults, fragmentConversationsPermissionsBanner,
          fragmentConversationsStartSearchingMessage, loading);
    }
    // Reached only by a break. For example, if fragment_conversations_flipper is absent, the first
    // three lookups pass, id stays at the flipper's id, and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
