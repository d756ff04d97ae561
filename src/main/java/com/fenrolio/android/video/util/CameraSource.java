package com.fenrolio.android.video.util;

/**
 * Front or back camera facing, mapped to device names by CameraCapturerCompat.
 */
public enum CameraSource {
    FRONT,
    BACK
}
