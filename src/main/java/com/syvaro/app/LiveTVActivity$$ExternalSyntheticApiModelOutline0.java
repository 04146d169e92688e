package com.syvaro.app;

import android.app.NotificationChannel;
import android.app.PictureInPictureParams;
import android.media.AudioFocusRequest;
import android.view.WindowManager;

/**
 * Static wrappers that each make one platform API call, so callers can reach these APIs through a
 * single helper.
 */
public final /* synthetic */ class LiveTVActivity$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns the permission check result for the given permission name on the live TV screen.
     */
    public static /* synthetic */ int m(LiveTVActivity liveTVActivity, String str) {
        return liveTVActivity.checkSelfPermission(str);
    }

    public static /* synthetic */ int m(SeriesDetailActivity seriesDetailActivity, String str) {
        return seriesDetailActivity.checkSelfPermission(str);
    }

    /**
     * Each parameter is passed unchanged to the NotificationChannel constructor.
     */
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ PictureInPictureParams.Builder m() {
        return new PictureInPictureParams.Builder();
    }

    public static /* synthetic */ AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    public static /* synthetic */ void m_2() {
    }

    /**
     * Writes the given value straight into the layout params. The window only picks it up once
     * these params are applied.
     */
    public static /* synthetic */ void m(WindowManager.LayoutParams layoutParams, int i) {
        layoutParams.layoutInDisplayCutoutMode = i;
    }

    public static /* synthetic */ void m(LiveTVActivity liveTVActivity, String[] strArr, int i) {
        liveTVActivity.requestPermissions(strArr, i);
    }

    public static /* synthetic */ void m(SeriesDetailActivity seriesDetailActivity, String[] strArr, int i) {
        seriesDetailActivity.requestPermissions(strArr, i);
    }

    /**
     * Picture-in-picture state is read from the activity each time, never cached here.
     */
    public static /* synthetic */ boolean m(LiveTVActivity liveTVActivity) {
        return liveTVActivity.isInPictureInPictureMode();
    }

    public static /* synthetic */ boolean m(LiveTVActivity liveTVActivity, PictureInPictureParams pictureInPictureParams) {
        return liveTVActivity.enterPictureInPictureMode(pictureInPictureParams);
    }

    public static /* synthetic */ void m$1() {
    }
}
