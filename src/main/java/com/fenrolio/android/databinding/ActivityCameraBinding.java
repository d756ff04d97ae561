/*
 * Binds the activity_camera layout, a LinearLayout root, and exposes seven descendants: three
 * ImageButtons, a CameraView from the otaliastudios cameraview library, a ViewFlipper, a
 * ProgressBar and the app's VideoCaptureButton. Both inflate overloads inflate
 * R.layout.activity_camera and hand the root to bind. bind searches for each ID in a fixed order,
 * stops at the first one missing and throws a NullPointerException with that ID's resource name.
 * Only when all seven are found does it call the private constructor, which just stores them.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.otaliastudios.cameraview.CameraView;
import com.fenrolio.android.R;
import com.fenrolio.android.camera.VideoCaptureButton;

public final class ActivityCameraBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton activityCameraCameraToggle;

  /**
   * The declared type must match the class used in the layout. findChildViewById returns the view
   * unchecked, and the cast at the assignment in bind throws a ClassCastException otherwise.
   */
  @NonNull
  public final CameraView activityCameraCameraView;

  @NonNull
  public final ImageButton activityCameraCapture;

  @NonNull
  public final ViewFlipper activityCameraCaptureFlipper;

  @NonNull
  public final ImageButton activityCameraFlashToggle;

  @NonNull
  public final ProgressBar activityCameraLoading;

  /**
   * VideoCaptureButton is the app's class from com.fenrolio.android.camera, and the same type
   * match is required here.
   */
  @NonNull
  public final VideoCaptureButton activityCameraVideoCapture;

  /**
   * Private; bind is the only caller and has already checked that all seven arguments are
   * non-null.
   */
  private ActivityCameraBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton activityCameraCameraToggle, @NonNull CameraView activityCameraCameraView,
      @NonNull ImageButton activityCameraCapture,
      @NonNull ViewFlipper activityCameraCaptureFlipper,
      @NonNull ImageButton activityCameraFlashToggle, @NonNull ProgressBar activityCameraLoading,
      @NonNull VideoCaptureButton activityCameraVideoCapture) {
    this.rootView = rootView;
    this.activityCameraCameraToggle = activityCameraCameraToggle;
    this.activityCameraCameraView = activityCameraCameraView;
    this.activityCameraCapture = activityCameraCapture;
    this.activityCameraCaptureFlipper = activityCameraCaptureFlipper;
    this.activityCameraFlashToggle = activityCameraFlashToggle;
    this.activityCameraLoading = activityCameraLoading;
    this.activityCameraVideoCapture = activityCameraVideoCapture;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflater creates no LayoutParams for the root, so the root's XML
    // layout_ attributes are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent, because addView is called on it directly.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    int id;
    // Each step overwrites id before searching. When activity_camera_loading is absent but the
    // five earlier views were found, control leaves the block with id equal to
    // R.id.activity_camera_loading, and the video capture button is never looked up.
    missingId: {
      id = R.id.activity_camera_cameraToggle;
      ImageButton activityCameraCameraToggle = ViewBindings.findChildViewById(rootView, id);
      if (activityCameraCameraToggle == null) {
        break missingId;
      }

      id = R.id.activity_camera_cameraView;
      CameraView activityCameraCameraView = ViewBindings.findChildViewById(rootView, id);
      if (activityCameraCameraView == null) {
        break missingId;
      }

      id = R.id.activity_camera_capture;
      ImageButton activityCameraCapture = ViewBindings.findChildViewById(rootView, id);
      if (activityCameraCapture == null) {
        break missingId;
      }

      id = R.id.activity_camera_captureFlipper;
      ViewFlipper activityCameraCaptureFlipper = ViewBindings.findChildViewById(rootView, id);
      if (activityCameraCaptureFlipper == null) {
        break missingId;
      }

      id = R.id.activity_camera_flashToggle;
      ImageButton activityCameraFlashToggle = ViewBindings.findChildViewById(rootView, id);
      if (activityCameraFlashToggle == null) {
        break missingId;
      }

      id = R.id.activity_camera_loading;
      ProgressBar activityCameraLoading = ViewBindings.findChildViewById(rootView, id);
      if (activityCameraLoading == null) {
        break missingId;
      }

      id = R.id.activity_camera_videoCapture;
      VideoCaptureButton activityCameraVideoCapture = ViewBindings.findChildViewById(rootView, id);
      if (activityCameraVideoCapture == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a LinearLayout, and fails even after all
      // seven lookups succeed if it is not.
      return new ActivityCameraBinding((LinearLayout) rootView, activityCameraCameraToggle,
          activityCameraCameraView, activityCameraCapture, activityCameraCaptureFlipper,
          activityCameraFlashToggle, activityCameraLoading, activityCameraVideoCapture);
    }
    // The label and this local share the name missingId without conflict, since Java keeps labels
    // and variables in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
