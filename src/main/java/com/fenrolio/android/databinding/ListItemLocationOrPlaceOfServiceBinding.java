/*
 * Binds the list_item_location_or_place_of_service row. Its LinearLayout root holds a heading
 * container with its text, a grouping container with top and bottom spacers and text, and a
 * checkbox inside a FrameLayout. inflate builds the view tree from the layout and hands it to
 * bind. bind looks up each of the eight child views by id and stores them in public final fields,
 * so callers reach them without repeated lookups. A binding is either created with every view
 * present or not created at all.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.fenrolio.android.R;

public final class ListItemLocationOrPlaceOfServiceBinding implements ViewBinding {
  /**
   * Held privately so getRoot can return it typed as LinearLayout.
   */
  private final LinearLayout rootView;

  public final LinearLayout listItemItemsHeadingContainer;

  public final TextView listItemItemsHeadingText;

  public final LinearLayout listItemPosGroupingContainer;

  public final View listItemPosGroupingSpacerBottom;

  public final View listItemPosGroupingSpacerTop;

  public final TextView listItemPosGroupingText;

  public final MaterialCheckBox listItemSimpleCheckboxCheckbox;

  public final FrameLayout listItemSimpleCheckboxContainer;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so none of the eight child
   * fields is null.
   */
  private ListItemLocationOrPlaceOfServiceBinding(LinearLayout rootView,
      LinearLayout listItemItemsHeadingContainer, TextView listItemItemsHeadingText,
      LinearLayout listItemPosGroupingContainer, View listItemPosGroupingSpacerBottom,
      View listItemPosGroupingSpacerTop, TextView listItemPosGroupingText,
      MaterialCheckBox listItemSimpleCheckboxCheckbox, FrameLayout listItemSimpleCheckboxContainer) {
    this.rootView = rootView;
    this.listItemItemsHeadingContainer = listItemItemsHeadingContainer;
    this.listItemItemsHeadingText = listItemItemsHeadingText;
    this.listItemPosGroupingContainer = listItemPosGroupingContainer;
    this.listItemPosGroupingSpacerBottom = listItemPosGroupingSpacerBottom;
    this.listItemPosGroupingSpacerTop = listItemPosGroupingSpacerTop;
    this.listItemPosGroupingText = listItemPosGroupingText;
    this.listItemSimpleCheckboxCheckbox = listItemSimpleCheckboxCheckbox;
    this.listItemSimpleCheckboxContainer = listItemSimpleCheckboxContainer;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ListItemLocationOrPlaceOfServiceBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with attachToParent false lets the parent provide layout params without attaching
   * the view. The view is added afterwards only when asked, and a null parent with attachToParent
   * true throws at addView.
   */
  public static ListItemLocationOrPlaceOfServiceBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_location_or_place_of_service, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order and stop at the first id not found. The block label lets each
   * failure jump straight to the shared error path, with id still holding the id that failed.
   */
  public static ListItemLocationOrPlaceOfServiceBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.listItem_itemsHeadingContainer;
      LinearLayout listItemItemsHeadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (listItemItemsHeadingContainer == null) {
        break missingId;
      }

      id = R.id.listItem_itemsHeadingText;
      TextView listItemItemsHeadingText = ViewBindings.findChildViewById(rootView, id);
      if (listItemItemsHeadingText == null) {
        break missingId;
      }

      id = R.id.listItem_posGrouping_container;
      LinearLayout listItemPosGroupingContainer = ViewBindings.findChildViewById(rootView, id);
      if (listItemPosGroupingContainer == null) {
        break missingId;
      }

      id = R.id.listItem_posGrouping_spacerBottom;
      View listItemPosGroupingSpacerBottom = ViewBindings.findChildViewById(rootView, id);
      if (listItemPosGroupingSpacerBottom == null) {
        break missingId;
      }

      id = R.id.listItem_posGrouping_spacerTop;
      View listItemPosGroupingSpacerTop = ViewBindings.findChildViewById(rootView, id);
      if (listItemPosGroupingSpacerTop == null) {
        break missingId;
      }

      id = R.id.listItem_posGrouping_text;
      TextView listItemPosGroupingText = ViewBindings.findChildViewById(rootView, id);
      if (listItemPosGroupingText == null) {
        break missingId;
      }

      id = R.id.listItem_simpleCheckbox_checkbox;
      MaterialCheckBox listItemSimpleCheckboxCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (listItemSimpleCheckboxCheckbox == null) {
        break missingId;
      }

      id = R.id.listItem_simpleCheckbox_container;
      FrameLayout listItemSimpleCheckboxContainer = ViewBindings.findChildViewById(rootView, id);
      if (listItemSimpleCheckboxContainer == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException if the given root is some other view
      // type.
      return new ListItemLocationOrPlaceOfServiceBinding((LinearLayout) rootView,
          listItemItemsHeadingContainer, listItemItemsHeadingText, listItemPosGroupingContainer,
          listItemPosGroupingSpacerBottom, listItemPosGroupingSpacerTop, listItemPosGroupingText,
          listItemSimpleCheckboxCheckbox, listItemSimpleCheckboxContainer);
    }
    // Turns the failing numeric id into its resource name for the message. For example, if both
    // heading views exist but listItem_posGrouping_container does not, id was last set to that id,
    // so the message names it rather than the heading ids.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
