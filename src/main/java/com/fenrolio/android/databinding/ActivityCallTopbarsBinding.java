/*
 * Binds the activity_call_topbars layout, a LinearLayout root containing a TextView with ID
 * callActivity_status_video. activityCallTopbars is not searched for: bind uses the root itself,
 * so the binding exposes the root twice, through getRoot and through that field. A missing status
 * TextView makes bind throw a NullPointerException naming its ID.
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

public final class ActivityCallTopbarsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the same object as rootView, not a separate child.
   */
  @NonNull
  public final LinearLayout activityCallTopbars;

  @NonNull
  public final TextView callActivityStatusVideo;

  private ActivityCallTopbarsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout activityCallTopbars, @NonNull TextView callActivityStatusVideo) {
    this.rootView = rootView;
    this.activityCallTopbars = activityCallTopbars;
    this.callActivityStatusVideo = callActivityStatusVideo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallTopbarsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallTopbarsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_call_topbars, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallTopbarsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root view itself is the top bars container.
      LinearLayout activityCallTopbars = (LinearLayout) rootView;

      // findChildViewById checks descendants only, never rootView itself, so an ID placed on the
      // root would not be found by this call.
      id = R.id.callActivity_status_video;
      TextView callActivityStatusVideo = ViewBindings.findChildViewById(rootView, id);
      if (callActivityStatusVideo == null) {
        break missingId;
      }

      // The first argument and activityCallTopbars are both the root. A root that is not a
      // LinearLayout has already thrown a ClassCastException at the earlier cast, before the
      // status lookup ran.
      return new ActivityCallTopbarsBinding((LinearLayout) rootView, activityCallTopbars,
          callActivityStatusVideo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
