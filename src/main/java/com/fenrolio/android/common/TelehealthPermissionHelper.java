/*
 * Walks a telehealth user through camera, microphone, notification and Bluetooth-connect
 * permissions, one request at a time. requestPermissions asks for the first missing permission.
 * The owning activity must forward its onRequestPermissionsResult here, which asks for the next
 * missing permission later in the fixed order. When the chain ends, it shows a prompt if anything
 * is still denied. The prompt offers the app's settings screen or the caller's not-now callback.
 * Static checks let other code test the permissions without an instance.
 */
package com.fenrolio.android.common;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.fenrolio.android.PMDActivity;
import com.fenrolio.android.R;

public class TelehealthPermissionHelper {
    private PMDActivity activity;
    /**
     * The four request codes must differ, because onRequestPermissionsResult takes the branch of
     * the first code that matches.
     */
    private int cameraRequestCode;
    private int audioRequestCode;
    private int notificationsRequestCode;
    private int bluetoothRequestCode;
    /**
     * May be null, in which case Not now just closes the prompt.
     */
    private Runnable onNotNowClicked;

    /**
     * All four must be granted; notification and Bluetooth permissions count as granted on
     * releases that lack them.
     */
    public static boolean hasAllPermissions(Context context) {
        return hasCameraPermission(context)
                && hasAudioPermission(context)
                && hasNotificationsPermission(context)
                && hasBluetoothPermission(context);
    }

    /**
     * Covers only camera and microphone, for callers that can proceed without notifications or
     * Bluetooth.
     */
    public static boolean hasCameraAndMicrophonePermissions(Context context) {
        return hasCameraPermission(context)
                && hasAudioPermission(context);
    }

    private static boolean hasCameraPermission(Context context) {
        return context.checkSelfPermission(
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasAudioPermission(Context context) {
        return context.checkSelfPermission(
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasNotificationsPermission(Context context) {
        // POST_NOTIFICATIONS exists from API 33, so earlier releases report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    private static boolean hasBluetoothPermission(Context context) {
        // BLUETOOTH_CONNECT is a runtime permission from API 31, so earlier releases report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.checkSelfPermission(
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    public TelehealthPermissionHelper(PMDActivity activity, Runnable onNotNowClicked, int cameraRequestCode, int audioRequestCode, int notificationsRequestCode, int bluetoothRequestCode) {
        this.activity = activity;
        this.onNotNowClicked = onNotNowClicked;
        this.cameraRequestCode = cameraRequestCode;
        this.audioRequestCode = audioRequestCode;
        this.notificationsRequestCode = notificationsRequestCode;
        this.bluetoothRequestCode = bluetoothRequestCode;
    }

    /**
     * Requests only the first missing permission; the rest follow from onRequestPermissionsResult.
     * When all are granted it does nothing and shows no prompt.
     */
    public void requestPermissions() {
        if (!hasCameraPermission()) {
            requestCameraPermission();
        } else if (!hasAudioPermission()) {
            requestAudioPermission();
        } else if (!hasNotificationsPermission()) {
            requestNotificationsPermission();
        } else if (!hasBluetoothPermission()) {
            requestBluetoothPermission();
        }
    }

    public boolean hasAllPermissions() {
        return hasCameraPermission() && hasAudioPermission() && hasNotificationsPermission() && hasBluetoothPermission();
    }

    private boolean hasCameraPermission() {
        return TelehealthPermissionHelper.hasCameraPermission(activity);
    }

    private void requestCameraPermission() {
        activity.requestPermissions(
                new String[]{Manifest.permission.CAMERA},
                cameraRequestCode);
    }

    private boolean hasAudioPermission() {
        return TelehealthPermissionHelper.hasAudioPermission(activity);
    }

    private void requestAudioPermission() {
        activity.requestPermissions(
                new String[]{Manifest.permission.RECORD_AUDIO},
                audioRequestCode);
    }

    private boolean hasNotificationsPermission() {
        return TelehealthPermissionHelper.hasNotificationsPermission(activity);
    }

    private boolean hasBluetoothPermission() {
        return TelehealthPermissionHelper.hasBluetoothPermission(activity);
    }

    /**
     * Reached only when hasNotificationsPermission is false, which happens only on API 33 or
     * later, where this permission exists.
     */
    private void requestNotificationsPermission() {
        activity.requestPermissions(
                new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                notificationsRequestCode);
    }

    /**
     * Likewise reached only on API 31 or later, where BLUETOOTH_CONNECT exists.
     */
    private void requestBluetoothPermission() {
        activity.requestPermissions(
                new String[]{ Manifest.permission.BLUETOOTH_CONNECT },
                bluetoothRequestCode);
    }

    /**
     * Ignores grantResults and rechecks each permission live. Each branch looks only at
     * permissions after the one just answered, so a denied earlier permission is not asked for
     * again. Example: if camera is denied, audio, notifications and Bluetooth are still requested
     * as needed, and then the prompt appears because camera is missing. Unknown request codes are
     * ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == cameraRequestCode) {
            if (!hasAudioPermission()) {
                requestAudioPermission();
            } else if (!hasNotificationsPermission()) {
                requestNotificationsPermission();
            } else if (!hasBluetoothPermission()) {
                requestBluetoothPermission();
            } else {
                checkShowDialog();
            }
        } else if (requestCode == audioRequestCode) {
            if (!hasNotificationsPermission()) {
                requestNotificationsPermission();
            } else if (!hasBluetoothPermission()) {
                requestBluetoothPermission();
            } else {
                checkShowDialog();
            }
        } else if (requestCode == notificationsRequestCode) {
            if (!hasBluetoothPermission()) {
                requestBluetoothPermission();
            } else {
                checkShowDialog();
            }
        } else if (requestCode == bluetoothRequestCode) {
            // Bluetooth is last in the order, so its answer always ends the chain.
            checkShowDialog();
        }
    }

    /**
     * Shows nothing when everything is granted. Dismissing the prompt without pressing a button
     * runs neither action.
     */
    private void checkShowDialog() {
        if (!hasAllPermissions()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.Telehealth_PermissionsDenialPrompt_Title)
                    .setMessage(R.string.Telehealth_PermissionsDenialPrompt_Message)
                    .setPositiveButton(R.string.Telehealth_PermissionsDenialPrompt_Settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system settings page for this app, where denied
                            // permissions can be granted.
                            activity.startActivity(Intents.getAppSettingsIntent(activity));
                        }
                    })
                    .setNegativeButton(R.string.Telehealth_PermissionsDenialPrompt_NotNow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (onNotNowClicked != null) {
                                onNotNowClicked.run();
                            }
                        }
                    })
                    .show();
        }
    }
}
