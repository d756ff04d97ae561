/*
 * Holds typed references to the views of the activity_base_searchable_list layout: a search bar, a
 * segmented toggle group, two lists behind a flipper, primary and secondary content areas and
 * toolbar controls. Either inflate method builds the layout and passes its root to bind, which
 * checks every required child by id in field order before calling the private constructor. The
 * result is a binding where every field holds a view, or an exception naming the first id that
 * could not be found. Nothing is shared between bindings, and a binding never changes after bind
 * returns.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenrolio.android.R;

public final class ActivityBaseSearchableListBinding implements ViewBinding {
  /**
   * Not looked up by id: it is the view handed to bind, cast to LinearLayout, and callers reach it
   * only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field is final and assigned only in the private constructor, so references stay
   * fixed after bind returns; re-inflating the layout needs a new binding.
   */
  @NonNull
  public final ImageView activityBaseSearchableListArrowBack;

  @NonNull
  public final MaterialButtonToggleGroup activityBaseSearchableListButtonToggleGroup;

  @NonNull
  public final LinearLayout activityBaseSearchableListClearSelection;

  @NonNull
  public final ConstraintLayout activityBaseSearchableListConstraint;

  @NonNull
  public final Button activityBaseSearchableListDone;

  /**
   * The two RecyclerViews are checked separately, so a layout holding only list1 still fails, with
   * the list2 id in the message.
   */
  @NonNull
  public final RecyclerView activityBaseSearchableListList1;

  @NonNull
  public final RecyclerView activityBaseSearchableListList2;

  @NonNull
  public final ViewFlipper activityBaseSearchableListListFlipper;

  @NonNull
  public final FrameLayout activityBaseSearchableListMainContent;

  @NonNull
  public final FrameLayout activityBaseSearchableListPrimaryContentContainer;

  @NonNull
  public final TextView activityBaseSearchableListPrimaryContentHeader;

  @NonNull
  public final FloatingActionButton activityBaseSearchableListReturnToTop;

  @NonNull
  public final FrameLayout activityBaseSearchableListScrollableTextContentContainer;

  @NonNull
  public final TextView activityBaseSearchableListScrollableTextContentLabel;

  @NonNull
  public final TextView activityBaseSearchableListScrollableTextContentLongText;

  @NonNull
  public final EditText activityBaseSearchableListSearch;

  @NonNull
  public final ImageButton activityBaseSearchableListSearchClear;

  @NonNull
  public final ImageView activityBaseSearchableListSearchIcon;

  /**
   * Typed as plain View, so any view class under this id passes the lookup; the same holds for the
   * toolbar anchor.
   */
  @NonNull
  public final View activityBaseSearchableListSearchPlaceholder;

  @NonNull
  public final LinearLayout activityBaseSearchableListSearchbox;

  @NonNull
  public final FrameLayout activityBaseSearchableListSecondaryContentContainer;

  @NonNull
  public final TextView activityBaseSearchableListSecondaryContentHeader;

  @NonNull
  public final RecyclerView activityBaseSearchableListSecondaryContentList;

  /**
   * The three segmented buttons must each be a MaterialButton or a subclass; a plain Button under
   * one of these ids fails the cast in bind.
   */
  @NonNull
  public final MaterialButton activityBaseSearchableListSegmentedButtonLeft;

  @NonNull
  public final MaterialButton activityBaseSearchableListSegmentedButtonMiddle;

  @NonNull
  public final MaterialButton activityBaseSearchableListSegmentedButtonRight;

  @NonNull
  public final TextView activityBaseSearchableListTitle;

  @NonNull
  public final LinearLayout activityBaseSearchableListToggleGroupSearchBarContainer;

  @NonNull
  public final View activityBaseSearchableListToolbarAnchor;

  @NonNull
  public final FrameLayout activityBaseSearchableListUp;

  private ActivityBaseSearchableListBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView activityBaseSearchableListArrowBack,
      @NonNull MaterialButtonToggleGroup activityBaseSearchableListButtonToggleGroup,
      @NonNull LinearLayout activityBaseSearchableListClearSelection,
      @NonNull ConstraintLayout activityBaseSearchableListConstraint,
      @NonNull Button activityBaseSearchableListDone,
      @NonNull RecyclerView activityBaseSearchableListList1,
      @NonNull RecyclerView activityBaseSearchableListList2,
      @NonNull ViewFlipper activityBaseSearchableListListFlipper,
      @NonNull FrameLayout activityBaseSearchableListMainContent,
      @NonNull FrameLayout activityBaseSearchableListPrimaryContentContainer,
      @NonNull TextView activityBaseSearchableListPrimaryContentHeader,
      @NonNull FloatingActionButton activityBaseSearchableListReturnToTop,
      @NonNull FrameLayout activityBaseSearchableListScrollableTextContentContainer,
      @NonNull TextView activityBaseSearchableListScrollableTextContentLabel,
      @NonNull TextView activityBaseSearchableListScrollableTextContentLongText,
      @NonNull EditText activityBaseSearchableListSearch,
      @NonNull ImageButton activityBaseSearchableListSearchClear,
      @NonNull ImageView activityBaseSearchableListSearchIcon,
      @NonNull View activityBaseSearchableListSearchPlaceholder,
      @NonNull LinearLayout activityBaseSearchableListSearchbox,
      @NonNull FrameLayout activityBaseSearchableListSecondaryContentContainer,
      @NonNull TextView activityBaseSearchableListSecondaryContentHeader,
      @NonNull RecyclerView activityBaseSearchableListSecondaryContentList,
      @NonNull MaterialButton activityBaseSearchableListSegmentedButtonLeft,
      @NonNull MaterialButton activityBaseSearchableListSegmentedButtonMiddle,
      @NonNull MaterialButton activityBaseSearchableListSegmentedButtonRight,
      @NonNull TextView activityBaseSearchableListTitle,
      @NonNull LinearLayout activityBaseSearchableListToggleGroupSearchBarContainer,
      @NonNull View activityBaseSearchableListToolbarAnchor,
      @NonNull FrameLayout activityBaseSearchableListUp) {
    // Stores references only and checks nothing. The constructor is private and within this class
    // only bind calls it, so bind must do all validation first.
    this.rootView = rootView;
    this.activityBaseSearchableListArrowBack = activityBaseSearchableListArrowBack;
    this.activityBaseSearchableListButtonToggleGroup = activityBaseSearchableListButtonToggleGroup;
    this.activityBaseSearchableListClearSelection = activityBaseSearchableListClearSelection;
    this.activityBaseSearchableListConstraint = activityBaseSearchableListConstraint;
    this.activityBaseSearchableListDone = activityBaseSearchableListDone;
    this.activityBaseSearchableListList1 = activityBaseSearchableListList1;
    this.activityBaseSearchableListList2 = activityBaseSearchableListList2;
    this.activityBaseSearchableListListFlipper = activityBaseSearchableListListFlipper;
    this.activityBaseSearchableListMainContent = activityBaseSearchableListMainContent;
    this.activityBaseSearchableListPrimaryContentContainer = activityBaseSearchableListPrimaryContentContainer;
    this.activityBaseSearchableListPrimaryContentHeader = activityBaseSearchableListPrimaryContentHeader;
    this.activityBaseSearchableListReturnToTop = activityBaseSearchableListReturnToTop;
    this.activityBaseSearchableListScrollableTextContentContainer = activityBaseSearchableListScrollableTextContentContainer;
    this.activityBaseSearchableListScrollableTextContentLabel = activityBaseSearchableListScrollableTextContentLabel;
    this.activityBaseSearchableListScrollableTextContentLongText = activityBaseSearchableListScrollableTextContentLongText;
    this.activityBaseSearchableListSearch = activityBaseSearchableListSearch;
    this.activityBaseSearchableListSearchClear = activityBaseSearchableListSearchClear;
    this.activityBaseSearchableListSearchIcon = activityBaseSearchableListSearchIcon;
    this.activityBaseSearchableListSearchPlaceholder = activityBaseSearchableListSearchPlaceholder;
    this.activityBaseSearchableListSearchbox = activityBaseSearchableListSearchbox;
    this.activityBaseSearchableListSecondaryContentContainer = activityBaseSearchableListSecondaryContentContainer;
    this.activityBaseSearchableListSecondaryContentHeader = activityBaseSearchableListSecondaryContentHeader;
    this.activityBaseSearchableListSecondaryContentList = activityBaseSearchableListSecondaryContentList;
    this.activityBaseSearchableListSegmentedButtonLeft = activityBaseSearchableListSegmentedButtonLeft;
    this.activityBaseSearchableListSegmentedButtonMiddle = activityBaseSearchableListSegmentedButtonMiddle;
    this.activityBaseSearchableListSegmentedButtonRight = activityBaseSearchableListSegmentedButtonRight;
    this.activityBaseSearchableListTitle = activityBaseSearchableListTitle;
    this.activityBaseSearchableListToggleGroupSearchBarContainer = activityBaseSearchableListToggleGroupSearchBarContainer;
    this.activityBaseSearchableListToolbarAnchor = activityBaseSearchableListToolbarAnchor;
    this.activityBaseSearchableListUp = activityBaseSearchableListUp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout that was passed to bind, so it is the view to attach or set as
    // content; the narrower return type spares callers a cast.
    return rootView;
  }

  @NonNull
  public static ActivityBaseSearchableListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived layout parameters and stays detached until
    // the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBaseSearchableListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is held back from the inflater, so the root is measured against parent's
    // layout parameters but is added only by the explicit addView, and only when asked.
    View root = inflater.inflate(R.layout.activity_base_searchable_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Because addView runs before bind, a missing view throws after the root has already joined
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityBaseSearchableListBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out with its id, which names it in the exception.
    int id;
    // Lookups run in field declaration order, and that order decides the reported id when several
    // views are missing: if both the search icon and the title are absent, the message names the
    // search icon because it is checked first.
    missingId: {
      id = R.id.activity_baseSearchableList_arrowBack;
      // findChildViewById is generic, so this assignment casts to ImageView; a view of another
      // class under this id throws ClassCastException instead of reaching the break.
      ImageView activityBaseSearchableListArrowBack = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListArrowBack == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_buttonToggleGroup;
      MaterialButtonToggleGroup activityBaseSearchableListButtonToggleGroup = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListButtonToggleGroup == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_clearSelection;
      LinearLayout activityBaseSearchableListClearSelection = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListClearSelection == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_constraint;
      // The declared type is the androidx ConstraintLayout, so the layout must use that class or a
      // subclass under this id.
      ConstraintLayout activityBaseSearchableListConstraint = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListConstraint == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_done;
      Button activityBaseSearchableListDone = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListDone == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_list1;
      RecyclerView activityBaseSearchableListList1 = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListList1 == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_list2;
      RecyclerView activityBaseSearchableListList2 = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListList2 == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_listFlipper;
      // A ViewFlipper under this id is required even though the two lists are also looked up
      // directly by their own ids.
      ViewFlipper activityBaseSearchableListListFlipper = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListListFlipper == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_mainContent;
      FrameLayout activityBaseSearchableListMainContent = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListMainContent == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_primaryContentContainer;
      FrameLayout activityBaseSearchableListPrimaryContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListPrimaryContentContainer == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_primaryContentHeader;
      TextView activityBaseSearchableListPrimaryContentHeader = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListPrimaryContentHeader == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_returnToTop;
      // Must be a Material FloatingActionButton; another button class here fails the cast before
      // the null check runs.
      FloatingActionButton activityBaseSearchableListReturnToTop = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListReturnToTop == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_scrollableTextContentContainer;
      FrameLayout activityBaseSearchableListScrollableTextContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListScrollableTextContentContainer == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_scrollableTextContent_label;
      TextView activityBaseSearchableListScrollableTextContentLabel = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListScrollableTextContentLabel == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_scrollableTextContent_longText;
      TextView activityBaseSearchableListScrollableTextContentLongText = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListScrollableTextContentLongText == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_search;
      // Any EditText subclass matches, because the generic result is only cast to EditText.
      EditText activityBaseSearchableListSearch = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListSearch == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_searchClear;
      ImageButton activityBaseSearchableListSearchClear = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListSearchClear == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_searchIcon;
      ImageView activityBaseSearchableListSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListSearchIcon == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_searchPlaceholder;
      View activityBaseSearchableListSearchPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListSearchPlaceholder == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_searchbox;
      LinearLayout activityBaseSearchableListSearchbox = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListSearchbox == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_secondaryContentContainer;
      FrameLayout activityBaseSearchableListSecondaryContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListSecondaryContentContainer == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_secondaryContentHeader;
      TextView activityBaseSearchableListSecondaryContentHeader = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListSecondaryContentHeader == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_secondaryContent_list;
      RecyclerView activityBaseSearchableListSecondaryContentList = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListSecondaryContentList == null) {
        break missingId;
      }

      id = R.id.activity_base_searchable_list_segmented_button_left;
      // Like the other lookups, this uses the id exactly as declared in R, so renaming the id in
      // the layout means updating this line too.
      MaterialButton activityBaseSearchableListSegmentedButtonLeft = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListSegmentedButtonLeft == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_segmentedButton_middle;
      MaterialButton activityBaseSearchableListSegmentedButtonMiddle = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListSegmentedButtonMiddle == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_segmentedButton_right;
      MaterialButton activityBaseSearchableListSegmentedButtonRight = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListSegmentedButtonRight == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_title;
      TextView activityBaseSearchableListTitle = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListTitle == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_toggleGroupSearchBarContainer;
      LinearLayout activityBaseSearchableListToggleGroupSearchBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListToggleGroupSearchBarContainer == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_toolbarAnchor;
      View activityBaseSearchableListToolbarAnchor = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListToolbarAnchor == null) {
        break missingId;
      }

      id = R.id.activity_baseSearchableList_up;
      // This is the last check, so reaching the constructor call below means every lookup returned
      // a non-null view of the expected type.
      FrameLayout activityBaseSearchableListUp = ViewBindings.findChildViewById(rootView, id);
      if (activityBaseSearchableListUp == null) {
        break missingId;
      }

      // The root cast happens only after all children are found, so when children are missing the
      // missing-view exception is thrown first; otherwise a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ActivityBaseSearchableListBinding((LinearLayout) rootView,
          activityBaseSearchableListArrowBack, activityBaseSearchableListButtonToggleGroup,
          activityBaseSearchableListClearSelection, activityBaseSearchableListConstraint,
          activityBaseSearchableListDone, activityBaseSearchableListList1,
          activityBaseSearchableListList2, activityBaseSearchableListListFlipper,
          activityBaseSearchableListMainContent, activityBaseSearchableListPrimaryContentContainer,
          activityBaseSearchableListPrimaryContentHeader, activityBaseSearchableListReturnToTop,
          activityBaseSearchableListScrollableTextContentContainer,
          activityBaseSearchableListScrollableTextContentLabel,
          activityBaseSearchableListScrollableTextContentLongText, activityBaseSearchableListSearch,
          activityBaseSearchableListSearchClear, activityBaseSearchableListSearchIcon,
          activityBaseSearchableListSearchPlaceholder, activityBaseSearchableListSearchbox,
          activityBaseSearchableListSecondaryContentContainer,
          activityBaseSearchableListSecondaryContentHeader,
          activityBaseSearchableListSecondaryContentList,
          activityBaseSearchableListSegmentedButtonLeft,
          activityBaseSearchableListSegmentedButtonMiddle,
          activityBaseSearchableListSegmentedButtonRight, activityBaseSearchableListTitle,
          activityBaseSearchableListToggleGroupSearchBarContainer,
          activityBaseSearchableListToolbarAnchor, activityBaseSearchableListUp);
    }
    // id still holds the value set just before the break, so it names the failing view; the label
    // and this local variable share the name missingId without clashing, because Java keeps labels
    // and variables in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers get either a fully filled binding or none.
    // The message ends with the entry name, such as id/activity_baseSearchableList_title when the
    // title is the first absent view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
