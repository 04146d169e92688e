/*
 * Shows up to four live TV streams at once, each quadrant backed by its own ExoPlayer, track
 * selector and overlay views, all kept in parallel arrays indexed 0 to 3. Focus drives sound: the
 * quadrant that gains focus is unmuted, other playing quadrants are set to volume zero, and a
 * badge on each shows which is which. Clicking a quadrant opens a searchable channel dialog whose
 * list comes from PlaylistCache or a JSON cache file parsed on a background thread; picking an
 * entry calls playChannelInQuadrant for the remembered quadrant index. Main-looper handlers drive
 * a clock, per-quadrant buffering messages and a 5-second stall watchdog, and lifecycle callbacks
 * pause, resume and release them with the players. A dual mode hides the bottom row, stops
 * quadrants 2 and 3, and is saved in shared preferences.
 */
package com.syvaro.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.syvaro.app.player.PlayerBufferConfig;
import com.syvaro.app.utils.PlaylistCache;

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry i of every per-quadrant array belongs to the same screen, and the view ids numbered 1 to 4
 * map to indexes 0 to 3. Dual mode treats indexes 2 and 3 as the screens hidden with rowBottom.
 */
public class MultiViewActivity extends AppCompatActivity {

    /**
     * Filled by initViews from the layout; an entry stays null if its id is absent, which is why
     * every use is null-checked.
     */
    private FrameLayout[] quadrants = new FrameLayout[4];
    private PlayerView[] playerViews = new PlayerView[4];
    private android.view.View[] emptyStates = new android.view.View[4];
    /**
     * Created in initViews whether or not the matching view exists, and set back to null in
     * onDestroy after release.
     */
    private ExoPlayer[] players = new ExoPlayer[4];
    private ProgressBar[] loaders = new ProgressBar[4];
    
    /**
     * Written by the loader thread and read by the UI thread and by the filter's worker thread.
     * Every bulk copy or iteration holds the list's own lock, because a synchronized list does not
     * lock its iterator.
     */
    private List<LiveTVChannel> allChannels = java.util.Collections.synchronizedList(new ArrayList<>());
    /**
     * What the dialog adapter displays. All of its writers run on the UI thread and call
     * notifyDataSetChanged afterwards, so the ListView never sees it change between a count and a
     * layout.
     */
    private List<LiveTVChannel> filteredChannels = java.util.Collections.synchronizedList(new ArrayList<>());
    /**
     * Built on the first showChannelDialog call and reused on later ones; dismissed and set to
     * null in onDestroy.
     */
    private Dialog channelDialog;
    private EditText etSearchChannel;
    private ChannelAdapter dialogAdapter;
    /**
     * Set by a quadrant click just before the dialog opens, and read when a list item is chosen.
     * It stays -1 until the first click, and playChannelInQuadrant ignores -1.
     */
    private int currentlySelectedQuadrantIndex = -1;
    /**
     * Last quadrant to gain focus. routeAudioToQuadrant also stores its argument here before
     * applying its fallback, so a later READY re-route aims at the user's choice again.
     */
    private int currentFocusedQuadrantIndex = 0;

    /**
     * Restored from preferences in onCreate and flipped by toggleLayoutMode.
     */
    private boolean isDualScreenMode = false;
    private View btnToggleLayoutMode;
    private TextView tvLayoutModeLabel;
    private LinearLayout rowTop, rowBottom;
    private View topBar;
    private TextView tvClock, tvDialogTitle;
    /**
     * Belongs to the dialog layout, so it is null until showChannelDialog first runs; the loader
     * null-checks it for that reason.
     */
    private ProgressBar pbLoadingChannels;
    /**
     * Stops a second loader thread from starting while one is running. Set on the UI thread and
     * cleared on the loader thread in its finally block.
     */
    private boolean isLoadingChannels = false;
    /**
     * Runs the clock on the main thread so the TextView can be updated directly.
     */
    private Handler clockHandler = new Handler(Looper.getMainLooper());
    private Runnable clockRunnable;

    /**
     * Taken from the intent, otherwise from the active playlist, and joined into stream URLs as
     * url/live/username/password/stream_id.extension.
     */
    private String xtreamUrl;
    private String xtreamUsername;
    private String xtreamPassword;

    /**
     * Matches the voice recognizer's reply in onActivityResult.
     */
    private static final int VOICE_SEARCH_REQUEST_CODE = 1001;
    /**
     * One selector per player, so the track parameters set in initViews apply to each quadrant on
     * its own.
     */
    private DefaultTrackSelector[] trackSelectors = new DefaultTrackSelector[4];

    // Audio Badge Overlay Views
    private android.view.View[] audioBadges = new android.view.View[4];
    /**
     * Status text inside each audio badge.
     */
    private TextView[] tvAudioTexts = new TextView[4];
    private android.view.View[] channelPills = new android.view.View[4];
    private TextView[] tvChannelNames = new TextView[4];
    /**
     * True from playChannelInQuadrant until clearQuadrant or dual mode stops the screen. Audio
     * routing, the watchdog and the error retry go by this flag, not by the player's state.
     */
    private boolean[] isPlaying = new boolean[4];

    // Buffer Status Overlays
    private android.view.View[] bufferOverlays = new android.view.View[4];
    /**
     * Status line and hint line shown inside each buffer overlay.
     */
    private TextView[] tvBufferStatus = new TextView[4];
    private TextView[] tvBufferSubStatus = new TextView[4];
    /**
     * Time each quadrant last entered the buffering state.
     */
    private long[] bufferingStartTime = new long[4];
    /**
     * One main-looper handler per quadrant, so removeCallbacksAndMessages(null) on it cancels only
     * that screen's pending buffer messages.
     */
    private Handler[] bufferStatusHandlers = new Handler[4];

    // Per-quadrant stall watchdog
    private Handler watchdogHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-reposting check built by startWatchdog; kept so lifecycle methods can remove it.
     */
    private Runnable watchdogRunnable;
    /**
     * Set from each player's position in onResume and zeroed in clearQuadrant.
     */
    private long[] lastKnownPosition = new long[4]; // Tracks playback position
    /**
     * Reset to 0 whenever a check finds the player READY, and after every forced restart.
     */
    private int[] stallCount = new int[4];          // Counts consecutive stall checks

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run before window flags and content are set.
        super.onCreate(savedInstanceState);

        // Force the screen to stay ON while multiview is playing
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Force pure Immersive Edge-to-Edge (Hide Status Bar & Navigation Bar permanently)
        applyImmersiveMode();

        // Has to come before initViews, since every findViewById there reads this layout.
        setContentView(R.layout.activity_multiview);

        // getStringExtra returns null for a missing extra, which the blank checks below treat like
        // an empty string.
        xtreamUrl = getIntent().getStringExtra("xtream_url");
        xtreamUsername = getIntent().getStringExtra("xtream_username");
        xtreamPassword = getIntent().getStringExtra("xtream_password");

        // Fall back to the active playlist for missing credentials
        if (xtreamUrl == null || xtreamUrl.isEmpty() || xtreamUsername == null || xtreamUsername.isEmpty()) {
            // The fallback runs only when url or username is blank; a blank password alone does
            // not trigger it. Inside, each field is replaced only if blank, so values from the
            // intent take precedence.
            PlaylistCache.SavedPlaylist active = PlaylistCache.getActivePlaylist(this);
            if (active != null) {
                if (xtreamUrl == null || xtreamUrl.isEmpty()) xtreamUrl = active.url;
                if (xtreamUsername == null || xtreamUsername.isEmpty()) xtreamUsername = active.username;
                if (xtreamPassword == null || xtreamPassword.isEmpty()) xtreamPassword = active.password;
            }
        }

        // Players and listeners must exist before the intent channel below is played into quadrant
        // 0.
        initViews();

        // Restore the locked layout dual mode preference
        try {
            // Any failure reading preferences leaves the default 4-screen layout. Only the row and
            // label are changed here, since no quadrant is playing yet.
            android.content.SharedPreferences prefs = getSharedPreferences("fyro_multiview_prefs", Context.MODE_PRIVATE);
            isDualScreenMode = prefs.getBoolean("is_dual_mode", false);
            if (isDualScreenMode) {
                if (rowBottom != null) rowBottom.setVisibility(android.view.View.GONE);
                if (tvLayoutModeLabel != null) tvLayoutModeLabel.setText("2-SCREEN DUAL (60 FPS)");
            }
        } catch (Exception ignored) {}

        // The channel load starts before the dialog exists, so its spinner reference is still null
        // and only the list itself is filled.
        startClock();
        startWatchdog();
        loadChannelsFromCache();

        // Check if a channel was passed in the intent
        String channelName = getIntent().getStringExtra("current_channel_name");
        // Only a non-empty URL is required; the name falls back to a generic label and the icon
        // and id to empty strings.
        String channelUrl = getIntent().getStringExtra("current_channel_url");
        String channelIcon = getIntent().getStringExtra("current_channel_icon");
        String channelId = getIntent().getStringExtra("current_channel_id");
        if (channelUrl != null && !channelUrl.isEmpty()) {
            // Built the same way as the entries parsed from the cache file.
            LiveTVChannel ch = new LiveTVChannel(channelName != null ? channelName : "Live Channel", "HD", 0);
            ch.streamUrl = channelUrl;
            ch.streamIcon = channelIcon != null ? channelIcon : "";
            ch.streamId = channelId != null ? channelId : "";
            // Auto-play in first quadrant and focus quadrant 2
            playChannelInQuadrant(ch, 0);
            // playChannelInQuadrant has just focused quadrant 0; 400 ms later focus moves to
            // quadrant 1. Since quadrant 1 is not playing, routeAudioToQuadrant(1) falls back to
            // the first playing screen, so sound stays on quadrant 0.
            if (quadrants[1] != null) {
                quadrants[1].postDelayed(() -> quadrants[1].requestFocus(), 400);
            }
        }
    }

    /**
     * On API 28 and above lets the window draw into the short-edge display cutout, then hides the
     * status and navigation bars. The sticky immersive flag lets a swipe show the bars briefly
     * without clearing these flags.
     */
    private void applyImmersiveMode() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Set on the window's attribute object before the flags below are applied.
            lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().setFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        View decorView = getWindow().getDecorView();
        int uiOptions = android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
            | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // setSystemUiVisibility is deprecated on newer API levels but still applied.
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applied each time the window regains focus, such as when the channel dialog or the
        // voice prompt closes over it.
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    /**
     * Updates the clock at once through post, then reposts itself every 60 seconds. Ticks are not
     * aligned to minute boundaries, so the shown time can trail the real one by up to a minute.
     */
    private void startClock() {
        clockRunnable = new Runnable() {
            @Override
            public void run() {
                if (tvClock != null) {
                    // The format is 12-hour with AM/PM, using the device's default locale.
                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("hh:mm a", java.util.Locale.getDefault());
                    tvClock.setText(sdf.format(new java.util.Date()));
                }
                // The same runnable is removed in onPause and onDestroy and posted again in
                // onResume.
                clockHandler.postDelayed(this, 60000);
            }
        };
        clockHandler.post(clockRunnable);
    }

    // ========== PER-QUADRANT STALL WATCHDOG ==========
    // Checks every 5 seconds if any playing quadrant has dropped to idle
    private void startWatchdog() {
        // For each flagged quadrant, READY resets its count and hides the overlay; IDLE adds one;
        // BUFFERING and ENDED leave the count alone. Example: a player found IDLE at t=0 and again
        // at t=5 s is restarted on the second check, so between 5 and 10 seconds after it fell
        // idle.
        watchdogRunnable = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 4; i++) {
                    if (isPlaying[i] && players[i] != null) {
                        // Checked only for quadrants still flagged playing, so cleared screens and
                        // those stopped by dual mode are never restarted.
                        int state = players[i].getPlaybackState();
                        if (state == Player.STATE_READY) {
                            // Playing fine now — reset stall counter and hide overlay
                            stallCount[i] = 0;
                            if (bufferOverlays[i] != null && bufferOverlays[i].getVisibility() == android.view.View.VISIBLE) {
                                bufferOverlays[i].setVisibility(android.view.View.GONE);
                            }
                        } else if (state == Player.STATE_IDLE && isPlaying[i]) {
                            stallCount[i]++;
                            // After 2 consecutive idle checks, force restart this quadrant
                            if (stallCount[i] >= 2) {
                                // Reset before the restart, so a further restart needs two more
                                // idle checks, another 10 seconds.
                                stallCount[i] = 0;
                                try {
                                    // prepare on an idle player reloads the media item it already
                                    // holds; any exception is swallowed so one quadrant cannot
                                    // stop the loop.
                                    players[i].prepare();
                                    players[i].play();
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                }
                // Reposted every 5 seconds until onPause or onDestroy removes it.
                watchdogHandler.postDelayed(this, 5000);
            }
        };
        watchdogHandler.post(watchdogRunnable);
    }

    /**
     * Looks up all views, wires clicks and focus, then builds one player per quadrant. Players are
     * created even for quadrants whose views are missing.
     */
    private void initViews() {
        topBar = findViewById(R.id.topBar);
        tvClock = findViewById(R.id.tvClock);

        View btnBack = findViewById(R.id.btnMultiViewBack);
        if (btnBack != null) {
            // Finishing leads to onDestroy, which releases all four players.
            btnBack.setOnClickListener(v -> finish());
        }

        rowTop = findViewById(R.id.rowTop);
        rowBottom = findViewById(R.id.rowBottom);
        btnToggleLayoutMode = findViewById(R.id.btnToggleLayoutMode);
        tvLayoutModeLabel = findViewById(R.id.tvLayoutModeLabel);

        if (btnToggleLayoutMode != null) {
            btnToggleLayoutMode.setOnClickListener(v -> toggleLayoutMode());
        }

        // Quadrant view id N is stored at index N-1; every other array below follows the same
        // mapping.
        quadrants[0] = findViewById(R.id.quadrant1);
        quadrants[1] = findViewById(R.id.quadrant2);
        quadrants[2] = findViewById(R.id.quadrant3);
        quadrants[3] = findViewById(R.id.quadrant4);

        playerViews[0] = findViewById(R.id.player1);
        playerViews[1] = findViewById(R.id.player2);
        playerViews[2] = findViewById(R.id.player3);
        playerViews[3] = findViewById(R.id.player4);

        emptyStates[0] = findViewById(R.id.emptyState1);
        emptyStates[1] = findViewById(R.id.emptyState2);
        emptyStates[2] = findViewById(R.id.emptyState3);
        emptyStates[3] = findViewById(R.id.emptyState4);

        loaders[0] = findViewById(R.id.loader1);
        loaders[1] = findViewById(R.id.loader2);
        loaders[2] = findViewById(R.id.loader3);
        loaders[3] = findViewById(R.id.loader4);

        // Initialize Buffer Overlays
        bufferOverlays[0] = findViewById(R.id.bufferOverlay1);
        bufferOverlays[1] = findViewById(R.id.bufferOverlay2);
        bufferOverlays[2] = findViewById(R.id.bufferOverlay3);
        bufferOverlays[3] = findViewById(R.id.bufferOverlay4);
        tvBufferStatus[0] = findViewById(R.id.tvBufferStatus1);
        tvBufferStatus[1] = findViewById(R.id.tvBufferStatus2);
        tvBufferStatus[2] = findViewById(R.id.tvBufferStatus3);
        tvBufferStatus[3] = findViewById(R.id.tvBufferStatus4);
        tvBufferSubStatus[0] = findViewById(R.id.tvBufferSubStatus1);
        tvBufferSubStatus[1] = findViewById(R.id.tvBufferSubStatus2);
        tvBufferSubStatus[2] = findViewById(R.id.tvBufferSubStatus3);
        tvBufferSubStatus[3] = findViewById(R.id.tvBufferSubStatus4);
        // Handlers are bound to the main looper, so their delayed messages can touch views
        // directly.
        for (int i = 0; i < 4; i++) {
            bufferStatusHandlers[i] = new Handler(Looper.getMainLooper());
        }

        // Initialize Overlays
        audioBadges[0] = findViewById(R.id.audioBadge1);
        audioBadges[1] = findViewById(R.id.audioBadge2);
        audioBadges[2] = findViewById(R.id.audioBadge3);
        audioBadges[3] = findViewById(R.id.audioBadge4);
        
        tvAudioTexts[0] = findViewById(R.id.tvAudioText1);
        tvAudioTexts[1] = findViewById(R.id.tvAudioText2);
        tvAudioTexts[2] = findViewById(R.id.tvAudioText3);
        tvAudioTexts[3] = findViewById(R.id.tvAudioText4);
        
        channelPills[0] = findViewById(R.id.channelPill1);
        channelPills[1] = findViewById(R.id.channelPill2);
        channelPills[2] = findViewById(R.id.channelPill3);
        channelPills[3] = findViewById(R.id.channelPill4);
        
        tvChannelNames[0] = findViewById(R.id.tvChannelName1);
        tvChannelNames[1] = findViewById(R.id.tvChannelName2);
        tvChannelNames[2] = findViewById(R.id.tvChannelName3);
        tvChannelNames[3] = findViewById(R.id.tvChannelName4);

        // Set initial focus to the 1st quadrant of Row 1 (Screen 1)
        if (quadrants[0] != null) {
            // Posted so the focus request runs after the first layout pass. A channel passed in
            // the intent later moves focus to quadrant 1 instead.
            quadrants[0].post(() -> quadrants[0].requestFocus());
        }

        // One listener serves all four quadrants. Gaining focus swaps to the glow background,
        // scales up to 1.03 over 90 ms and routes audio to that screen; losing focus restores the
        // selector background and size 1.0.
        android.view.View.OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.card_glow_bg);
                android.view.animation.DecelerateInterpolator interpolator = new android.view.animation.DecelerateInterpolator();
                v.animate().scaleX(1.03f).scaleY(1.03f)
                        .setInterpolator(interpolator).setDuration(90).start();

                // Found by identity comparison; idx stays -1 for any view that is not one of the
                // four quadrants, and then audio is not touched.
                int idx = -1;
                for (int i = 0; i < 4; i++) {
                    if (quadrants[i] == v) {
                        idx = i;
                        break;
                    }
                }
                if (idx != -1) {
                    currentFocusedQuadrantIndex = idx;
                    routeAudioToQuadrant(idx);
                }
            } else {
                v.setBackgroundResource(R.drawable.card_glow_bg_selector);
                android.view.animation.DecelerateInterpolator interpolator = new android.view.animation.DecelerateInterpolator();
                v.animate().scaleX(1.0f).scaleY(1.0f)
                        .setInterpolator(interpolator).setDuration(90).start();
            }
        };

        // Build the data source factory ONCE — shared across all 4 players
        OkHttpDataSource.Factory sharedFactory = PlayerBufferConfig.createDataSourceFactory();

        // Shared extractors factory for MPEG-TS streams
        DefaultExtractorsFactory sharedExtractorsFactory = new DefaultExtractorsFactory()
            .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM
                | DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS)
            .setTsExtractorTimestampSearchBytes(TsExtractor.TS_PACKET_SIZE * 1500); // 282 000 bytes

        // Each pass wires one quadrant's listeners and builds its player; all players share the
        // data source and extractor factories built above.
        for (int i = 0; i < 4; i++) {
            if (quadrants[i] != null) {
                quadrants[i].setOnFocusChangeListener(focusChangeListener);

                // Final copy of the loop index for the lambdas below.
                final int index = i;
                // The quadrant index is stored before the dialog opens, so the dialog title and
                // the later item click both use it. The empty placeholder and the player view get
                // the same action, so a tap on either reaches it.
                android.view.View.OnClickListener onClickAction = v -> {
                    currentlySelectedQuadrantIndex = index;
                    showChannelDialog();
                };

                // Clears only a playing quadrant. Returning true consumes the long press, so the
                // click action does not also open the dialog.
                android.view.View.OnLongClickListener onLongClickAction = v -> {
                    if (isPlaying[index]) {
                        clearQuadrant(index);
                    }
                    return true;
                };

                quadrants[i].setOnClickListener(onClickAction);
                quadrants[i].setOnLongClickListener(onLongClickAction);
                if (emptyStates[i] != null) {
                    emptyStates[i].setOnClickListener(onClickAction);
                }
                if (playerViews[i] != null) {
                    playerViews[i].setOnClickListener(onClickAction);
                    playerViews[i].setOnLongClickListener(onLongClickAction);
                }
            }

            // Set up each ExoPlayer with the multiview load control
            DefaultLoadControl loadControl = PlayerBufferConfig.createMultiViewLoadControl();

            // Text tracks are disabled so no subtitle renderer is selected. Tunneling is off, and
            // the two exceed flags let a track be selected even when it goes beyond the reported
            // renderer or audio limits instead of selecting none.
            trackSelectors[i] = new DefaultTrackSelector(this);
            trackSelectors[i].setParameters(
                trackSelectors[i].buildUponParameters()
                    .setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_TEXT, true)
                    // Disable subtitle/CC decoding
                    .setTunnelingEnabled(false)
                    .setExceedRendererCapabilitiesIfNecessary(true)
                    .setExceedAudioConstraintsIfNecessary(true)
            );

            // Use NextRenderersFactory for decoder fallback if hardware decoder fails
            // Prefer the extension (FFmpeg) renderers
            NextRenderersFactory renderersFactory = new NextRenderersFactory(this);
            // Decoder fallback lets a failing decoder initialization try the next candidate.
            // PREFER mode puts the extension renderers ahead of the platform ones.
            renderersFactory.setEnableDecoderFallback(true);
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

            // Each player has its own renderers factory, load control and selector, while its
            // media source factory wraps the shared data source and extractor factories.
            players[i] = new ExoPlayer.Builder(this)
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(
                    new DefaultMediaSourceFactory(sharedFactory, sharedExtractorsFactory)
                )
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelectors[i])
                .build();

            // Media usage with movie content type.
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();

            // Passing false means the player does not handle audio focus itself;
            // routeAudioToQuadrant requests focus and picks one audible screen through volume.
            players[i].setAudioAttributes(attributes, false);

            // Scale video to fit the view.
            players[i].setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

            // Final copy of the index for the listener callbacks, which run on the main thread
            // where the player was built.
            final int index = i;
            // The listener turns player state into overlay text and triggers audio routing.
            players[i].addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // Entering BUFFERING records the time, shows the overlay and replaces earlier
                    // escalation timers with two new ones. Example: buffering from t0 switches the
                    // text at t0+5 s and again at t0+12 s, unless READY has cancelled them or the
                    // overlay was hidden first.
                    if (playbackState == Player.STATE_BUFFERING) {
                        bufferingStartTime[index] = System.currentTimeMillis();
                        showBufferOverlay(index, "Buffering...", "Please wait");
                        bufferStatusHandlers[index].removeCallbacksAndMessages(null);
                        // 5 seconds: change the message for slow connection
                        bufferStatusHandlers[index].postDelayed(() -> {
                            // The visibility check skips the update if the overlay was hidden
                            // before the timer fired.
                            if (bufferOverlays[index] != null && bufferOverlays[index].getVisibility() == android.view.View.VISIBLE) {
                                updateBufferText(index, "Slow Internet Detected", "Trying to reconnect...");
                            }
                        }, 5_000);
                        // 12 seconds: no internet
                        bufferStatusHandlers[index].postDelayed(() -> {
                            // Same visibility check as the 5-second message.
                            if (bufferOverlays[index] != null && bufferOverlays[index].getVisibility() == android.view.View.VISIBLE) {
                                updateBufferText(index, "No Internet Connection", "Check your network & wait...");
                            }
                        }, 12_000);
                    } else if (playbackState == Player.STATE_READY) {
                        // READY cancels the escalation timers, hides the overlay and re-routes
                        // audio with the current focus index, so a screen that just became ready
                        // gets the right volume. If the focused screen is not playing, the
                        // fallback may choose this one.
                        bufferStatusHandlers[index].removeCallbacksAndMessages(null);
                        hideBufferOverlay(index);
                        // Re-apply audio routing once this quadrant is ready
                        routeAudioToQuadrant(currentFocusedQuadrantIndex);
                    } else if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
                        // On ENDED or IDLE the overlay stays up while the quadrant is still
                        // flagged, because the watchdog or the error retry is expected to restart
                        // it.
                        bufferStatusHandlers[index].removeCallbacksAndMessages(null);
                        if (!isPlaying[index]) hideBufferOverlay(index);
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // Stream failed — retry with prepare() after a delay
                    bufferStatusHandlers[index].removeCallbacksAndMessages(null);
                    // The retry is posted on a fresh handler, not on bufferStatusHandlers[index],
                    // so clearQuadrant cannot cancel it. The checks inside make it a no-op once
                    // the quadrant is cleared or the player has been released and set to null.
                    if (isPlaying[index]) {
                        showBufferOverlay(index, "Reconnecting...", "Stream will resume automatically");
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (isPlaying[index] && players[index] != null) {
                                updateBufferText(index, "Buffering...", "Please wait");
                                // After an error the player is IDLE, so prepare retries the same
                                // media item.
                                players[index].prepare();
                                players[index].play();
                            }
                        }, 3_000);
                    }
                }
            });

            // Bind the player to its view
            if (playerViews[i] != null) {
                // Binds the player to its view so PlayerView renders it.
                playerViews[i].setPlayer(players[i]);
            }
        }
    }

    /**
     * runOnUiThread runs the block at once on the UI thread and posts it from any other thread, so
     * this can be called from anywhere.
     */
    private void showBufferOverlay(int index, String status, String subStatus) {
        runOnUiThread(() -> {
            if (bufferOverlays[index] != null) {
                bufferOverlays[index].setVisibility(android.view.View.VISIBLE);
            }
            if (tvBufferStatus[index] != null) {
                tvBufferStatus[index].setText(status);
            }
            if (tvBufferSubStatus[index] != null) {
                tvBufferSubStatus[index].setText(subStatus);
            }
        });
    }

    /**
     * Changes only the text and leaves visibility alone, which is why the delayed callers check
     * visibility first.
     */
    private void updateBufferText(int index, String status, String subStatus) {
        runOnUiThread(() -> {
            if (tvBufferStatus[index] != null) {
                tvBufferStatus[index].setText(status);
            }
            if (tvBufferSubStatus[index] != null) {
                tvBufferSubStatus[index].setText(subStatus);
            }
        });
    }

    /**
     * Hides the overlay through the same UI-thread path as showBufferOverlay.
     */
    private void hideBufferOverlay(int index) {
        runOnUiThread(() -> {
            if (bufferOverlays[index] != null) {
                bufferOverlays[index].setVisibility(android.view.View.GONE);
            }
        });
    }

    /**
     * Dual mode hides the bottom row and stops quadrants 2 and 3. Returning to four screens only
     * shows the row again, so those screens stay empty until a channel is chosen.
     */
    private void toggleLayoutMode() {
        isDualScreenMode = !isDualScreenMode;
        if (isDualScreenMode) {
            if (rowBottom != null) {
                rowBottom.setVisibility(android.view.View.GONE);
            }
            if (tvLayoutModeLabel != null) {
                tvLayoutModeLabel.setText("2-SCREEN DUAL (60 FPS)");
            }
            // Stop Quadrant 3 & Quadrant 4 playback completely
            if (players[2] != null) players[2].stop();
            // stop releases the stream but keeps the player, so a later pick can reuse it.
            if (players[3] != null) players[3].stop();
            // Flags are cleared before routing so those screens count as not playing. The IDLE
            // callback caused by stop also sees false and hides their overlays.
            isPlaying[2] = false;
            isPlaying[3] = false;
            // The sound moves to a screen that stays visible.
            routeAudioToQuadrant(currentFocusedQuadrantIndex);
            // If focus was on screen 2 or 3, the routing call just above moves sound to the first
            // playing screen among 0 and 1.
            hideBufferOverlay(2);
            hideBufferOverlay(3);
            // Update empty states and players visibility
            if (playerViews[2] != null) playerViews[2].setVisibility(android.view.View.GONE);
            if (playerViews[3] != null) playerViews[3].setVisibility(android.view.View.GONE);
            if (emptyStates[2] != null) emptyStates[2].setVisibility(android.view.View.VISIBLE);
            if (emptyStates[3] != null) emptyStates[3].setVisibility(android.view.View.VISIBLE);
            Toast.makeText(this, "Switched to 2-Screen Dual Mode (Pure Hardware 60 FPS)", Toast.LENGTH_SHORT).show();
        } else {
            if (rowBottom != null) {
                rowBottom.setVisibility(android.view.View.VISIBLE);
            }
            if (tvLayoutModeLabel != null) {
                tvLayoutModeLabel.setText("4-SCREEN MATRIX");
            }
            Toast.makeText(this, "Switched to 4-Screen Matrix Mode", Toast.LENGTH_SHORT).show();
        }
        // Save configuration setting immediately
        try {
            // apply writes the preference asynchronously, and onCreate reads it back on the next
            // launch. Exceptions are ignored, so a failed save keeps only the in-memory mode.
            getSharedPreferences("fyro_multiview_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("is_dual_mode", isDualScreenMode)
                .apply();
        } catch (Exception ignored) {}
    }

    /**
     * Stores the requested index, then falls back to the lowest-index playing screen if that index
     * is out of range or not playing. Example: focus on empty screen 1 with screens 0 and 3
     * playing sends sound to 0 and mutes 3. With nothing playing, every player is muted and every
     * badge hidden.
     */
    private void routeAudioToQuadrant(int focusedIndex) {
        currentFocusedQuadrantIndex = focusedIndex;
        // Fallback: If focused quadrant is invalid or not playing, find the first currently playing quadrant
        if (focusedIndex < 0 || focusedIndex >= 4 || !isPlaying[focusedIndex]) {
            for (int i = 0; i < 4; i++) {
                if (isPlaying[i]) {
                    focusedIndex = i;
                    break;
                }
            }
        }
        
        // Request system audio focus
        try {
            // Audio focus is requested on every call and the result is ignored. API 26 and above
            // use an AudioFocusRequest; older levels use the deprecated call with a null listener.
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    android.media.AudioFocusRequest focusRequest = new android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build())
                        .build();
                    am.requestAudioFocus(focusRequest);
                } else {
                    am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
            }
        } catch (Exception ignored) {}
        
        // A player gets volume 1 only if it is both the chosen index and flagged playing; the
        // isPlaying check matters when the fallback found no playing screen.
        for (int i = 0; i < 4; i++) {
            if (players[i] != null) {
                ExoPlayer p = players[i];
                if (i == focusedIndex && isPlaying[i]) {
                    // Playing and focused: Audio ON
                    p.setVolume(1.0f);
                    // Show the active audio badge
                    if (audioBadges[i] != null) {
                        audioBadges[i].setVisibility(android.view.View.VISIBLE);
                        audioBadges[i].setBackgroundResource(R.drawable.bg_multiview_audio_active);
                        if (tvAudioTexts[i] != null) {
                            tvAudioTexts[i].setText("🔊 Audio Active");
                            tvAudioTexts[i].setTextColor(android.graphics.Color.parseColor("#FF9800")); // Bright Orange
                        }
                    }
                } else if (isPlaying[i]) {
                    // Playing but NOT focused: Mute Audio
                    p.setVolume(0f);
                    if (audioBadges[i] != null) {
                        audioBadges[i].setVisibility(android.view.View.VISIBLE);
                        audioBadges[i].setBackgroundResource(R.drawable.bg_multiview_audio_muted);
                        if (tvAudioTexts[i] != null) {
                            tvAudioTexts[i].setText("🔇 Muted");
                            tvAudioTexts[i].setTextColor(android.graphics.Color.parseColor("#80FFFFFF")); // Faded White
                        }
                    }
                } else {
                    // Empty box
                    p.setVolume(0f);
                    if (audioBadges[i] != null) {
                        audioBadges[i].setVisibility(android.view.View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Out-of-range indexes are ignored. The flag is cleared first so the IDLE callback from stop
     * hides the overlay and the watchdog and error retry leave this screen alone.
     */
    private void clearQuadrant(int index) {
        if (index < 0 || index >= 4) return;
        isPlaying[index] = false;
        // Reset watchdog state for this quadrant
        stallCount[index] = 0;
        // Lets the watchdog start fresh if a channel is played here again.
        lastKnownPosition[index] = 0;
        // Remove pending buffer status callbacks for this quadrant
        if (bufferStatusHandlers[index] != null) {
            bufferStatusHandlers[index].removeCallbacksAndMessages(null);
        }
        // Audio is not re-routed here; the other screens keep their volumes until the next focus
        // change or READY transition.
        hideBufferOverlay(index);
        if (players[index] != null) {
            players[index].stop();
        }
        if (playerViews[index] != null) {
            playerViews[index].setVisibility(android.view.View.GONE);
        }
        if (loaders[index] != null) {
            loaders[index].setVisibility(android.view.View.GONE);
        }
        if (channelPills[index] != null) {
            channelPills[index].setVisibility(android.view.View.GONE);
        }
        if (audioBadges[index] != null) {
            audioBadges[index].setVisibility(android.view.View.GONE);
        }
        if (emptyStates[index] != null) {
            emptyStates[index].setVisibility(android.view.View.VISIBLE);
        }
        Toast.makeText(this, "Screen " + (index + 1) + " Cleared", Toast.LENGTH_SHORT).show();
    }

    /**
     * The guard prevents two loader threads at once. The spinner shows only if the dialog exists
     * and no channels are loaded yet. Sources are tried in order: PlaylistCache's list for this
     * playlist, the prefixed file in the files dir, the same file in the cache dir, then the
     * newest matching file in either dir.
     */
    private void loadChannelsFromCache() {
        if (isLoadingChannels) return;
        isLoadingChannels = true;

        if (pbLoadingChannels != null) {
            pbLoadingChannels.setVisibility(allChannels.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
        }

        // The parse runs off the main thread; every view update goes back through runOnUiThread.
        new Thread(() -> {
            android.util.JsonReader reader = null; // closed in finally, also when parsing throws
            try {
                // Verify credentials again inside background thread if empty
                if (xtreamUrl == null || xtreamUrl.isEmpty() || xtreamUsername == null || xtreamUsername.isEmpty()) {
                    // Same blank-field fallback as onCreate, repeated here because this thread can
                    // run later or from showChannelDialog.
                    PlaylistCache.SavedPlaylist active = PlaylistCache.getActivePlaylist(MultiViewActivity.this);
                    if (active != null) {
                        if (xtreamUrl == null || xtreamUrl.isEmpty()) xtreamUrl = active.url;
                        if (xtreamUsername == null || xtreamUsername.isEmpty()) xtreamUsername = active.username;
                        if (xtreamPassword == null || xtreamPassword.isEmpty()) xtreamPassword = active.password;
                    }
                }

                // First try getting the channels from PlaylistCache
                String prefix = PlaylistCache.getPlaylistPrefix(xtreamUsername, xtreamUrl);
                // A non-empty cached list is copied under the lock, and the UI thread then
                // refreshes the visible list. The early return still runs the finally block, which
                // clears the flag and hides the spinner.
                List<LiveTVChannel> cached = PlaylistCache.getLiveChannels(prefix);
                if (cached != null && !cached.isEmpty()) {
                    synchronized (allChannels) {
                        allChannels.clear();
                        allChannels.addAll(cached);
                    }
                    runOnUiThread(() -> {
                        synchronized (allChannels) {
                            filteredChannels.clear();
                            filteredChannels.addAll(allChannels);
                        }
                        if (dialogAdapter != null) dialogAdapter.notifyDataSetChanged();
                        if (pbLoadingChannels != null) pbLoadingChannels.setVisibility(android.view.View.GONE);
                        isLoadingChannels = false;
                    });
                    return;
                }

                // Otherwise look for a local cache file
                // First check the prefixed file in the files dir, then in the cache dir
                File cacheFile = null;
                // File names follow cache_all_channels_live_<prefix>.json. The files dir is
                // checked before the cache dir, and an empty file counts as missing.
                if (prefix != null && !prefix.isEmpty()) {
                    File inFilesDir = new File(getFilesDir(), "cache_all_channels_live_" + prefix + ".json");
                    if (inFilesDir.exists() && inFilesDir.length() > 0) cacheFile = inFilesDir;
                    else {
                        File inCacheDir = new File(getCacheDir(), "cache_all_channels_live_" + prefix + ".json");
                        if (inCacheDir.exists() && inCacheDir.length() > 0) cacheFile = inCacheDir;
                    }
                }

                // Fallback: pick the most recently modified matching channel cache file
                if (cacheFile == null) {
                    // Picks the non-empty matching file with the largest lastModified across both
                    // folders; on a tie the first one found wins. latestMod starts at 0, so a file
                    // reporting 0 is never picked. The chosen file may belong to another prefix,
                    // but its URLs are still built from the current xtream fields.
                    File latest = null;
                    long latestMod = 0;
                    File[] folders = {getFilesDir(), getCacheDir()};
                    for (File folder : folders) {
                        if (folder != null && folder.exists()) {
                            File[] files = folder.listFiles();
                            if (files != null) {
                                for (File f : files) {
                                    String name = f.getName();
                                    if (name.startsWith("cache_all_channels_live_") && name.endsWith(".json")) {
                                        if (f.lastModified() > latestMod && f.length() > 0) {
                                            latestMod = f.lastModified();
                                            latest = f;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    cacheFile = latest;
                }

                // With no usable file, allChannels keeps whatever it held.
                if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0) {
                    List<LiveTVChannel> result = new ArrayList<>(12000); // Presize (avoids resizing overhead)
                    // Read as a stream so a large file is never held whole in memory.
                    reader = new android.util.JsonReader(
                        new java.io.InputStreamReader(new java.io.FileInputStream(cacheFile), "UTF-8")
                    );

                    // Expects a top-level array of objects. Any other shape throws, the catch logs
                    // it, and the channel list stays as it was.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        // Per-entry defaults, kept when a field is absent or JSON null.
                        String name = "Unknown";
                        String streamId = "";
                        String streamIcon = "";
                        String categoryId = "";
                        String containerExtension = "ts";

                        // Fields are matched by name in any order; unknown ones are skipped whole
                        // so the reader stays aligned.
                        while (reader.hasNext()) {
                            String fieldName = reader.nextName();
                            // A null value is consumed here so the switch never sees one.
                            if (reader.peek() == android.util.JsonToken.NULL) {
                                reader.skipValue();
                                continue;
                            }
                            switch (fieldName) {
                                case "name":
                                    name = safeReadJsonString(reader);
                                    break;
                                case "stream_id":
                                    streamId = safeReadJsonString(reader);
                                    break;
                                case "stream_icon":
                                    streamIcon = safeReadJsonString(reader);
                                    break;
                                case "category_id":
                                    categoryId = safeReadJsonString(reader);
                                    break;
                                case "container_extension":
                                    String ext = safeReadJsonString(reader);
                                    // An empty container_extension keeps the default ts.
                                    if (!ext.isEmpty()) containerExtension = ext;
                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        }
                        reader.endObject();

                        // Entries without a stream_id are dropped, since no URL can be built for
                        // them.
                        if (!streamId.isEmpty()) {
                            if (containerExtension.isEmpty()) containerExtension = "ts";
                            LiveTVChannel ch = new LiveTVChannel(name, "HD", 0);
                            ch.categoryId = categoryId;
                            ch.streamId = streamId;
                            ch.streamIcon = streamIcon;
                            ch.containerExtension = containerExtension;
                            // Example: stream_id 42 with no container_extension gives a URL ending
                            // in /live/<username>/<password>/42.ts.
                            ch.streamUrl = xtreamUrl + "/live/" + xtreamUsername + "/" + xtreamPassword + "/" + streamId + "." + containerExtension;
                            result.add(ch);
                        }
                    }
                    reader.endArray();
                    reader.close();

                    // The whole list is swapped under the lock, so a filter running at the same
                    // moment sees either the old list or the new one.
                    synchronized (allChannels) {
                        allChannels.clear();
                        allChannels.addAll(result);
                    }

                    // Refreshes the visible list and adapter on the UI thread once the new data is
                    // in place.
                    runOnUiThread(() -> {
                        synchronized (allChannels) {
                            filteredChannels.clear();
                            filteredChannels.addAll(allChannels);
                        }
                        if (dialogAdapter != null) {
                            dialogAdapter.notifyDataSetChanged();
                        }
                        if (pbLoadingChannels != null) pbLoadingChannels.setVisibility(android.view.View.GONE);
                    });
                }
            } catch (Exception e) {
                // Any failure, such as an unreadable file or malformed JSON, is logged and leaves
                // the earlier channel list unchanged.
                e.printStackTrace();
            } finally {
                // Closes the reader even when parsing threw part-way.
                if (reader != null) try { reader.close(); } catch (java.io.IOException ignored) {}
                // Cleared on this thread; the spinner is hidden on the UI thread whatever the
                // outcome.
                isLoadingChannels = false;
                runOnUiThread(() -> {
                    if (pbLoadingChannels != null) pbLoadingChannels.setVisibility(android.view.View.GONE);
                });
            }
        }).start();
    }

    /**
     * Turns the next value into a string: null and arrays or objects give "", booleans give "true"
     * or "false", and numbers come back as their literal text. Example: "stream_id": 42 reads as
     * "42". Must be called right after nextName.
     */
    private String safeReadJsonString(android.util.JsonReader reader) throws java.io.IOException {
        android.util.JsonToken token = reader.peek();
        if (token == android.util.JsonToken.NULL) {
            reader.skipValue();
            return "";
        }
        if (token == android.util.JsonToken.BOOLEAN) {
            return String.valueOf(reader.nextBoolean());
        }
        if (token == android.util.JsonToken.NUMBER || token == android.util.JsonToken.STRING) {
            return reader.nextString();
        }
        reader.skipValue();
        return "";
    }

    /**
     * The first call builds the dialog and its listeners; each call then resets the title, search
     * box and list, starts a load if no channels exist yet, shows the dialog and focuses the
     * search box.
     */
    private void showChannelDialog() {
        if (channelDialog == null) {
            channelDialog = new Dialog(this);
            // The window feature has to be requested before setContentView.
            channelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            channelDialog.setContentView(R.layout.dialog_multiview_channels);
            
            // Transparent background and full-screen size, so the layout's own background fills
            // the whole window.
            if (channelDialog.getWindow() != null) {
                channelDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
                channelDialog.getWindow().setLayout(
                    android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.MATCH_PARENT
                );
            }

            tvDialogTitle = channelDialog.findViewById(R.id.tvDialogTitle);
            etSearchChannel = channelDialog.findViewById(R.id.etSearchChannel);
            android.widget.ImageView btnVoice = channelDialog.findViewById(R.id.btnVoiceSearch);
            ListView lvChannels = channelDialog.findViewById(R.id.lvChannels);
            // From here on the loader can show and hide this spinner.
            pbLoadingChannels = channelDialog.findViewById(R.id.pbLoadingChannels);

            // The recognizer's first result comes back through onActivityResult into the search
            // box, which triggers the filter. startActivityForResult throws when no recognizer app
            // exists, which gives the toast.
            btnVoice.setOnClickListener(v -> {
                Intent intent = new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, java.util.Locale.getDefault());
                intent.putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "Speak channel name...");
                try {
                    startActivityForResult(intent, VOICE_SEARCH_REQUEST_CODE);
                } catch (Exception e) {
                    Toast.makeText(this, "Voice search not supported.", Toast.LENGTH_SHORT).show();
                }
            });

            dialogAdapter = new ChannelAdapter();
            lvChannels.setAdapter(dialogAdapter);
            // The position is checked against the current filtered list before playing into the
            // stored quadrant; the dialog closes either way.
            lvChannels.setOnItemClickListener((parent, view, position, id) -> {
                if (position >= 0 && position < filteredChannels.size()) {
                    playChannelInQuadrant(filteredChannels.get(position), currentlySelectedQuadrantIndex);
                }
                channelDialog.dismiss();
            });

            // Each edit runs the adapter's filter; Filter matches on a worker thread and publishes
            // on the UI thread.
            etSearchChannel.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    dialogAdapter.getFilter().filter(s.toString());
                }
            });
        }

        if (tvDialogTitle != null) {
            tvDialogTitle.setText("SELECT CHANNEL (SCREEN " + (currentlySelectedQuadrantIndex + 1) + ")");
        }
        
        if (etSearchChannel != null) {
            // Clearing the text also starts an async filter with an empty query, which republishes
            // the full list.
            etSearchChannel.setText("");
        }

        // Filled synchronously as well, so the full list is there the moment the dialog appears.
        synchronized (allChannels) {
            filteredChannels.clear();
            filteredChannels.addAll(allChannels);
        }
        
        if (dialogAdapter != null) {
            dialogAdapter.notifyDataSetChanged();
        }

        // Load channels only while the list is still empty
        if (allChannels.isEmpty()) {
            // Loads only while the list is empty; if the load started in onCreate is still
            // running, the guard in loadChannelsFromCache returns at once.
            if (pbLoadingChannels != null) pbLoadingChannels.setVisibility(android.view.View.VISIBLE);
            loadChannelsFromCache();
        } else {
            if (pbLoadingChannels != null) pbLoadingChannels.setVisibility(android.view.View.GONE);
        }

        // Shown only when not already on screen.
        if (channelDialog != null && !channelDialog.isShowing()) {
            channelDialog.show();
        }
        if (etSearchChannel != null) {
            // Focus goes to the search box so typing or a remote can start a search at once.
            etSearchChannel.requestFocus();
        }
    }

    /**
     * Ignores a null channel or an index outside 0..3. The flag is set before routing so this
     * screen counts as playing.
     */
    private void playChannelInQuadrant(LiveTVChannel ch, int index) {
        if (index < 0 || index >= 4 || ch == null) return;

        isPlaying[index] = true;
        if (emptyStates[index] != null) {
            emptyStates[index].setVisibility(android.view.View.GONE);
        }
        if (playerViews[index] != null) {
            playerViews[index].setVisibility(android.view.View.VISIBLE);
        }
        
        // Show channel pill overlay
        if (channelPills[index] != null) {
            channelPills[index].setVisibility(android.view.View.VISIBLE);
        }
        if (tvChannelNames[index] != null) {
            // The channel pill shows the name with a red dot in front.
            tvChannelNames[index].setText("🔴 " + ch.name);
        }

        // Display buffer status overlay immediately
        showBufferOverlay(index, "Buffering...", "Please wait");

        String streamUrl = ch.streamUrl;
        // Builds a URL for an entry without one, with ts as the default extension, and stores it
        // back on the channel object in allChannels.
        if (streamUrl == null || streamUrl.isEmpty()) {
            String ext = (ch.containerExtension != null && !ch.containerExtension.isEmpty()) ? ch.containerExtension : "ts";
            streamUrl = xtreamUrl + "/live/" + xtreamUsername + "/" + xtreamPassword + "/" + ch.streamId + "." + ext;
            ch.streamUrl = streamUrl; // cache constructed URL
        }

        if (players[index] != null && streamUrl != null && !streamUrl.isEmpty()) {
            // stop resets the player before the new item, so a running stream is replaced rather
            // than queued.
            players[index].stop();
            MediaItem item = MediaItem.fromUri(streamUrl);
            players[index].setMediaItem(item);
            players[index].prepare();
            players[index].setPlayWhenReady(true);
            players[index].play();
        }

        // Route audio to this quadrant and mute the others
        routeAudioToQuadrant(index);
        
        // Return focus straight away to the playing quadrant
        if (quadrants[index] != null) {
            // Requesting focus also fires the focus listener, which routes audio to this same
            // index again.
            quadrants[index].requestFocus();
        }
    }

    /**
     * Stops the clock and watchdog and pauses every player; isPlaying flags and loaded media stay
     * as they are.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (clockHandler != null && clockRunnable != null) {
            clockHandler.removeCallbacks(clockRunnable);
        }
        // Stop watchdog while backgrounded
        if (watchdogHandler != null && watchdogRunnable != null) {
            watchdogHandler.removeCallbacks(watchdogRunnable);
        }
        // Pause ALL quadrants
        for (int i = 0; i < 4; i++) {
            if (players[i] != null) {
                players[i].pause();
            }
        }
    }

    /**
     * Restarts the clock and watchdog, then resumes the flagged players.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (clockHandler != null && clockRunnable != null) {
            clockHandler.post(clockRunnable);
        }
        // Resume watchdog; the chain onCreate started is removed first, so only one runs
        if (watchdogHandler != null && watchdogRunnable != null) {
            watchdogHandler.removeCallbacks(watchdogRunnable);
            watchdogHandler.post(watchdogRunnable);
        }
        // Reset stall counts and resume playing quadrants
        for (int i = 0; i < 4; i++) {
            // Resetting stall counts keeps idle checks from before the pause from counting toward
            // a restart.
            stallCount[i] = 0;
            if (players[i] != null) {
                lastKnownPosition[i] = players[i].getCurrentPosition();
            }
        }
        // Only flagged players not in IDLE are resumed here; idle ones are left to the watchdog,
        // which restarts them after two checks, 5 to 10 seconds later.
        for (int i = 0; i < 4; i++) {
            if (players[i] != null && isPlaying[i]) {
                if (players[i].getPlaybackState() != Player.STATE_IDLE) {
                    players[i].play();
                }
            }
        }
    }

    /**
     * Only the voice search result is handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first entry of the result list is the recognizer's top match.
        if (requestCode == VOICE_SEARCH_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            java.util.ArrayList<String> results = data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty()) {
                if (etSearchChannel != null) {
                    // Setting the text fires the TextWatcher, which filters the list for the
                    // spoken name.
                    etSearchChannel.setText(results.get(0));
                }
            }
        }
    }

    /**
     * Tears down in order: clock, dialog, per-quadrant timers, watchdog, players, audio focus.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (clockHandler != null && clockRunnable != null) {
            clockHandler.removeCallbacks(clockRunnable);
        }
        // Dismissed first so the dialog window does not outlive the activity.
        if (channelDialog != null && channelDialog.isShowing()) {
            channelDialog.dismiss();
        }
        channelDialog = null;
        // Cancel all per-quadrant handler callbacks to prevent memory leaks
        for (int i = 0; i < 4; i++) {
            if (bufferStatusHandlers[i] != null) {
                // Drops pending buffer escalation messages, which would otherwise update views
                // after teardown.
                bufferStatusHandlers[i].removeCallbacksAndMessages(null);
            }
        }

        if (watchdogHandler != null && watchdogRunnable != null) {
            watchdogHandler.removeCallbacks(watchdogRunnable);
        }

        for (int i = 0; i < 4; i++) {
            // Each player is stopped, released and set to null; a retry still pending from
            // onPlayerError then finds null and does nothing.
            if (players[i] != null) {
                players[i].stop();
                players[i].release();
                players[i] = null;
            }
        }
        
        // Release audio focus on exit
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // Uses the null-listener overload of abandonAudioFocus; any exception is ignored.
                am.abandonAudioFocus(null);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The adapter shows filteredChannels. getFilter returns the same Filter on every call, so a
     * newer query drops a pending one and results publish in the order typed.
     */
    private class ChannelAdapter extends BaseAdapter implements Filterable {
        /**
         * Inflater tied to the activity, used for every row.
         */
        private LayoutInflater inflater = LayoutInflater.from(MultiViewActivity.this);
        /**
         * Created on the first getFilter call.
         */
        private Filter filter;

        @Override
        public int getCount() {
            // Reads the live list, which changes only on the UI thread and is followed by
            // notifyDataSetChanged.
            return filteredChannels.size();
        }

        @Override
        public LiveTVChannel getItem(int position) {
            // Out-of-range positions return null; getView then leaves the row as inflated or
            // recycled.
            if (position >= 0 && position < filteredChannels.size()) {
                return filteredChannels.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since channels carry no numeric key here.
            return position;
        }

        /**
         * Reuses convertView when given and inflates a row otherwise. Child views are looked up on
         * every call.
         */
        @Override
        public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {
            android.view.View itemView = convertView;
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.item_multiview_channel, parent, false);
            }

            TextView tvName = itemView.findViewById(R.id.tvChannelName);
            android.widget.ImageView ivLogo = itemView.findViewById(R.id.ivChannelLogo);

            LiveTVChannel ch = getItem(position);
            if (ch != null) {
                tvName.setText(ch.name != null ? ch.name : "Unknown Channel");
                
                // Glide.with rejects a destroyed activity, so the logo load is skipped while the
                // activity is finishing or gone. Logos are decoded at 64 by 64, with the sidebar
                // background as placeholder and on error.
                if (ch.streamIcon != null && !ch.streamIcon.trim().isEmpty() && !isDestroyed() && !isFinishing()) {
                    Glide.with(MultiViewActivity.this)
                         .load(ch.streamIcon)
                         .override(64, 64)
                         .placeholder(R.drawable.sidebar_icon_bg)
                         .error(R.drawable.sidebar_icon_bg)
                         .into(ivLogo);
                } else {
                    // Rows with no icon get the placeholder directly, so a recycled row does not
                    // keep a logo from another channel.
                    ivLogo.setImageResource(R.drawable.sidebar_icon_bg);
                }
            }

            return itemView;
        }

        @Override
        public Filter getFilter() {
            // Built once and kept, so every call returns the same instance.
            if (filter == null) filter = new Filter() {
                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    // Runs on Filter's worker thread, so allChannels is read under its lock.
                    FilterResults results = new FilterResults();
                    List<LiveTVChannel> filtered = new ArrayList<>();
                    // An empty or whitespace-only query returns every channel.
                    if (constraint == null || constraint.toString().trim().length() == 0) {
                        synchronized (allChannels) {
                            filtered.addAll(allChannels);
                        }
                    } else {
                        // Case-insensitive substring match on the trimmed query. Example: " news "
                        // becomes "news" and matches "World News HD".
                        String searchStr = constraint.toString().toLowerCase().trim();
                        synchronized (allChannels) {
                            for (LiveTVChannel ch : allChannels) {
                                if (ch != null && ch.name != null && ch.name.toLowerCase().contains(searchStr)) {
                                    filtered.add(ch);
                                }
                            }
                        }
                    }
                    results.values = filtered;
                    results.count = filtered.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                    // Runs on the UI thread, where filteredChannels is replaced and the list is
                    // redrawn.
                    filteredChannels.clear();
                    if (results.values != null) {
                        filteredChannels.addAll((List<LiveTVChannel>) results.values);
                    }
                    notifyDataSetChanged();
                }
            };
            return filter;
        }
    }
}
