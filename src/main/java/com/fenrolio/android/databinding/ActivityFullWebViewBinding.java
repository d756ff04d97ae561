/*
 * Binds the full web view layout, exposing its material button and WebView as fields. inflate
 * builds the tree and delegates to bind, which requires both children and otherwise throws, naming
 * the first one it could not find.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.R;

@SuppressWarnings("all")
public final class ActivityFullWebViewBinding implements ViewBinding {
  /**
   * Returned by getRoot as a LinearLayout, so callers can use it without a cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton activityFullWebViewButton;

  @NonNull
  public final WebView activityFullWebViewContent;

  private ActivityFullWebViewBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton activityFullWebViewButton,
      @NonNull WebView activityFullWebViewContent) {
    this.rootView = rootView;
    this.activityFullWebViewButton = activityFullWebViewButton;
    this.activityFullWebViewContent = activityFullWebViewContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFullWebViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null. Inflation itself never attaches the view;
   * addView does that.
   */
  @NonNull
  public static ActivityFullWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_full_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFullWebViewBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so the error can name the missing one.
    int id;
    // The button is checked before the content, so if both are absent the error names the button
    // ID.
    missingId: {
      id = R.id.activity_fullWebView_button;
      MaterialButton activityFullWebViewButton = ViewBindings.findChildViewById(rootView, id);
      if (activityFullWebViewButton == null) {
        break missingId;
      }

      id = R.id.activity_fullWebView_content;
      WebView activityFullWebViewContent = ViewBindings.findChildViewById(rootView, id);
      if (activityFullWebViewContent == null) {
        break missingId;
      }

      return new ActivityFullWebViewBinding((LinearLayout) rootView, activityFullWebViewButton,
          activityFullWebViewContent);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
