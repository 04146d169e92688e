/*
 * Wraps one playback engine behind a single set of controls for a view container. The constructor
 * reads the saved engine once and builds either an mpv view or a Media3 ExoPlayer with its
 * PlayerView, falling back to Media3 if the mpv setup throws. Each control checks the mpv view
 * first and otherwise uses the Media3 player, so one engine at a time handles the calls. Engine
 * callbacks are translated into the three PlayerEventListener events. After release both player
 * fields are null, so the play, pause, seek and volume calls do nothing.
 */
package com.syvaro.app.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory;

import okhttp3.OkHttpClient;

public class UnifiedPlayerController {
    private static final String TAG = "UnifiedPlayerController";
    
    private final Context context;
    private final ViewGroup container;
    /**
     * Read only once, so a later change to the saved engine takes effect only in a new controller.
     */
    private final String activeEngine;
    
    private ExoPlayer media3Player;
    private PlayerView media3PlayerView;
    private DefaultTrackSelector trackSelector;
    
    private MPVPlayerView mpvPlayerView;

    private PlayerEventListener listener;

    public interface PlayerEventListener {
        void onPlaybackStateChanged(boolean playing);
        void onBuffering(boolean buffering);
        void onError(String message);
    }

    public UnifiedPlayerController(Context context, ViewGroup container, PlayerEventListener listener) {
        this.context = context;
        this.container = container;
        this.listener = listener;
        this.activeEngine = PlayerEngineManager.getActiveEngine(context);
        
        initialize();
    }

    private void initialize() {
        // Clears the container first so only this controller's player view is shown.
        container.removeAllViews();
        if (PlayerEngineManager.ENGINE_MPV.equalsIgnoreCase(activeEngine)) {
            initMpv();
        } else {
            initMedia3();
        }
    }

    private void initMpv() {
        try {
            mpvPlayerView = new MPVPlayerView(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mpvPlayerView.setLayoutParams(lp);

            mpvPlayerView.setEventListener(new MPVPlayerView.EventListener() {
                @Override
                public void onPlaybackStateChanged(boolean playing) {
                    if (listener != null) listener.onPlaybackStateChanged(playing);
                }
                @Override
                public void onBuffering(boolean buffering) {
                    if (listener != null) listener.onBuffering(buffering);
                }
                @Override
                public void onError(String message) {
                    Log.e(TAG, "MPV Error: " + message);
                    if (listener != null) listener.onError(message);
                }
            });

            container.addView(mpvPlayerView);
            Log.d(TAG, "Initialized MPV Player Engine");
        } catch (Throwable t) {
            Log.e(TAG, "MPV init failed, falling back to Media3", t);
            mpvPlayerView = null;
            initMedia3();
        }
    }

    private void initMedia3() {
        media3PlayerView = new PlayerView(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        media3PlayerView.setLayoutParams(lp);
        media3PlayerView.setUseController(false);

        trackSelector = new DefaultTrackSelector(context);
        // Tunneling is off. The two exceed flags let the selector still pick a video or audio
        // track the device reports it cannot fully handle, rather than picking none.
        trackSelector.setParameters(trackSelector.buildUponParameters()
            .setTunnelingEnabled(false)
            .setExceedRendererCapabilitiesIfNecessary(true)
            .setExceedAudioConstraintsIfNecessary(true));

        NextRenderersFactory renderersFactory = new NextRenderersFactory(context);
        // Prefers the library's extension decoders over the platform's. Decoder fallback lets
        // another decoder be tried if one fails to initialise.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        renderersFactory.setEnableDecoderFallback(true);

        DefaultLoadControl loadControl = PlayerBufferConfig.createVodLoadControl(context);

        media3Player = new ExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();

        media3PlayerView.setPlayer(media3Player);

        media3Player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Only the buffering and ready states are forwarded. On ready, buffering is
                // reported as over and then the current playing state is sent, so a paused player
                // reports false. Idle and ended send nothing.
                if (state == Player.STATE_BUFFERING) {
                    if (listener != null) listener.onBuffering(true);
                } else if (state == Player.STATE_READY) {
                    if (listener != null) listener.onBuffering(false);
                    if (listener != null) listener.onPlaybackStateChanged(media3Player.isPlaying());
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (listener != null) listener.onPlaybackStateChanged(isPlaying);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Passes the exception's message, which may be null.
                if (listener != null) listener.onError(error.getMessage());
            }
        });

        container.addView(media3PlayerView);
        Log.d(TAG, "Initialized Media3 Player Engine");
    }

    public void playStream(String streamUrl, boolean isAudioOnly) {
        // A null or empty URL is ignored, and whatever is already playing keeps going.
        if (streamUrl == null || streamUrl.isEmpty()) return;

        if (mpvPlayerView != null) {
            mpvPlayerView.playUrl(streamUrl);
        } else if (media3Player != null) {
            Uri uri = Uri.parse(streamUrl);
            
            // Each call builds its own client with OkHttp defaults rather than using the shared
            // streaming client, so PlayerBufferConfig.cancelStreamingRequests does not reach these
            // requests.
            OkHttpClient client = new OkHttpClient.Builder().build();
            OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(client);

            BaseMediaSource mediaSource;
            // HLS is chosen when .m3u8 appears anywhere in the URL. For example, a URL ending
            // live.m3u8?token=x uses HLS, while one ending .mp4 goes progressive.
            if (streamUrl.contains(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(uri));
            } else {
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(uri));
            }

            // Replaces any current source; prepare and play then start loading, and playback
            // begins once enough is buffered.
            media3Player.setMediaSource(mediaSource);
            media3Player.prepare();
            media3Player.play();
        }
    }

    public void pause() {
        if (mpvPlayerView != null) mpvPlayerView.pause();
        else if (media3Player != null) media3Player.pause();
    }

    public void resume() {
        if (mpvPlayerView != null) mpvPlayerView.resume();
        else if (media3Player != null) media3Player.play();
    }

    public void seekRelative(long offsetSeconds) {
        if (mpvPlayerView != null) {
            // Converts seconds to milliseconds for both engines; the mpv view receives the offset
            // itself.
            mpvPlayerView.seekRelative(offsetSeconds * 1000);
        } else if (media3Player != null) {
            long pos = media3Player.getCurrentPosition() + (offsetSeconds * 1000);
            // Clamped at zero only: at 5000 ms, seeking by -10 s gives -5000, which lands on 0.
            media3Player.seekTo(Math.max(0, pos));
        }
    }

    public void seekTo(long ms) {
        if (mpvPlayerView != null) mpvPlayerView.seekTo(ms);
        else if (media3Player != null) media3Player.seekTo(ms);
    }

    public void setVolume(float volume) {
        if (mpvPlayerView != null) mpvPlayerView.setVolume(volume);
        else if (media3Player != null) media3Player.setVolume(volume);
    }

    public void setAspectRatio(int resizeMode) {
        if (mpvPlayerView != null) {
            // The same int goes to either engine; Media3's PlayerView takes it as one of its
            // resize modes.
            mpvPlayerView.setResizeMode(resizeMode);
        } else if (media3PlayerView != null) {
            media3PlayerView.setResizeMode(resizeMode);
        }
    }

    public boolean isPlaying() {
        if (mpvPlayerView != null) return mpvPlayerView.isPlaying();
        if (media3Player != null) return media3Player.isPlaying();
        // False when neither engine exists, as after release.
        return false;
    }

    public void stop() {
        // For Media3, stop keeps the player usable, so a later playStream can set a new source and
        // prepare again; release is what frees it.
        if (mpvPlayerView != null) mpvPlayerView.stop();
        else if (media3Player != null) media3Player.stop();
    }

    public void release() {
        // Each field is nulled after release, so repeated calls and later controls skip the freed
        // player. The Media3 PlayerView stays in the container.
        if (mpvPlayerView != null) {
            mpvPlayerView.release();
            mpvPlayerView = null;
        }
        if (media3Player != null) {
            media3Player.release();
            media3Player = null;
        }
    }

    /**
     * True only when mpv was set up successfully and has not yet been released.
     */
    public boolean isNative() {
        return mpvPlayerView != null;
    }
}
