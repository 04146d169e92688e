/*
 * Holds shared streaming settings for the Media3 players: a lazily built, process-wide OkHttp
 * client with its data source factory, and three buffering profiles for live TV, on-demand video
 * and multi-view. Every profile call returns a fresh DefaultLoadControl, while the HTTP client is
 * built once and reused, so cancelStreamingRequests reaches every request made through it. TV
 * detection tunes only the live profile.
 */
package com.syvaro.app.player;

import android.app.UiModeManager;
import android.content.Context;

import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public final class PlayerBufferConfig {

    private static volatile OkHttpClient sStreamingHttpClient;
    private static final String DEFAULT_USER_AGENT = "VLC/3.0.18 LibVLC/3.0.18";

    private PlayerBufferConfig() {
    }

    /**
     * Treats a null context, or any failure while querying the UI mode, as a TV, so the TV-tuned
     * values are the fallback.
     */
    public static boolean isTv(Context context) {
        if (context == null) return true;
        try {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
            // This second check reads the configuration's uiMode bits directly, for when the
            // service is missing or reports another mode.
            return (context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK) == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception e) {
            return true;
        }
    }

    public static OkHttpClient getStreamingHttpClient() {
        // Double-checked locking: the volatile field lets the first check skip the lock once the
        // client exists, and the second check stops two threads from each building one.
        if (sStreamingHttpClient == null) {
            synchronized (PlayerBufferConfig.class) {
                if (sStreamingHttpClient == null) {
                    // Keeps at most 5 idle connections, each dropped after 10 seconds unused.
                    ConnectionPool connectionPool = new ConnectionPool(5, 10, TimeUnit.SECONDS);
                    sStreamingHttpClient = new OkHttpClient.Builder()
                            .connectionPool(connectionPool)
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(25, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .followRedirects(true)
                            .followSslRedirects(true)
                            .build();
                }
            }
        }
        return sStreamingHttpClient;
    }

    public static OkHttpDataSource.Factory createDataSourceFactory() {
        return new OkHttpDataSource.Factory(getStreamingHttpClient())
                .setUserAgent(DEFAULT_USER_AGENT);
    }

    public static void cancelStreamingRequests() {
        // Does nothing until the client has been built; after that it cancels every queued and
        // running call on its dispatcher.
        if (sStreamingHttpClient != null) {
            sStreamingHttpClient.dispatcher().cancelAll();
        }
    }

    public static DefaultLoadControl createLiveTvLoadControl(Context context) {
        final boolean isTv = isTv(context);
        final int bufferForPlaybackMs = isTv ? 1500 : 2000;

        DefaultAllocator allocator = new DefaultAllocator(true, 64 * 1024);

        return new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(
                        4000,
                        12000,
                        bufferForPlaybackMs,
                        2500
                )
                .setTargetBufferBytes(8 * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(0, false)
                .build();
    }

    public static DefaultLoadControl createVodLoadControl(Context context) {
        DefaultAllocator allocator = new DefaultAllocator(true, 64 * 1024);

        return new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(
                        10000,
                        30000,
                        2000,
                        2500
                )
                .setTargetBufferBytes(16 * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(10000, true)
                .build();
    }

    public static DefaultLoadControl createMultiViewLoadControl() {
        // Uses the builder's default allocator and its default size-versus-time priority. Playback
        // can start after 0.7 s, or 1 s after a rebuffer, with at most 8 s buffered.
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        2500,
                        8000,
                        700,
                        1000
                )
                .setTargetBufferBytes(4 * 1024 * 1024)
                .build();
    }
}
