/*
 * Wraps a camera capturer for video calls, choosing the Camera2 capturer when the device supports
 * it and the older one otherwise. Construction enumerates devices to remember the first
 * front-facing and first back-facing camera, maps the requested CameraSource to a device name, and
 * creates the capturer. The current facing is published on an observable at construction. It is
 * published again whenever a capturer listener reports a switch, which switchCamera triggers by
 * asking for the opposite facing.
 */
package com.fenrolio.android.video.util;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.singletons.Singletons;
import com.twilio.video.Camera2Capturer;
import com.twilio.video.CameraCapturer;
import com.twilio.video.VideoCapturer;

import tvi.webrtc.Camera1Enumerator;
import tvi.webrtc.Camera2Enumerator;
import tvi.webrtc.CameraEnumerator;

public class CameraCapturerCompat {
    private static final String TAG = "CameraCapturerCompat";

    private CameraCapturer camera1Capturer;
    private Camera2Capturer camera2Capturer;
    /**
     * Fixed at construction; decides which capturer field is set, which enumerator is used, and
     * which capturer getVideoCapturer returns.
     */
    private boolean usingCamera1;

    /**
     * Each pair links a facing to the device name used to open it; either may stay null when no
     * such camera was found.
     */
    private Pair<CameraSource, String> frontCameraPair;
    private Pair<CameraSource, String> backCameraPair;

    private final CameraCapturer.Listener camera1Listener = new CameraCapturer.Listener() {
        @Override
        public void onFirstFrameAvailable() {
            Log.i(TAG, "Camera1: onFirstFrameAvailable");
        }

        @Override
        public void onCameraSwitched(String s) {
            Log.i(TAG, "Camera1: onCameraSwitched");
            // Switch results arrive through the listeners, so observers learn the new facing only
            // after the capturer finishes switching.
            cameraSourceChangedObservable.onNext(getCameraSource(s));
        }

        @Override
        public void onError(int i) {
            Log.e(TAG, "Camera1 error: " + i);
        }
    };

    private final Camera2Capturer.Listener camera2Listener = new Camera2Capturer.Listener() {
        @Override
        public void onFirstFrameAvailable() {
            Log.i(TAG, "Camera2: onFirstFrameAvailable");
        }

        @Override
        public void onCameraSwitched(String newCameraId) {
            Log.i(TAG, "Camera2: onCameraSwitched: newCameraId = " + newCameraId);
            cameraSourceChangedObservable.onNext(getCameraSource(newCameraId));
        }

        @Override
        public void onError(Camera2Capturer.Exception e) {
            Log.e(TAG, e.getMessage());
        }
    };

    private InitializedObservable<CameraSource> cameraSourceChangedObservable = new InitializedObservable<>();

    public CameraCapturerCompat(Context context, CameraSource cameraSource) throws NoCameraFoundException {
        // Must be set before setCameraPairs, which picks its enumerator from it, and
        // setCameraPairs must run before getCameraId reads the pairs.
        usingCamera1 = !Camera2Capturer.isSupported(context);

        setCameraPairs(context);
        String cameraId = getCameraId(cameraSource);

        if (usingCamera1()) {
            camera1Capturer = new CameraCapturer(context, cameraId, camera1Listener);
        } else {
            camera2Capturer = new Camera2Capturer(context, cameraId, camera2Listener);
        }

        cameraSourceChangedObservable.onNext(getCameraSource());
    }

    public InitializedObservable<CameraSource> observeCameraSourceChanged() {
        return cameraSourceChangedObservable;
    }

    public CameraSource getCameraSource() {
        if (usingCamera1()) {
            return getCameraSource(camera1Capturer.getCameraId());
        }

        return getCameraSource(camera2Capturer.getCameraId());
    }

    /**
     * Any id other than the front camera's maps to BACK when a back camera exists. Example: with
     * front "1" and back "0", id "1" gives FRONT while "0" or "5" gives BACK; with no pairs it
     * logs and returns null.
     */
    private CameraSource getCameraSource(String cameraId) {
        if (frontCameraPair != null && frontCameraPair.second.equals(cameraId)) {
            return frontCameraPair.first;
        } else if (backCameraPair != null) {
            return backCameraPair.first;
        }

        logNoCameraFound();
        return null;
    }

    /**
     * Falls back to the back camera for any request it can't match, so asking for FRONT on a
     * device with only a back camera opens the back one; with no cameras it throws, which aborts
     * construction.
     */
    private String getCameraId(CameraSource cameraSource) throws NoCameraFoundException {
        if (frontCameraPair != null && frontCameraPair.first == cameraSource) {
            return frontCameraPair.second;
        } else if (backCameraPair != null) {
            return backCameraPair.second;
        }

        logNoCameraFound();
        throw new NoCameraFoundException();
    }

    /**
     * Targets the opposite facing; if that camera is missing it only logs, and the capturer keeps
     * its current camera.
     */
    public void switchCamera() {
        String cameraId;
        if (getCameraSource() == CameraSource.FRONT) {
            if (backCameraPair != null) {
                cameraId = backCameraPair.second;
            } else {
                logCantSwitchCameras();
                return;
            }
        } else {
            if (frontCameraPair != null) {
                cameraId = frontCameraPair.second;
            } else {
                logCantSwitchCameras();
                return;
            }
        }

        if (usingCamera1()) {
            camera1Capturer.switchCamera(cameraId);
        } else {
            camera2Capturer.switchCamera(cameraId);
        }
    }

    public VideoCapturer getVideoCapturer() {
        return usingCamera1() ? camera1Capturer : camera2Capturer;
    }

    private boolean usingCamera1() {
        return usingCamera1;
    }

    private void setCameraPairs(Context context) {
        CameraEnumerator cameraEnumerator;
        if (usingCamera1()) {
            cameraEnumerator = new Camera1Enumerator();
        } else {
            cameraEnumerator = new Camera2Enumerator(context);
        }
        String[] deviceNames = cameraEnumerator.getDeviceNames();
        // The first device of each facing wins; later devices of the same facing are ignored.
        for (String deviceName : deviceNames) {
            if (cameraEnumerator.isFrontFacing(deviceName) && frontCameraPair == null) {
                frontCameraPair = new Pair<>(CameraSource.FRONT, deviceName);
            }

            if (cameraEnumerator.isBackFacing(deviceName) && backCameraPair == null) {
                backCameraPair = new Pair<>(CameraSource.BACK, deviceName);
            }
        }

        // If no device reports a facing, the first device is treated as BACK; with no devices both
        // pairs stay null and the constructor's getCameraId throws NoCameraFoundException.
        if (frontCameraPair == null && backCameraPair == null) {
            if (deviceNames.length > 0) {
                backCameraPair = new Pair<>(CameraSource.BACK, deviceNames[0]);
                Singletons.getCrashReportingManager().logHandledException(
                        new Exception("Found a camera, but its facing was not defined"),
                        "CameraCapturer", "Found a camera, but its facing was not defined");
            } else {
                Singletons.getCrashReportingManager().logHandledException(
                        new Exception("No camera devices found"),
                        "CameraCapturer", "No camera devices found");
            }
        }
    }

    private void logNoCameraFound() {
        PMDUtils.logWarning(new Exception("Can't seem to find either camera"), "Can't seem to find either camera");
    }

    private void logCantSwitchCameras() {
        PMDUtils.logComment("Can't switch cameras");
    }

    public static class NoCameraFoundException extends Exception {

    }
}
