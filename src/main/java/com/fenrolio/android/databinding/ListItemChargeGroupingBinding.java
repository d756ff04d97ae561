/*
 * Binds list_item_charge_grouping, a LinearLayout row with a TextView and two spacer views, all
 * required by id. The spacers are typed as plain View, so any view class with those ids is
 * accepted, while the text must be a TextView. bind throws a NullPointerException naming the first
 * missing id, in the order bottom spacer, top spacer, text.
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

public final class ListItemChargeGroupingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as plain View, so the lookup accepts any view class with this id.
   */
  @NonNull
  public final View listItemChargeGroupingSpacerBottom;

  @NonNull
  public final View listItemChargeGroupingSpacerTop;

  @NonNull
  public final TextView listItemChargeGroupingText;

  private ListItemChargeGroupingBinding(@NonNull LinearLayout rootView,
      @NonNull View listItemChargeGroupingSpacerBottom,
      @NonNull View listItemChargeGroupingSpacerTop,
      @NonNull TextView listItemChargeGroupingText) {
    this.rootView = rootView;
    this.listItemChargeGroupingSpacerBottom = listItemChargeGroupingSpacerBottom;
    this.listItemChargeGroupingSpacerTop = listItemChargeGroupingSpacerTop;
    this.listItemChargeGroupingText = listItemChargeGroupingText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemChargeGroupingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true needs a non-null parent, because the root is added with
   * parent.addView. A given parent also supplies the root's LayoutParams type.
   */
  @NonNull
  public static ListItemChargeGroupingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_charge_grouping, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemChargeGroupingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The bottom spacer is looked up before the top one. For example, with both spacers missing,
      // the message names listItem_chargeGrouping_spacerBottom and the top spacer is never
      // checked.
      id = R.id.listItem_chargeGrouping_spacerBottom;
      View listItemChargeGroupingSpacerBottom = ViewBindings.findChildViewById(rootView, id);
      if (listItemChargeGroupingSpacerBottom == null) {
        break missingId;
      }

      id = R.id.listItem_chargeGrouping_spacerTop;
      View listItemChargeGroupingSpacerTop = ViewBindings.findChildViewById(rootView, id);
      if (listItemChargeGroupingSpacerTop == null) {
        break missingId;
      }

      // Only this lookup can throw ClassCastException on assignment, since its target type is
      // narrower than View.
      id = R.id.listItem_chargeGrouping_text;
      TextView listItemChargeGroupingText = ViewBindings.findChildViewById(rootView, id);
      if (listItemChargeGroupingText == null) {
        break missingId;
      }

      // Reached only with all three views found. The root is cast to LinearLayout here, after the
      // lookups.
      return new ListItemChargeGroupingBinding((LinearLayout) rootView,
          listItemChargeGroupingSpacerBottom, listItemChargeGroupingSpacerTop,
          listItemChargeGroupingText);
    }
    // id holds whichever of the three ids was last tried, which is the one that came back null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
