/*
 * Runs a libmpv player inside an Android SurfaceView. The surface callbacks create the mpv core
 * when a surface appears and attach it to that surface. When the surface goes away they tear the
 * core down on a separate thread, saving a VOD position first so the same URL resumes when the
 * surface returns. Public calls such as playUrl, seekTo, pause and the track methods become mpv
 * commands and property writes, many of them under the view's lock. A dedicated event thread reads
 * mpv events and observed property changes into volatile flags, and one scheduled worker thread
 * polls for the first real frame, logs diagnostics and runs a stall check that pauses mpv for a
 * short rebuffer. Callbacks raised on those threads are posted to the main looper, and isBuffering
 * merges every flag into one answer.
 */
package com.syvaro.app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as its own SurfaceHolder.Callback in init, so the surface lifetime drives the
 * core lifetime. Many methods that touch mpvContext synchronize on this, and the worker tasks
 * wrapped by locked() take the same lock, so those tasks and those methods never interleave.
 */
public class MPVPlayerView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "MPVPlayerView";

    /**
     * Native mpv handle, where null means no core exists; call sites check it before any mpv call.
     * It is set by initializeMPV, and destroy and surfaceDestroyed clear it before handing the old
     * handle to a teardown thread.
     */
    private Pointer mpvContext = null;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. playUrl only sends loadfile while
     * this is true and a core exists; otherwise the URL waits in pendingUrl.
     */
    private boolean isSurfaceReady = false;
    /**
     * True after a loadfile or resume, false after pause, stop, destroy or surfaceDestroyed. While
     * it is false, isBuffering answers false and the diagnostics and stall tasks do nothing.
     */
    private boolean isPlaying = false;
    /**
     * URL that playUrl could not start yet; surfaceCreated consumes it, and a successful load
     * clears it.
     */
    private String pendingUrl = null;
    private EventListener listener = null;
    private DiagnosticsListener diagListener = null;

    // Background thread to read mpv events
    private Thread eventThread = null;
    /**
     * Written by stopEventLoop on the caller's thread and read by the event thread, hence
     * volatile; clearing it is the signal for the loop to leave.
     */
    private volatile boolean isRunning = false;

    // Diagnostic scheduling
    private ScheduledFuture<?> diagFuture = null;

    private SubtitleCallback subtitleCallback = null;
    private boolean subtitleEnabled = false;

    /**
     * These three flags are written from the event thread, the worker thread and public methods
     * alike, so they are volatile; isBuffering ORs them with the stall and idle flags.
     */
    private volatile boolean isPausedForCache = false;
    private volatile boolean isSeekingMpv = false;
    private volatile boolean waitingForFirstFrame = false;

    /**
     * Last profile passed to applyBufferProfile. It defaults to true, so the first initializeMPV
     * applies the live profile. setAudioTrack also reads it to choose between reloading the stream
     * and switching the track in place.
     */
    private boolean pendingIsLive = true;

    /**
     * Runs of the first-frame poll since startFirstFramePolling reset it; with runs spaced 100 ms
     * apart, the limit of 150 gives up after roughly 15 seconds.
     */
    private int firstFramePollCount = 0;
    private static final int FIRST_FRAME_POLL_MAX = 150;

    private static final String DIAG_TAG = "MPV_DIAG";
    private static final String CORE_TAG = "MPV_CORE";

    /**
     * Worker task, run under the view lock every 100 ms after a load, that decides when real
     * playback has begun and reports onFirstFrameRendered, or onError once the limit passes.
     */
    private final Runnable firstFramePollRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops itself once something else has ended the wait (END_FILE, stop,
            // surfaceDestroyed) or the core is gone.
            if (!waitingForFirstFrame || mpvContext == null) {
                stopFirstFramePolling();
                return;
            }
            // Counted before the property reads, so the timeout below still advances when every
            // read throws.
            firstFramePollCount++;
            try {
                String videoFormat = LibMpv.getPropertyString(mpvContext, "video-format");
                // A video-format that is present and not "n/a" means a video stream exists, so the
                // video checks below apply.
                boolean hasVideo = videoFormat != null && !videoFormat.isEmpty() && !"n/a".equalsIgnoreCase(videoFormat);
                boolean hasRealPlayback = false;
                
                String pt = LibMpv.getPropertyString(mpvContext, "playback-time");
                String aPts = LibMpv.getPropertyString(mpvContext, "audio-pts");
                String vPts = LibMpv.getPropertyString(mpvContext, "video-pts");
                String fps  = LibMpv.getPropertyString(mpvContext, "estimated-vf-fps");
                String hwCurrent = LibMpv.getPropertyString(mpvContext, "hwdec-current");

                // With video, any one of three signals counts as started: a positive estimated
                // fps, an active hardware decoder together with a positive playback-time, or a
                // positive video-pts.
                if (hasVideo) {
                    boolean hasValidFps = false;
                    if (fps != null && !fps.isEmpty() && !"n/a".equalsIgnoreCase(fps)) {
                        try {
                            hasValidFps = Double.parseDouble(fps) > 0.0;
                        } catch (Throwable ignored) {}
                    }
                    // A decoder name alone is not enough; for example, hwdec-current set with
                    // playback-time "0.40" counts, but the same decoder with playback-time "0" or
                    // "n/a" does not.
                    boolean hasHwOkAndPlaying = hwCurrent != null && !hwCurrent.isEmpty() && !"n/a".equalsIgnoreCase(hwCurrent);
                    if (hasHwOkAndPlaying && pt != null && !pt.isEmpty() && !"n/a".equalsIgnoreCase(pt)) {
                        try {
                            hasHwOkAndPlaying = Double.parseDouble(pt) > 0.0;
                        } catch (Throwable ignored) {
                            hasHwOkAndPlaying = false;
                        }
                    } else {
                        hasHwOkAndPlaying = false;
                    }
                    
                    // Fall back to video-pts when the estimated fps is not yet known
                    boolean hasVideoPts = false;
                    if (vPts != null && !vPts.isEmpty() && !"n/a".equalsIgnoreCase(vPts)) {
                        try {
                            hasVideoPts = Double.parseDouble(vPts) > 0.0;
                        } catch (Throwable ignored) {}
                    }
                    
                    // For example, fps "n/a", no hardware decoder and video-pts "0.033" still
                    // gives true through the video-pts test.
                    hasRealPlayback = hasValidFps || hasHwOkAndPlaying || hasVideoPts;
                } else {
                    // Without video, playback-time is tried first and audio-pts only when
                    // playback-time is not positive, so an audio-only stream counts once either
                    // clock moves past zero.
                    boolean hasPt = false;
                    if (pt != null && !pt.isEmpty() && !"n/a".equalsIgnoreCase(pt)) {
                        try { hasPt = Double.parseDouble(pt) > 0.0; } catch (Throwable ignored) {}
                    }
                    boolean playbackAdvanced = hasPt;
                    if (!hasPt && aPts != null && !aPts.isEmpty() && !"n/a".equalsIgnoreCase(aPts)) {
                        try { playbackAdvanced = Double.parseDouble(aPts) > 0.0; } catch (Throwable ignored) {}
                    }
                    hasRealPlayback = playbackAdvanced;
                }

                // Clears isPausedForCache and isCoreIdle along with the wait, because playUrl set
                // isCoreIdle to true and isBuffering ORs these flags; leaving either set would
                // keep buffering reported after the first frame.
                if (hasRealPlayback) {
                    waitingForFirstFrame = false;
                    isPausedForCache     = false;
                    isCoreIdle           = false;
                    stopFirstFramePolling();
                    // Posted because this runs on the worker thread and listeners expect the main
                    // thread.
                    mainHandler.post(() -> {
                        if (listener != null) {
                            listener.onFirstFrameRendered();
                        }
                    });
                    return;
                }
            } catch (Throwable ignored) {}
            // The check is strictly greater than, so the 151st run is the one that gives up, about
            // 15.1 seconds after the load at the earliest.
            if (firstFramePollCount > FIRST_FRAME_POLL_MAX) {
                stopFirstFramePolling();
                // Before declaring failure, check whether the stream is already active (e.g. audio-only streams).
                try {
                    String idle = LibMpv.getPropertyString(mpvContext, "idle-active");
                    String aCodec = LibMpv.getPropertyString(mpvContext, "audio-codec-name");
                    String vFormat = LibMpv.getPropertyString(mpvContext, "video-format");
                    // Treats the stream as started when mpv reports idle-active "no" and has
                    // either an audio codec name or a video format, which covers streams whose
                    // clocks never turned positive in the checks above.
                    if ("no".equalsIgnoreCase(idle) && ((aCodec != null && !aCodec.isEmpty()) || (vFormat != null && !vFormat.isEmpty()))) {
                        Log.i(TAG, "First frame poll max reached but stream is active (audio=" + aCodec + ", video=" + vFormat + ")");
                        waitingForFirstFrame = false;
                        mainHandler.post(() -> {
                            if (listener != null) {
                                listener.onFirstFrameRendered();
                                listener.onBuffering(false);
                            }
                        });
                        return;
                    }
                } catch (Throwable ignored) {}

                // Neither check passed, so the wait ends with a timeout error instead of a
                // first-frame callback.
                waitingForFirstFrame = false;
                mainHandler.post(() -> {
                    if (listener != null) listener.onError("Channel connection timed out");
                });
            }
        }
    };

    /**
     * Start position in milliseconds kept with pendingUrl until surfaceCreated replays it.
     */
    private long pendingStartPosMs = 0L;

    /**
     * URL of the loaded stream. setAudioTrack reloads it for live audio switches, and
     * surfaceCreated replays it after a surface loss together with savedPositionMs. stop and
     * hardReset clear it.
     */
    private volatile String currentlyPlayingUrl = null;
    /**
     * Position taken by surfaceDestroyed for VOD content (0 for live) and consumed, then reset to
     * 0, by surfaceCreated.
     */
    private volatile long   savedPositionMs     = 0L;

    /**
     * Used to post listener and subtitle callbacks, and to run the seek and audio-switch timeouts,
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Background worker for first-frame polling, diagnostics and stall detection
    private final ScheduledExecutorService backgroundExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "MPV-BackgroundWorker");
        t.setDaemon(true);
        return t;
    });
    // Stall recovery: pauses playback on a stall and resumes once enough data is cached
    private ScheduledFuture<?> stallCheckFuture = null;
    /**
     * Runs every 350 ms while diagnostics are active. It watches the playback clock, pauses mpv
     * when the clock stops moving, and unpauses it once the cache has refilled or the wait has run
     * long enough.
     */
    private final Runnable stallCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Suspended while not playing, waiting for the first frame, seeking, switching audio
            // or without a core. The baseline is reset so that time spent in those states is never
            // counted as a stall.
            if (!isPlaying || waitingForFirstFrame || isSeekingMpv || isAudioSwitching || mpvContext == null) {
                lastMpvPts = -1.0;
                lastPtsAdvanceMs = System.currentTimeMillis();
                // A rebuffer in progress is cancelled here. mpv is unpaused only while isPlaying
                // is still true, so a user pause(), which clears isPlaying, is left in place.
                if (isInternalStallBuffering) {
                    isInternalStallBuffering = false;
                    stallStartMs = 0L;
                    try {
                        if (mpvContext != null && isPlaying) {
                            LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "pause", "no");
                        }
                    } catch (Throwable ignored) {}
                    notifyBufferingChanged();
                }
                return;
            }

            // First positive value of playback-time, audio-pts, pts or time-pos, or -1 when none
            // of them is known.
            double currentPts = getCurrentPlaybackTimeSeconds();
            long now = System.currentTimeMillis();

            // No baseline yet: one is taken only from a positive time, so a stream still sitting
            // at 0 is never timed as stalled.
            if (lastMpvPts < 0.0) {
                if (currentPts > 0.0) {
                    lastMpvPts = currentPts;
                    lastPtsAdvanceMs = now;
                }
                return;
            }

            // Reads paused-for-cache live from mpv and refreshes the cached flag as a side effect.
            boolean pausedForCache = isPausedForCache();
            boolean coreIdleNow = isCoreIdle;
            // A rebuffer started by this task is in progress, so only the resume test runs until
            // it ends.
            if (isInternalStallBuffering) {
                long elapsed = now - stallStartMs;
                double cacheTime = getDemuxerCacheTime();
                // Resume condition: 2.0 seconds of active buffer reached, OR 2.0s timeout elapsed
                boolean bufferReady = cacheTime >= 2.0;
                // For example, after 2100 ms with 1.4 s cached, playback resumes. After 2100 ms
                // with 0.6 s cached, it keeps waiting. With 0 s, meaning the cache time is
                // unknown, it resumes after 2 s. Either way, mpv must not be paused for cache.
                // Core idle is no test here: it reads yes while this rebuffer holds mpv paused.
                boolean timeToResume = elapsed >= 2000L && (cacheTime >= 1.0 || cacheTime <= 0.0);
                // The resume also waits while mpv reports its own cache pause, so the unpause
                // below does not land while mpv is still holding playback for cache.
                if (!pausedForCache && (bufferReady || timeToResume)) {
                    Log.i(TAG, "SyvaRo rebuffer complete: elapsed=" + elapsed + "ms, cacheTime=" + cacheTime + "s — resuming decoder");
                    isInternalStallBuffering = false;
                    stallStartMs = 0L;
                    try {
                        LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "pause", "no");
                    } catch (Throwable ignored) {}
                    // New baseline after the resume, so the stall clock starts fresh instead of
                    // counting the rebuffer time.
                    lastMpvPts = currentPts > 0.0 ? currentPts : -1.0;
                    lastPtsAdvanceMs = now;
                    notifyBufferingChanged();
                }
                return;
            }

            // Check if PTS advanced
            boolean ptsAdvanced = false;
            if (currentPts > 0.0) {
                // Moving forward by more than 0.15 s, or jumping back by more than 5 s, counts as
                // progress. With a last time of 10.0, a reading of 10.1 is not progress, 10.2 is,
                // and 4.0 is too because it falls more than 5 s back.
                ptsAdvanced = currentPts > lastMpvPts + 0.150 || currentPts < lastMpvPts - 5.0;
            }

            if (ptsAdvanced) {
                lastMpvPts = currentPts;
                lastPtsAdvanceMs = now;
            } else {
                long stalledMs = now - lastPtsAdvanceMs;
                // Enters a rebuffer after at least 1 s without progress, or at once when mpv is
                // paused for cache or the core is idle. With ticks every 350 ms, a clock that
                // freezes right after a baseline is caught on the third tick, at about 1050 ms.
                if (stalledMs >= 1000L || pausedForCache || coreIdleNow) {
                    Log.w(TAG, "Playback stall detected (" + stalledMs + "ms without advance, coreIdle=" + coreIdleNow + "). Entering SyvaRo 2.0s rebuffer...");
                    isInternalStallBuffering = true;
                    stallStartMs = now;
                    try {
                        // Holding mpv paused lets the cache refill while the resume test above
                        // measures it through demuxer-cache-time.
                        LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "pause", "yes");
                    } catch (Throwable ignored) {}
                    notifyBufferingChanged();
                }
            }
        }
    };
    /**
     * Stall-check state, owned by the worker task and reset by startDiagnostics and
     * stopDiagnostics; -1 means no baseline yet.
     */
    private double lastMpvPts = -1.0;
    private long lastPtsAdvanceMs = 0L;
    /**
     * Volatile because isBuffering reads it from the event thread and from callers outside the
     * worker.
     */
    private volatile boolean isInternalStallBuffering = false;
    private long stallStartMs = 0L;

    /**
     * Runs once a second under the view lock and collects diagnostics only while playing with a
     * live core.
     */
    private final Runnable diagRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPlaying && mpvContext != null) {
                collectAndLogDiagnostics();
            }
        }
    };

    /**
     * Distinct values passed as userdata to mpv_observe_property and echoed back in each
     * property-change event's reply_userdata; the event loop tells the observed properties apart
     * by them alone, so each must stay unique.
     */
    private static final long SUB_TEXT_REPLY_ID = 2737L;
    private static final long TIME_POS_REPLY_ID = 2738L;
    private static final long PAUSED_FOR_CACHE_REPLY_ID = 2739L;
    private static final long SEEKING_REPLY_ID = 2740L;
    private static final long PLAYBACK_TIME_REPLY_ID = 2741L;
    private static final long CORE_IDLE_REPLY_ID = 2742L;

    /**
     * mpv client API enum values: the property-change event id, and the string format in which
     * every property here is observed.
     */
    private static final int MPV_EVENT_PROPERTY_CHANGE = 22;
    private static final int MPV_FORMAT_STRING = 1;

    /**
     * Callbacks raised from the event thread or the worker are posted to the main thread. Those
     * raised directly by playUrl, seekTo, pause, resume and initializeMPV run on whichever thread
     * made that call.
     */
    public interface EventListener {
        void onPlaybackStateChanged(boolean isPlaying);
        void onError(String error);
        void onBuffering(boolean isBuffering);
        default void onFirstFrameRendered() {}
        default void onEndOfFile() {}
        default void onFileLoaded() {}
    }

    /**
     * Receives each subtitle line, or null to clear the overlay, and is always invoked on the main
     * thread.
     */
    public interface SubtitleCallback {
        void onSubtitleText(String text);
    }

    /**
     * Invoked about once a second on the background worker thread while it holds the view lock,
     * not on the main thread.
     */
    public interface DiagnosticsListener {
        void onDiagnosticsUpdate(MPVDiagnostics diag);
    }

    /**
     * collectAndLogDiagnostics overwrites every field with the raw property string, "n/a" or
     * "err", so the defaults only show on an instance nobody filled.
     */
    public static class MPVDiagnostics {
        public String hwdecCurrent = "unknown";
        public String vo = "unknown";
        public String videoCodec = "unknown";
        public String width = "0";
        public String height = "0";
        public String pixelFormat = "unknown";
        public String containerFps = "0";
        public String estimatedVfFps = "0";
        public String displayFps = "0";
        public String avsync = "0";
        public String speedCorrection = "1.0";
        public String dropFrameCount = "0";
        public String voDropFrameCount = "0";
        public String decoderDropFrameCount = "0";
        public String voDelayedFrameCount = "0";
        public String videoPts = "0";
        public String audioPts = "0";
        public String audioCodec = "unknown";
        public String idle = "unknown";

        @Override
        public String toString() {
            // Fields go in as raw strings; a few labels append a unit, so avsync "0.012" prints as
            // AVSYNC=0.012s.
            return String.format(
                "HWDEC=%s | VO=%s | RES=%sx%s (%s, %s) | FPS=%s (est=%s, disp=%s) | AVSYNC=%ss | " +
                "SPEED_CORR=%s | DROPS: total=%s (vo=%s, dec=%s, delayed=%s) | PTS: v=%ss, a=%ss | IDLE=%s",
                hwdecCurrent, vo, width, height, videoCodec, pixelFormat,
                containerFps, estimatedVfFps, displayFps, avsync, speedCorrection,
                dropFrameCount, voDropFrameCount, decoderDropFrameCount, voDelayedFrameCount,
                videoPts, audioPts, idle
            );
        }
    }

    /**
     * Null lang and title are stored as empty strings, so getLabel can test them with isEmpty.
     */
    public static class MpvSubtitleTrack {
        public final String id;
        public final String lang;
        public final String title;
        public final boolean isSelected;

        public MpvSubtitleTrack(String id, String lang, String title, boolean isSelected) {
            this.id = id;
            this.lang = (lang == null) ? "" : lang;
            this.title = (title == null) ? "" : title;
            this.isSelected = isSelected;
        }

        /**
         * Prefers the title, then the uppercased language, then the id: lang "eng" with no title
         * gives "ENG", and neither gives "Track 3" for id "3".
         */
        public String getLabel() {
            if (!title.isEmpty()) return title;
            if (!lang.isEmpty()) return lang.toUpperCase();
            return "Track " + id;
        }
    }

    public static class MpvAudioTrack {
        public final String id;
        public final String lang;
        public final String title;
        public final boolean isSelected;

        public MpvAudioTrack(String id, String lang, String title, boolean isSelected) {
            this.id = id;
            this.lang = (lang == null) ? "" : lang;
            this.title = (title == null) ? "" : title;
            this.isSelected = isSelected;
        }

        /**
         * With both present the language comes first, so lang "eng" with title "Stereo" gives "ENG
         * (Stereo)"; otherwise this falls back like the subtitle label, ending with "Audio " plus
         * the id.
         */
        public String getLabel() {
            if (!title.isEmpty() && !lang.isEmpty()) return lang.toUpperCase() + " (" + title + ")";
            if (!title.isEmpty()) return title;
            if (!lang.isEmpty()) return lang.toUpperCase();
            return "Audio " + id;
        }
    }

    /**
     * Both take the raw handle from Pointer.nativeValue(mpvContext), not the JNA Pointer itself.
     */
    private native void attachSurfaceNative(long mpvHandle, Surface surface);
    private native void detachSurfaceNative(long mpvHandle);

    /**
     * The buffering state is computed on the calling thread, which queries mpv right away, and
     * only the resulting boolean is posted, so the listener sees the state as it was at the call.
     */
    private void notifyBufferingChanged() {
        final boolean buffering = isBuffering();
        mainHandler.post(() -> {
            if (listener != null) listener.onBuffering(buffering);
        });
    }

    static {
        // Each load failure is only logged, so the class still loads; later native or mpv calls
        // then throw, and the surrounding catch blocks report or swallow those errors.
        try {
            System.loadLibrary("mpv");
            Log.i(TAG, "libmpv.so loaded");
        } catch (Throwable e) {
            Log.e(TAG, "Failed loading libmpv.so", e);
        }

        try {
            System.loadLibrary("mpv_helper");
            Log.i(TAG, "libmpv_helper.so loaded and JavaVM registered with MPV/FFmpeg");
        } catch (Throwable e) {
            Log.e(TAG, "Failed loading libmpv_helper.so", e);
        }
    }

    public MPVPlayerView(Context context) {
        super(context);
        init();
    }

    public MPVPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MPVPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Shared by all three constructors; from here on the surface callbacks below drive the
        // core.
        getHolder().addCallback(this);
    }

    public void setSubtitleCallback(SubtitleCallback cb) {
        this.subtitleCallback = cb;
    }

    /**
     * subtitleEnabled is checked when the posted task runs, so a line queued just before the
     * overlay is disabled is dropped.
     */
    private void showSubtitle(String text) {
        mainHandler.post(() -> {
            if (subtitleCallback != null && subtitleEnabled) {
                subtitleCallback.onSubtitleText(text);
            }
        });
    }

    /**
     * Disabling posts null so the callback clears any line on screen; enabling sends nothing until
     * the next sub-text change arrives.
     */
    public void setSubtitleOverlayEnabled(boolean enabled) {
        this.subtitleEnabled = enabled;
        if (!enabled) {
            mainHandler.post(() -> {
                if (subtitleCallback != null) subtitleCallback.onSubtitleText(null);
            });
        }
    }

    public void setEventListener(EventListener eventListener) {
        this.listener = eventListener;
    }

    public void setDiagnosticsListener(DiagnosticsListener listener) {
        this.diagListener = listener;
    }

    /**
     * Returns "n/a" when there is no core or the value is null or empty, and "err" when the read
     * throws, so diagnostics always get a printable string.
     */
    private String getSafeProperty(String name) {
        if (mpvContext == null) return "n/a";
        try {
            String res = LibMpv.getPropertyString(mpvContext, name);
            return (res != null && !res.isEmpty()) ? res : "n/a";
        } catch (Throwable e) {
            return "err";
        }
    }

    /**
     * Each property is read on its own, so one failing read marks only that field "err". The
     * listener is called on this thread, which is the worker when diagRunnable drives it.
     */
    private void collectAndLogDiagnostics() {
        if (mpvContext == null) return;
        try {
            MPVDiagnostics diag = new MPVDiagnostics();
            diag.hwdecCurrent = getSafeProperty("hwdec-current");
            diag.vo = getSafeProperty("vo");
            diag.videoCodec = getSafeProperty("video-format");
            diag.width = getSafeProperty("video-params/w");
            diag.height = getSafeProperty("video-params/h");
            diag.pixelFormat = getSafeProperty("video-params/pixelformat");
            diag.containerFps = getSafeProperty("container-fps");
            diag.estimatedVfFps = getSafeProperty("estimated-vf-fps");
            diag.displayFps = getSafeProperty("display-fps");
            diag.avsync = getSafeProperty("avsync");
            diag.speedCorrection = getSafeProperty("video-speed-correction");
            diag.dropFrameCount = getSafeProperty("drop-frame-count");
            diag.voDropFrameCount = getSafeProperty("vo-drop-frame-count");
            diag.decoderDropFrameCount = getSafeProperty("decoder-frame-drop-count");
            diag.voDelayedFrameCount = getSafeProperty("vo-delayed-frame-count");
            diag.videoPts = getSafeProperty("video-pts");
            diag.audioPts = getSafeProperty("audio-pts");
            diag.audioCodec = getSafeProperty("audio-codec-name");
            diag.idle = getSafeProperty("idle-active");

            Log.i(DIAG_TAG, diag.toString());

            if (diagListener != null) {
                diagListener.onDiagnosticsUpdate(diag);
            }
        } catch (Throwable e) {
            Log.e(DIAG_TAG, "Failed to collect diagnostics: " + e.getMessage());
        }
    }

    /**
     * Builds the core in a fixed order: create, attach the surface, set options, mpv_initialize,
     * then observe properties and start the event loop. It does nothing when a core exists already
     * or the surface is not valid.
     */
    public synchronized void initializeMPV(Surface surface) {
        if (mpvContext != null) return;
        if (surface == null || !surface.isValid()) {
            Log.e(TAG, "Abort MPV init: Invalid Surface");
            return;
        }

        try {
            mpvContext = LibMpv.INSTANCE.mpv_create();
            if (mpvContext == null) {
                Log.e(TAG, "Failed to create MPV context");
                // Called on the caller's thread, not posted.
                if (listener != null) listener.onError("Failed to initialize MPV context");
                return;
            }

            // Runtime log output
            LibMpv.INSTANCE.mpv_request_log_messages(mpvContext, "info");

            // Raw handle value needed by the native surface helpers.
            long mpvHandle = Pointer.nativeValue(mpvContext);

            // Attach Surface
            attachSurfaceNative(mpvHandle, surface);

            // Video output and hardware decoding
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "vo", "gpu,mediacodec_embed");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "gpu-context", "android");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "opengl-es", "yes");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "vid", "auto");
            
            // Hardware decoding defaults to on when the preference has never been written.
            android.content.SharedPreferences prefs = getContext().getSharedPreferences("PlayerSettings", Context.MODE_PRIVATE);
            boolean hwAccel = prefs.getBoolean("hw_acceleration", true);
            if (hwAccel) {
                LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "hwdec", "auto");
                LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "hwdec-codecs", "all");
            } else {
                LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "hwdec", "no");
            }

            // mpv starts with its own subtitle drawing off; addExternalSubtitle and
            // setSubtitleTrack switch it on.
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "sub-visibility", "no");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "sub-auto", "fuzzy");

            // Sync and rendering options
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "video-sync", "audio");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "autosync", "30");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "interpolation", "no");
            // Allow dropping late frames at the VO stage to avoid A/V drift
            // when decode or render briefly falls behind
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "framedrop", "vo");

            // Decode speed
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "vd-lavc-dr", "yes");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "vd-lavc-fast", "yes");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "vd-lavc-threads", "0");

            // PTS correction so decoder timestamps stay aligned with the audio clock
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "correct-pts", "yes");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "pts-association-mode", "auto");

            // Audio optimizations
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "ao", "opensles,audiotrack,auto");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "audio-fallback-to-null", "yes");
            // Start audio output immediately; do NOT synchronize to video start.
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "audio-wait-open", "no");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "audio-pitch-correction", "no");
            
            // Audio buffer size and non-seekable demuxer default
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "audio-buffer", "1.5");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "demuxer-lavf-seekable", "no");

            // Gapless + pre-set volume so audio starts at full volume on first decode
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "gapless-audio", "yes");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "volume", "100");

            // ── Audio silence ──
            // audio-stream-silence outputs silence instead of blocking when the buffer drains.
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "audio-stream-silence", "yes");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "audio-flush-on-seek", "no");

            // ── Network + demuxer ──
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "user-agent", "VLC/3.0.18 LibVLC/3.0.18");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "tls-verify", "yes");

            // The probe size is given in bytes: 10485760 bytes is 10 MiB.
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "demuxer-lavf-probesize", "10485760");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "demuxer-lavf-analyzeduration", "3.0");
            
            // Reconnect policy for network streams
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "demuxer-lavf-o",
                "reconnect_streamed=1," +
                "reconnect_at_eof=1," +
                "reconnect_delay_max=5," +
                "reconnect_on_network_error=1," +
                "http_persistent=1");

            // Set cache options; on-disk cache is disabled.
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "cache", "yes");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "cache-on-disk", "no");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "cache-pause", "yes"); // Pause when the cache runs empty
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "cache-pause-wait", "2.0"); // Wait for 2 seconds of cache before resuming
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "cache-pause-initial", "yes");
            
            // Do not keep the file open at end of stream; end-of-file is reported to the UI layer
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "keep-open", "no");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "network-timeout", "20");

            // Prefer fast seeks over frame-accurate seeks
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "hr-seek", "no");
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "hr-seek-framedrop", "no");

            // Apply dynamic adaptive buffer config via unified method
            applyBufferProfile(pendingIsLive);
            applyResizeModeOptions(currentResizeMode);

            // Android surface size
            if (getWidth() > 0 && getHeight() > 0) {
                try {
                    LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "android-surface-size", getWidth() + "x" + getHeight());
                } catch (Throwable ignored) {}
            }

            // Initialize MPV
            int err = LibMpv.INSTANCE.mpv_initialize(mpvContext);
            // A negative return is an mpv error code; it is reported and neither the observers nor
            // the event loop are started.
            if (err < 0) {
                Log.e(TAG, "Failed to initialize MPV: " + err);
                if (listener != null) listener.onError("MPV Init error: " + err);
            } else {
                Log.d(TAG, "MPV Initialized successfully with handle: " + mpvHandle);
                
                // Set resize mode after initialization
                setResizeMode(currentResizeMode);

                // Observe properties for rapid UI update
                LibMpv.INSTANCE.mpv_observe_property(mpvContext, SUB_TEXT_REPLY_ID, "sub-text", MPV_FORMAT_STRING);
                LibMpv.INSTANCE.mpv_observe_property(mpvContext, TIME_POS_REPLY_ID, "time-pos", MPV_FORMAT_STRING);
                LibMpv.INSTANCE.mpv_observe_property(mpvContext, PAUSED_FOR_CACHE_REPLY_ID, "paused-for-cache", MPV_FORMAT_STRING);
                LibMpv.INSTANCE.mpv_observe_property(mpvContext, SEEKING_REPLY_ID, "seeking", MPV_FORMAT_STRING);
                LibMpv.INSTANCE.mpv_observe_property(mpvContext, PLAYBACK_TIME_REPLY_ID, "playback-time", MPV_FORMAT_STRING);
                LibMpv.INSTANCE.mpv_observe_property(mpvContext, CORE_IDLE_REPLY_ID, "core-idle", MPV_FORMAT_STRING);

                startEventLoop();
            }
        } catch (Throwable e) {
            Log.e(TAG, "Exception initializing MPV", e);
            if (listener != null) listener.onError(e.getMessage());
        }
    }

    // ── Unified Buffer Profile Manager ───────────────────────────────────────
    // Applies demuxer/cache settings for live or VOD content, both as options and as properties.
    public void applyBufferProfile(boolean isLive) {
        // Stored before the core check, so a call with no core still selects the profile for the
        // next initializeMPV and for setAudioTrack.
        pendingIsLive = isLive;
        if (mpvContext == null) return;

        // The live profile halves the VOD sizes and times: 16 MiB ahead and 8 MiB back with 30 s
        // readahead, against 32 MiB, 16 MiB and 60 s, plus a 1.5 s versus 2.5 s cache-pause wait.
        final String maxBytes       = isLive ? "16777216" : "33554432";   // 16MB live / 32MB VOD
        final String backBytes      = isLive ? "8388608"  : "16777216";   // 8MB live / 16MB VOD
        final String readaheadSecs  = isLive ? "30"       : "60";
        final String cachePauseWait = isLive ? "1.5"      : "2.5";

        // 1) demuxer-max-bytes (Global Buffer)
        try {
            // Each value is set both as an option and as a property, each in its own try, so this
            // method works when called before mpv_initialize from initializeMPV and when called on
            // a running core from playUrl, and one failing call does not skip the other.
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "demuxer-max-bytes", maxBytes);
        } catch (Throwable ignored) {}
        try {
            LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "demuxer-max-bytes", maxBytes);
        } catch (Throwable ignored) {}

        // 2) demuxer-max-back-bytes (Back Buffer)
        try {
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "demuxer-max-back-bytes", backBytes);
        } catch (Throwable ignored) {}
        try {
            LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "demuxer-max-back-bytes", backBytes);
        } catch (Throwable ignored) {}

        // 3) demuxer-readahead-secs
        try {
            LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "demuxer-readahead-secs", readaheadSecs);
        } catch (Throwable ignored) {}
        try {
            LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "demuxer-readahead-secs", readaheadSecs);
        } catch (Throwable ignored) {}

        // Live streams are made non-seekable and get a shorter reconnect delay (2 s instead of the
        // 5 s set at init), keep-open off and the shorter cache-pause wait.
        if (isLive) {
            // 4) Live/IPTV
            try {
                LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "demuxer-max-back-bytes", backBytes);
            } catch (Throwable ignored) {}
            try {
                LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "demuxer-max-back-bytes", backBytes);
            } catch (Throwable ignored) {}

            // Reconnect policy for live stream dropouts
            final String liveDemuxerOpts =
                "reconnect_streamed=1," +
                "reconnect_at_eof=1," +
                "reconnect_delay_max=2," +
                "reconnect_on_network_error=1," +
                "http_persistent=1";
            try {
                // This replaces the whole demuxer-lavf-o string set in initializeMPV, not single
                // keys of it.
                LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "demuxer-lavf-o", liveDemuxerOpts);
            } catch (Throwable ignored) {}
            try {
                LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "demuxer-lavf-o", liveDemuxerOpts);
            } catch (Throwable ignored) {}

            try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "demuxer-lavf-seekable", "no"); }
            catch (Throwable ignored) {}
            try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "demuxer-lavf-seekable", "no"); }
            catch (Throwable ignored) {}

            // Drop late frames at the VO stage to keep A/V sync pinned to the audio clock.
            try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "framedrop", "vo"); }
            catch (Throwable ignored) {}
            try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "framedrop", "vo"); }
            catch (Throwable ignored) {}

            // The hardware decoding preference is read again, so a setting changed since
            // initialization takes effect on the next live profile.
            android.content.SharedPreferences prefs =
                getContext().getSharedPreferences("PlayerSettings",
                    Context.MODE_PRIVATE);
            boolean hwAccel = prefs.getBoolean("hw_acceleration", true);
            if (hwAccel) {
                try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "hwdec",       "auto"); }
                catch (Throwable ignored) {}
                try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "hwdec",     "auto"); }
                catch (Throwable ignored) {}
                try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "hwdec-codecs","all"); }
                catch (Throwable ignored) {}
                try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "hwdec-codecs","all"); }
                catch (Throwable ignored) {}
            } else {
                try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "hwdec",   "no"); }
                catch (Throwable ignored) {}
                try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "hwdec", "no"); }
                catch (Throwable ignored) {}
            }

            try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext,   "correct-pts", "yes"); }
            catch (Throwable ignored) {}
            try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "correct-pts", "yes"); }
            catch (Throwable ignored) {}
            try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext,   "hr-seek", "no"); }
            catch (Throwable ignored) {}
            try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "hr-seek", "no"); }
            catch (Throwable ignored) {}
            try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "keep-open", "no"); }
            catch (Throwable ignored) {}

            try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext,   "cache", "yes"); }
            catch (Throwable ignored) {}
            try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "cache", "yes"); }
            catch (Throwable ignored) {}

            try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext,   "cache-pause", "yes"); }
            catch (Throwable ignored) {}
            try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "cache-pause", "yes"); }
            catch (Throwable ignored) {}

            // Seconds of cache to wait for before resuming from a cache pause.
            try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext,  "cache-pause-wait", cachePauseWait); }
            catch (Throwable ignored) {}
            try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext,"cache-pause-wait", cachePauseWait); }
            catch (Throwable ignored) {}

            try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext,   "cache-pause-initial", "yes"); }
            catch (Throwable ignored) {}
            try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "cache-pause-initial", "yes"); }
            catch (Throwable ignored) {}

            // Ensure silence-fill keeps the audio pull callback alive
            try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext,   "audio-stream-silence", "yes"); }
            catch (Throwable ignored) {}
            try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "audio-stream-silence", "yes"); }
            catch (Throwable ignored) {}

        } else {
            // 5) VOD / Movies / Series — seekable
            try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext,   "demuxer-lavf-seekable", "yes"); }
            catch (Throwable ignored) {}
            try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "demuxer-lavf-seekable", "yes"); }
            catch (Throwable ignored) {}

            // Drop late frames at the VO stage to keep A/V sync anchored to the audio clock.
            try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "framedrop", "vo"); }
            catch (Throwable ignored) {}
            try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "framedrop", "vo"); }
            catch (Throwable ignored) {}

            // Exact seek so user always lands on the correct timestamp
            try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext,   "hr-seek", "absolute"); }
            catch (Throwable ignored) {}
            try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "hr-seek", "absolute"); }
            catch (Throwable ignored) {}

            try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext,   "cache", "yes"); }
            catch (Throwable ignored) {}
            try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "cache", "yes"); }
            catch (Throwable ignored) {}

            try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext,   "cache-pause", "yes"); }
            catch (Throwable ignored) {}
            try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "cache-pause", "yes"); }
            catch (Throwable ignored) {}

            // VOD: seconds of cache to wait for before resuming from a cache pause.
            try { LibMpv.INSTANCE.mpv_set_option_string(mpvContext,   "cache-pause-wait", cachePauseWait); }
            catch (Throwable ignored) {}
            try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "cache-pause-wait", cachePauseWait); }
            catch (Throwable ignored) {}

            // Keep the file open at its end for VOD
            try { LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "keep-open", "yes"); }
            catch (Throwable ignored) {}
        }

        Log.d(TAG, "BufferProfile applied — isLive=" + isLive
            + " maxBytes=" + maxBytes
            + " backBytes=" + backBytes
            + " readaheadSecs=" + readaheadSecs);
    }

    /**
     * The loop runs until stopEventLoop clears isRunning, the core is cleared, or mpv sends its
     * shutdown event. It only updates flags and posts callbacks, and it never calls mpv commands
     * besides waiting for events.
     */
    private void startEventLoop() {
        isRunning = true;
        eventThread = new Thread(() -> {
            while (isRunning && mpvContext != null) {
                try {
                    // Poll with a 0.2s timeout so subtitle changes arrive quickly.
                    Pointer eventPtr = LibMpv.INSTANCE.mpv_wait_event(mpvContext, 0.2);
                    // Checked again after the wait, because stopEventLoop may have cleared the
                    // flag or the context while this thread was blocked.
                    if (!isRunning || mpvContext == null || eventPtr == null) break;
                    LibMpv.mpv_event event = new LibMpv.mpv_event(eventPtr);

                    // Event id 1 (MPV_EVENT_SHUTDOWN) leaves the loop for good. After it, no
                    // events are handled until startEventLoop runs again.
                    if (event.event_id == 1) {
                        break;
                    }

                    // Event id 0 is what mpv_wait_event returns when the 0.2 s timeout passes with
                    // nothing to report.
                    if (event.event_id == 0) {
                        continue;
                    }

                    // Forward mpv internal log messages to logcat
                    if (event.event_id == 2 && event.data != null) {
                        LibMpv.mpv_event_log_message log = new LibMpv.mpv_event_log_message(event.data);
                        if (log.prefix != null && log.text != null) {
                            Log.i(CORE_TAG, "[" + log.prefix + "] " + log.text.trim());
                        }
                        continue;
                    }

                    // START_FILE only raises buffering; the first-frame poll started by playUrl
                    // reports when playback really begins.
                    if (event.event_id == 6) {
                        Log.i(TAG, "Event: START_FILE");
                        mainHandler.post(() -> {
                            if (listener != null) listener.onBuffering(true);
                        });
                    } else if (event.event_id == 8) {
                        Log.i(TAG, "Event: FILE_LOADED (Container Parsed)");
                        // A new file clears the seek and cache-pause state left from the previous
                        // one, and the resize mode is written again for it.
                        isPausedForCache = false;
                        isSeekingMpv = false;
                        setResizeMode(currentResizeMode);
                        mainHandler.post(() -> {
                            if (listener != null) listener.onFileLoaded();
                        });
                    } else if (event.event_id == 21) {
                        Log.i(TAG, "Event: PLAYBACK_RESTART");
                        // Ends a pending seek and reports buffering from the cached cache-pause
                        // flag, without querying mpv.
                        if (isSeekingMpv) {
                            isSeekingMpv = false;
                            final boolean forceBuffering = isPausedForCache;
                            mainHandler.post(() -> {
                                if (listener != null) listener.onBuffering(forceBuffering);
                            });
                        }
                    } else if (event.event_id == 7 && event.data != null) {
                        LibMpv.mpv_event_end_file endFile = new LibMpv.mpv_event_end_file(event.data);
                        Log.w(TAG, "Event: END_FILE (reason=" + endFile.reason + ", error=" + endFile.error + ")");
                        // Both flags are cleared for any end reason; only the two reasons below
                        // notify the listener.
                        isPausedForCache = false;
                        isSeekingMpv = false;

                        // End reason 4 (ERROR): the stream failed, notify the failure.
                        if (endFile.reason == 4) {
                            waitingForFirstFrame = false;
                            stopFirstFramePolling();
                            mainHandler.post(() -> {
                                if (listener != null) {
                                    listener.onPlaybackStateChanged(false);
                                    listener.onBuffering(false);
                                    listener.onError("Channel offline or decode error (code " + endFile.error + ")");
                                }
                            });
                        } else if (endFile.reason == 0) { // MPV_END_FILE_REASON_EOF
                            waitingForFirstFrame = false;
                            stopFirstFramePolling();
                            mainHandler.post(() -> {
                                if (listener != null) {
                                    listener.onPlaybackStateChanged(false);
                                    listener.onEndOfFile();
                                }
                            });
                        }
                    } else if (event.event_id == MPV_EVENT_PROPERTY_CHANGE
                            && event.reply_userdata == SUB_TEXT_REPLY_ID) {
                        if (event.data != null) {
                            LibMpv.mpv_event_property prop = new LibMpv.mpv_event_property(event.data);
                            String text = prop.getString();
                            showSubtitle(text);
                        }
                    } else if (event.event_id == MPV_EVENT_PROPERTY_CHANGE
                            && event.reply_userdata == TIME_POS_REPLY_ID) {
                        // Only the first time-pos change after a seek matters: it ends the seek
                        // state. Ordinary time updates fall through untouched.
                        if (event.data != null && isSeekingMpv) {
                            isSeekingMpv = false;
                            final boolean isBufferingNow = isBuffering();
                            if (!waitingForFirstFrame && !isAudioSwitching) {
                                mainHandler.post(() -> {
                                    if (listener != null) listener.onBuffering(isBufferingNow);
                                });
                            }
                        }
                    } else if (event.event_id == MPV_EVENT_PROPERTY_CHANGE
                            && event.reply_userdata == PLAYBACK_TIME_REPLY_ID) {
                        // Same handling as time-pos, so whichever clock property changes first
                        // after a seek ends it.
                        if (event.data != null && isSeekingMpv) {
                            isSeekingMpv = false;
                            final boolean isBufferingNow = isBuffering();
                            if (!waitingForFirstFrame && !isAudioSwitching) {
                                mainHandler.post(() -> {
                                    if (listener != null) listener.onBuffering(isBufferingNow);
                                });
                            }
                        }
                    } else if (event.event_id == MPV_EVENT_PROPERTY_CHANGE
                            && event.reply_userdata == PAUSED_FOR_CACHE_REPLY_ID) {
                        if (event.data != null) {
                            LibMpv.mpv_event_property prop = new LibMpv.mpv_event_property(event.data);
                            String val = prop.getString();
                            isPausedForCache = "yes".equalsIgnoreCase(val);
                            final boolean isBufferingNow = isBuffering();
                            // Buffering changes are held back while waiting for the first frame,
                            // since playUrl already reported buffering and the poll reports its
                            // end, and during an audio switch, whose reload would otherwise flash
                            // the indicator.
                            if (!waitingForFirstFrame && !isAudioSwitching) {
                                mainHandler.post(() -> {
                                    if (listener != null) listener.onBuffering(isBufferingNow);
                                });
                            }
                        }
                    } else if (event.event_id == MPV_EVENT_PROPERTY_CHANGE
                            && event.reply_userdata == SEEKING_REPLY_ID) {
                        if (event.data != null) {
                            LibMpv.mpv_event_property prop = new LibMpv.mpv_event_property(event.data);
                            String val = prop.getString();
                            // Mirrors mpv's seeking property, so seeks started elsewhere also show
                            // as buffering.
                            isSeekingMpv = "yes".equalsIgnoreCase(val);
                            final boolean isBufferingNow = isBuffering();
                            if (!waitingForFirstFrame && !isAudioSwitching) {
                                mainHandler.post(() -> {
                                    if (listener != null) listener.onBuffering(isBufferingNow);
                                });
                            }
                        }
                    } else if (event.event_id == MPV_EVENT_PROPERTY_CHANGE
                            && event.reply_userdata == CORE_IDLE_REPLY_ID) {
                        if (event.data != null) {
                            LibMpv.mpv_event_property prop = new LibMpv.mpv_event_property(event.data);
                            String val = prop.getString();
                            // An idle core counts as buffering in isBuffering; the stall check
                            // reads this flag too.
                            isCoreIdle = "yes".equalsIgnoreCase(val);
                            final boolean isBufferingNow = isBuffering();
                            if (!waitingForFirstFrame && !isAudioSwitching) {
                                mainHandler.post(() -> {
                                    if (listener != null) listener.onBuffering(isBufferingNow);
                                });
                            }
                        }
                    }
                } catch (Throwable e) {
                    // A failure while handling one event is dropped and the loop goes on, unless
                    // stopping was requested meanwhile.
                    if (!isRunning) break;
                }
            }
        }, "MPV-EventThread");
        eventThread.start();
    }

    /**
     * Must run while mpvContext is still set, because mpv_wakeup needs the handle to release the
     * thread blocked in mpv_wait_event. The join waits at most 300 ms, so a slow thread may still
     * be finishing its last event when this returns.
     */
    private void stopEventLoop() {
        isRunning = false;
        Thread t = eventThread;
        eventThread = null;

        if (t != null) {
            try {
                if (mpvContext != null) {
                    LibMpv.INSTANCE.mpv_wakeup(mpvContext);
                }
            } catch (Throwable ignored) {}

            t.interrupt();
            try {
                t.join(300);
            } catch (InterruptedException ignored) {}
        }
    }

    private synchronized void startFirstFramePolling() {
        // The count is reset before the old task is cancelled, and after destroy has shut the
        // executor down nothing new is scheduled.
        firstFramePollCount = 0;
        stopFirstFramePolling();
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            // First run 100 ms after the load, then 100 ms after each run ends, since the delay is
            // fixed rather than the rate.
            firstFramePollFuture = backgroundExecutor.scheduleWithFixedDelay(locked(firstFramePollRunnable), 100, 100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Worker runs hold the view's lock, which surfaceDestroyed and destroy also hold while they
     * take the context away, so a run never meets a null or destroyed context.
     */
    private Runnable locked(Runnable r) {
        return () -> { synchronized (this) { r.run(); } };
    }

    private ScheduledFuture<?> firstFramePollFuture = null;
    private synchronized void stopFirstFramePolling() {
        // cancel(false) lets a run already in progress finish; the poll also calls this on itself,
        // which the reentrant lock permits.
        if (firstFramePollFuture != null) {
            firstFramePollFuture.cancel(false);
            firstFramePollFuture = null;
        }
    }

    public synchronized void playUrl(String url) {
        // Starts from the beginning, or at the live edge for live streams.
        playUrl(url, 0L);
    }

    public synchronized void playUrl(String url, long startPositionMs) {
        // A null or empty URL is ignored and leaves any pending URL as it was.
        if (url == null || url.isEmpty()) return;
        this.pendingUrl = url;
        this.pendingStartPosMs = startPositionMs;

        // Without a ready surface and a core, the URL and position only stay pending, and
        // surfaceCreated starts them later.
        if (isSurfaceReady && mpvContext != null) {
            try {
                // VOD URLs switch to the seekable buffer profile.
                if (url != null && (url.contains("/movie/") || url.contains("/series/"))) {
                    applyBufferProfile(false); // VOD: optimize seeking
                }

                // The stream URL may carry account credentials, so it is not logged.
                Log.d(TAG, "MPV loading stream at startPosMs=" + startPositionMs);

                // Raised directly on the caller's thread before the load is sent.
                if (listener != null) listener.onBuffering(true);

                // Start position in seconds with two decimal places.
                if (startPositionMs > 0) {
                    // 90500 ms becomes "90.50"; Locale.US keeps the decimal point regardless of
                    // device locale. Zero or negative positions send "none", which clears a start
                    // left from an earlier load.
                    double startSec = startPositionMs / 1000.0;
                    String startStr = String.format(Locale.US, "%.2f", startSec);
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "start", startStr);
                } else {
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "start", "none");
                }
                
                // Reset all internal tracking flags before loading.
                isPausedForCache     = false;
                isSeekingMpv         = false;
                isInternalStallBuffering = false;
                stallStartMs         = 0L;
                isCoreIdle           = true; // treat the core as idle until playback starts
                waitingForFirstFrame = true;

                // Force play instead of pause
                try {
                    // Unpauses first so a pause left by pause() or by the stall rebuffer does not
                    // carry over into the new file.
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "pause", "no");
                } catch (Throwable ignored) {}
                
                // replace drops the current file instead of queueing after it.
                LibMpv.INSTANCE.mpv_command(mpvContext, new String[]{"loadfile", url, "replace"});
                setResizeMode(currentResizeMode);
                isPlaying = true;
                currentlyPlayingUrl = url;
                pendingUrl = null;
                
                // Polling and diagnostics restart for every load, so their counters and stall
                // baseline begin fresh.
                startFirstFramePolling();
                startDiagnostics();
            } catch (Throwable e) {
                Log.e(TAG, "Error playing stream in MPV", e);
                if (listener != null) listener.onError(e.getMessage());
            }
        }
    }

    /**
     * Resets the stall baseline to now, then schedules diagnostics every second and the stall
     * check every 350 ms, each starting after its first interval and running under the view lock.
     */
    private synchronized void startDiagnostics() {
        stopDiagnostics();
        // Reset stall tracker state
        lastMpvPts = -1.0;
        lastPtsAdvanceMs = System.currentTimeMillis();
        isInternalStallBuffering = false;
        stallStartMs = 0L;
        
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            diagFuture = backgroundExecutor.scheduleWithFixedDelay(locked(diagRunnable), 1000, 1000, TimeUnit.MILLISECONDS);
            stallCheckFuture = backgroundExecutor.scheduleWithFixedDelay(locked(stallCheckRunnable), 350, 350, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Cancels both tasks without interrupting a run in progress and clears all stall state,
     * including an active internal rebuffer flag.
     */
    private synchronized void stopDiagnostics() {
        if (diagFuture != null) {
            diagFuture.cancel(false);
            diagFuture = null;
        }
        if (stallCheckFuture != null) {
            stallCheckFuture.cancel(false);
            stallCheckFuture = null;
        }
        lastMpvPts = -1.0;
        lastPtsAdvanceMs = 0L;
        isInternalStallBuffering = false;
        stallStartMs = 0L;
    }

    public synchronized void pause() {
        if (mpvContext != null) {
            try {
                // If the property write throws, the exception is swallowed and isPlaying, the
                // tasks and the listener stay as they were.
                LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "pause", "yes");
                isPlaying = false;
                stopDiagnostics();
                if (listener != null) listener.onPlaybackStateChanged(false);
            } catch (Exception e) {}
        }
    }

    public synchronized void resume() {
        if (mpvContext != null) {
            try {
                LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "pause", "no");
                isPlaying = true;
                // Restarting diagnostics also gives the stall check a new baseline, so the paused
                // time is not counted as a stall.
                startDiagnostics();
                if (listener != null) listener.onPlaybackStateChanged(true);
            } catch (Exception e) {}
        }
    }

    /**
     * Seconds of data buffered ahead; 0 covers no core, unknown values and parse errors alike, and
     * the stall check reads 0 or less as unknown.
     */
    public double getDemuxerCacheTime() {
        if (mpvContext == null) return 0.0;
        try {
            String val = LibMpv.getPropertyString(mpvContext, "demuxer-cache-time");
            if (val == null || val.isEmpty() || "n/a".equalsIgnoreCase(val) || "err".equalsIgnoreCase(val)) return 0.0;
            return Double.parseDouble(val.trim());
        } catch (Throwable ignored) {}
        return 0.0;
    }

    /**
     * Queries mpv live and refreshes the cached flag; when the read fails or returns blank, the
     * last value seen, from the event loop or an earlier call, is returned.
     */
    public boolean isPausedForCache() {
        if (mpvContext != null) {
            try {
                String status = LibMpv.getPropertyString(mpvContext, "paused-for-cache");
                if (status != null && !status.trim().isEmpty()) {
                    isPausedForCache = "yes".equalsIgnoreCase(status.trim());
                    return isPausedForCache;
                }
            } catch (Throwable ignored) {}
        }
        return isPausedForCache;
    }

    public boolean isBuffering() {
        if (!isPlaying) return false;
        // Any one flag makes this true; the cache-pause part queries mpv each time it is reached.
        return waitingForFirstFrame || isPausedForCache() || isSeekingMpv || isInternalStallBuffering || isCoreIdle;
    }

    /**
     * Returns the first positive value from four clocks in order, so 0 is treated as unknown just
     * like a missing value, and -1 means none of them is known.
     */
    public double getCurrentPlaybackTimeSeconds() {
        if (mpvContext == null) return -1.0;
        // 1. playback-time
        try {
            String pt = LibMpv.getPropertyString(mpvContext, "playback-time");
            if (pt != null && !pt.isEmpty() && !"n/a".equalsIgnoreCase(pt) && !"err".equalsIgnoreCase(pt)) {
                double val = Double.parseDouble(pt);
                if (val > 0.0) return val;
            }
        } catch (Throwable ignored) {}

        // 2. audio-pts
        try {
            String apts = LibMpv.getPropertyString(mpvContext, "audio-pts");
            if (apts != null && !apts.isEmpty() && !"n/a".equalsIgnoreCase(apts) && !"err".equalsIgnoreCase(apts)) {
                double val = Double.parseDouble(apts);
                if (val > 0.0) return val;
            }
        } catch (Throwable ignored) {}

        // 3. pts
        try {
            String pts = LibMpv.getPropertyString(mpvContext, "pts");
            if (pts != null && !pts.isEmpty() && !"n/a".equalsIgnoreCase(pts) && !"err".equalsIgnoreCase(pts)) {
                double val = Double.parseDouble(pts);
                if (val > 0.0) return val;
            }
        } catch (Throwable ignored) {}

        // 4. time-pos
        try {
            String timePos = LibMpv.getPropertyString(mpvContext, "time-pos");
            if (timePos != null && !timePos.isEmpty() && !"n/a".equalsIgnoreCase(timePos) && !"err".equalsIgnoreCase(timePos)) {
                double val = Double.parseDouble(timePos);
                if (val > 0.0) return val;
            }
        } catch (Throwable ignored) {}

        return -1.0;
    }

    public long getTime() {
        return getPlaybackTimeMs();
    }

    public long getPlaybackTimeMs() {
        double seconds = getCurrentPlaybackTimeSeconds();
        if (seconds > 0.0) {
            // Truncates toward zero: 12.3456 s becomes 12345 ms. An unknown clock gives 0.
            return (long) (seconds * 1000.0);
        }
        return 0L;
    }

    public long getLength() {
        if (mpvContext == null) return 0L;
        try {
            String dur = LibMpv.getPropertyString(mpvContext, "duration");
            // Duration in seconds to milliseconds, truncated; a value Java cannot parse, such as
            // "inf", is caught and gives 0.
            if (dur != null && !dur.isEmpty()) {
                return (long) (Double.parseDouble(dur) * 1000.0);
            }
        } catch (Throwable ignored) {}
        return 0L;
    }

    public void setTime(long ms) {
        seekTo(ms);
    }

    public synchronized void addExternalSubtitle(String path) {
        if (mpvContext == null || path == null || path.isEmpty()) return;
        // The overlay is enabled before loading, so the new track's text reaches the callback.
        setSubtitleOverlayEnabled(true);
        
        // 1. Unload old custom side-loaded external subtitle tracks if any
        try {
            // Every external subtitle track is removed first, so one side-loaded file replaces the
            // last instead of stacking.
            String countStr = LibMpv.getPropertyString(mpvContext, "track-list/count");
            if (countStr != null && !countStr.trim().isEmpty()) {
                int count = Integer.parseInt(countStr.trim());
                for (int i = 0; i < count; i++) {
                    String type = LibMpv.getPropertyString(mpvContext, "track-list/" + i + "/type");
                    String ext = LibMpv.getPropertyString(mpvContext, "track-list/" + i + "/external");
                    if ("sub".equals(type) && "yes".equalsIgnoreCase(ext)) {
                        String idStr = LibMpv.getPropertyString(mpvContext, "track-list/" + i + "/id");
                        if (idStr != null) {
                            LibMpv.INSTANCE.mpv_command(mpvContext, new String[]{"sub-remove", idStr});
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        // 2. Add the new external subtitle stream
        try {
            LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "sub-visibility", "yes");
            LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "sub-ass", "yes");
            // select makes the new track active as soon as it is added; the result code is logged,
            // not checked.
            String[] args = {"sub-add", path, "select"};
            int res = LibMpv.INSTANCE.mpv_command(mpvContext, args);
            Log.d(TAG, "External subtitle loaded: " + path + " (res=" + res + ")");
        } catch (Throwable e) {
            Log.e(TAG, "Error loading external subtitle", e);
        }
    }

    /**
     * True from playUrl until the first-frame poll clears it or mpv reports core-idle "no"; the
     * event thread, the worker and playUrl all write it.
     */
    private volatile boolean isCoreIdle = false;

    public synchronized void seekTo(long ms) {
        if (mpvContext != null) {
            try {
                // The seek state is set before the command, so the seeking and clock events it
                // triggers find it set.
                isSeekingMpv = true;
                if (listener != null) listener.onBuffering(true);
                
                // Negative targets clamp to 0, and 65432 ms becomes "seek 65.43 absolute".
                double sec = Math.max(0, ms / 1000.0);
                String cmd = String.format(Locale.US, "seek %.2f absolute", sec);
                Log.d(TAG, "Executing MPV command: " + cmd);
                LibMpv.INSTANCE.mpv_command_string(mpvContext, cmd);

                // Only the latest seek's timeout stays queued, so rapid seeks do not end each
                // other early.
                mainHandler.removeCallbacks(seekTimeoutRunnable);
                mainHandler.postDelayed(seekTimeoutRunnable, 1200);
            } catch (Exception e) {
                Log.e(TAG, "seekTo error", e);
            }
        }
    }

    /**
     * Runs on the main thread 1200 ms after a seek and ends the seek state only if no event has
     * done so; it calls the listener directly because it is already on the main thread.
     */
    private final Runnable seekTimeoutRunnable = () -> {
        if (isSeekingMpv) {
            isSeekingMpv = false;
            final boolean isBufferingNow = isBuffering();
            if (listener != null) listener.onBuffering(isBufferingNow);
        }
    };

    /**
     * Takes milliseconds, like seekTo, and sends seconds: 10000 becomes "seek 10.00 relative".
     */
    public synchronized void seekRelative(long deltaMs) {
        if (mpvContext != null) {
            try {
                // Uses the same seek flag and 1200 ms timeout as seekTo; negative deltas seek
                // backwards, and -5000 gives "seek -5.00 relative".
                isSeekingMpv = true;
                if (listener != null) listener.onBuffering(true);
                
                String cmd = String.format(Locale.US, "seek %.2f relative", deltaMs / 1000.0);
                Log.d(TAG, "Executing MPV command: " + cmd);
                LibMpv.INSTANCE.mpv_command_string(mpvContext, cmd);

                mainHandler.removeCallbacks(seekTimeoutRunnable);
                mainHandler.postDelayed(seekTimeoutRunnable, 1200);
            } catch (Exception e) {
                Log.e(TAG, "seekRelative error", e);
            }
        }
    }

    public synchronized void setVolume(float level) {
        if (mpvContext != null) {
            try {
                // Scales a 0 to 1 level to mpv's percentage: 0.75 gives 75 and 0.754 rounds to 75.
                // Levels above 1 pass through, so 1.5 gives 150.
                int volInt = Math.round(level * 100);
                LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "volume", String.valueOf(volInt));
            } catch (Exception e) {}
        }
    }

    public synchronized void setAspectRatio(String aspectRatio) {
        if (mpvContext != null) {
            try {
                // Sent as given. setResizeMode writes video-aspect-override as well, so a value
                // set here is replaced whenever the resize mode is applied again, such as at
                // FILE_LOADED, at a load or at a surface size change.
                LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "video-aspect-override", aspectRatio);
            } catch (Exception e) {}
        }
    }

    // Resize modes: 0 = fit, 3 = fill, 4 = zoom; any other value forces a 16:9 stretch
    private int currentResizeMode = 3;

    public int getResizeMode() {
        return currentResizeMode;
    }

    /**
     * Option form of the same table that setResizeMode writes as properties, used by initializeMPV
     * before mpv_initialize; the two switches must stay in step.
     */
    public void applyResizeModeOptions(int resizeMode) {
        if (mpvContext == null) return;

        try {
            switch (resizeMode) {
                case 0:
                    LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "keepaspect", "yes");
                    LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "video-aspect-override", "-1");
                    LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "panscan", "0.0");
                    LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "video-unscaled", "no");
                    break;
                case 3:
                    LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "keepaspect", "no");
                    LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "video-aspect-override", "-1");
                    LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "panscan", "0.0");
                    LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "video-unscaled", "no");
                    break;
                case 4:
                    LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "keepaspect", "yes");
                    LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "video-aspect-override", "-1");
                    LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "panscan", "1.0");
                    LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "video-unscaled", "no");
                    break;
                default:
                    LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "keepaspect", "no");
                    LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "video-aspect-override", "16:9");
                    LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "panscan", "0.0");
                    LibMpv.INSTANCE.mpv_set_option_string(mpvContext, "video-unscaled", "no");
                    break;
            }
        } catch (Throwable ignored) {}
    }

    public void setResizeMode(int resizeMode) {
        // Stored even without a core, so initializeMPV and later reloads apply it.
        this.currentResizeMode = resizeMode;
        if (mpvContext == null) return;

        try {
            switch (resizeMode) {
                case 0:
                    // Contain entire video frame with black bars/letterboxing (FIT behavior)
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "keepaspect", "yes");
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "video-aspect-override", "-1");
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "panscan", "0.0");
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "video-unscaled", "no");
                    break;
                case 3:
                    // Stretched to fill 100% of the screen area
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "keepaspect", "no");
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "video-aspect-override", "-1");
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "panscan", "0.0");
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "video-unscaled", "no");
                    break;
                case 4:
                    // Crop video to fill view entirely while retaining aspect ratio (CROP behavior, eliminates black bars)
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "keepaspect", "yes");
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "video-aspect-override", "-1");
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "panscan", "1.0");
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "video-unscaled", "no");
                    break;
                default:
                    // Stretch to a forced 16:9 aspect
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "keepaspect", "no");
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "video-aspect-override", "16:9");
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "panscan", "0.0");
                    LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "video-unscaled", "no");
                    break;
            }
        } catch (Throwable ignored) {}
    }

    public synchronized List<MpvSubtitleTrack> getSubtitleTracks() {
        List<MpvSubtitleTrack> list = new ArrayList<>();
        if (mpvContext == null) return list;
        try {
            // Walks track-list by index. A count that fails to parse is caught and logged, and
            // yields an empty list.
            String countStr = LibMpv.getPropertyString(mpvContext, "track-list/count");
            if (countStr == null || countStr.trim().isEmpty()) return list;
            int count = Integer.parseInt(countStr.trim());
            for (int i = 0; i < count; i++) {
                String type = LibMpv.getPropertyString(mpvContext, "track-list/" + i + "/type");
                if ("sub".equals(type)) {
                    String ext = LibMpv.getPropertyString(mpvContext, "track-list/" + i + "/external");
                    // Side-loaded tracks from addExternalSubtitle are left out, so only the
                    // stream's own tracks are listed.
                    if ("yes".equalsIgnoreCase(ext)) {
                        continue;
                    }
                    String id = LibMpv.getPropertyString(mpvContext, "track-list/" + i + "/id");
                    String lang = LibMpv.getPropertyString(mpvContext, "track-list/" + i + "/lang");
                    String title = LibMpv.getPropertyString(mpvContext, "track-list/" + i + "/title");
                    String selStr = LibMpv.getPropertyString(mpvContext, "track-list/" + i + "/selected");
                    boolean isSelected = "yes".equalsIgnoreCase(selStr);
                    // Falls back to the 1-based index when mpv returns no id.
                    if (id == null) id = String.valueOf(i + 1);
                    list.add(new MpvSubtitleTrack(id, lang, title, isSelected));
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "getSubtitleTracks error", e);
        }
        return list;
    }

    public void setSubtitleTrack(String id) {
        // Captures the handle before starting the thread, so the work uses the core that existed
        // at the call even if the field changes meanwhile; this method is not synchronized.
        final Pointer currentContext = mpvContext;
        if (currentContext == null || id == null) return;
        setSubtitleOverlayEnabled(true);
        
        // Switch the subtitle track on a background thread.
        new Thread(() -> {
            try {
                LibMpv.INSTANCE.mpv_set_property_string(currentContext, "sub-visibility", "yes");
                LibMpv.INSTANCE.mpv_set_property_string(currentContext, "sub-ass", "yes");
                LibMpv.INSTANCE.mpv_set_property_string(currentContext, "sid", id);
                Log.d(TAG, "Subtitle track smoothly switched to: " + id);
            } catch (Throwable e) {
                Log.e(TAG, "setSubtitleTrack error", e);
            }
        }, "MPV-SubSwitch").start();
    }

    public void disableSubtitles() {
        // The overlay is disabled first, on the caller's thread, so the on-screen line clears even
        // when there is no core.
        setSubtitleOverlayEnabled(false);
        final Pointer currentContext = mpvContext;
        if (currentContext == null) return;
        
        new Thread(() -> {
            try {
                LibMpv.INSTANCE.mpv_set_property_string(currentContext, "sub-visibility", "no");
                // Deselects the subtitle track through a set command instead of a property write.
                LibMpv.INSTANCE.mpv_command(currentContext, new String[]{"set", "sid", "no"});
            } catch (Throwable ignored) {}
        }, "MPV-SubOff").start();
    }

    public synchronized List<MpvAudioTrack> getAudioTracks() {
        List<MpvAudioTrack> list = new ArrayList<>();
        if (mpvContext == null) return list;
        try {
            // Unlike the subtitle list, external audio tracks are included.
            String countStr = LibMpv.getPropertyString(mpvContext, "track-list/count");
            if (countStr == null || countStr.trim().isEmpty()) return list;
            int count = Integer.parseInt(countStr.trim());
            for (int i = 0; i < count; i++) {
                String type = LibMpv.getPropertyString(mpvContext, "track-list/" + i + "/type");
                if ("audio".equals(type)) {
                    String id = LibMpv.getPropertyString(mpvContext, "track-list/" + i + "/id");
                    String lang = LibMpv.getPropertyString(mpvContext, "track-list/" + i + "/lang");
                    String title = LibMpv.getPropertyString(mpvContext, "track-list/" + i + "/title");
                    String selStr = LibMpv.getPropertyString(mpvContext, "track-list/" + i + "/selected");
                    boolean isSelected = "yes".equalsIgnoreCase(selStr);
                    if (id == null) id = String.valueOf(i + 1);
                    list.add(new MpvAudioTrack(id, lang, title, isSelected));
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "getAudioTracks error", e);
        }
        return list;
    }

    /**
     * True for 4 s after setAudioTrack, during which the event loop holds back buffering callbacks
     * and the stall check stands down.
     */
    private volatile boolean isAudioSwitching = false;
    private final Runnable resetAudioSwitchingRunnable = () -> isAudioSwitching = false;

    public void setAudioTrack(String id) {
        if (mpvContext == null || id == null) return;
        isAudioSwitching = true;
        // The reset timeout is re-armed on each call, so it is measured from the latest switch.
        mainHandler.removeCallbacks(resetAudioSwitchingRunnable);
        mainHandler.postDelayed(resetAudioSwitchingRunnable, 4000);

        final Pointer currentContext = mpvContext;
        final String restreamUrl = currentlyPlayingUrl;
        new Thread(() -> {
            try {
                // Live streams reload the URL with the track chosen as a per-file option. This
                // bypasses playUrl, so the first-frame poll and the playback flags are not reset.
                // VOD streams switch the track in place.
                if (pendingIsLive && restreamUrl != null && !restreamUrl.isEmpty()) {
                    // Live streams: reload the stream with the selected audio track id.
                    LibMpv.INSTANCE.mpv_set_property_string(currentContext, "cache-pause", "no");
                    LibMpv.INSTANCE.mpv_command(currentContext, new String[]{"loadfile", restreamUrl, "replace", "aid=" + id});
                    Log.d(TAG, "Live audio track hot-reloaded with aid: " + id);
                } else {
                    // VOD: switch the audio track in place
                    LibMpv.INSTANCE.mpv_set_property_string(currentContext, "cache-pause", "no");
                    LibMpv.INSTANCE.mpv_set_property_string(currentContext, "aid", id);
                    Log.d(TAG, "Audio track seamlessly switched to: " + id);
                }
            } catch (Throwable e) {
                Log.e(TAG, "setAudioTrack error", e);
            }
        }, "MPV-AudioSwitch").start();
    }

    /**
     * The context and event loop stay alive. isPlaying is cleared only when a context exists. The
     * URLs are dropped, so surfaceCreated does not start the stopped stream again.
     */
    public synchronized void stop() {
        // The worker tasks are cancelled before the stop command, and cancelling the poll first
        // means no late first-frame or timeout callback follows.
        stopDiagnostics();
        stopFirstFramePolling();
        waitingForFirstFrame = false;
        isPausedForCache = false;
        isSeekingMpv = false;
        pendingUrl = null;
        currentlyPlayingUrl = null;
        if (mpvContext != null) {
            try {
                LibMpv.INSTANCE.mpv_command_string(mpvContext, "stop");
            } catch (Throwable ignored) {}
            // Cleared only when a core exists.
            isPlaying = false;
        }
    }

    public synchronized void destroy() {
        stopDiagnostics();
        stopFirstFramePolling();
        // Runs while mpvContext is still set, since stopEventLoop needs the handle to wake the
        // event thread.
        stopEventLoop();
        if (mpvContext != null) {
            final Pointer ctx = mpvContext;
            // The field is cleared under the lock before teardown starts, so locked worker runs
            // and synchronized methods see no core from here on.
            mpvContext = null;
            final long handle = Pointer.nativeValue(ctx);
            // Spawn independent background thread to teardown MPV to avoid blocking UI/main thread
            new Thread(() -> {
                try {
                    LibMpv.INSTANCE.mpv_command_string(ctx, "stop");
                } catch (Throwable ignored) {}
                try {
                    detachSurfaceNative(handle);
                } catch (Throwable ignored) {}
                try {
                    LibMpv.INSTANCE.mpv_terminate_destroy(ctx);
                } catch (Throwable ignored) {}
            }, "MPV-TeardownThread").start();
        }
        isPlaying = false;
        pendingUrl = null;
        // The worker thread ends with the view.
        backgroundExecutor.shutdown();
    }

    public void release() {
        destroy();
    }

    public void hardReset(String url, long startMs) {
        // Not synchronized; the calls it makes take the lock one by one.
        Log.w(TAG, "MPV hardReset: resetting stream pipeline");
        
        // Reset state flags but keep the resize mode
        this.isPausedForCache = false;
        this.isSeekingMpv = false;
        this.isInternalStallBuffering = false;
        this.stallStartMs = 0L;
        this.waitingForFirstFrame = false;
        this.currentlyPlayingUrl = null;
        this.savedPositionMs = 0;
        
        if (mpvContext != null) {
            // Unpause and stop current playback
            try {
                // Unpauses before stopping so a rebuffer or user pause does not carry into the
                // reload.
                LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "pause", "no");
            } catch (Throwable ignored) {}
            try {
                LibMpv.INSTANCE.mpv_command_string(mpvContext, "stop");
            } catch (Throwable ignored) {}
            
            // Replay with clean stream
            if (url != null && !url.isEmpty()) {
                playUrl(url, startMs);
            }
            // Written again after the reload, because resize properties are not tied to the load
            // order.
            setResizeMode(currentResizeMode);
        } else {
            // Re-trigger full MPV initialization on current surface
            Surface surface = getHolder().getSurface();
            // Rebuilds the core only when a valid surface is present and surfaceCreated has run.
            if (surface != null && surface.isValid() && isSurfaceReady) {
                initializeMPV(surface);
                setResizeMode(currentResizeMode);
                if (url != null && !url.isEmpty()) {
                    playUrl(url, startMs);
                }
                setResizeMode(currentResizeMode);
            } else {
                // Just store params, surfaceCreated will handle initialization
                pendingUrl = url;
                pendingStartPosMs = startMs;
            }
        }
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Not synchronized; initializeMPV and playUrl take the lock themselves.
        isSurfaceReady = true;
        Surface surface = holder.getSurface();
        if (surface != null && surface.isValid()) {
            if (mpvContext == null) {
                initializeMPV(surface);
            } else {
                // Re-attaches only when a core survived, since surfaceDestroyed normally clears
                // the core and the first branch runs instead.
                attachSurfaceNative(Pointer.nativeValue(mpvContext), surface);
            }
            setResizeMode(currentResizeMode);
        }

        // A pending URL wins over replaying the stream that was lost with the previous surface.
        if (pendingUrl != null) {
            String urlToPlay = pendingUrl;
            long posToSeek = pendingStartPosMs;
            pendingUrl = null;
            pendingStartPosMs = 0;
            playUrl(urlToPlay, posToSeek);
        } else if (currentlyPlayingUrl != null) {
            String urlToPlay = currentlyPlayingUrl;
            long posToSeek = savedPositionMs;
            savedPositionMs = 0; // consume
            playUrl(urlToPlay, posToSeek);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Surface surface = holder.getSurface();
        if (surface != null && surface.isValid() && mpvContext != null) {
            try {
                LibMpv.INSTANCE.mpv_set_property_string(mpvContext, "android-surface-size", width + "x" + height);
            } catch (Throwable ignored) {}
            // Reapply the resize mode after the surface size changes
            setResizeMode(currentResizeMode);
        }
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        // Tasks stop first so no locked worker run touches the core while it is taken down.
        isSurfaceReady = false;
        stopDiagnostics();
        waitingForFirstFrame = false;
        stopFirstFramePolling();
        
        if (mpvContext != null) {
            // Save position before destroying!
            try {
                String durStr = LibMpv.getPropertyString(mpvContext, "duration");
                boolean isVOD = false;
                // Any duration other than empty, "inf", "nan" or "0" counts as VOD: "5400.5" saves
                // a position, while "inf" or "0" is treated as live.
                if (durStr != null && !durStr.isEmpty() && !durStr.equalsIgnoreCase("inf") && !durStr.equalsIgnoreCase("nan") && !durStr.equals("0")) {
                    isVOD = true;
                }

                if (isVOD) {
                    String posStr = LibMpv.getPropertyString(mpvContext, "time-pos");
                    if (posStr != null && !posStr.isEmpty()) {
                        // "125.75" seconds becomes 125750 ms; a parse failure falls to the catch
                        // below and saves 0.
                        savedPositionMs = (long) (Double.parseDouble(posStr) * 1000.0);
                    }
                } else {
                    // Live stream: no position to restore
                    savedPositionMs = 0;
                }
            } catch (Throwable e) {
                savedPositionMs = 0;
            }

            // Must come before the field is cleared, since the wakeup in stopEventLoop needs the
            // handle.
            stopEventLoop();
            final Pointer ctx = mpvContext;
            mpvContext = null;
            final long handle = Pointer.nativeValue(ctx);
            try {
                // Detached on this thread before returning, because the surface is no longer valid
                // once surfaceDestroyed returns; only stop and terminate go to the teardown
                // thread.
                detachSurfaceNative(handle);
            } catch (Throwable ignored) {}
            
            // Tear down MPV on a background thread to avoid blocking the main thread
            new Thread(() -> {
                try {
                    LibMpv.INSTANCE.mpv_command_string(ctx, "stop");
                } catch (Throwable ignored) {}
                try {
                    LibMpv.INSTANCE.mpv_terminate_destroy(ctx);
                } catch (Throwable ignored) {}
            }, "MPV-TeardownThread").start();
        }
        // currentlyPlayingUrl is kept on purpose, so surfaceCreated can reload the stream at
        // savedPositionMs.
        isPlaying = false;
    }
}
