/*
 * Connects each view field of TelehealthOnboardingActivity.ViewHolder to a view found by id under
 * a source view, and clears those fields again. The constructor looks up every id inside source
 * and stores each result on target. It uses typed lookups for the two ViewFlippers, the four
 * ImageViews and the three TextViews, and plain lookups for the rest. unbind first nulls target
 * and then nulls every field the constructor set.
 */
package com.fenrolio.android.login;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrolio.android.R;

public class TelehealthOnboardingActivity$ViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder being bound; it becomes null after unbind, which is how a second unbind is
   * detected.
   */
  private TelehealthOnboardingActivity.ViewHolder target;

  /**
   * Runs on the UI thread; source is the root searched for every id, and binding stops at the
   * first id it cannot find.
   */
  @UiThread
  public TelehealthOnboardingActivity$ViewHolder_ViewBinding(TelehealthOnboardingActivity.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredView throws when source has no view with this id, and the quoted text names the
    // field in that error message.
    target.rootView = Utils.findRequiredView(source, R.id.activity_telehealthOnboarding_root, "field 'rootView'");
    // The AsType form also casts the found view to the given class, so a view of another type
    // fails here instead of at first use.
    target.contentFlipper = Utils.findRequiredViewAsType(source, R.id.activity_telehealthOnboarding_contentFlipper, "field 'contentFlipper'", ViewFlipper.class);
    target.empty = Utils.findRequiredView(source, R.id.activity_telehealthOnboarding_empty, "field 'empty'");
    target.intro = Utils.findRequiredView(source, R.id.activity_telehealthOnboarding_intro, "field 'intro'");
    target.introComplete = Utils.findRequiredView(source, R.id.activity_telehealthOnboarding_introComplete, "field 'introComplete'");
    target.permissions = Utils.findRequiredView(source, R.id.activity_telehealthOnboarding_permissions, "field 'permissions'");
    target.cameraCheck = Utils.findRequiredViewAsType(source, R.id.activity_telehealthOnboarding_permissions_cameraCheck, "field 'cameraCheck'", ImageView.class);
    target.microphoneCheck = Utils.findRequiredViewAsType(source, R.id.activity_telehealthOnboarding_permissions_microphoneCheck, "field 'microphoneCheck'", ImageView.class);
    target.notificationsCheck = Utils.findRequiredViewAsType(source, R.id.activity_telehealthOnboarding_permissions_notificationsCheck, "field 'notificationsCheck'", ImageView.class);
    target.bluetoothCheck = Utils.findRequiredViewAsType(source, R.id.activity_telehealthOnboarding_permissions_bluetoothCheck, "field 'bluetoothCheck'", ImageView.class);
    target.permissionsAllow = Utils.findRequiredView(source, R.id.activity_telehealthOnboarding_permissionsAllow, "field 'permissionsAllow'");
    target.permissionsSkip = Utils.findRequiredView(source, R.id.activity_telehealthOnboarding_permissionsSkip, "field 'permissionsSkip'");
    target.permissionsWhy = Utils.findRequiredView(source, R.id.activity_telehealthOnboarding_permissionsWhy, "field 'permissionsWhy'");
    target.permissionsPrivacy = Utils.findRequiredView(source, R.id.activity_telehealthOnboarding_permissionsPrivacy, "field 'permissionsPrivacy'");
    target.complete = Utils.findRequiredView(source, R.id.activity_telehealthOnboarding_complete, "field 'complete'");
    target.completeTextFlipper = Utils.findRequiredViewAsType(source, R.id.activity_telehealthOnboarding_completeTextFlipper, "field 'completeTextFlipper'", ViewFlipper.class);
    target.completePatient = Utils.findRequiredView(source, R.id.activity_telehealthOnboarding_completePatient, "field 'completePatient'");
    target.contactPracticeText = Utils.findRequiredViewAsType(source, R.id.activity_telehealthOnboarding_completePatientTextContactPractice, "field 'contactPracticeText'", TextView.class);
    target.completeSsu = Utils.findRequiredView(source, R.id.activity_telehealthOnboarding_completeSsu, "field 'completeSsu'");
    target.completeSsuLine1 = Utils.findRequiredViewAsType(source, R.id.activity_telehealthOnboarding_completeSsu_line1, "field 'completeSsuLine1'", TextView.class);
    target.completeSsuLine3 = Utils.findRequiredViewAsType(source, R.id.activity_telehealthOnboarding_completeSsu_line3, "field 'completeSsuLine3'", TextView.class);
    target.completeDone = Utils.findRequiredView(source, R.id.activity_telehealthOnboarding_completeDone, "field 'completeDone'");
    target.computerTablet = Utils.findRequiredView(source, R.id.activity_telehealthOnboarding_completeComputerTablet, "field 'computerTablet'");
  }

  @Override
  @CallSuper
  public void unbind() {
    TelehealthOnboardingActivity.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are released, so any later call trips the check above.
    this.target = null;

    // Dropping each view reference lets the holder outlive the view hierarchy without keeping it
    // in memory.
    target.rootView = null;
    target.contentFlipper = null;
    target.empty = null;
    target.intro = null;
    target.introComplete = null;
    target.permissions = null;
    target.cameraCheck = null;
    target.microphoneCheck = null;
    target.notificationsCheck = null;
    target.bluetoothCheck = null;
    target.permissionsAllow = null;
    target.permissionsSkip = null;
    target.permissionsWhy = null;
    target.permissionsPrivacy = null;
    target.complete = null;
    target.completeTextFlipper = null;
    target.completePatient = null;
    target.contactPracticeText = null;
    target.completeSsu = null;
    target.completeSsuLine1 = null;
    target.completeSsuLine3 = null;
    target.completeDone = null;
    target.computerTablet = null;
  }
}
