/*
 * Wraps the inflated telehealth onboarding layout in one object that holds a typed, final
 * reference to each of its required views. The inflate overloads build the view tree from
 * R.layout.activity_telehealth_onboarding and hand its root to bind, or a caller can call bind on
 * a tree it already has. bind looks up every required id in a fixed order, stops at the first view
 * it cannot find and throws with that id's resource name, and otherwise passes all views to the
 * private constructor. The root ScrollView is stored twice, as rootView and as
 * activityTelehealthOnboardingRoot.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.R;

/**
 * Instances are only made by bind, so holding one means every required view was found; the fields
 * are final and keep pointing at the same views for the life of the object.
 */
public final class ActivityTelehealthOnboardingBinding implements ViewBinding {
  /**
   * Set by casting the view passed to bind, so the layout's root element must be a ScrollView;
   * getRoot returns it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout activityTelehealthOnboardingComplete;

  @NonNull
  public final AppCompatTextView activityTelehealthOnboardingCompleteComputerTablet;

  @NonNull
  public final MaterialButton activityTelehealthOnboardingCompleteDone;

  @NonNull
  public final LinearLayout activityTelehealthOnboardingCompletePatient;

  @NonNull
  public final AppCompatTextView activityTelehealthOnboardingCompletePatientText;

  @NonNull
  public final AppCompatTextView activityTelehealthOnboardingCompletePatientTextContactPractice;

  @NonNull
  public final LinearLayout activityTelehealthOnboardingCompleteSsu;

  @NonNull
  public final AppCompatTextView activityTelehealthOnboardingCompleteSsuLine1;

  @NonNull
  public final AppCompatTextView activityTelehealthOnboardingCompleteSsuLine3;

  /**
   * This and the content flipper below are ViewFlipper containers; nothing here chooses which
   * child they show.
   */
  @NonNull
  public final ViewFlipper activityTelehealthOnboardingCompleteTextFlipper;

  @NonNull
  public final ViewFlipper activityTelehealthOnboardingContentFlipper;

  @NonNull
  public final FrameLayout activityTelehealthOnboardingEmpty;

  @NonNull
  public final LinearLayout activityTelehealthOnboardingIntro;

  @NonNull
  public final MaterialButton activityTelehealthOnboardingIntroComplete;

  @NonNull
  public final LinearLayout activityTelehealthOnboardingPermissions;

  @NonNull
  public final MaterialButton activityTelehealthOnboardingPermissionsAllow;

  @NonNull
  public final ImageView activityTelehealthOnboardingPermissionsBluetoothCheck;

  @NonNull
  public final ImageView activityTelehealthOnboardingPermissionsCameraCheck;

  @NonNull
  public final ImageView activityTelehealthOnboardingPermissionsMicrophoneCheck;

  @NonNull
  public final ImageView activityTelehealthOnboardingPermissionsNotificationsCheck;

  @NonNull
  public final AppCompatTextView activityTelehealthOnboardingPermissionsPrivacy;

  @NonNull
  public final MaterialButton activityTelehealthOnboardingPermissionsSkip;

  @NonNull
  public final AppCompatTextView activityTelehealthOnboardingPermissionsWhy;

  /**
   * Not looked up by id: bind stores the root view itself here, so this field and getRoot() return
   * the same ScrollView instance.
   */
  @NonNull
  public final ScrollView activityTelehealthOnboardingRoot;

  /**
   * Private, so bind is the only caller. Seven AppCompatTextView, five LinearLayout, four
   * ImageView and four MaterialButton parameters are positional, so swapping two of the same type
   * in the call from bind would still compile but wire a field to the wrong view; the call must
   * follow this order.
   */
  private ActivityTelehealthOnboardingBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout activityTelehealthOnboardingComplete,
      @NonNull AppCompatTextView activityTelehealthOnboardingCompleteComputerTablet,
      @NonNull MaterialButton activityTelehealthOnboardingCompleteDone,
      @NonNull LinearLayout activityTelehealthOnboardingCompletePatient,
      @NonNull AppCompatTextView activityTelehealthOnboardingCompletePatientText,
      @NonNull AppCompatTextView activityTelehealthOnboardingCompletePatientTextContactPractice,
      @NonNull LinearLayout activityTelehealthOnboardingCompleteSsu,
      @NonNull AppCompatTextView activityTelehealthOnboardingCompleteSsuLine1,
      @NonNull AppCompatTextView activityTelehealthOnboardingCompleteSsuLine3,
      @NonNull ViewFlipper activityTelehealthOnboardingCompleteTextFlipper,
      @NonNull ViewFlipper activityTelehealthOnboardingContentFlipper,
      @NonNull FrameLayout activityTelehealthOnboardingEmpty,
      @NonNull LinearLayout activityTelehealthOnboardingIntro,
      @NonNull MaterialButton activityTelehealthOnboardingIntroComplete,
      @NonNull LinearLayout activityTelehealthOnboardingPermissions,
      @NonNull MaterialButton activityTelehealthOnboardingPermissionsAllow,
      @NonNull ImageView activityTelehealthOnboardingPermissionsBluetoothCheck,
      @NonNull ImageView activityTelehealthOnboardingPermissionsCameraCheck,
      @NonNull ImageView activityTelehealthOnboardingPermissionsMicrophoneCheck,
      @NonNull ImageView activityTelehealthOnboardingPermissionsNotificationsCheck,
      @NonNull AppCompatTextView activityTelehealthOnboardingPermissionsPrivacy,
      @NonNull MaterialButton activityTelehealthOnboardingPermissionsSkip,
      @NonNull AppCompatTextView activityTelehealthOnboardingPermissionsWhy,
      @NonNull ScrollView activityTelehealthOnboardingRoot) {
    // Plain copies with no checks, since bind has already rejected any null view.
    this.rootView = rootView;
    this.activityTelehealthOnboardingComplete = activityTelehealthOnboardingComplete;
    this.activityTelehealthOnboardingCompleteComputerTablet = activityTelehealthOnboardingCompleteComputerTablet;
    this.activityTelehealthOnboardingCompleteDone = activityTelehealthOnboardingCompleteDone;
    this.activityTelehealthOnboardingCompletePatient = activityTelehealthOnboardingCompletePatient;
    this.activityTelehealthOnboardingCompletePatientText = activityTelehealthOnboardingCompletePatientText;
    this.activityTelehealthOnboardingCompletePatientTextContactPractice = activityTelehealthOnboardingCompletePatientTextContactPractice;
    this.activityTelehealthOnboardingCompleteSsu = activityTelehealthOnboardingCompleteSsu;
    this.activityTelehealthOnboardingCompleteSsuLine1 = activityTelehealthOnboardingCompleteSsuLine1;
    this.activityTelehealthOnboardingCompleteSsuLine3 = activityTelehealthOnboardingCompleteSsuLine3;
    this.activityTelehealthOnboardingCompleteTextFlipper = activityTelehealthOnboardingCompleteTextFlipper;
    this.activityTelehealthOnboardingContentFlipper = activityTelehealthOnboardingContentFlipper;
    this.activityTelehealthOnboardingEmpty = activityTelehealthOnboardingEmpty;
    this.activityTelehealthOnboardingIntro = activityTelehealthOnboardingIntro;
    this.activityTelehealthOnboardingIntroComplete = activityTelehealthOnboardingIntroComplete;
    this.activityTelehealthOnboardingPermissions = activityTelehealthOnboardingPermissions;
    this.activityTelehealthOnboardingPermissionsAllow = activityTelehealthOnboardingPermissionsAllow;
    this.activityTelehealthOnboardingPermissionsBluetoothCheck = activityTelehealthOnboardingPermissionsBluetoothCheck;
    this.activityTelehealthOnboardingPermissionsCameraCheck = activityTelehealthOnboardingPermissionsCameraCheck;
    this.activityTelehealthOnboardingPermissionsMicrophoneCheck = activityTelehealthOnboardingPermissionsMicrophoneCheck;
    this.activityTelehealthOnboardingPermissionsNotificationsCheck = activityTelehealthOnboardingPermissionsNotificationsCheck;
    this.activityTelehealthOnboardingPermissionsPrivacy = activityTelehealthOnboardingPermissionsPrivacy;
    this.activityTelehealthOnboardingPermissionsSkip = activityTelehealthOnboardingPermissionsSkip;
    this.activityTelehealthOnboardingPermissionsWhy = activityTelehealthOnboardingPermissionsWhy;
    this.activityTelehealthOnboardingRoot = activityTelehealthOnboardingRoot;
  }

  /**
   * Narrows ViewBinding's View return type to ScrollView, so callers get the concrete type without
   * a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent: the root's layout params are not derived from any container, and
   * nothing is attached.
   */
  @NonNull
  public static ActivityTelehealthOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent lets the inflater build layout params for the root even though it is not
   * attached there; attachToParent true needs a non-null parent because addView is called on it
   * directly.
   */
  @NonNull
  public static ActivityTelehealthOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout's own root; with true,
    // LayoutInflater would return parent, and bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.activity_telehealth_onboarding, parent, false);
    if (attachToParent) {
      // Attached by hand after inflation, so bind below still receives the layout root rather than
      // parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the layout's root, not a container holding it. A missing id ends in a
   * NullPointerException naming that id; a view of the wrong class under an id, or a root that is
   * not a ScrollView, ends in a ClassCastException.
   */
  @NonNull
  public static ActivityTelehealthOnboardingBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so it still holds the last id tried after a break; the
    // code after the block uses it to name the missing view.
    int id;
    // Every break skips the return inside, so leaving this block at all means a lookup failed.
    missingId: {
      // The id is stored before each lookup, so on failure it already names the missing view.
      // Example: if only completeDone is absent, the first two lookups pass, the third returns
      // null, the break leaves id equal to R.id.activity_telehealthOnboarding_completeDone, and
      // the message ends in a name of the form
      // package:id/activity_telehealthOnboarding_completeDone.
      id = R.id.activity_telehealthOnboarding_complete;
      // findChildViewById returns null when no view under rootView has this id; its generic result
      // is cast to the variable's type on assignment, so a view of another class with this id
      // throws ClassCastException instead.
      LinearLayout activityTelehealthOnboardingComplete = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingComplete == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_completeComputerTablet;
      AppCompatTextView activityTelehealthOnboardingCompleteComputerTablet = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingCompleteComputerTablet == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_completeDone;
      MaterialButton activityTelehealthOnboardingCompleteDone = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingCompleteDone == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_completePatient;
      LinearLayout activityTelehealthOnboardingCompletePatient = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingCompletePatient == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_completePatientText;
      AppCompatTextView activityTelehealthOnboardingCompletePatientText = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingCompletePatientText == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_completePatientTextContactPractice;
      AppCompatTextView activityTelehealthOnboardingCompletePatientTextContactPractice = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingCompletePatientTextContactPractice == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_completeSsu;
      LinearLayout activityTelehealthOnboardingCompleteSsu = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingCompleteSsu == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_completeSsu_line1;
      AppCompatTextView activityTelehealthOnboardingCompleteSsuLine1 = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingCompleteSsuLine1 == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_completeSsu_line3;
      AppCompatTextView activityTelehealthOnboardingCompleteSsuLine3 = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingCompleteSsuLine3 == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_completeTextFlipper;
      ViewFlipper activityTelehealthOnboardingCompleteTextFlipper = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingCompleteTextFlipper == null) {
        break missingId;
      }

      // Lookups run in this fixed order, so when several views are missing only the earliest one
      // in the sequence is reported.
      id = R.id.activity_telehealthOnboarding_contentFlipper;
      ViewFlipper activityTelehealthOnboardingContentFlipper = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingContentFlipper == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_empty;
      FrameLayout activityTelehealthOnboardingEmpty = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingEmpty == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_intro;
      LinearLayout activityTelehealthOnboardingIntro = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingIntro == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_introComplete;
      MaterialButton activityTelehealthOnboardingIntroComplete = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingIntroComplete == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_permissions;
      LinearLayout activityTelehealthOnboardingPermissions = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingPermissions == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_permissionsAllow;
      MaterialButton activityTelehealthOnboardingPermissionsAllow = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingPermissionsAllow == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_permissions_bluetoothCheck;
      ImageView activityTelehealthOnboardingPermissionsBluetoothCheck = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingPermissionsBluetoothCheck == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_permissions_cameraCheck;
      ImageView activityTelehealthOnboardingPermissionsCameraCheck = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingPermissionsCameraCheck == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_permissions_microphoneCheck;
      ImageView activityTelehealthOnboardingPermissionsMicrophoneCheck = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingPermissionsMicrophoneCheck == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_permissions_notificationsCheck;
      ImageView activityTelehealthOnboardingPermissionsNotificationsCheck = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingPermissionsNotificationsCheck == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_permissionsPrivacy;
      AppCompatTextView activityTelehealthOnboardingPermissionsPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingPermissionsPrivacy == null) {
        break missingId;
      }

      id = R.id.activity_telehealthOnboarding_permissionsSkip;
      MaterialButton activityTelehealthOnboardingPermissionsSkip = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingPermissionsSkip == null) {
        break missingId;
      }

      // Last id lookup; once it passes, every view except the root has been found.
      id = R.id.activity_telehealthOnboarding_permissionsWhy;
      AppCompatTextView activityTelehealthOnboardingPermissionsWhy = ViewBindings.findChildViewById(rootView, id);
      if (activityTelehealthOnboardingPermissionsWhy == null) {
        break missingId;
      }

      // The root needs no lookup and is cast only after all ids resolved, so a missing id is
      // reported before a wrong root type.
      ScrollView activityTelehealthOnboardingRoot = (ScrollView) rootView;

      // The same cast root goes in first as rootView and last as activityTelehealthOnboardingRoot;
      // the other arguments follow the constructor's parameter order.
      return new ActivityTelehealthOnboardingBinding((ScrollView) rootView,
          activityTelehealthOnboardingComplete, activityTelehealthOnboardingCompleteComputerTablet,
          activityTelehealthOnboardingCompleteDone, activityTelehealthOnboardingCompletePatient,
          activityTelehealthOnboardingCompletePatientText, activityTelehealthOnboardingCompletePatientTextContactPractice,
          activityTelehealthOnboardingCompleteSsu, activityTelehealthOnboardingCompleteSsuLine1,
          activityTelehealthOnboardingCompleteSsuLine3, activityTelehealthOnboardingCompleteTextFlipper,
          activityTelehealthOnboardingContentFlipper, activityTelehealthOnboardingEmpty,
          activityTelehealthOnboardingIntro, activityTelehealthOnboardingIntroComplete,
          activityTelehealthOnboardingPermissions, activityTelehealthOnboardingPermissionsAllow,
          activityTelehealthOnboardingPermissionsBluetoothCheck, activityTelehealthOnboardingPermissionsCameraCheck,
          activityTelehealthOnboardingPermissionsMicrophoneCheck, activityTelehealthOnboardingPermissionsNotificationsCheck,
          activityTelehealthOnboardingPermissionsPrivacy, activityTelehealthOnboardingPermissionsSkip,
          activityTelehealthOnboardingPermissionsWhy, activityTelehealthOnboardingRoot);
    }
    // Reached only through a break; getResourceName turns the numeric id left in id into its
    // package:type/entry text for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Being unchecked, this exception needs no throws clause in bind or the inflate methods, and
    // it passes straight up through them to their caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
