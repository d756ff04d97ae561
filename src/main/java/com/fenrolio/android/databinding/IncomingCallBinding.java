/*
 * Wraps the incoming_call layout, whose root is a RelativeLayout, and exposes two text views, a
 * top control bar and the answer and decline buttons as typed fields. inflate builds the view tree
 * and hands it to bind. bind resolves the five children in a fixed order and constructs the object
 * only when all five are present. Otherwise it throws with the resource name of the first missing
 * one.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class IncomingCallBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton answerCall;

  /**
   * Typed as AppCompatButton while answerCall is an ImageButton, so the two call controls expose
   * different view APIs.
   */
  @NonNull
  public final AppCompatButton declineCall;

  @NonNull
  public final TextView incomingCallTitle;

  @NonNull
  public final TextView incomingCaller;

  @NonNull
  public final RelativeLayout topControlBar;

  private IncomingCallBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton answerCall,
      @NonNull AppCompatButton declineCall, @NonNull TextView incomingCallTitle,
      @NonNull TextView incomingCaller, @NonNull RelativeLayout topControlBar) {
    this.rootView = rootView;
    this.answerCall = answerCall;
    this.declineCall = declineCall;
    this.incomingCallTitle = incomingCallTitle;
    this.incomingCaller = incomingCaller;
    this.topControlBar = topControlBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncomingCallBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's XML layout attributes are not turned into layout params, and
    // the view is left detached for the caller to add.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncomingCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.incoming_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncomingCallBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.answer_call;
      ImageButton answerCall = ViewBindings.findChildViewById(rootView, id);
      if (answerCall == null) {
        break missingId;
      }

      id = R.id.decline_call;
      AppCompatButton declineCall = ViewBindings.findChildViewById(rootView, id);
      if (declineCall == null) {
        break missingId;
      }

      id = R.id.incoming_call_title;
      TextView incomingCallTitle = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallTitle == null) {
        break missingId;
      }

      id = R.id.incoming_caller;
      TextView incomingCaller = ViewBindings.findChildViewById(rootView, id);
      if (incomingCaller == null) {
        break missingId;
      }

      id = R.id.top_control_bar;
      // findChildViewById searches the descendants of rootView, so each of these ids must sit on a
      // child; an id on the root itself would not be found.
      RelativeLayout topControlBar = ViewBindings.findChildViewById(rootView, id);
      if (topControlBar == null) {
        break missingId;
      }

      return new IncomingCallBinding((RelativeLayout) rootView, answerCall, declineCall,
          incomingCallTitle, incomingCaller, topControlBar);
    }
    // Worked case: if only decline_call is absent, answer_call passes and id is left at
    // R.id.decline_call. getResourceName then turns that id into its package-qualified name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
