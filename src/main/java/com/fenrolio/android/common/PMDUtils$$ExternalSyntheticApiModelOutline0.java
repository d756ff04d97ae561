/*
 * Static helpers, overloaded by parameter type, that build a NotificationChannel, build an
 * AudioFocusRequest.Builder, or return a CallService's main executor.
 */
package com.fenrolio.android.common;

import android.app.NotificationChannel;
import android.media.AudioFocusRequest;

import com.fenrolio.android.video.CallService;

import java.util.concurrent.Executor;

public final class PMDUtils$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    public static Executor m(CallService callService) {
        return callService.getMainExecutor();
    }
}
