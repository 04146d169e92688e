/*
 * A set of static helpers that each wrap a single platform call. They cover permission checks and
 * requests, picture-in-picture entry and query, notification channel and audio-focus builder
 * construction, and the display-cutout layout setting. None of them checks the running API level,
 * so callers must check it before calling.
 */
package com.syvaro.app;

import android.app.NotificationChannel;
import android.app.PictureInPictureParams;
import android.media.AudioFocusRequest;
import android.view.WindowManager;

public final class PlatformApiCalls {
    /**
     * Separate overloads exist for each activity type because each takes the concrete class rather
     * than a shared base type.
     */
    public static int checkSelfPermission(LiveTVActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static int checkSelfPermission(SeriesDetailActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static PictureInPictureParams.Builder newPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static void noOp() {
    }

    /**
     * Sets the field directly on the given params. The change only takes effect once those params
     * are applied to a window.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }

    public static void requestPermissions(LiveTVActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static void requestPermissions(SeriesDetailActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean isInPictureInPictureMode(LiveTVActivity activity) {
        return activity.isInPictureInPictureMode();
    }

    /**
     * Returns the platform's result, which is false if the activity could not enter
     * picture-in-picture.
     */
    public static boolean enterPictureInPictureMode(LiveTVActivity activity, PictureInPictureParams params) {
        return activity.enterPictureInPictureMode(params);
    }

    /**
     * Like noOp, this has an empty body, and calling it has no effect.
     */
    public static void anotherNoOp() {
    }
}
