/*
 * Gives typed access to the verify_otp_screen layout: seventeen required child views plus its
 * LinearLayout root, each looked up once and kept in a final field. Both inflate overloads inflate
 * the layout and pass the result to bind. bind is also the entry point for a view tree that was
 * inflated elsewhere. It resolves each id in a fixed order and either builds the binding through
 * the private constructor or throws a NullPointerException naming the first id it could not find,
 * so a returned binding never holds a null view.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;
import com.fenrolio.android.ui.BlinkingCursorView;

public final class VerifyOtpScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonDidntReceiveCode;

  @NonNull
  public final TextView loginSubHeaderLabel;

  /**
   * The six otpDigit text views and the six otpDigitCursor views are separate numbered fields
   * rather than an array, so code that walks them by position has to name all six.
   */
  @NonNull
  public final TextView otpDigit1;

  @NonNull
  public final TextView otpDigit2;

  @NonNull
  public final TextView otpDigit3;

  @NonNull
  public final TextView otpDigit4;

  @NonNull
  public final TextView otpDigit5;

  @NonNull
  public final TextView otpDigit6;

  @NonNull
  public final BlinkingCursorView otpDigitCursor1;

  @NonNull
  public final BlinkingCursorView otpDigitCursor2;

  @NonNull
  public final BlinkingCursorView otpDigitCursor3;

  @NonNull
  public final BlinkingCursorView otpDigitCursor4;

  @NonNull
  public final BlinkingCursorView otpDigitCursor5;

  @NonNull
  public final BlinkingCursorView otpDigitCursor6;

  @NonNull
  public final EditText otpHiddenInput;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Toolbar toolbar;

  private VerifyOtpScreenBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonDidntReceiveCode, @NonNull TextView loginSubHeaderLabel,
      @NonNull TextView otpDigit1, @NonNull TextView otpDigit2, @NonNull TextView otpDigit3,
      @NonNull TextView otpDigit4, @NonNull TextView otpDigit5, @NonNull TextView otpDigit6,
      @NonNull BlinkingCursorView otpDigitCursor1, @NonNull BlinkingCursorView otpDigitCursor2,
      @NonNull BlinkingCursorView otpDigitCursor3, @NonNull BlinkingCursorView otpDigitCursor4,
      @NonNull BlinkingCursorView otpDigitCursor5, @NonNull BlinkingCursorView otpDigitCursor6,
      @NonNull EditText otpHiddenInput, @NonNull ProgressBar progressBar,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.buttonDidntReceiveCode = buttonDidntReceiveCode;
    this.loginSubHeaderLabel = loginSubHeaderLabel;
    this.otpDigit1 = otpDigit1;
    this.otpDigit2 = otpDigit2;
    this.otpDigit3 = otpDigit3;
    this.otpDigit4 = otpDigit4;
    this.otpDigit5 = otpDigit5;
    this.otpDigit6 = otpDigit6;
    this.otpDigitCursor1 = otpDigitCursor1;
    this.otpDigitCursor2 = otpDigitCursor2;
    this.otpDigitCursor3 = otpDigitCursor3;
    this.otpDigitCursor4 = otpDigitCursor4;
    this.otpDigitCursor5 = otpDigitCursor5;
    this.otpDigitCursor6 = otpDigitCursor6;
    this.otpHiddenInput = otpHiddenInput;
    this.progressBar = progressBar;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VerifyOtpScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is created with no container layout params and
    // is not attached; the caller adds getRoot() where it is needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VerifyOtpScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated against parent but the inflater does not attach it, so parent can
    // still supply layout params while the call returns the layout's own root rather than parent;
    // that root is what bind expects.
    View root = inflater.inflate(R.layout.verify_otp_screen, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly; a null parent only works with false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VerifyOtpScreenBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Lookups run in field order and the first null ends the chain: if otpDigit3 and toolbar were
    // both absent, id would still hold R.id.otpDigit3 at the break, so the message names only
    // otpDigit3.
    missingId: {
      id = R.id.buttonDidntReceiveCode;
      Button buttonDidntReceiveCode = ViewBindings.findChildViewById(rootView, id);
      if (buttonDidntReceiveCode == null) {
        break missingId;
      }

      id = R.id.login_sub_header_label;
      TextView loginSubHeaderLabel = ViewBindings.findChildViewById(rootView, id);
      if (loginSubHeaderLabel == null) {
        break missingId;
      }

      id = R.id.otpDigit1;
      TextView otpDigit1 = ViewBindings.findChildViewById(rootView, id);
      if (otpDigit1 == null) {
        break missingId;
      }

      id = R.id.otpDigit2;
      TextView otpDigit2 = ViewBindings.findChildViewById(rootView, id);
      if (otpDigit2 == null) {
        break missingId;
      }

      id = R.id.otpDigit3;
      TextView otpDigit3 = ViewBindings.findChildViewById(rootView, id);
      if (otpDigit3 == null) {
        break missingId;
      }

      id = R.id.otpDigit4;
      TextView otpDigit4 = ViewBindings.findChildViewById(rootView, id);
      if (otpDigit4 == null) {
        break missingId;
      }

      id = R.id.otpDigit5;
      TextView otpDigit5 = ViewBindings.findChildViewById(rootView, id);
      if (otpDigit5 == null) {
        break missingId;
      }

      id = R.id.otpDigit6;
      TextView otpDigit6 = ViewBindings.findChildViewById(rootView, id);
      if (otpDigit6 == null) {
        break missingId;
      }

      id = R.id.otpDigitCursor1;
      BlinkingCursorView otpDigitCursor1 = ViewBindings.findChildViewById(rootView, id);
      if (otpDigitCursor1 == null) {
        break missingId;
      }

      id = R.id.otpDigitCursor2;
      BlinkingCursorView otpDigitCursor2 = ViewBindings.findChildViewById(rootView, id);
      if (otpDigitCursor2 == null) {
        break missingId;
      }

      id = R.id.otpDigitCursor3;
      BlinkingCursorView otpDigitCursor3 = ViewBindings.findChildViewById(rootView, id);
      if (otpDigitCursor3 == null) {
        break missingId;
      }

      id = R.id.otpDigitCursor4;
      BlinkingCursorView otpDigitCursor4 = ViewBindings.findChildViewById(rootView, id);
      if (otpDigitCursor4 == null) {
        break missingId;
      }

      id = R.id.otpDigitCursor5;
      BlinkingCursorView otpDigitCursor5 = ViewBindings.findChildViewById(rootView, id);
      if (otpDigitCursor5 == null) {
        break missingId;
      }

      id = R.id.otpDigitCursor6;
      BlinkingCursorView otpDigitCursor6 = ViewBindings.findChildViewById(rootView, id);
      if (otpDigitCursor6 == null) {
        break missingId;
      }

      id = R.id.otpHiddenInput;
      EditText otpHiddenInput = ViewBindings.findChildViewById(rootView, id);
      if (otpHiddenInput == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded; the cast to LinearLayout comes last, so
      // a wrong root type surfaces as a ClassCastException rather than as the missing-view error.
      return new VerifyOtpScreenBinding((LinearLayout) rootView, buttonDidntReceiveCode,
          loginSubHeaderLabel, otpDigit1, otpDigit2, otpDigit3, otpDigit4, otpDigit5, otpDigit6,
          otpDigitCursor1, otpDigitCursor2, otpDigitCursor3, otpDigitCursor4, otpDigitCursor5,
          otpDigitCursor6, otpHiddenInput, progressBar, toolbar);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message,
    // and it throws Resources.NotFoundException instead if no resource has that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
