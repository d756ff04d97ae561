/*
 * Binds the contact_item layout to typed final fields so callers reach its views without repeated
 * lookups. Either inflate method builds the view tree and passes its root to bind, or a caller can
 * pass an already inflated root to bind directly. bind looks up nine required child views in a
 * fixed order and throws on the first one that is absent, so a binding object exists only when
 * every field holds a view. The root view itself also fills the container field.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

/**
 * Each field refers to a view in one live view tree, so changes made through a field appear on
 * screen.
 */
public final class ContactItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox contactItemCheck;

  /**
   * This is the same object as rootView, because bind casts the root into this field instead of
   * searching for a child.
   */
  @NonNull
  public final LinearLayout contactItemContainer;

  @NonNull
  public final TextView contactItemIsPending;

  @NonNull
  public final TextView contactItemIsProvider;

  @NonNull
  public final TextView contactItemName;

  @NonNull
  public final LinearLayout contactItemNameRow;

  @NonNull
  public final TextView contactItemPracticeNames;

  @NonNull
  public final LinearLayout contactItemRightHandTapAreaLayout;

  @NonNull
  public final ImageView contactItemTapImage;

  @NonNull
  public final TextView contactItemType;

  private ContactItemBinding(@NonNull LinearLayout rootView, @NonNull CheckBox contactItemCheck,
      @NonNull LinearLayout contactItemContainer, @NonNull TextView contactItemIsPending,
      @NonNull TextView contactItemIsProvider, @NonNull TextView contactItemName,
      @NonNull LinearLayout contactItemNameRow, @NonNull TextView contactItemPracticeNames,
      @NonNull LinearLayout contactItemRightHandTapAreaLayout, @NonNull ImageView contactItemTapImage,
      @NonNull TextView contactItemType) {
    this.rootView = rootView;
    this.contactItemCheck = contactItemCheck;
    this.contactItemContainer = contactItemContainer;
    this.contactItemIsPending = contactItemIsPending;
    this.contactItemIsProvider = contactItemIsProvider;
    this.contactItemName = contactItemName;
    this.contactItemNameRow = contactItemNameRow;
    this.contactItemPracticeNames = contactItemPracticeNames;
    this.contactItemRightHandTapAreaLayout = contactItemRightHandTapAreaLayout;
    this.contactItemTapImage = contactItemTapImage;
    this.contactItemType = contactItemType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no parent supplies layout parameters and the view is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachToRoot, so inflate returns the layout's own root instead of
    // the parent, which bind needs; the parent only supplies layout parameters here.
    View root = inflater.inflate(R.layout.contact_item, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // A break leaves this labeled block, skips the remaining lookups, and falls through to the
    // error code; only a pass where every lookup succeeds reaches the return inside.
    missingId: {
      id = R.id.contact_item_check;
      // findChildViewById returns null when no view under rootView has this id.
      CheckBox contactItemCheck = ViewBindings.findChildViewById(rootView, id);
      if (contactItemCheck == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails here with ClassCastException, after the check box
      // lookup has already succeeded.
      LinearLayout contactItemContainer = (LinearLayout) rootView;

      id = R.id.contact_item_is_pending;
      TextView contactItemIsPending = ViewBindings.findChildViewById(rootView, id);
      if (contactItemIsPending == null) {
        break missingId;
      }

      id = R.id.contact_item_is_provider;
      TextView contactItemIsProvider = ViewBindings.findChildViewById(rootView, id);
      if (contactItemIsProvider == null) {
        break missingId;
      }

      id = R.id.contact_item_name;
      TextView contactItemName = ViewBindings.findChildViewById(rootView, id);
      if (contactItemName == null) {
        break missingId;
      }

      id = R.id.contact_item_name_row;
      LinearLayout contactItemNameRow = ViewBindings.findChildViewById(rootView, id);
      if (contactItemNameRow == null) {
        break missingId;
      }

      id = R.id.contact_item_practice_names;
      TextView contactItemPracticeNames = ViewBindings.findChildViewById(rootView, id);
      if (contactItemPracticeNames == null) {
        break missingId;
      }

      id = R.id.contact_item_right_hand_tap_area_layout;
      LinearLayout contactItemRightHandTapAreaLayout = ViewBindings.findChildViewById(rootView, id);
      if (contactItemRightHandTapAreaLayout == null) {
        break missingId;
      }

      id = R.id.contact_item_tap_image;
      ImageView contactItemTapImage = ViewBindings.findChildViewById(rootView, id);
      if (contactItemTapImage == null) {
        break missingId;
      }

      id = R.id.contact_item_type;
      TextView contactItemType = ViewBindings.findChildViewById(rootView, id);
      if (contactItemType == null) {
        break missingId;
      }

      return new ContactItemBinding((LinearLayout) rootView, contactItemCheck, contactItemContainer,
          contactItemIsPending, contactItemIsProvider, contactItemName, contactItemNameRow,
          contactItemPracticeNames, contactItemRightHandTapAreaLayout, contactItemTapImage,
          contactItemType);
    }
    // Example: if both contact_item_name and contact_item_type are absent, the name lookup breaks
    // first, so id holds R.id.contact_item_name and the message names only that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
