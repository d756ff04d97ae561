/*
 * Binds the charge item layout, a LinearLayout root with an image, a text view and a nested
 * LinearLayout, holding each in a final field. inflate produces the view tree and delegates to
 * bind, which finds each child by id in a fixed order and throws on the first one missing. A
 * constructed binding therefore never holds a null view.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ChargeItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView chargeItemAdd;

  @NonNull
  public final TextView chargeItemName;

  @NonNull
  public final LinearLayout chargeRightHandTapAreaLayout;

  private ChargeItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView chargeItemAdd,
      @NonNull TextView chargeItemName, @NonNull LinearLayout chargeRightHandTapAreaLayout) {
    this.rootView = rootView;
    this.chargeItemAdd = chargeItemAdd;
    this.chargeItemName = chargeItemName;
    this.chargeRightHandTapAreaLayout = chargeRightHandTapAreaLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChargeItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChargeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, supplies layout parameters only. Attaching is done explicitly so that
    // bind receives the item root, and it requires a non-null parent.
    View root = inflater.inflate(R.layout.charge_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChargeItemBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // Each id is stored before its lookup, so after a break the value names the first missing
    // view, in the order add, name, tap area.
    missingId: {
      id = R.id.charge_item_add;
      ImageView chargeItemAdd = ViewBindings.findChildViewById(rootView, id);
      if (chargeItemAdd == null) {
        break missingId;
      }

      id = R.id.charge_item_name;
      TextView chargeItemName = ViewBindings.findChildViewById(rootView, id);
      if (chargeItemName == null) {
        break missingId;
      }

      id = R.id.charge_right_hand_tap_area_layout;
      LinearLayout chargeRightHandTapAreaLayout = ViewBindings.findChildViewById(rootView, id);
      if (chargeRightHandTapAreaLayout == null) {
        break missingId;
      }

      return new ChargeItemBinding((LinearLayout) rootView, chargeItemAdd, chargeItemName,
          chargeRightHandTapAreaLayout);
    }
    // Converts the id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
