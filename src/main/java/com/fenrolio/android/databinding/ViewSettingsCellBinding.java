/*
 * Binds the settings cell layout's icon and two text views to typed fields so callers can reach
 * them without their own lookups. The inflate method adds the layout's views to the given parent
 * and then binds against that same parent, so the parent becomes the binding's root. The bind
 * method can also be called on any view that already holds the three children. It looks the
 * children up in field order and fails with the resource name of the first one it cannot find.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ViewSettingsCellBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView settingsCellIcon;

  @NonNull
  public final TextView settingsCellSubtext;

  @NonNull
  public final TextView settingsCellTitle;

  private ViewSettingsCellBinding(@NonNull View rootView, @NonNull ImageView settingsCellIcon,
      @NonNull TextView settingsCellSubtext, @NonNull TextView settingsCellTitle) {
    this.rootView = rootView;
    this.settingsCellIcon = settingsCellIcon;
    this.settingsCellSubtext = settingsCellSubtext;
    this.settingsCellTitle = settingsCellTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSettingsCellBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The @NonNull annotation does not stop a null at run time, so this check fails early with a
    // named message rather than later, when bind dereferences the parent.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the new views to parent. Its return value is ignored
    // because the children are looked up through parent itself.
    inflater.inflate(R.layout.view_settings_cell, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewSettingsCellBinding bind(@NonNull View rootView) {
    // Breaking out of the block leaves id set to the first view that was not found.
    int id;
    missingId: {
      id = R.id.settingsCell_icon;
      ImageView settingsCellIcon = ViewBindings.findChildViewById(rootView, id);
      if (settingsCellIcon == null) {
        break missingId;
      }

      id = R.id.settingsCell_subtext;
      TextView settingsCellSubtext = ViewBindings.findChildViewById(rootView, id);
      if (settingsCellSubtext == null) {
        break missingId;
      }

      id = R.id.settingsCell_title;
      TextView settingsCellTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsCellTitle == null) {
        break missingId;
      }

      return new ViewSettingsCellBinding(rootView, settingsCellIcon, settingsCellSubtext,
          settingsCellTitle);
    }
    // Reached only when a lookup returned null. getResourceName turns the stored int ID into its
    // readable package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
