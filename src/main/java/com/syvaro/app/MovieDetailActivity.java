/*
 * Plays one movie from the server in a split screen of poster, action rail, player stage and
 * metadata panel, and adds fullscreen, seeking, audio and subtitle track picking, a trailer dialog
 * and a favourite toggle. onCreate reads the intent extras, binds the views and builds the
 * ExoPlayer before it starts the stream; a separate request later fills the metadata, the trailer
 * id and the TMDB id. Handlers on the main thread run the clock every second, the resume save
 * every 2 s, the online subtitle sync every 100 ms and a delayed buffering loader. Remote keys go
 * through dispatchKeyEvent, which in fullscreen turns D-pad presses into seeks, focus moves and
 * play/pause before the default handling. Subtitles come either from embedded text tracks chosen
 * through the track selector or from downloaded SRT files, whose parsed cues are drawn on an
 * overlay.
 */
package com.syvaro.app;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syvaro.app.network.ApiService;
import com.syvaro.app.player.PlayerBufferConfig;
import com.syvaro.app.subtitles.OpenSubtitlesManager;
import com.syvaro.app.utils.MaxHeightRecyclerView;
import com.syvaro.app.utils.VodResumeManager;

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class MovieDetailActivity extends AppCompatActivity {

    private static final String TAG = "MovieDetailActivity";

    private String movieId;
    private String movieName;
    private String movieCover;
    /**
     * Empty until loadMovieDataAndPlay builds the path from the server fields, the movie id and
     * the container extension.
     */
    private String movieStreamUrl = "";
    /**
     * Set by fetchVodMetadata and may hold a full link or a bare id; playTrailer passes it through
     * extractYouTubeVideoId, and an empty result only shows a toast.
     */
    private String youtubeTrailerId = "";
    /**
     * Empty until the metadata answer arrives. The subtitle search made at stream start therefore
     * runs without it, and the search repeated after metadata runs with it.
     */
    private String tmdbId = "";
    /**
     * Last part of the stream file name; extractIntentData sets mp4 when the extra is missing or
     * empty.
     */
    private String containerExtension;
    
    /**
     * Server base URL and credentials from the intent. They feed the stream URL, the metadata
     * request and every subtitle search, and a null URL stops playback from starting.
     */
    private String xtreamUrl;
    private String xtreamUser;
    private String xtreamPass;
    /**
     * Expiry and playlist texts from the intent; updateHeaderBadges falls back to stored values
     * when any of them is missing.
     */
    private String appExpiry;
    private String playlistName;
    private String playlistExpiry;
    private String movieCategory;

    // UI Elements
    private View topBarMovieDetail;
    private TextView tvClock;
    private TextView tvMovieDetailCategory;
    private TextView tvPlaylistChip;
    private TextView tvPlaylistExpiryChip;
    private TextView tvExpiryChip;
    private View llMainBody;

    // Left Poster Panel
    private View llLeftPosterPanel;
    private ImageView ivMoviePoster;
    private ImageView ivPosterFav;
    private TextView tvPosterRating;

    // Left Inner Action Rail Buttons
    private View btnRailFullscreen;
    private View btnRailPlayPause;
    private View btnRailReplay;
    private View btnRailFavorite;
    private View btnRailTrailer;
    private View btnRailBack;

    // Right Stage Elements
    private View rightStagePanel;
    private View llRightHeader;
    private TextView tvStageMovieTitle;
    private TextView tvStageMovieGenre;
    private TextView tvStageMovieRelease;
    private TextView tvStageMovieStars;
    private FrameLayout playerContainerFrame;
    private PlayerView playerView;
    private TextView tvMovieSubtitleOverlay;
    private View customLoaderOverlay;
    private FyroDotsWaveView movieDotsWave;
    private View ivMovieOfflineMessage;
    private View seekOverlaysContainer;
    private View centerPlayPauseHud;
    private ImageView ivCenterPlayPauseIcon;

    // Metadata Scroll Elements
    private ScrollView nsvMetadata;
    private TextView tvMetaReleaseDate;
    private TextView tvMetaGenre;
    private TextView tvMetaDescription;
    private TextView tvMetaDirector;
    private TextView tvMetaActors;

    private ExoPlayer player;
    /**
     * Shared by the player and every track picker. Each picker changes it through
     * buildUponParameters, so settings made earlier, such as the audio override, are kept when
     * subtitles change.
     */
    private DefaultTrackSelector trackSelector;

    /**
     * Gates most of dispatchKeyEvent, the centre HUD and the controller padding; only
     * toggleFullscreen flips it.
     */
    private boolean isFullscreen = false;
    /**
     * Shared by both subtitle sources. It drives the sync loop, the check mark on OFF and the
     * colour of the subtitle button.
     */
    private boolean isSubtitleEnabled = false;

    // Online Subtitle Cache state
    private java.util.List<OpenSubtitlesManager.SubtitleResult> cachedOnlineSubtitles = null;
    /**
     * Cache key for cachedOnlineSubtitles. A later picker reuses the results only while movieName
     * still equals this title; an empty list counts as a cached answer, a null list does not.
     */
    private String cachedOnlineSubtitlesMovieName = null;
    /**
     * For online results it is compared case-insensitively with each result's language code; an
     * embedded choice stores its upper-cased code or an empty string.
     */
    private String selectedSubtitleLanguageCode = null;
    
    // Progressive seek counting variables
    private int seekForwardCount = 0;
    /**
     * Seconds shown in the left and right seek overlays. Each press adds 10 to one total and
     * zeroes the other, and hideSeekOverlayRunnable resets both after 1.2 s without presses.
     */
    private int seekBackCount = 0;

    /**
     * Index into resizeModes and into modeNames; the two arrays must keep the same length and
     * order because the same index reads both.
     */
    private int currentResizeModeIndex = 0;
    private final int[] resizeModes = {
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
    };
    private final String[] modeNames = {"FIT SCREEN", "FILL (16:9)", "ZOOM", "FIXED WIDTH", "FIXED HEIGHT"};

    // Manual SRT cues subtitle sync state
    private final java.util.List<SrtCue> activeSubtitleCues = new java.util.ArrayList<>();
    private final android.os.Handler subtitleSyncHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Last cue text drawn on the overlay. The loop skips setText while it stays the same, and
     * setting it to null forces the next tick to draw again.
     */
    private String currentDisplayedSubtitleText = null;
    /**
     * Polls the playback position and draws the matching cue. It reschedules itself only while
     * subtitles are on and cues exist, so each stop needs a new post to start it again.
     */
    private final Runnable subtitleSyncRunnable = new Runnable() {
        @Override
        public void run() {
            // A finishing activity or a released player ends the loop for good; nothing
            // reschedules it afterwards.
            if (isFinishing() || player == null) return;

            // Disabled subtitles or an empty cue list end the loop without rescheduling;
            // downloadAndApplySubtitle posts it again when new cues are ready.
            if (!isSubtitleEnabled || activeSubtitleCues.isEmpty()) {
                if (tvMovieSubtitleOverlay != null) {
                    tvMovieSubtitleOverlay.setVisibility(View.GONE);
                }
                return;
            }

            long currentPosition = player.getCurrentPosition();

            SrtCue activeCue = findActiveCue(currentPosition);
            if (activeCue != null) {
                // Comparing with the text already shown means a cue lasting 3 s is set once rather
                // than on each of its roughly 30 ticks.
                if (!activeCue.text.equals(currentDisplayedSubtitleText)) {
                    currentDisplayedSubtitleText = activeCue.text;
                    if (tvMovieSubtitleOverlay != null) {
                        // fromHtml turns the <br/> joins written by parseSrtFile, and any tags
                        // kept from the file, into line breaks and styling.
                        tvMovieSubtitleOverlay.setText(android.text.Html.fromHtml(activeCue.text));
                        tvMovieSubtitleOverlay.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // In a gap between cues the overlay is cleared on the first tick only; later ticks
                // in the same gap find null and change nothing.
                if (currentDisplayedSubtitleText != null) {
                    currentDisplayedSubtitleText = null;
                    if (tvMovieSubtitleOverlay != null) {
                        tvMovieSubtitleOverlay.setText("");
                        tvMovieSubtitleOverlay.setVisibility(View.GONE);
                    }
                }
            }
            // With a 100 ms period a cue can appear up to about 0.1 s after its start time.
            subtitleSyncHandler.postDelayed(this, 100);
        }
    };

    /**
     * Shared by the delayed loader, the seek overlay hide and the resume saving; onDestroy removes
     * each of these callbacks by reference.
     */
    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final android.os.Handler timeHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    
    /**
     * Posted with a delay when buffering starts and removed by every other state, so short stalls
     * never show the loader.
     */
    private final Runnable showLoaderRunnable = () -> showCustomLoader(true);
    
    private static final long LOADER_DEBOUNCE_MS = 400;
    /**
     * Held so the next showVipToast call can cancel it, and a new message replaces the old one
     * instead of queuing behind it.
     */
    private android.widget.Toast vipToast;
    private android.widget.Toast vipFavToast;

    /**
     * Used only by the fallback bar loader; it stays non-null while the bars run and
     * showCustomLoader cancels and clears it on hide.
     */
    private android.animation.AnimatorSet loaderAnimatorSet;

    /**
     * Started once by initPlayer and rescheduled by itself; only onDestroy removes it, so it keeps
     * running while paused, and saveVodProgress skips positions that are too early.
     */
    private final Runnable vodSaveRunnable = new Runnable() {
        @Override
        public void run() {
            saveVodProgress();
            mainHandler.postDelayed(this, 2000); // Save every 2 seconds
        }
    };

    // Hide seek overlays beautifully after cumulative presses are stopped
    private final Runnable hideSeekOverlayRunnable = () -> {
        // Posted 1.2 s after the latest seek press, and showSeekOverlay reposts it on each press,
        // so a burst of presses keeps one overlay up with a growing total.
        View leftOverlay = findViewById(R.id.seekLeftOverlay);
        View rightOverlay = findViewById(R.id.seekRightOverlay);
        
        if (leftOverlay != null && leftOverlay.getVisibility() == View.VISIBLE) {
            // The end action restores alpha 1 after hiding, so the next showSeekOverlay starts
            // from an opaque view.
            leftOverlay.animate().alpha(0f).setDuration(160).withEndAction(() -> {
                leftOverlay.setVisibility(View.GONE);
                leftOverlay.setAlpha(1f);
            }).start();
        }
        if (rightOverlay != null && rightOverlay.getVisibility() == View.VISIBLE) {
            rightOverlay.animate().alpha(0f).setDuration(160).withEndAction(() -> {
                rightOverlay.setVisibility(View.GONE);
                rightOverlay.setAlpha(1f);
            }).start();
        }
        
        // Resetting both totals ends the burst: after a pause the next forward press shows +10
        // again instead of continuing from +30.
        seekForwardCount = 0;
        seekBackCount = 0;
    };

    /**
     * The system bars can come back while another window, such as a dialog, holds focus; immersive
     * mode is applied again when focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    /**
     * Hides status and navigation bars through both the newer insets controller and the older
     * system UI flags, so it holds across API levels, and a swipe only reveals the bars briefly.
     * Every failure is swallowed, so a call never throws. onCreate, focus changes, onResume, the
     * system UI listener, fullscreen toggles and the trailer dialog all call it.
     */
    private void applyImmersiveMode() {
        try {
            android.view.Window window = getWindow();
            if (window != null) {
                // layoutInDisplayCutoutMode only exists from API 28, hence the version check;
                // short-edges mode lets the content extend into a cutout.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setAttributes(lp);
                }
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
                // The compat controller runs in its own try so a Throwable there still lets the
                // legacy flags below be applied.
                try {
                    WindowCompat.setDecorFitsSystemWindows(window, false);
                    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
                    if (controller != null) {
                        controller.hide(WindowInsetsCompat.Type.systemBars());
                        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    }
                } catch (Throwable t) {}
                // IMMERSIVE_STICKY hides the bars again after a swipe reveal; the LAYOUT flags
                // keep the content size fixed when bars show.
                window.getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                );
            }
        } catch (Exception e) {}
    }

    /**
     * Same steps as applyImmersiveMode on a dialog window, which has its own system bar state; a
     * missing dialog or window returns at once.
     */
    private void applyDialogImmersiveMode(Dialog dialog) {
        if (dialog == null || dialog.getWindow() == null) return;
        try {
            android.view.Window window = dialog.getWindow();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            try {
                WindowCompat.setDecorFitsSystemWindows(window, false);
                WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
                if (controller != null) {
                    controller.hide(WindowInsetsCompat.Type.systemBars());
                    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } catch (Throwable t) {}
            window.getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        } catch (Exception e) {}
    }

    /**
     * The order of steps matters: intent extras are read before initViews, which uses the title,
     * cover and movie id, and before initPlayer, whose controller setup reads the cover and name;
     * the player must exist before loadMovieDataAndPlay gives it a media item.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.syvaro.app.utils.SecurityCheck.enforceSecurity(this);
        // Keeps the display awake for as long as this activity is shown, paused or playing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Landscape in either direction, following the sensor.
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        applyImmersiveMode();
        setContentView(R.layout.activity_movie_detail);
        // When the legacy listener reports the fullscreen or hide-navigation flag cleared, for
        // example after a swipe revealed the bars, immersive mode is applied again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & android.view.View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 || (visibility & android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                applyImmersiveMode();
            }
        });

        extractIntentData();
        initViews();
        setupFocusEffects();
        setupClickListeners();
        startTimeTicker();

        initPlayer();
        loadMovieDataAndPlay();
        // Runs alongside playback; its callback later fills the metadata views and stores the
        // trailer and TMDB ids.
        fetchVodMetadata();
    }

    /**
     * Every extra may be null; later code checks each one before use, and only the container
     * extension gets a default.
     */
    private void extractIntentData() {
        movieId = getIntent().getStringExtra("movie_id");
        movieName = getIntent().getStringExtra("movie_name");
        movieCover = getIntent().getStringExtra("movie_cover");
        containerExtension = getIntent().getStringExtra("container_extension");
        xtreamUrl = getIntent().getStringExtra("xtream_url");
        xtreamUser = getIntent().getStringExtra("xtream_username");
        xtreamPass = getIntent().getStringExtra("xtream_password");
        appExpiry = getIntent().getStringExtra("app_expiry");
        playlistName = getIntent().getStringExtra("playlist_name");
        playlistExpiry = getIntent().getStringExtra("playlist_expiry");

        movieCategory = getIntent().getStringExtra("category_name");

        // The fallback keeps the stream path ending in an extension: a missing or empty extra
        // gives id.mp4.
        if (containerExtension == null || containerExtension.isEmpty()) {
            containerExtension = "mp4"; // fallback default VOD extension
        }
    }

    /**
     * Binds every view by id; any view missing from the layout stays null, which is why later code
     * checks each reference. It also fills what the intent already gives: category header,
     * version, title, header badges, poster and favourite tint.
     */
    private void initViews() {
        topBarMovieDetail = findViewById(R.id.topBarMovieDetail);
        tvClock = findViewById(R.id.tvMovieDetailClock);
        tvMovieDetailCategory = findViewById(R.id.tvMovieDetailCategory);
        // A blank or missing category shows MOVIES; fetchVodMetadata replaces exactly that label
        // when the server sends a category.
        if (tvMovieDetailCategory != null) {
            if (movieCategory != null && !movieCategory.trim().isEmpty()) {
                tvMovieDetailCategory.setText(movieCategory.toUpperCase());
            } else {
                tvMovieDetailCategory.setText("MOVIES");
            }
        }

        tvPlaylistChip = findViewById(R.id.tvMovieDetailPlaylist);
        tvPlaylistExpiryChip = findViewById(R.id.tvMovieDetailPlaylistExpiry);
        tvExpiryChip = findViewById(R.id.tvMovieDetailExpiry);
        TextView tvVersion = findViewById(R.id.tvMovieVersion);
        if (tvVersion != null) {
            tvVersion.setText("Version " + BuildConfig.VERSION_NAME);
        }
        llMainBody = findViewById(R.id.llMainBody);

        // Left Panel components
        llLeftPosterPanel = findViewById(R.id.llLeftPosterPanel);
        ivMoviePoster = findViewById(R.id.ivMoviePoster);
        ivPosterFav = findViewById(R.id.ivPosterFav);
        tvPosterRating = findViewById(R.id.tvPosterRating);

        btnRailFullscreen = findViewById(R.id.btnRailFullscreen);
        btnRailPlayPause = findViewById(R.id.btnRailPlayPause);
        btnRailReplay = findViewById(R.id.btnRailReplay);
        btnRailFavorite = findViewById(R.id.btnRailFavorite);
        btnRailTrailer = findViewById(R.id.btnRailTrailer);
        btnRailBack = findViewById(R.id.btnRailBack);

        // Right stage components
        rightStagePanel = findViewById(R.id.rightStagePanel);
        llRightHeader = findViewById(R.id.llRightHeader);
        tvStageMovieTitle = findViewById(R.id.tvStageMovieTitle);
        tvStageMovieGenre = findViewById(R.id.tvStageMovieGenre);
        tvStageMovieRelease = findViewById(R.id.tvStageMovieRelease);
        tvStageMovieStars = findViewById(R.id.tvStageMovieStars);
        playerContainerFrame = findViewById(R.id.playerContainerFrame);
        playerView = findViewById(R.id.playerView);
        tvMovieSubtitleOverlay = findViewById(R.id.tvMovieSubtitleOverlay);
        customLoaderOverlay = findViewById(R.id.customLoaderOverlay);
        movieDotsWave = findViewById(R.id.fyroDotsWave);
        ivMovieOfflineMessage = findViewById(R.id.ivMovieOfflineMessage);
        seekOverlaysContainer = findViewById(R.id.seekOverlaysContainer);
        centerPlayPauseHud = findViewById(R.id.centerPlayPauseHud);
        ivCenterPlayPauseIcon = findViewById(R.id.ivCenterPlayPauseIcon);

        // Metadata components
        nsvMetadata = findViewById(R.id.nsvMetadata);
        tvMetaReleaseDate = findViewById(R.id.tvMetaReleaseDate);
        tvMetaGenre = findViewById(R.id.tvMetaGenre);
        tvMetaDescription = findViewById(R.id.tvMetaDescription);
        tvMetaDirector = findViewById(R.id.tvMetaDirector);
        tvMetaActors = findViewById(R.id.tvMetaActors);

        // Setup values
        if (movieName != null && tvStageMovieTitle != null) {
            tvStageMovieTitle.setText(movieName);
        }
        updateHeaderBadges();

        // Glide placeholder load
        if (movieCover != null && !movieCover.isEmpty() && ivMoviePoster != null) {
            // The poster loads only for a non-empty cover; the same drawable is shown while
            // loading and when loading fails.
            Glide.with(this)
                    .load(movieCover)
                    .placeholder(R.drawable.card_glow_bg)
                    .error(R.drawable.card_glow_bg)
                    .into(ivMoviePoster);
        }

        // Favourite state is read from preferences now, so every heart shows the right tint before
        // any press.
        updateFavoriteUI(isMovieFavorite());
    }

    /**
     * Each badge falls back in a fixed order: intent extra, then the active cached playlist, then
     * a fixed default. For example, no playlist_name extra and a cached playlist named Home shows
     * Home; with neither, Current Playlist is shown.
     */
    private void updateHeaderBadges() {
        String activeName = playlistName;
        String activeExpiry = playlistExpiry;

        if (activeName == null || activeName.isEmpty() || activeExpiry == null || activeExpiry.isEmpty()) {
            com.syvaro.app.utils.PlaylistCache.SavedPlaylist cached = com.syvaro.app.utils.PlaylistCache.getActivePlaylist(this);
            if (cached != null) {
                if (activeName == null || activeName.isEmpty()) activeName = cached.name;
                if (activeExpiry == null || activeExpiry.isEmpty()) activeExpiry = cached.expiry;
            }
        }

        if (activeName == null || activeName.isEmpty()) activeName = "Current Playlist";

        if (tvPlaylistChip != null) {
            tvPlaylistChip.setText(activeName);
        }

        if (tvPlaylistExpiryChip != null) {
            if (activeExpiry != null && !activeExpiry.isEmpty()) {
                String text = activeExpiry.trim();
                // A value that already starts with exp in any case is shown as it is; any other
                // value gets the EXP: prefix, so Active becomes EXP: Active.
                if (!text.toLowerCase().startsWith("exp")) {
                    text = "EXP: " + text;
                }
                tvPlaylistExpiryChip.setText(text);
                tvPlaylistExpiryChip.setVisibility(View.VISIBLE);
            } else {
                tvPlaylistExpiryChip.setText("EXP: Active");
            }
        }

        if (tvExpiryChip != null) {
            // The app expiry falls back from the intent to the AppConfig preference
            // admin_app_expiry, and last to the cached playlist's expiry.
            String finalExpiry = appExpiry;
            if (finalExpiry == null || finalExpiry.isEmpty()) {
                SharedPreferences appPrefs = getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
                finalExpiry = appPrefs.getString("admin_app_expiry", null);
            }
            if (finalExpiry == null || finalExpiry.isEmpty()) {
                com.syvaro.app.utils.PlaylistCache.SavedPlaylist cached = com.syvaro.app.utils.PlaylistCache.getActivePlaylist(this);
                if (cached != null && cached.expiry != null && !cached.expiry.isEmpty()) {
                    finalExpiry = cached.expiry;
                }
            }
            
            // An empty value or Lifetime in any case is shown as a lifetime plan; any other value
            // is parsed as a date.
            if (finalExpiry != null && !finalExpiry.isEmpty() && !finalExpiry.equalsIgnoreCase("Lifetime")) {
                Date expiryDate = null;
                // The patterns are tried in order and the first that parses wins; a value none of
                // them parses is shown raw after Exp:.
                String[] formats = {"dd/MM/yyyy", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss"};
                for (String fmt : formats) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(fmt, java.util.Locale.getDefault());
                        expiryDate = sdf.parse(finalExpiry);
                        if (expiryDate != null) break;
                    } catch (Exception e) {}
                }
                
                if (expiryDate != null) {
                    Calendar expiryCal = Calendar.getInstance();
                    expiryCal.setTime(expiryDate);
                    // Moving the time to 23:59:59 keeps the expiry day itself valid until the end
                    // of that day.
                    expiryCal.set(Calendar.HOUR_OF_DAY, 23);
                    expiryCal.set(Calendar.MINUTE, 59);
                    expiryCal.set(Calendar.SECOND, 59);
                    
                    Date now = new Date();
                    if (expiryCal.getTime().before(now)) {
                        tvExpiryChip.setText("Exp: Expired");
                        tvExpiryChip.setTextColor(android.graphics.Color.parseColor("#FF4444"));
                    } else {
                        long diffMs = expiryCal.getTimeInMillis() - now.getTime();
                        // Whole days by truncation: 30 hours left gives 1 (1 Day left), 10 hours
                        // gives 0 (Today), 72.5 hours gives 3. The day length 86,400,000 fits in
                        // an int, so the product does not overflow.
                        long daysLeft = diffMs / (1000 * 60 * 60 * 24);
                        if (daysLeft <= 0) {
                            tvExpiryChip.setText("Exp: Today");
                            tvExpiryChip.setTextColor(android.graphics.Color.parseColor("#FFB300"));
                        } else {
                            if (daysLeft == 1) {
                                tvExpiryChip.setText("Exp: 1 Day left");
                            } else {
                                tvExpiryChip.setText("Exp: " + daysLeft + " Days left");
                            }
                            tvExpiryChip.setTextColor(android.graphics.Color.WHITE);
                        }
                    }
                } else {
                    tvExpiryChip.setText("Exp: " + finalExpiry);
                    tvExpiryChip.setTextColor(android.graphics.Color.WHITE);
                }
            } else {
                tvExpiryChip.setText("Exp: Lifetime");
                tvExpiryChip.setTextColor(android.graphics.Color.parseColor("#00E676"));
            }
        }
    }

    /**
     * One shared listener scales a focused rail button to 110% and back over 120 ms, which gives
     * D-pad users a visible cursor.
     */
    private void setupFocusEffects() {
        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.10f).scaleY(1.10f).setDuration(120).start();
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start();
            }
        };

        View[] railTargets = {btnRailFullscreen, btnRailPlayPause, btnRailReplay, btnRailFavorite, btnRailTrailer, btnRailBack};
        for (View v : railTargets) {
            if (v != null) {
                v.setOnFocusChangeListener(focusListener);
            }
        }

        if (btnRailFullscreen != null) {
            // Posted so that focus is requested after the first layout pass, when the button can
            // take it.
            btnRailFullscreen.post(() -> btnRailFullscreen.requestFocus());
        }
    }

    /**
     * Connects the rail buttons. Replay seeks back 10 s and shows the same left overlay as the
     * rewind key, so repeated presses add up to -20, -30 and so on.
     */
    private void setupClickListeners() {
        if (btnRailBack != null) {
            btnRailBack.setOnClickListener(v -> finish());
        }
        if (btnRailFullscreen != null) {
            btnRailFullscreen.setOnClickListener(v -> toggleFullscreen());
        }
        if (btnRailPlayPause != null) {
            btnRailPlayPause.setOnClickListener(v -> togglePlayPause());
        }
        if (btnRailReplay != null) {
            btnRailReplay.setOnClickListener(v -> {
                seekRelative(-10000);
                showSeekOverlay(false);
            });
        }
        if (btnRailFavorite != null) {
            btnRailFavorite.setOnClickListener(v -> toggleFavorite());
        }
        if (btnRailTrailer != null) {
            btnRailTrailer.setOnClickListener(v -> {
                playTrailer();
            });
        }
    }

    /**
     * Builds the ExoPlayer with its renderers, buffering, data source and track selector, binds it
     * to playerView and listens for state changes. It must run after initViews, because it uses
     * playerView and calls setupPlayerControls.
     */
    private void initPlayer() {
        // NextRenderersFactory adds the extension decoders of the nextlib ffdecoder module; PREFER
        // ranks them ahead of the platform decoders, and decoder fallback lets another decoder be
        // tried when one fails to initialise.
        DefaultRenderersFactory renderersFactory = new NextRenderersFactory(this);
        renderersFactory.setEnableDecoderFallback(true);
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        DefaultLoadControl loadControl = PlayerBufferConfig.createVodLoadControl(this);
        androidx.media3.datasource.okhttp.OkHttpDataSource.Factory httpFactoryForLoad = PlayerBufferConfig.createDataSourceFactory();
        androidx.media3.extractor.DefaultExtractorsFactory extractorsFactoryForLoad = new androidx.media3.extractor.DefaultExtractorsFactory();

        // Allowing selection beyond renderer capabilities and audio constraints lets a track the
        // device reports as unsupported still be chosen, instead of leaving that type without a
        // track.
        trackSelector = new DefaultTrackSelector(this);
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setExceedRendererCapabilitiesIfNecessary(true)
                .setExceedAudioConstraintsIfNecessary(true));

        // Media sources read through the OkHttp data source factory from PlayerBufferConfig, with
        // the default extractors for the container formats.
        player = new ExoPlayer.Builder(this)
                .setRenderersFactory(renderersFactory)
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(new androidx.media3.exoplayer.source.DefaultMediaSourceFactory(httpFactoryForLoad, extractorsFactoryForLoad))
                .build();

        if (playerView != null) {
            playerView.setPlayer(player);
            // Starts at resizeModes[0], FIT, the same index the screen-size button cycles from.
            playerView.setResizeMode(resizeModes[currentResizeModeIndex]);
            setupPlayerControls();
        }

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_BUFFERING) {
                    // Show loader ONLY if buffering exceeds 400ms to prevent instant flash at playback start or seek.
                    mainHandler.removeCallbacks(showLoaderRunnable);
                    mainHandler.postDelayed(showLoaderRunnable, LOADER_DEBOUNCE_MS);
                } else {
                    // Cancel any pending delayed loader show and hide instantly if visible.
                    mainHandler.removeCallbacks(showLoaderRunnable);
                    showCustomLoader(false);

                    // Only READY clears the offline message here; IDLE and ENDED just cancel and
                    // hide the loader.
                    if (playbackState == Player.STATE_READY) {
                        showOfflineMessage(false);
                    }
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                updatePlayPauseIcons(isPlaying);
                if (isPlaying) {
                    showOfflineMessage(false);
                    showCenterPlayPauseHud(false);
                } else {
                    // The HUD appears only for a user pause, where playWhenReady is false, and not
                    // at the end; a buffering stall keeps playWhenReady true and so shows nothing.
                    if (player != null && !player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED) {
                        showCenterPlayPauseHud(true);
                    } else {
                        showCenterPlayPauseHud(false);
                    }
                }
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                updateTrackButtonVisibilities(tracks);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Removing the pending loader first keeps it from appearing over the error screen
                // a moment later.
                mainHandler.removeCallbacks(showLoaderRunnable);
                showCustomLoader(false);
                showOfflineMessage(true);
                showVipToast("Server Error: Stream unavailable");
            }
        });

        // Start periodic VOD position saving
        mainHandler.post(vodSaveRunnable);
    }

    /**
     * Sets up the controller inside playerView: title and logo from the intent, which buttons
     * show, their click actions, and an explicit D-pad focus map so remote navigation moves
     * between the controls in a fixed order. It ends by making the controller appear only on
     * demand and moving focus back to the player frame when it hides.
     */
    private void setupPlayerControls() {
        if (playerView == null) return;

        ImageView channelLogo = playerView.findViewById(R.id.playerChannelLogo);
        if (channelLogo != null && movieCover != null && !movieCover.isEmpty()) {
            Glide.with(this).load(movieCover).circleCrop().into(channelLogo);
        }

        TextView channelName = playerView.findViewById(R.id.playerChannelName);
        if (channelName != null && movieName != null) {
            channelName.setText(movieName);
        }

        // In portrait the program line is hidden; fetchVodMetadata makes the same orientation
        // check before writing genre and date into it.
        boolean isPortrait = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;

        TextView currentProgram = playerView.findViewById(R.id.playerCurrentProgram);
        if (currentProgram != null) {
            if (isPortrait) {
                currentProgram.setVisibility(View.GONE);
            } else {
                // Default text; replaced with "Genre • Release Date" once VOD metadata arrives
                currentProgram.setText("VOD MOVIE");
            }
        }

        // Hide the EPG progress bar and use ExoPlayer's time bar instead
        View epgProgress = playerView.findViewById(R.id.player_epg_progress);
        if (epgProgress != null) epgProgress.setVisibility(View.GONE);

        View exoProgress = playerView.findViewById(R.id.exo_progress);
        if (exoProgress != null) exoProgress.setVisibility(View.VISIBLE);

        // Center Inline Play/Pause toggle control
        ImageButton btnInlinePlayPause = playerView.findViewById(R.id.btnInlinePlayPause);
        if (btnInlinePlayPause != null) {
            btnInlinePlayPause.setVisibility(View.VISIBLE);
            btnInlinePlayPause.setFocusable(false);
            btnInlinePlayPause.setFocusableInTouchMode(false);
            btnInlinePlayPause.setOnClickListener(v -> {
                togglePlayPause();
            });
        }

        View btnCustomRew = playerView.findViewById(R.id.btn_custom_rew);
        if (btnCustomRew != null) {
            btnCustomRew.setVisibility(View.VISIBLE);
            btnCustomRew.setOnClickListener(v -> {
                seekRelative(-10000);
                showSeekOverlay(false);
            });
        }
        
        View btnCustomFfwd = playerView.findViewById(R.id.btn_custom_ffwd);
        if (btnCustomFfwd != null) {
            btnCustomFfwd.setVisibility(View.VISIBLE);
            btnCustomFfwd.setOnClickListener(v -> {
                seekRelative(10000);
                showSeekOverlay(true);
            });
        }

        // Previous and next are hidden because this screen plays a single movie.
        View btnPlayerPrev = playerView.findViewById(R.id.btnPlayerPrev);
        if (btnPlayerPrev != null) btnPlayerPrev.setVisibility(View.GONE);

        View btnPlayerNext = playerView.findViewById(R.id.btnPlayerNext);
        if (btnPlayerNext != null) btnPlayerNext.setVisibility(View.GONE);

        View btnPlayerFavorite = playerView.findViewById(R.id.btnPlayerFavorite);
        if (btnPlayerFavorite != null) {
            btnPlayerFavorite.setOnClickListener(v -> toggleFavorite());
        }

        View btnScreenSize = playerView.findViewById(R.id.btnScreenSize);
        if (btnScreenSize != null) {
            btnScreenSize.setOnClickListener(v -> {
                // The modulo cycles the five modes: from FIXED HEIGHT, index 4, the next press
                // returns to FIT, index 0. The toast shows the modeNames entry at the same index.
                currentResizeModeIndex = (currentResizeModeIndex + 1) % resizeModes.length;
                playerView.setResizeMode(resizeModes[currentResizeModeIndex]);
                showVipToast(modeNames[currentResizeModeIndex]);
            });
        }

        View btnAudioTrack = playerView.findViewById(R.id.btnAudioTrack);
        if (btnAudioTrack != null) {
            btnAudioTrack.setOnClickListener(v -> {
                showAudioTrackDialog();
            });
        }

        View btnSubtitle = playerView.findViewById(R.id.btnSubtitle);
        if (btnSubtitle != null) {
            btnSubtitle.setOnClickListener(v -> {
                showSubtitleTrackDialog();
            });
        }

        // Remote DPAD directional routing logic
        View btnClosePlayer = playerView.findViewById(R.id.btnClosePlayer);
        if (btnClosePlayer != null) {
            btnClosePlayer.setFocusable(true);
            btnClosePlayer.setFocusableInTouchMode(false);
            btnClosePlayer.setNextFocusDownId(R.id.btn_custom_rew);
            btnClosePlayer.setNextFocusRightId(R.id.btnPlayerFavorite);
            // Outside fullscreen a click on the close button changes nothing.
            btnClosePlayer.setOnClickListener(v -> {
                if (isFullscreen) {
                    toggleFullscreen(); // Dynamically COLLAPSE fullscreen
                }
            });
        }
        
        // Focus map across the controller: rewind leads right to the progress bar, then
        // fast-forward, favourite, screen size, audio and subtitle; nothing lies left of rewind,
        // and up and down link the bottom row with the top row.
        if (btnCustomRew != null) {
            btnCustomRew.setNextFocusLeftId(View.NO_ID);
            btnCustomRew.setNextFocusRightId(R.id.exo_progress);
            btnCustomRew.setNextFocusUpId(R.id.btnClosePlayer);
        }
        
        if (exoProgress != null) {
            exoProgress.setNextFocusLeftId(R.id.btn_custom_rew);
            exoProgress.setNextFocusRightId(R.id.btn_custom_ffwd);
            exoProgress.setNextFocusUpId(R.id.btnScreenSize);
        }
        
        if (btnCustomFfwd != null) {
            btnCustomFfwd.setNextFocusLeftId(R.id.exo_progress);
            btnCustomFfwd.setNextFocusRightId(R.id.btnPlayerFavorite);
            btnCustomFfwd.setNextFocusUpId(R.id.btnScreenSize);
        }
        
        if (btnPlayerFavorite != null) {
            btnPlayerFavorite.setNextFocusLeftId(R.id.btnClosePlayer);
            btnPlayerFavorite.setNextFocusRightId(R.id.btnScreenSize);
            btnPlayerFavorite.setNextFocusDownId(R.id.btn_custom_rew);
            btnPlayerFavorite.setNextFocusUpId(R.id.btnClosePlayer);
        }
        
        if (btnScreenSize != null) {
            btnScreenSize.setNextFocusLeftId(R.id.btnPlayerFavorite);
            btnScreenSize.setNextFocusRightId(R.id.btnAudioTrack);
            btnScreenSize.setNextFocusDownId(R.id.btn_custom_ffwd);
        }
        
        if (btnAudioTrack != null) {
            btnAudioTrack.setNextFocusLeftId(R.id.btnScreenSize);
            btnAudioTrack.setNextFocusRightId(R.id.btnSubtitle);
            btnAudioTrack.setNextFocusDownId(R.id.btn_custom_ffwd);
        }
        
        if (btnSubtitle != null) {
            btnSubtitle.setNextFocusLeftId(R.id.btnAudioTrack);
            btnSubtitle.setNextFocusDownId(R.id.btn_custom_ffwd);
        }

        // Each listed control takes D-pad focus but not focus in touch mode, so a tap does not
        // leave a focused button behind.
        View[] playerControls = { btnPlayerFavorite, btnScreenSize, btnAudioTrack, btnSubtitle, btnClosePlayer, btnCustomRew, btnCustomFfwd, exoProgress };
        for (View control : playerControls) {
            if (control != null) {
                control.setFocusable(true);
                control.setFocusableInTouchMode(false);
            }
        }

        updatePlayerControlsForMode(isFullscreen);

        // With auto-show off, play state changes never bring the controller up; it appears only
        // when dispatchKeyEvent or a touch shows it.
        playerView.setControllerAutoShow(false);
        playerView.setControllerAnimationEnabled(false);
        // Hide the controller after 4 seconds
        playerView.setControllerShowTimeoutMs(4000);
        
        // Each show applies the fullscreen or panel padding again; each hide moves focus to the
        // player frame, so D-pad keys do not act on invisible buttons.
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            if (visibility == View.VISIBLE) {
                updatePlayerControlsForMode(isFullscreen);
            } else {
                if (playerContainerFrame != null) {
                    playerContainerFrame.requestFocus();
                }
            }
        });
    }

    /**
     * Runs on every track change: the audio button shows only when some audio group holds at least
     * one track, and the subtitle button colour is refreshed from isSubtitleEnabled.
     */
    private void updateTrackButtonVisibilities(Tracks tracks) {
        if (playerView == null || tracks == null) return;

        boolean hasAudio = false;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO && group.length > 0) hasAudio = true;
        }

        View btnAudio = playerView.findViewById(R.id.btnAudioTrack);
        if (btnAudio != null) {
            btnAudio.setVisibility(hasAudio ? View.VISIBLE : View.GONE);
        }

        // Always show SUB button so online subtitles can be searched and downloaded
        View btnSub = playerView.findViewById(R.id.btnSubtitle);
        if (btnSub != null) {
            btnSub.setVisibility(View.VISIBLE);
        }

        updateSubtitleButtonUI();
    }

    /**
     * Switches controller spacing between fullscreen and the small stage. The top bar shows only
     * in fullscreen, with 36 dp sides and 20 dp top, and gets 8 dp padding otherwise; the bottom
     * row uses 36/24 dp against 6/5 dp, and the inner glass area 12/8 dp against 6/5 dp. It runs
     * on every controller show as well as on each toggle.
     */
    private void updatePlayerControlsForMode(boolean isFullScreen) {
        if (playerView == null) return;

        View topContainer = playerView.findViewById(R.id.top_controls_container);
        if (topContainer != null) {
            topContainer.setVisibility(isFullScreen ? View.VISIBLE : View.GONE);
            if (isFullScreen) {
                // applyDimension converts dp to px and the cast truncates, e.g. 36 dp at density
                // 2.0 gives 72 px.
                int leftRightPad = (int) android.util.TypedValue.applyDimension(
                        android.util.TypedValue.COMPLEX_UNIT_DIP, 36,
                        getResources().getDisplayMetrics());
                int topPad = (int) android.util.TypedValue.applyDimension(
                        android.util.TypedValue.COMPLEX_UNIT_DIP, 20,
                        getResources().getDisplayMetrics());
                topContainer.setPadding(leftRightPad, topPad, leftRightPad, 0);
            } else {
                int pad = (int) android.util.TypedValue.applyDimension(
                        android.util.TypedValue.COMPLEX_UNIT_DIP, 8,
                        getResources().getDisplayMetrics());
                topContainer.setPadding(pad, pad, pad, 0);
            }
        }

        View bottomContainer = playerView.findViewById(R.id.bottom_controls_container);
        View glassPlayerArea = playerView.findViewById(R.id.glass_player_area);
        if (bottomContainer != null) {
            if (isFullScreen) {
                // Floating Stadium looking controller elements
                int lrPad = (int) android.util.TypedValue.applyDimension(
                        android.util.TypedValue.COMPLEX_UNIT_DIP, 36,
                        getResources().getDisplayMetrics());
                int btmPad = (int) android.util.TypedValue.applyDimension(
                        android.util.TypedValue.COMPLEX_UNIT_DIP, 24,
                        getResources().getDisplayMetrics());
                bottomContainer.setPadding(lrPad, 0, lrPad, btmPad);

                if (glassPlayerArea != null) {
                    int innerPad = (int) android.util.TypedValue.applyDimension(
                            android.util.TypedValue.COMPLEX_UNIT_DIP, 12,
                            getResources().getDisplayMetrics());
                    int innerVerticalPad = (int) android.util.TypedValue.applyDimension(
                            android.util.TypedValue.COMPLEX_UNIT_DIP, 8,
                            getResources().getDisplayMetrics());
                    glassPlayerArea.setPadding(innerPad, innerVerticalPad, innerPad, innerVerticalPad);
                }
            } else {
                // shrink/compact sizes to prevent cutoff cropping in small panel stages
                int pad = (int) android.util.TypedValue.applyDimension(
                        android.util.TypedValue.COMPLEX_UNIT_DIP, 6,
                        getResources().getDisplayMetrics());
                int bottomPad = (int) android.util.TypedValue.applyDimension(
                        android.util.TypedValue.COMPLEX_UNIT_DIP, 5,
                        getResources().getDisplayMetrics());
                bottomContainer.setPadding(pad, 0, pad, bottomPad);

                if (glassPlayerArea != null) {
                    int innerPad = (int) android.util.TypedValue.applyDimension(
                            android.util.TypedValue.COMPLEX_UNIT_DIP, 6,
                            getResources().getDisplayMetrics());
                    int innerVerticalPad = (int) android.util.TypedValue.applyDimension(
                            android.util.TypedValue.COMPLEX_UNIT_DIP, 5,
                            getResources().getDisplayMetrics());
                    glassPlayerArea.setPadding(innerPad, innerVerticalPad, innerPad, innerVerticalPad);
                }
            }
        }
    }

    /**
     * Without a server URL and movie id nothing is loaded and the stage stays empty. The path is
     * base/movie/user/pass/id.ext, with a slash added to the base when missing and null
     * credentials left as empty segments; for id 42 and extension mkv it ends in 42.mkv.
     */
    private void loadMovieDataAndPlay() {
        if (xtreamUrl == null || xtreamUrl.isEmpty() || movieId == null || movieId.isEmpty()) {
            return;
        }

        // Build the Xtream VOD stream URL
        String baseUrl = xtreamUrl.endsWith("/") ? xtreamUrl : xtreamUrl + "/";
        movieStreamUrl = baseUrl + "movie/" + (xtreamUser != null ? xtreamUser : "") + "/" + (xtreamPass != null ? xtreamPass : "") + "/" + movieId + "." + containerExtension;

        // A stored position is used only when the manager reports hasResume and a positive value;
        // otherwise playback starts at 0.
        VodResumeManager.ResumeData rd = VodResumeManager.getProgress(this, movieId);
        long startPosMs = (rd.hasResume && rd.posMs > 0) ? rd.posMs : 0;

        // Clear offline message display before preparing pure VOD playback
        showOfflineMessage(false);

        // Start direct movie VOD stream mapping
        MediaItem mediaItem = MediaItem.fromUri(movieStreamUrl);
        player.setMediaItem(mediaItem);
        // Seeking before prepare makes the first load begin at the resume point instead of loading
        // from 0 and then jumping.
        if (startPosMs > 0) {
            player.seekTo(startPosMs);
        }
        player.prepare();
        player.setPlayWhenReady(true);

        // The first subtitle search runs now with whatever tmdbId is known, often empty, so the
        // picker can open from cache later.
        preloadOnlineSubtitles();
    }

    /**
     * Requests the movie's info object and, on success, fills the stage header, metadata panel and
     * player program line; it also stores the trailer and TMDB ids and repeats the subtitle search
     * with them. A missing URL, credential or id skips the request, and failures are only logged.
     */
    private void fetchVodMetadata() {
        if (xtreamUrl == null || xtreamUser == null || xtreamPass == null || movieId == null) return;

        ApiService.getXtreamVODInfo(xtreamUrl, xtreamUser, xtreamPass, movieId, new ApiService.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.has("info")) {
                        JSONObject info = json.getJSONObject("info");
                        // Each field tries a second key and ends at -- when neither exists; the
                        // stage views skip --, while the detail panel shows it as it is.
                        String releaseDate = info.optString("releasedate", info.optString("release_date", "--"));
                        String genre = info.optString("genre", "--");
                        String plot = info.optString("plot", info.optString("description", "--"));
                        String director = info.optString("director", "--");
                        String actors = info.optString("actors", info.optString("cast", "--"));
                        String rating = info.optString("rating", "");

                        // Resolve Category Name from the VOD metadata if not passed from activity
                        String parsedCategory = info.optString("category_name", "");
                        // The category comes from info first and then from movie_data; when both
                        // are missing it stays empty and the header keeps its current text.
                        if (parsedCategory.isEmpty()) {
                            if (json.has("movie_data")) {
                                JSONObject movieData = json.optJSONObject("movie_data");
                                if (movieData != null) {
                                    parsedCategory = movieData.optString("category_name", "");
                                }
                            }
                        }

                        // Extract YouTube Trailer & TMDB ID dynamically
                        youtubeTrailerId = info.optString("youtube_trailer", "");
                        // tmdb_id is tried before tmdb. Both ids are written before the repeated
                        // search, so that search can use them.
                        tmdbId = info.optString("tmdb_id", info.optString("tmdb", ""));
                        preloadOnlineSubtitles();

                        final String finalParsedCategory = parsedCategory;
                        // View updates are posted to the main thread through runOnUiThread.
                        runOnUiThread(() -> {
                            // Update Category Header Text if missing
                            if ((movieCategory == null || movieCategory.trim().isEmpty() || "MOVIES".equalsIgnoreCase(movieCategory))
                                    && !finalParsedCategory.isEmpty() && tvMovieDetailCategory != null) {
                                // The header is replaced only while it shows no category or the
                                // default MOVIES, so a category passed in the intent takes
                                // precedence.
                                movieCategory = finalParsedCategory;
                                tvMovieDetailCategory.setText(finalParsedCategory.toUpperCase());
                            }

                            boolean isPortrait = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;

                            // Panel texts
                            if (tvStageMovieRelease != null && !releaseDate.equals("--")) {
                                // Portrait shows the date in parentheses; landscape puts a Release
                                // Date: label before it.
                                tvStageMovieRelease.setText(isPortrait ? "(" + releaseDate + ")" : "Release Date: " + releaseDate);
                            }
                            if (tvStageMovieGenre != null && !genre.equals("--")) tvStageMovieGenre.setText(genre);
                            if (tvPosterRating != null && !rating.isEmpty()) tvPosterRating.setText("★ " + rating);
                            if (tvStageMovieStars != null && !rating.isEmpty()) tvStageMovieStars.setText("★ " + rating);

                            // Detailed texts
                            if (tvMetaReleaseDate != null) tvMetaReleaseDate.setText(releaseDate);
                            if (tvMetaGenre != null) tvMetaGenre.setText(genre);
                            if (tvMetaDescription != null) tvMetaDescription.setText(plot);
                            if (tvMetaDirector != null) tvMetaDirector.setText(director);
                            if (tvMetaActors != null) tvMetaActors.setText(actors);

                            // Dynamically update PlayerView program subtitle
                            if (playerView != null) {
                                TextView currentProgram = playerView.findViewById(R.id.playerCurrentProgram);
                                if (currentProgram != null && !genre.equals("--")) {
                                    if (isPortrait) {
                                        currentProgram.setVisibility(View.GONE);
                                    } else {
                                        currentProgram.setText(genre + "  •  " + releaseDate);
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing VOD info: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "Failed to fetch VOD info: " + error);
            }
        });
    }

    /**
     * Flips isFullscreen and rebuilds the layout for the new mode. Fullscreen hides the top bar,
     * poster panel, header and metadata, removes the body padding and lets the player frame fill
     * its parent; collapsing brings them back with weights chosen by device type. On collapse,
     * focus returns to the rail fullscreen button.
     */
    private void toggleFullscreen() {
        isFullscreen = !isFullscreen;
        applyImmersiveMode();
        int margin8dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        boolean isPortrait = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;

        if (isFullscreen) {
            // expand dynamically across complete layout window
            if (topBarMovieDetail != null) topBarMovieDetail.setVisibility(View.GONE);
            if (llLeftPosterPanel != null) llLeftPosterPanel.setVisibility(View.GONE);
            if (llRightHeader != null) llRightHeader.setVisibility(View.GONE);
            if (nsvMetadata != null) nsvMetadata.setVisibility(View.GONE);

            if (llMainBody != null) {
                llMainBody.setPadding(0, 0, 0, 0);
            }

            // Let the player fill the whole screen
            if (playerContainerFrame != null) {
                // MATCH_PARENT in both directions with no weight gives the frame the whole body
                // once its siblings are gone.
                LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                playerContainerFrame.setLayoutParams(playerParams);
            }

            updatePlayerControlsForMode(true);
            
            // Start fullscreen with the controller hidden
            if (playerView != null) {
                playerView.hideController();
            }
            
            // Entering fullscreen while the user has paused shows the HUD at once, because
            // onIsPlayingChanged will not fire again for that pause.
            if (player != null && !player.isPlaying() && !player.getPlayWhenReady()) {
                showCenterPlayPauseHud(true);
            }
        } else {
            // Hide center play/pause HUD explicitly when collapsing fullscreen!
            if (centerPlayPauseHud != null) {
                centerPlayPauseHud.setVisibility(View.GONE);
            }

            // collapse back to split dashboard view
            if (topBarMovieDetail != null) topBarMovieDetail.setVisibility(View.VISIBLE);
            if (llLeftPosterPanel != null) llLeftPosterPanel.setVisibility(View.VISIBLE);

            if (llRightHeader != null) llRightHeader.setVisibility(View.VISIBLE);

            // Leanback (TV) devices give the details more room: video to details is 1.35 to 1.65
            // there, about 45% video, against 2.4 to 0.6, or 80% video, elsewhere.
            boolean isTV = getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK);
            float videoWeight = isTV ? 1.35f : 2.4f;
            float detailsWeight = isTV ? 1.65f : 0.6f;

            if (nsvMetadata != null) {
                nsvMetadata.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, detailsWeight);
                nsvMetadata.setLayoutParams(metaParams);
            }

            // Re-instate left padding components
            if (llMainBody != null) {
                llMainBody.setPadding(margin8dp, margin8dp, margin8dp, margin8dp);
            }

            if (playerContainerFrame != null) {
                // In portrait the player gets a fixed 240 dp height instead of a weight share.
                if (isPortrait) {
                    int portraitHeight = (int) android.util.TypedValue.applyDimension(
                            android.util.TypedValue.COMPLEX_UNIT_DIP, 240,
                            getResources().getDisplayMetrics());
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, portraitHeight);
                    playerContainerFrame.setLayoutParams(param);
                } else {
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 0, videoWeight);
                    playerContainerFrame.setLayoutParams(param);
                }
            }

            updatePlayerControlsForMode(false);
            // Focus goes back to the rail so the D-pad is not left on a hidden controller button.
            if (btnRailFullscreen != null) btnRailFullscreen.requestFocus();
        }
    }

    /**
     * Shows the centre HUD at once, or hides it with a 350 ms fade and grow. Outside fullscreen it
     * is always hidden, whatever show asks for.
     */
    private void showCenterPlayPauseHud(boolean show) {
        View hud = centerPlayPauseHud;
        ImageView icon = ivCenterPlayPauseIcon;
        // The fields can be null if the views were missing at initViews, so the lookup is tried
        // once more here.
        if (hud == null || icon == null) {
            hud = findViewById(R.id.centerPlayPauseHud);
            icon = findViewById(R.id.ivCenterPlayPauseIcon);
        }
        if (hud == null || icon == null) {
            return;
        }
        if (!isFullscreen) {
            hud.setVisibility(View.GONE);
            return;
        }
        
        // Cancelling a running fade keeps its end action from hiding a HUD that is being shown
        // again.
        hud.animate().cancel();

        if (show) {
            // While paused the HUD holds the pause drawable; it switches to the play drawable as
            // it fades out on resume.
            icon.setImageResource(R.drawable.ic_media_pause);
            hud.setAlpha(1.0f);
            hud.setScaleX(1.0f);
            hud.setScaleY(1.0f);
            // Ensure highest z-index/elevation to stack safely above PlayerView surface
            hud.setElevation(100f);
            hud.setTranslationZ(100f);
            hud.setVisibility(View.VISIBLE);
            hud.bringToFront();
            if (hud.getParent() instanceof ViewGroup) {
                ((ViewGroup) hud.getParent()).bringChildToFront(hud);
                hud.getParent().requestLayout();
            }
        } else {
            // Only a visible HUD animates out; one that is already hidden is simply set GONE.
            if (hud.getVisibility() == View.VISIBLE) {
                icon.setImageResource(R.drawable.ic_media_play);
                final View fadingHud = hud;
                hud.animate()
                   .alpha(0f)
                   .scaleX(1.35f)
                   .scaleY(1.35f)
                   .setDuration(350)
                   .setInterpolator(new DecelerateInterpolator())
                   .withEndAction(() -> {
                       // The end action resets alpha and scale, so the next show starts from the
                       // normal size and opacity.
                       fadingHud.setVisibility(View.GONE);
                       fadingHud.setScaleX(1.0f);
                       fadingHud.setScaleY(1.0f);
                       fadingHud.setAlpha(1.0f);
                   })
                   .start();
            } else {
                hud.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides by playWhenReady rather than isPlaying, so a press during buffering counts as a
     * pause and not as a second play.
     */
    private void togglePlayPause() {
        if (player == null) return;
        if (player.getPlayWhenReady()) {
            player.pause();
            showCenterPlayPauseHud(true);
        } else {
            player.play();
            showCenterPlayPauseHud(false);
        }
    }

    /**
     * Keeps the rail button and the inline controller button in step: pause while playing, play
     * otherwise.
     */
    private void updatePlayPauseIcons(boolean isPlaying) {
        if (btnRailPlayPause instanceof ImageView) {
            ((ImageView) btnRailPlayPause).setImageResource(isPlaying ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
        }
        if (playerView != null) {
            ImageButton btnInline = playerView.findViewById(R.id.btnInlinePlayPause);
            if (btnInline != null) {
                btnInline.setImageResource(isPlaying ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
            }
        }
    }

    /**
     * Seeks by a signed offset in milliseconds and clamps the target between 0 and the reported
     * duration, or only at 0 while the duration is still unknown. For example, at 5 s a -10 s seek
     * lands on 0.
     */
    private void seekRelative(long offsetMs) {
        if (player == null) return;
        long duration = player.getDuration();
        // C.TIME_UNSET is what getDuration returns before the duration is known, so only the lower
        // bound applies then.
        long newPos = Math.max(0, duration == C.TIME_UNSET ? player.getCurrentPosition() + offsetMs
                : Math.min(player.getCurrentPosition() + offsetMs, duration));
        player.seekTo(newPos);
    }

    /**
     * Shows the left or right seek overlay with a running total for a burst of presses. Each press
     * adds 10 to its own total and zeroes the other, so forward, forward, rewind shows +10, +20,
     * then -10; the hide is pushed back to 1.2 s after the latest press. The total counts presses,
     * not the distance actually seeked after clamping.
     */
    private void showSeekOverlay(boolean isForward) {
        View overlay = findViewById(isForward ? R.id.seekRightOverlay : R.id.seekLeftOverlay);
        TextView tv = findViewById(isForward ? R.id.tvSeekRightText : R.id.tvSeekLeftText);
        
        if (overlay != null && tv != null) {
            if (isForward) {
                seekForwardCount += 10;
                seekBackCount = 0;
                tv.setText("+" + seekForwardCount + " seconds");
                
                // Hide left immediately
                View leftOverlay = findViewById(R.id.seekLeftOverlay);
                // Only one side is visible at a time; the opposite overlay is hidden without
                // animation.
                if (leftOverlay != null) leftOverlay.setVisibility(View.GONE);
                
                // Animate overlapping chevrons with cascading appearance
                animateChevronsForward();
            } else {
                seekBackCount += 10;
                seekForwardCount = 0;
                tv.setText("-" + seekBackCount + " seconds");
                
                // Hide right immediately
                View rightOverlay = findViewById(R.id.seekRightOverlay);
                if (rightOverlay != null) rightOverlay.setVisibility(View.GONE);
                
                // Animate overlapping chevrons with cascading appearance
                animateChevronsRewind();
            }
            
            overlay.setVisibility(View.VISIBLE);
            // Brought to the front so the overlay draws above the player surface and the
            // controller.
            overlay.bringToFront();
            overlay.setAlpha(1f);
            
            // Pop & bump text animation
            tv.setScaleX(1.35f);
            tv.setScaleY(1.35f);
            // The text starts at 135% and overshoots back to 100% over 220 ms, a pop on each
            // press.
            tv.animate().scaleX(1f).scaleY(1f).setDuration(220).setInterpolator(new android.view.animation.OvershootInterpolator(2.2f)).start();
            
            // Removing before posting leaves exactly one pending hide.
            mainHandler.removeCallbacks(hideSeekOverlayRunnable);
            mainHandler.postDelayed(hideSeekOverlayRunnable, 1200);
        }
    }

    /**
     * Nudges the chevron row 22 px right and back, then flashes the three chevrons from first to
     * third in 80 ms steps. Each press cancels running animations and resets every chevron to
     * alpha 0.2 first, so rapid presses restart the cascade; each chevron rises to full for 90 ms
     * and then settles at 0.4.
     */
    private void animateChevronsForward() {
        View container = findViewById(R.id.llSeekRightChevrons);
        View v1 = findViewById(R.id.ivSeekRight1);
        View v2 = findViewById(R.id.ivSeekRight2);
        View v3 = findViewById(R.id.ivSeekRight3);
        
        if (container != null) {
            container.animate().cancel();
            container.setTranslationX(0f);
            // translationX is in pixels, so the 22 px nudge covers less distance on denser
            // screens.
            container.animate().translationX(22f).setDuration(120).withEndAction(() -> {
                if (container != null) {
                    container.animate().translationX(0f).setDuration(150).setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
                }
            }).start();
        }
        
        if (v1 != null && v2 != null && v3 != null) {
            v1.animate().cancel();
            v2.animate().cancel();
            v3.animate().cancel();
            
            v1.setAlpha(0.20f);
            v2.setAlpha(0.20f);
            v3.setAlpha(0.20f);

            // Snappy cascading flash sequence: first -> second -> third
            v1.animate().alpha(1f).setDuration(90).withEndAction(() -> v1.animate().alpha(0.40f).setDuration(160).start()).start();
            v2.animate().alpha(1f).setStartDelay(80).setDuration(90).withEndAction(() -> v2.animate().alpha(0.40f).setDuration(160).start()).start();
            v3.animate().alpha(1f).setStartDelay(160).setDuration(90).withEndAction(() -> v3.animate().alpha(0.40f).setDuration(160).start()).start();
        }
    }

    /**
     * Mirror of animateChevronsForward: the row nudges 22 px left and the cascade runs from the
     * third chevron to the first, so the flash moves leftward.
     */
    private void animateChevronsRewind() {
        View container = findViewById(R.id.llSeekLeftChevrons);
        View v1 = findViewById(R.id.ivSeekLeft1);
        View v2 = findViewById(R.id.ivSeekLeft2);
        View v3 = findViewById(R.id.ivSeekLeft3);
        
        if (container != null) {
            container.animate().cancel();
            container.setTranslationX(0f);
            container.animate().translationX(-22f).setDuration(120).withEndAction(() -> {
                if (container != null) {
                    container.animate().translationX(0f).setDuration(150).setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
                }
            }).start();
        }
        
        if (v1 != null && v2 != null && v3 != null) {
            v1.animate().cancel();
            v2.animate().cancel();
            v3.animate().cancel();
            
            v1.setAlpha(0.20f);
            v2.setAlpha(0.20f);
            v3.setAlpha(0.20f);
            
            // Reverse directional cascading flash sequence: third -> second -> first
            v3.animate().alpha(1f).setDuration(90).withEndAction(() -> v3.animate().alpha(0.40f).setDuration(160).start()).start();
            v2.animate().alpha(1f).setStartDelay(80).setDuration(90).withEndAction(() -> v2.animate().alpha(0.40f).setDuration(160).start()).start();
            v1.animate().alpha(1f).setStartDelay(160).setDuration(90).withEndAction(() -> v1.animate().alpha(0.40f).setDuration(160).start()).start();
        }
    }

    /**
     * Shows a custom centred toast for the short duration and cancels the previous one, so quick
     * repeated presses replace the message instead of queuing. The label is always SCREEN MODE and
     * only the message changes; it carries both the resize mode names and the stream error text.
     */
    @SuppressLint("SetTextI18n")
    private void showVipToast(String message) {
        if (vipToast != null) {
            vipToast.cancel();
        }

        View toastView = getLayoutInflater().inflate(R.layout.vip_toast, null);
        TextView tvLabel = toastView.findViewById(R.id.vipToastLabel);
        TextView tvText = toastView.findViewById(R.id.vipToastText);

        if (tvLabel != null) tvLabel.setText("SCREEN MODE");
        if (tvText != null) tvText.setText(message);

        // Smooth entrance fade
        toastView.setAlpha(0f);
        toastView.animate().alpha(1f).setDuration(300).start();

        vipToast = new android.widget.Toast(this);
        vipToast.setView(toastView);
        vipToast.setDuration(android.widget.Toast.LENGTH_SHORT);
        vipToast.setGravity(android.view.Gravity.CENTER, 0, 0);
        vipToast.show();
    }

    /**
     * Shows the buffering overlay with a 180 ms fade and starts the dots wave, or the bar
     * animation when the wave view is absent. Hiding fades over 200 ms and only then stops the
     * animations and drops the hardware layers.
     */
    private void showCustomLoader(boolean show) {
        if (show) {
            if (customLoaderOverlay != null) {
                // Cancelling first stops a hide fade that is still running from setting the
                // overlay GONE right after this show.
                customLoaderOverlay.animate().cancel();
                customLoaderOverlay.setAlpha(0f);
                customLoaderOverlay.setVisibility(View.VISIBLE);
                customLoaderOverlay.animate().alpha(1f).setDuration(180).start();
                
                if (movieDotsWave != null) {
                    movieDotsWave.start();
                } else {
                    startLoaderAnimation();
                }
            }
        } else {
            if (customLoaderOverlay != null) {
                if (customLoaderOverlay.getVisibility() == View.VISIBLE || customLoaderOverlay.getAlpha() > 0.05f) {
                    final View overlay = customLoaderOverlay;
                    overlay.animate().cancel();
                    overlay.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                        overlay.setVisibility(View.GONE);
                        overlay.setAlpha(1f);
                        overlay.setLayerType(View.LAYER_TYPE_NONE, null);
                        
                        if (movieDotsWave != null) {
                            movieDotsWave.stop();
                        }
                        
                        // Drop the hardware layers of the loader bars
                        View[] bars = {
                                overlay.findViewById(R.id.bar1), overlay.findViewById(R.id.bar2), overlay.findViewById(R.id.bar3),
                                overlay.findViewById(R.id.bar4), overlay.findViewById(R.id.bar5), overlay.findViewById(R.id.bar6)
                        };
                        for (View b : bars) {
                            if (b != null) b.setLayerType(View.LAYER_TYPE_NONE, null);
                        }
                        
                        // The bar animators repeat forever, so the set is cancelled here or it
                        // would keep running off screen.
                        if (loaderAnimatorSet != null) {
                            loaderAnimatorSet.cancel();
                            loaderAnimatorSet = null;
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Fades the offline message in over 250 ms or hides it at once; both paths cancel any running
     * animation first, so a late fade cannot leave it half visible.
     */
    private void showOfflineMessage(boolean show) {
        if (ivMovieOfflineMessage != null) {
            if (show) {
                ivMovieOfflineMessage.animate().cancel();
                ivMovieOfflineMessage.setAlpha(0f);
                ivMovieOfflineMessage.setVisibility(View.VISIBLE);
                ivMovieOfflineMessage.animate().alpha(1f).setDuration(250).start();
            } else {
                ivMovieOfflineMessage.animate().cancel();
                ivMovieOfflineMessage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fallback loader for when the dots wave view is missing: six bars bounce with start delays
     * from 0 to 550 ms in 110 ms steps, all in one AnimatorSet kept in loaderAnimatorSet. It
     * returns without starting when bar1 is absent or the set is already running, so repeated
     * buffering events do not stack animations.
     */
    private void startLoaderAnimation() {
        if (customLoaderOverlay == null) return;
        View b1 = customLoaderOverlay.findViewById(R.id.bar1);
        View b2 = customLoaderOverlay.findViewById(R.id.bar2);
        View b3 = customLoaderOverlay.findViewById(R.id.bar3);
        View b4 = customLoaderOverlay.findViewById(R.id.bar4);
        View b5 = customLoaderOverlay.findViewById(R.id.bar5);
        View b6 = customLoaderOverlay.findViewById(R.id.bar6);

        if (b1 == null) return;

        if (loaderAnimatorSet != null && loaderAnimatorSet.isRunning()) {
            return; // already running
        }

        View[] bars = {b1, b2, b3, b4, b5, b6};
        for (View b : bars) {
            if (b != null) {
                // Bars start from rest and draw on hardware layers while they move;
                // showCustomLoader drops those layers on hide.
                b.setTranslationY(0f);
                b.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        java.util.List<Animator> animators = new java.util.ArrayList<>();

        long[] delays = {0, 110, 220, 330, 440, 550};
        // A missing bar is skipped but keeps its delay slot, so the remaining bars stay in phase.
        for (int i = 0; i < bars.length; i++) {
            View bar = bars[i];
            if (bar != null) {
                animators.add(createSmoothWaveBarAnim(bar, delays[i]));
            }
        }

        loaderAnimatorSet = new AnimatorSet();
        loaderAnimatorSet.playTogether(animators);
        
        // Hardware layer for the overlay while it animates
        customLoaderOverlay.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        loaderAnimatorSet.start();
    }

    /**
     * One bar rises 26 dp and falls back over 950 ms, forever. The start delay applies only before
     * the first cycle, so each bar keeps its offset on every repeat and the six bars stay
     * staggered as a wave.
     */
    private ObjectAnimator createSmoothWaveBarAnim(View bar, long delay) {
        float topPx = android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP,
                26f,
                getResources().getDisplayMetrics()
        );
        ObjectAnimator upDown = ObjectAnimator.ofFloat(bar, "translationY", 0f, -topPx, 0f);
        upDown.setDuration(950);
        upDown.setStartDelay(delay);
        upDown.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        upDown.setRepeatCount(ObjectAnimator.INFINITE);
        upDown.setRepeatMode(ObjectAnimator.RESTART);
        return upDown;
    }

    /**
     * Reduces a YouTube link or a bare id to the id. The markers v=, youtu.be/, embed/ and shorts/
     * are checked in that order, and the text after the marker is cut at the first ? or &. Any
     * other input is cut at ? and & and keeps its last path segment, so a bare id comes back
     * unchanged. Example: watch?v=abc&t=5 gives abc; youtu.be/abc?si=x gives abc; null or blank
     * gives an empty string.
     */
    private String extractYouTubeVideoId(String urlOrId) {
        if (urlOrId == null || urlOrId.trim().isEmpty()) return "";
        urlOrId = urlOrId.trim();

        // When the text ends right after v=, split yields one part and the value falls through to
        // the generic trimming at the end.
        if (urlOrId.contains("v=")) {
            String[] parts = urlOrId.split("v=");
            if (parts.length > 1) {
                String idPart = parts[1];
                int amp = idPart.indexOf('&');
                if (amp != -1) idPart = idPart.substring(0, amp);
                int qm = idPart.indexOf('?');
                if (qm != -1) idPart = idPart.substring(0, qm);
                return idPart.trim();
            }
        } else if (urlOrId.contains("youtu.be/")) {
            String[] parts = urlOrId.split("youtu.be/");
            if (parts.length > 1) {
                String idPart = parts[1];
                int qm = idPart.indexOf('?');
                if (qm != -1) idPart = idPart.substring(0, qm);
                int amp = idPart.indexOf('&');
                if (amp != -1) idPart = idPart.substring(0, amp);
                return idPart.trim();
            }
        } else if (urlOrId.contains("embed/")) {
            String[] parts = urlOrId.split("embed/");
            if (parts.length > 1) {
                String idPart = parts[1];
                int qm = idPart.indexOf('?');
                if (qm != -1) idPart = idPart.substring(0, qm);
                int amp = idPart.indexOf('&');
                if (amp != -1) idPart = idPart.substring(0, amp);
                return idPart.trim();
            }
        } else if (urlOrId.contains("shorts/")) {
            String[] parts = urlOrId.split("shorts/");
            if (parts.length > 1) {
                String idPart = parts[1];
                int qm = idPart.indexOf('?');
                if (qm != -1) idPart = idPart.substring(0, qm);
                int amp = idPart.indexOf('&');
                if (amp != -1) idPart = idPart.substring(0, amp);
                return idPart.trim();
            }
        }
        int qm = urlOrId.indexOf('?');
        if (qm != -1) urlOrId = urlOrId.substring(0, qm);
        int amp = urlOrId.indexOf('&');
        if (amp != -1) urlOrId = urlOrId.substring(0, amp);
        int slash = urlOrId.lastIndexOf('/');
        if (slash != -1) urlOrId = urlOrId.substring(slash + 1);
        
        return urlOrId.trim();
    }

    /**
     * Opens the id in the YouTube app through the vnd.youtube scheme; when no app handles that
     * scheme the watch page opens in a browser instead. Any other failure is swallowed and nothing
     * opens.
     */
    private void openTrailerInYouTubeApp(String videoId) {
        if (videoId == null || videoId.isEmpty()) return;
        try {
            android.content.Intent appIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("vnd.youtube:" + videoId));
            startActivity(appIntent);
        } catch (android.content.ActivityNotFoundException e) {
            android.content.Intent webIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://www.youtube.com/watch?v=" + videoId));
            startActivity(webIntent);
        } catch (Exception e) {}
    }

    /**
     * Held as a field so a new trailer replaces an open dialog, and so onBackPressed and onDestroy
     * can dismiss it.
     */
    private Dialog trailerDialog = null;

    /**
     * Shows the trailer in a dialog whose WebView loads an embedded player page, pausing the movie
     * first; without a usable id only a toast appears. Errors reported by the embedded player show
     * a fallback panel with a button that opens the trailer outside the app, and any exception
     * while building the dialog is logged and shown as a toast.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void playTrailer() {
        String videoId = extractYouTubeVideoId(youtubeTrailerId);
        if (videoId == null || videoId.isEmpty()) {
            Toast.makeText(this, "No trailer available for this movie", Toast.LENGTH_SHORT).show();
            return;
        }

        // Pauses only when the movie is actually playing; closing the dialog does not start it
        // again.
        if (player != null && player.isPlaying()) {
            player.pause(); // pause feature layer stream playback
        }

        try {
            // Dismiss any occupied old overlays dialog safely
            if (trailerDialog != null && trailerDialog.isShowing()) {
                trailerDialog.dismiss();
            }

            // Construct floating overlay pop-up Dialog
            trailerDialog = new Dialog(this);
            trailerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            trailerDialog.setContentView(R.layout.dialog_movie_trailer);
            if (trailerDialog.getWindow() != null) {
                applyDialogImmersiveMode(trailerDialog);
                trailerDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
                
                android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The dialog covers 82% of the screen width and 85% of the height, e.g. 1574 × 918
                // px on a 1920 × 1080 screen.
                int width = (int)(metrics.widthPixels * 0.82);
                int height = (int)(metrics.heightPixels * 0.85);
                trailerDialog.getWindow().setLayout(width, height);
                trailerDialog.getWindow().setGravity(android.view.Gravity.CENTER);
            }

            // Initialize dialog title and action buttons
            TextView tvDialogTitle = trailerDialog.findViewById(R.id.tvTrailerDialogTitle);
            if (tvDialogTitle != null) {
                tvDialogTitle.setText(movieName != null ? movieName : "Trailer");
            }

            View btnCloseDialog = trailerDialog.findViewById(R.id.btnDialogCloseTrailer);
            View btnOpenYouTubeHeader = trailerDialog.findViewById(R.id.btnDialogOpenYouTube);
            View btnWatchOnYouTubeFallback = trailerDialog.findViewById(R.id.btnWatchOnYouTubeFallback);
            View llTrailerFallback = trailerDialog.findViewById(R.id.llTrailerFallback);
            android.widget.ProgressBar pbTrailerLoading = trailerDialog.findViewById(R.id.pbTrailerLoading);
            android.webkit.WebView wvTrailerPlayer = trailerDialog.findViewById(R.id.wvTrailerPlayer);

            if (btnCloseDialog != null) {
                btnCloseDialog.setOnClickListener(cl -> {
                    if (trailerDialog != null) trailerDialog.dismiss();
                });
            }
            
            // Focus starts on the close button, so one remote press closes the dialog.
            if (btnCloseDialog != null) {
                btnCloseDialog.requestFocus();
            }

            if (btnOpenYouTubeHeader != null) {
                btnOpenYouTubeHeader.setOnClickListener(cl -> {
                    openTrailerInYouTubeApp(videoId);
                });
            }

            if (btnWatchOnYouTubeFallback != null) {
                btnWatchOnYouTubeFallback.setOnClickListener(cl -> {
                    if (trailerDialog != null) trailerDialog.dismiss();
                    openTrailerInYouTubeApp(videoId);
                });
            }

            if (wvTrailerPlayer != null) {
                wvTrailerPlayer.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);

                // WebView settings for the embedded trailer player
                android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
                // Cookies, third-party cookies, JavaScript, DOM storage and the database are
                // turned on for the embedded player page; file and content access are off and
                // mixed content is refused.
                cm.setAcceptCookie(true);
                cm.setAcceptThirdPartyCookies(wvTrailerPlayer, true);

                android.webkit.WebSettings ws = wvTrailerPlayer.getSettings();
                ws.setJavaScriptEnabled(true);
                ws.setDomStorageEnabled(true);
                ws.setDatabaseEnabled(true);
                // Playback without a user gesture lets the iframe's autoplay parameter start the
                // trailer at once.
                ws.setMediaPlaybackRequiresUserGesture(false);
                ws.setLoadWithOverviewMode(true);
                ws.setUseWideViewPort(true);
                ws.setAllowFileAccess(false);
                ws.setAllowContentAccess(false);
                ws.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                
                wvTrailerPlayer.setWebChromeClient(new android.webkit.WebChromeClient());
                wvTrailerPlayer.setWebViewClient(new android.webkit.WebViewClient() {
                    @Override
                    public void onPageFinished(android.webkit.WebView view, String url) {
                        // Once the HTML frame and JS iframe initialization finish loading, hide spinner and clear blank space
                        if (pbTrailerLoading != null) {
                            pbTrailerLoading.setVisibility(android.view.View.GONE);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
                        // Navigation to a full watch page is handed to an external activity and
                        // returns true; any other URL loads inside the WebView, as does a watch
                        // link whose activity fails to start.
                        if (request != null && request.getUrl() != null) {
                            String reqUrl = request.getUrl().toString();
                            if (reqUrl.contains("watch?v=") || reqUrl.contains("youtu.be/")) {
                                try {
                                    android.content.Intent webIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW, request.getUrl());
                                    startActivity(webIntent);
                                    return true;
                                } catch (Exception e) {}
                            }
                        }
                        return false;
                    }

                    @Override
                    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                        // A load error also hides the spinner so the dialog does not stay in a
                        // loading state; the fallback panel appears only through the JavaScript
                        // bridge.
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        if (pbTrailerLoading != null) {
                            pbTrailerLoading.setVisibility(android.view.View.GONE);
                        }
                    }
                });

                // Exposes onPlayerError to the page script as window.AndroidBridge. Bridge methods
                // are called on a WebView thread, so the view changes go through runOnUiThread.
                wvTrailerPlayer.addJavascriptInterface(new Object() {
                    @android.webkit.JavascriptInterface
                    public void onPlayerError() {
                        MovieDetailActivity.this.runOnUiThread(() -> {
                            if (pbTrailerLoading != null) {
                                pbTrailerLoading.setVisibility(android.view.View.GONE);
                            }
                            if (llTrailerFallback != null) {
                                llTrailerFallback.setVisibility(android.view.View.VISIBLE);
                            }
                        });
                    }
                }, "AndroidBridge");

                // Compose beautiful HTML frame displaying iFrame trailer
                String html = "<!DOCTYPE html><html><head>"
                        + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">"
                        + "<meta name=\"referrer\" content=\"strict-origin-when-cross-origin\">"
                        + "<style>"
                        + "* { box-sizing: border-box; margin: 0; padding: 0; } "
                        + "html, body { width: 100%; height: 100%; background-color: #000; overflow: hidden; display: flex; align-items: center; justify-content: center; } "
                        + ".video-container { position: relative; width: 100%; height: 100%; } "
                        + "iframe { position: absolute; top: 0; left: 0; width: 100%; height: 100%; border: none; }"
                        + "</style></head><body>"
                        + "<div class=\"video-container\">"
                        + "<iframe id=\"ytiframe\" src=\"https://www.youtube-nocookie.com/embed/" + android.net.Uri.encode(videoId)
                        + "?autoplay=1&playsinline=1&controls=1&rel=0&modestbranding=1&enablejsapi=1&origin=https://www.youtube-nocookie.com\""
                        + " referrerpolicy=\"strict-origin-when-cross-origin\""
                        + " allow=\"accelerometer; autoplay; clipboard-write; encrypted-media; gyroscope; picture-in-picture; web-share\" allowfullscreen></iframe>"
                        + "</div>"
                        + "<script>"
                        + "window.addEventListener('message', function(event) {"
                        + "  try {"
                        + "    var data = typeof event.data === 'string' ? JSON.parse(event.data) : event.data;"
                        + "    if (data && (data.event === 'onError' || (data.info && data.info.errorCode))) {"
                        + "      if (window.AndroidBridge) { window.AndroidBridge.onPlayerError(); }"
                        + "    }"
                        + "  } catch(e) {}"
                        + "});"
                        + "</script></body></html>";
                // The page embeds the nocookie player with the id URI-encoded, and its message
                // listener forwards any message carrying onError or an errorCode to AndroidBridge.
                // Loading with the player's own host as base URL gives the page that origin,
                // matching the origin parameter passed to the iframe.
                wvTrailerPlayer.loadDataWithBaseURL("https://www.youtube-nocookie.com", html, "text/html", "UTF-8", null);
            }

            // Attach dismiss listener to clean memory overheads
            trailerDialog.setOnDismissListener(dialog -> {
                // On dismiss the WebView is stopped, blanked and destroyed so trailer audio ends
                // with the dialog, and immersive mode is restored for the activity.
                if (wvTrailerPlayer != null) {
                    try {
                        wvTrailerPlayer.stopLoading();
                        wvTrailerPlayer.loadUrl("about:blank");
                        wvTrailerPlayer.destroy();
                    } catch (Exception e) {}
                }
                applyImmersiveMode(); // restored main player immersive state
            });

            // Once the dialog is on screen, immersive mode is set on both the dialog window and
            // the activity window.
            trailerDialog.show();
            applyDialogImmersiveMode(trailerDialog);
            applyImmersiveMode();
            
        } catch (Exception e) {
            Log.e(TAG, "Error displaying trailer dialog", e);
            Toast.makeText(this, "Unable to load trailer dialog", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One subtitle cue in milliseconds of media time; text holds the cue's lines joined with <br/>
     * for Html.fromHtml. All fields are final.
     */
    public static class SrtCue {
        public final long startMs;
        public final long endMs;
        public final String text;

        public SrtCue(long startMs, long endMs, String text) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.text = text;
        }
    }

    /**
     * Row of the side subtitle picker: its label, whether it shows the check mark, whether it
     * shows the cloud icon of an online result, and the action run after the dialog closes. The
     * three-argument form is for OFF and embedded rows, which have no cloud icon.
     */
    private static class SideSubtitleItem {
        final String label;
        final boolean isSelected;
        final boolean isCloud;
        final Runnable onSelect;

        SideSubtitleItem(String label, boolean isSelected, boolean isCloud, Runnable onSelect) {
            this.label = label;
            this.isSelected = isSelected;
            this.isCloud = isCloud;
            this.onSelect = onSelect;
        }
        
        SideSubtitleItem(String label, boolean isSelected, Runnable onSelect) {
            this(label, isSelected, false, onSelect);
        }
    }

    /**
     * Row of the side audio picker; onSelect runs after the dialog has been dismissed.
     */
    private static class SideAudioItem {
        final String label;
        final boolean isSelected;
        final Runnable onSelect;

        SideAudioItem(String label, boolean isSelected, Runnable onSelect) {
            this.label = label;
            this.isSelected = isSelected;
            this.onSelect = onSelect;
        }
    }

    /**
     * Writes the resume point, also while the activity is finishing, but only past the first 5 s
     * of a video longer than 10 s. An unknown (negative) duration therefore never saves.
     */
    private void saveVodProgress() {
        if (player != null && movieId != null) {
            long currentPos = player.getCurrentPosition();
            long duration = player.getDuration();
            // Save only past the first 5 seconds and for videos longer than 10 seconds
            if (currentPos > 5000 && duration > 10000) {
                // Called every 2 s by vodSaveRunnable and again from onPause and onDestroy. At 3 s
                // into a movie nothing is written, so an earlier resume point stays as it was.
                VodResumeManager.saveProgress(this, movieId, currentPos, duration);
            }
        }
    }

    /**
     * Writes the current time as HH:mm to the clock at once and then every second, so a minute
     * change shows within a second; timeRunnable is kept so onDestroy can stop it.
     */
    private void startTimeTicker() {
        timeRunnable = new Runnable() {
            @Override
            public void run() {
                if (tvClock != null) {
                    String time = new SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                            .format(new Date());
                    tvClock.setText(time);
                }
                timeHandler.postDelayed(this, 1000);
            }
        };
        timeHandler.post(timeRunnable);
    }

    private Runnable timeRunnable;

    /**
     * True only while the controller is fully visible and focus sits on one of its controls,
     * either a listed button id or any view inside the top or bottom controller container. The
     * inline play/pause button is left out, so the centre key over it reaches togglePlayPause in
     * dispatchKeyEvent.
     */
    private boolean isInteractiveControlFocused() {
        if (playerView != null && playerView.isControllerFullyVisible()) {
            View focused = getCurrentFocus();
            if (focused == null) return false;
            
            // Check if focused is specifically an interactive UI component (row item)
            int id = focused.getId();
            if (id == R.id.btnAudioTrack || id == R.id.btnSubtitle || id == R.id.btnScreenSize ||
                id == R.id.btnPlayerFavorite || id == R.id.btnPlayerNext || id == R.id.btnPlayerPrev ||
                id == R.id.btnClosePlayer || id == R.id.btn_custom_rew || id == R.id.btn_custom_ffwd ||
                id == R.id.exo_progress) {
                return true;
            }
            
            // Check whether the focused view belongs to any controller container hierarchy node
            View topContainer = playerView.findViewById(R.id.top_controls_container);
            View bottomContainer = playerView.findViewById(R.id.bottom_controls_container);
            
            if (topContainer != null && isViewDescendant(focused, topContainer)) {
                return true;
            }
            if (bottomContainer != null && isViewDescendant(focused, bottomContainer)) {
                // Inside the bottom container, the inline play/pause button does not count
                if (id != R.id.btnInlinePlayPause) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks parents upward until a parent that is not a View, the view root, is reached; the
     * container itself does not count as its own descendant.
     */
    private boolean isViewDescendant(View focused, View container) {
        if (focused == null || container == null) return false;
        android.view.ViewParent parent = focused.getParent();
        while (parent instanceof View) {
            if (parent == container) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Handles remote keys before the normal dispatch; checks run in a fixed order and the first
     * match consumes the event. In fullscreen, left and right seek while the controller is hidden,
     * arrows move focus onto the controls when it shows but none of them has focus, and the centre
     * key toggles play unless a control has focus. Then, on key-down only, come back, the track
     * pickers, showing the controller with up or down, and the media keys; anything else goes to
     * super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Dynamic Left/Right navigation for player transport stream in immersive Fullscreen
        if (isFullscreen && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
            // Both down and up are consumed, so focus never moves on release, and only down seeks;
            // holding the key repeats down events, adding 10 s each.
            if (playerView != null && !playerView.isControllerFullyVisible()) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    playerView.hideController(); // Immediately clear controls
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        seekRelative(10000);
                        showSeekOverlay(true);
                    } else {
                        seekRelative(-10000);
                        showSeekOverlay(false);
                    }
                }
                return true; // consume the key
            }
        }

        // Controller visible but no control focused: move focus onto the controls
        if (isFullscreen) {
            // Applies only when no control has focus, for example right after a touch showed the
            // controller; arrows then land on rewind, a top button or fast-forward instead of
            // starting a normal focus search. A missing or hidden target lets the key fall through
            // to the later checks.
            if (playerView != null && playerView.isControllerFullyVisible() && !isInteractiveControlFocused()
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    View rewButton = playerView.findViewById(R.id.btn_custom_rew);
                    if (rewButton != null && rewButton.getVisibility() == View.VISIBLE) {
                        rewButton.requestFocus();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // Audio is the preferred top target; when it is hidden because the stream has
                    // no audio group, screen size is used instead.
                    View topButton = playerView.findViewById(R.id.btnAudioTrack);
                    if (topButton == null || topButton.getVisibility() != View.VISIBLE) {
                        topButton = playerView.findViewById(R.id.btnScreenSize);
                    }
                    if (topButton != null && topButton.getVisibility() == View.VISIBLE) {
                        topButton.requestFocus();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    View ffwdButton = playerView.findViewById(R.id.btn_custom_ffwd);
                    if (ffwdButton != null && ffwdButton.getVisibility() == View.VISIBLE) {
                        ffwdButton.requestFocus();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    View rewButton = playerView.findViewById(R.id.btn_custom_rew);
                    if (rewButton != null && rewButton.getVisibility() == View.VISIBLE) {
                        rewButton.requestFocus();
                        return true;
                    }
                }
            }
        }

        // Center Action Play/Pause handling in fullscreen
        if (isFullscreen && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            // If focusing an interactive container optionally route through directly:
            if (playerView != null && playerView.isControllerFullyVisible() && isInteractiveControlFocused()) {
                return super.dispatchKeyEvent(event);
            }
            
            // The toggle happens on down only, but the up event is consumed too, so the player
            // view never receives a click.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (playerView != null && playerView.isControllerFullyVisible()) {
                    playerView.hideController(); // Always instantly hide controller controls before play!
                }
                // Just toggle state manually to completely eliminate standard ExoPlayer Container background focus actions
                togglePlayPause();
            }
            return true; // fully consume
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            // Back key tracking to exit fullscreen
            if (keyCode == KeyEvent.KEYCODE_BACK && isFullscreen) {
                // A visible controller is hidden first; only a second back press collapses
                // fullscreen.
                if (playerView != null && playerView.isControllerFullyVisible()) {
                    playerView.hideController(); // Hide full custom overlay
                    return true;
                }
                toggleFullscreen(); // Dynamically COLLAPSE fullscreen
                return true;
            }

            // Subtitle and audio track shortcuts
            if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_CAPTIONS) {
                // Menu, captions and the green programme key open the subtitle picker; the audio
                // track key and the red key open the audio picker.
                showSubtitleTrackDialog();
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK || keyCode == KeyEvent.KEYCODE_PROG_RED) {
                showAudioTrackDialog();
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_PROG_GREEN) {
                showSubtitleTrackDialog();
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isFullscreen) {
                // With the controller hidden, down shows it and puts focus on rewind, or on the
                // progress bar when rewind is not visible.
                if (playerView != null && !playerView.isControllerFullyVisible()) {
                    playerView.showController(); // Show all controller layers rows
                    View rewButton = playerView.findViewById(R.id.btn_custom_rew);
                    if (rewButton != null && rewButton.getVisibility() == View.VISIBLE) {
                        rewButton.requestFocus();
                    } else {
                        View exoProgress = playerView.findViewById(R.id.exo_progress);
                        if (exoProgress != null && exoProgress.getVisibility() == View.VISIBLE) {
                            exoProgress.requestFocus();
                        }
                    }
                    return true; // Consumer
                } else {
                    // With the controller visible, down from the close button jumps straight to
                    // the bottom row; other cases go on to normal focus search.
                    View closeButton = playerView != null ? playerView.findViewById(R.id.btnClosePlayer) : null;
                    if (closeButton != null && closeButton.hasFocus()) {
                        View rewButton = playerView.findViewById(R.id.btn_custom_rew);
                        if (rewButton != null && rewButton.getVisibility() == View.VISIBLE) {
                            rewButton.requestFocus();
                            return true;
                        }
                        View exoProgress = playerView.findViewById(R.id.exo_progress);
                        if (exoProgress != null && exoProgress.getVisibility() == View.VISIBLE) {
                            exoProgress.requestFocus();
                            return true;
                        }
                    }
                }
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isFullscreen) {
                if (playerView != null && !playerView.isControllerFullyVisible()) {
                    playerView.showController();
                    View topButton = playerView.findViewById(R.id.btnAudioTrack);
                    if (topButton == null || topButton.getVisibility() != View.VISIBLE) {
                        topButton = playerView.findViewById(R.id.btnScreenSize);
                    }
                    if (topButton != null && topButton.getVisibility() == View.VISIBLE) {
                        topButton.requestFocus();
                    }
                    return true;
                }
            }

            // Media controls shortcuts
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                togglePlayPause();
                return true;
            }
            // Play and pause each act only when the player is not already in the requested state.
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (player != null && !player.isPlaying()) {
                    player.play();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                if (player != null && player.getPlayWhenReady()) {
                    player.pause();
                }
                return true;
            }
            // The fast-forward and rewind keys seek in 10 s steps in any mode, outside fullscreen
            // as well.
            if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                seekRelative(10000);
                showSeekOverlay(true);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                seekRelative(-10000);
                showSeekOverlay(false);
                return true;
            }
        }

        // Fall back to default key handling
        return super.dispatchKeyEvent(event);
    }

    /**
     * Searches online subtitles for the movie title and caches the results with the title they
     * belong to, so showSubtitleTrackDialog can open at once while the title still matches.
     * Non-empty results are also stored locally through OpenSubtitlesManager; errors leave the
     * cache as it was, and a blank title skips the search.
     */
    private void preloadOnlineSubtitles() {
        if (movieName == null || movieName.trim().isEmpty()) return;
        
        final String searchTitle = movieName;
        
        OpenSubtitlesManager.searchSubtitles(
            tmdbId, null, searchTitle,
            xtreamUrl, xtreamUser, xtreamPass, movieId,
            new OpenSubtitlesManager.SearchCallback() {
                @Override
                public void onResults(java.util.List<OpenSubtitlesManager.SubtitleResult> results) {
                    // Every answer replaces the cache, including a null one, which makes the next
                    // picker open search again.
                    cachedOnlineSubtitles = results;
                    cachedOnlineSubtitlesMovieName = searchTitle;
                    
                    if (results != null && !results.isEmpty()) {
                        // Proactively precache all languages locally on search completion
                        OpenSubtitlesManager.precacheSubtitles(MovieDetailActivity.this, results);
                    }
                }

                @Override
                public void onError(String error) {}
            }
        );
    }

    /**
     * Lists every audio track in a side panel on the right, 250 dp wide and 24 dp from the edge,
     * with no dimming so the video stays visible. Rows are named from language and label, else
     * from codec and channel count, else Audio n; choosing one sets a selector override for that
     * track and resumes playback.
     */
    private void showAudioTrackDialog() {
        if (player == null || isFinishing()) return;

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_side_audio_picker);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            layoutParams.x = pxFromDp(24);
            window.setAttributes(layoutParams);
            
            window.setLayout(pxFromDp(250), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        dialog.setCanceledOnTouchOutside(true);

        View btnClose = dialog.findViewById(R.id.btnCloseAudioDialog);
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }

        RecyclerView rvAudioTracks = dialog.findViewById(R.id.rvAudioTracks);
        TextView tvNoAudioTracks = dialog.findViewById(R.id.tvNoAudioTracks);

        java.util.List<SideAudioItem> items = new java.util.ArrayList<>();
        int position = 0;
        Tracks currentTracks = player.getCurrentTracks();

        for (Tracks.Group group : currentTracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            TrackGroup trackGroup = group.getMediaTrackGroup();
            for (int i = 0; i < trackGroup.length; i++) {
                position++;
                Format format = group.getTrackFormat(i);

                // An empty code or und (undetermined) counts as having no language.
                String langCode = (format.language != null && !format.language.isEmpty() && !"und".equalsIgnoreCase(format.language)) ? format.language.toUpperCase(Locale.ROOT) : "";
                String labelName = (format.label != null && !format.label.isEmpty()) ? format.label : "";

                String displayLang = "";
                if (!labelName.isEmpty() && !langCode.isEmpty()) {
                    displayLang = langCode + " (" + labelName + ")";
                } else if (!langCode.isEmpty()) {
                    displayLang = langCode;
                } else if (!labelName.isEmpty()) {
                    displayLang = labelName;
                } else {
                    // Construct a rich descriptor from MIME codec & channel metrics!
                    String mimePart = format.sampleMimeType != null ? format.sampleMimeType.replace("audio/", "").toUpperCase(Locale.ROOT) : "";
                    // Channel names: 6 becomes 5.1, 2 becomes Stereo, any other count Ch n. A
                    // first unnamed track with audio/ac3 and 6 channels reads Track 1 [AC3] (5.1).
                    String channels = format.channelCount > 0 ? (format.channelCount == 6 ? "5.1" : format.channelCount == 2 ? "Stereo" : "Ch " + format.channelCount) : "";
                    if (!channels.isEmpty()) {
                        displayLang = "Track " + (items.size() + 1) + (mimePart.isEmpty() ? "" : " [" + mimePart + "]") + " (" + channels + ")";
                    } else {
                        displayLang = "Audio " + position;
                    }
                }

                boolean isSelected = group.isTrackSelected(i);
                int trackIndex = i;
                final String selectedLang = displayLang;

                // The override replaces any earlier audio override; setPlayWhenReady(true) resumes
                // playback if the user had paused.
                items.add(new SideAudioItem(displayLang, isSelected, () -> {
                    trackSelector.setParameters(trackSelector.buildUponParameters()
                            .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex)));
                    player.setPlayWhenReady(true);
                    Toast.makeText(this, "Audio: " + selectedLang, Toast.LENGTH_SHORT).show();
                }));
            }
        }

        // Add a default track item if no tracks are present
        if (items.isEmpty()) {
            // With no audio tracks, a single checked Default Audio row is shown, and choosing it
            // only closes the dialog.
            items.add(new SideAudioItem("Default Audio", true, () -> dialog.dismiss()));
        }

        if (items.isEmpty()) {
            if (tvNoAudioTracks != null) tvNoAudioTracks.setVisibility(View.VISIBLE);
            if (rvAudioTracks != null) rvAudioTracks.setVisibility(View.GONE);
        } else {
            if (tvNoAudioTracks != null) tvNoAudioTracks.setVisibility(View.GONE);
            if (rvAudioTracks != null) {
                rvAudioTracks.setVisibility(View.VISIBLE);
                setupSideAudioRecyclerView(rvAudioTracks, dialog, items);
            }
        }

        dialog.show();
    }

    /**
     * Fills the audio list and focuses the selected row once the dialog shows. Up to four rows
     * wrap their content, while five or more fix the list at 175 dp and let it scroll. The focus
     * target is the first selected row, or the first row when none is selected.
     */
    private void setupSideAudioRecyclerView(RecyclerView rv, Dialog dialog, java.util.List<SideAudioItem> items) {
        rv.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
        rv.setHasFixedSize(false);
        rv.setNestedScrollingEnabled(true);
        
        // Cap scroll height at 175dp
        int maxHeightPx = pxFromDp(175);
        if (rv instanceof MaxHeightRecyclerView) {
            ((MaxHeightRecyclerView) rv).setMaxHeight(maxHeightPx);
        }
        
        // Wrap content for up to 4 items, otherwise use the capped height
        android.view.ViewGroup.LayoutParams rvParams = rv.getLayoutParams();
        if (rvParams != null) {
            rvParams.height = (items.size() <= 4) ? android.view.ViewGroup.LayoutParams.WRAP_CONTENT : maxHeightPx;
            rv.setLayoutParams(rvParams);
        }

        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull android.view.ViewGroup parent, int viewType) {
                View view = getLayoutInflater().inflate(R.layout.item_side_audio_pill, parent, false);
                view.setFocusable(true);
                view.setFocusableInTouchMode(false);
                return new RecyclerView.ViewHolder(view) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
                SideAudioItem item = items.get(pos);
                TextView tvTitle = holder.itemView.findViewById(R.id.tvAudioTrackTitle);
                ImageView ivCheck = holder.itemView.findViewById(R.id.ivAudioSelectedCheck);

                if (tvTitle != null) tvTitle.setText(item.label);
                if (ivCheck != null) ivCheck.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);

                holder.itemView.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (item.onSelect != null) item.onSelect.run();
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });

        // Scroll to selected position dynamically natively, and focus
        int targetPos = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected) {
                targetPos = i;
                break;
            }
        }
        final int finalTargetPos = targetPos;
        
        // Scrolls after the dialog shows, then waits 80 ms for the row to be bound before asking
        // for focus; if no holder is found yet, the layout manager's view at that position is
        // tried.
        dialog.setOnShowListener(d -> {
            rv.post(() -> {
                // First scroll
                rv.scrollToPosition(finalTargetPos);
                // Delay focus grabbing to let the recycler view inflate the nested holders and populate
                rv.postDelayed(() -> {
                    RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(finalTargetPos);
                    if (holder != null && holder.itemView != null) {
                        holder.itemView.requestFocus();
                    } else {
                        View fallback = rv.getLayoutManager() != null ? rv.getLayoutManager().findViewByPosition(finalTargetPos) : null;
                        if (fallback != null) {
                            fallback.requestFocus();
                        }
                    }
                }, 80);
            });
        });
    }

    /**
     * Opens the subtitle picker. With online results cached for the current title it opens at
     * once; otherwise it shows the side dialog with a spinner, searches, and fills that same
     * dialog with the results, or closes it and opens the embedded track picker when the search
     * fails or leaves only OFF. Results are cached even if the user closed the dialog meanwhile.
     */
    private void showSubtitleTrackDialog() {
        if (player == null || isFinishing()) return;

        // If we have cached online subtitles for current movie, launch online picker instantly
        if (cachedOnlineSubtitles != null && movieName != null && movieName.equals(cachedOnlineSubtitlesMovieName)) {
            showOnlineSubtitlePicker(cachedOnlineSubtitles);
            return;
        }

        // Fallback: show highly polished side panel dialog with loading state
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_side_subtitle_picker);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            layoutParams.x = pxFromDp(24);
            window.setAttributes(layoutParams);
            
            window.setLayout(pxFromDp(250), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        dialog.setCanceledOnTouchOutside(true);

        View btnClose = dialog.findViewById(R.id.btnCloseDialog);
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }

        View pbLoading = dialog.findViewById(R.id.pbSubtitleLoading);
        RecyclerView rvSubtitleLanguages = dialog.findViewById(R.id.rvSubtitleLanguages);

        // Cap list height at 175dp
        if (rvSubtitleLanguages instanceof MaxHeightRecyclerView) {
            ((MaxHeightRecyclerView) rvSubtitleLanguages).setMaxHeight(pxFromDp(175));
        }

        if (pbLoading != null) pbLoading.setVisibility(View.VISIBLE);
        if (rvSubtitleLanguages != null) rvSubtitleLanguages.setVisibility(View.GONE);

        dialog.show();

        // Search and populate instantly
        final String currentTitle = movieName;
        OpenSubtitlesManager.searchSubtitles(
            tmdbId, null, currentTitle,
            xtreamUrl, xtreamUser, xtreamPass, movieId,
            new OpenSubtitlesManager.SearchCallback() {
                @Override
                public void onResults(java.util.List<OpenSubtitlesManager.SubtitleResult> results) {
                    cachedOnlineSubtitles = results;
                    cachedOnlineSubtitlesMovieName = currentTitle;

                    if (!dialog.isShowing()) return;

                    java.util.List<SideSubtitleItem> items = buildOnlineSubtitleItems(results, dialog);
                    // A list holding only OFF means no online result and no embedded track,
                    // because buildOnlineSubtitleItems adds embedded tracks when the search is
                    // empty.
                    if (!items.isEmpty() && !(items.size() == 1 && "OFF".equals(items.get(0).label))) {
                        if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                        if (rvSubtitleLanguages != null) {
                            rvSubtitleLanguages.setVisibility(View.VISIBLE);
                            setupSideSubtitleRecyclerView(rvSubtitleLanguages, dialog, items, 0);
                        }
                    } else {
                        dialog.dismiss();
                        showEmbeddedTrackPicker();
                    }
                }

                @Override
                public void onError(String error) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        showEmbeddedTrackPicker();
                    }
                }
            }
        );
    }

    /**
     * Builds the rows from cached results without searching again.
     */
    private void showOnlineSubtitlePicker(java.util.List<OpenSubtitlesManager.SubtitleResult> subtitles) {
        java.util.List<SideSubtitleItem> items = buildOnlineSubtitleItems(subtitles, null);
        // As after a search in showSubtitleTrackDialog: "OFF" alone goes to the embedded picker.
        if (items.size() == 1) {
            showEmbeddedTrackPicker();
            return;
        }
        showSideSubtitleDialog(items);
    }

    /**
     * Builds the picker rows: OFF first, then one row per online result or, when there are none,
     * one row per embedded text track. OFF is checked while subtitles are off and turns off both
     * sources, stopping the cue loop, clearing the cues and disabling the text track type with its
     * overrides cleared.
     */
    private java.util.List<SideSubtitleItem> buildOnlineSubtitleItems(
            java.util.List<OpenSubtitlesManager.SubtitleResult> subtitles,
            Dialog dialogToUpdate) {
        java.util.List<SideSubtitleItem> items = new java.util.ArrayList<>();

        items.add(new SideSubtitleItem("OFF", !isSubtitleEnabled, () -> {
            isSubtitleEnabled = false;
            selectedSubtitleLanguageCode = null;
            activeSubtitleCues.clear();
            currentDisplayedSubtitleText = null;
            subtitleSyncHandler.removeCallbacks(subtitleSyncRunnable);
            if (tvMovieSubtitleOverlay != null) {
                tvMovieSubtitleOverlay.setVisibility(View.GONE);
            }
            // Ignoring the default flag as well as disabling the type keeps the player from
            // picking a default embedded track by itself.
            trackSelector.setParameters(trackSelector.buildUponParameters()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setIgnoredTextSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true));
            updateSubtitleButtonUI();
            Toast.makeText(this, "Subtitles turned off", Toast.LENGTH_SHORT).show();
        }));

        if (subtitles == null || subtitles.isEmpty()) {
            if (player == null) return items;

            int embeddedPosition = 0;
            Tracks currentTracks = player.getCurrentTracks();
            for (Tracks.Group group : currentTracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_TEXT) continue;
                TrackGroup trackGroup = group.getMediaTrackGroup();
                // Embedded rows use the index within their group; a running position names tracks
                // with neither label nor language, so the second such track is Track 2.
                for (int i = 0; i < group.length; i++) {
                    embeddedPosition++;
                    Format format = group.getTrackFormat(i);
                    String langCode = (format.language != null && !format.language.isEmpty() && !"und".equalsIgnoreCase(format.language)) ? format.language.toUpperCase(Locale.ROOT) : "";
                    String nativeLabel = (format.label != null && !format.label.isEmpty()) ? format.label : "";

                    String displayName = nativeLabel;
                    if (displayName.isEmpty()) {
                        displayName = !langCode.isEmpty() ? langCode : "Track " + embeddedPosition;
                    }

                    // A track is checked only when subtitles are on and the player has that track
                    // selected.
                    boolean isSubSelected = isSubtitleEnabled && group.isTrackSelected(i);
                    final String trackName = displayName;
                    final int trackIdx = i;

                    items.add(new SideSubtitleItem(displayName, isSubSelected, () -> {
                        isSubtitleEnabled = true;
                        selectedSubtitleLanguageCode = langCode;
                        activeSubtitleCues.clear(); // the online cues' sync loop hides its overlay and stops
                        // Enabling text tracks with an override for this exact track and clearing
                        // the ignored flags lets the player render it through its own subtitle
                        // view.
                        trackSelector.setParameters(trackSelector.buildUponParameters()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                .setOverrideForType(new TrackSelectionOverride(trackGroup, trackIdx))
                                .setIgnoredTextSelectionFlags(0));
                        updateSubtitleButtonUI();
                        Toast.makeText(this, "Subtitle: " + trackName, Toast.LENGTH_SHORT).show();
                    }));
                }
            }
        } else {
            for (OpenSubtitlesManager.SubtitleResult result : subtitles) {
                // Online rows show the upper-cased language code, or SUB when there is none; two
                // results in the same language get the same label.
                String displayLang = (result.languageCode != null && !result.languageCode.isEmpty()) ? result.languageCode.toUpperCase(Locale.ROOT) : "SUB";
                
                // Matching is by language code, case-insensitively, so every result in the chosen
                // language shows as checked.
                boolean isActiveRemote = isSubtitleEnabled &&
                                        selectedSubtitleLanguageCode != null &&
                                        selectedSubtitleLanguageCode.equalsIgnoreCase(result.languageCode);

                items.add(new SideSubtitleItem(displayLang, isActiveRemote, true, () -> {
                    // Choosing an online row starts a download; subtitle state changes only once
                    // the file has been parsed.
                    downloadAndApplySubtitle(result);
                }));
            }
        }
        return items;
    }

    /**
     * Same rows as the embedded branch of buildOnlineSubtitleItems, used when the online search
     * gave nothing. A stream without text tracks would leave only OFF, so a toast is shown instead
     * of a dialog.
     */
    private void showEmbeddedTrackPicker() {
        if (player == null || isFinishing()) return;

        Tracks currentTracks = player.getCurrentTracks();
        java.util.List<SideSubtitleItem> items = new java.util.ArrayList<>();
        
        items.add(new SideSubtitleItem("OFF", !isSubtitleEnabled, () -> {
            isSubtitleEnabled = false;
            selectedSubtitleLanguageCode = null;
            activeSubtitleCues.clear();
            currentDisplayedSubtitleText = null;
            subtitleSyncHandler.removeCallbacks(subtitleSyncRunnable);
            if (tvMovieSubtitleOverlay != null) {
                tvMovieSubtitleOverlay.setVisibility(View.GONE);
            }
            trackSelector.setParameters(trackSelector.buildUponParameters()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setIgnoredTextSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true));
            updateSubtitleButtonUI();
            Toast.makeText(this, "Subtitles turned off", Toast.LENGTH_SHORT).show();
        }));

        int position = 0;
        for (Tracks.Group group : currentTracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            TrackGroup trackGroup = group.getMediaTrackGroup();
            for (int i = 0; i < group.length; i++) {
                position++;
                Format format = group.getTrackFormat(i);

                String langCode = (format.language != null && !format.language.isEmpty() && !"und".equalsIgnoreCase(format.language)) ? format.language.toUpperCase(Locale.ROOT) : "";
                String nativeLabel = (format.label != null && !format.label.isEmpty()) ? format.label : "";

                String displayName = nativeLabel;
                if (displayName.isEmpty()) {
                    displayName = !langCode.isEmpty() ? langCode : "Track " + position;
                }

                boolean isSubSelected = isSubtitleEnabled && group.isTrackSelected(i);
                final String trackName = displayName;
                final int trackIdx = i;

                items.add(new SideSubtitleItem(displayName, isSubSelected, () -> {
                    isSubtitleEnabled = true;
                    selectedSubtitleLanguageCode = langCode;
                    activeSubtitleCues.clear(); // the online cues' sync loop hides its overlay and stops
                    trackSelector.setParameters(trackSelector.buildUponParameters()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setOverrideForType(new TrackSelectionOverride(trackGroup, trackIdx))
                            .setIgnoredTextSelectionFlags(0));
                    updateSubtitleButtonUI();
                    Toast.makeText(this, "Subtitle: " + trackName, Toast.LENGTH_SHORT).show();
                }));
            }
        }

        if (items.size() == 1) {
            Toast.makeText(this, "No subtitle tracks in this stream", Toast.LENGTH_SHORT).show();
            return;
        }

        showSideSubtitleDialog(items);
    }

    /**
     * The focus target is the first checked row, which is OFF while subtitles are off.
     */
    private void showSideSubtitleDialog(java.util.List<SideSubtitleItem> items) {
        int targetPos = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected) {
                targetPos = i;
                break;
            }
        }
        showSideSubtitleDialog(items, targetPos);
    }

    /**
     * Returns without a dialog for null or empty rows or a finishing activity; otherwise shows the
     * same right-side panel as the loading dialog, with the list focused on the given row.
     */
    private void showSideSubtitleDialog(java.util.List<SideSubtitleItem> items, int targetPos) {
        if (items == null || items.isEmpty() || isFinishing()) return;

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_side_subtitle_picker);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            layoutParams.x = pxFromDp(24);
            window.setAttributes(layoutParams);
            window.setLayout(pxFromDp(250), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        dialog.setCanceledOnTouchOutside(true);

        View btnClose = dialog.findViewById(R.id.btnCloseDialog);
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }

        RecyclerView rvSubtitleLanguages = dialog.findViewById(R.id.rvSubtitleLanguages);
        TextView tvNoSubtitleTracks = dialog.findViewById(R.id.tvNoSubtitleTracks);

        if (items.isEmpty()) {
            if (tvNoSubtitleTracks != null) tvNoSubtitleTracks.setVisibility(View.VISIBLE);
            if (rvSubtitleLanguages != null) rvSubtitleLanguages.setVisibility(View.GONE);
        } else {
            if (tvNoSubtitleTracks != null) tvNoSubtitleTracks.setVisibility(View.GONE);
            if (rvSubtitleLanguages != null) {
                rvSubtitleLanguages.setVisibility(View.VISIBLE);
                setupSideSubtitleRecyclerView(rvSubtitleLanguages, dialog, items, targetPos);
            }
        }

        dialog.show();
    }

    /**
     * Same sizing and adapter pattern as the audio list, plus a cloud icon on online rows. A
     * target outside the list falls back to the first checked row: -1 with only the third row
     * checked focuses index 2.
     */
    private void setupSideSubtitleRecyclerView(RecyclerView rv,
                                                Dialog dialog,
                                                java.util.List<SideSubtitleItem> items,
                                                int targetPos) {
        rv.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
        rv.setHasFixedSize(false);
        rv.setNestedScrollingEnabled(true);

        int maxHeightPx = pxFromDp(175);
        if (rv instanceof MaxHeightRecyclerView) {
            ((MaxHeightRecyclerView) rv).setMaxHeight(maxHeightPx);
        }

        android.view.ViewGroup.LayoutParams rvParams = rv.getLayoutParams();
        if (rvParams != null) {
            rvParams.height = (items.size() <= 4)
                    ? android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                    : maxHeightPx;
            rv.setLayoutParams(rvParams);
        }

        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull android.view.ViewGroup parent, int viewType) {
                View view = getLayoutInflater().inflate(R.layout.item_side_subtitle_pill, parent, false);
                view.setFocusable(true);
                view.setFocusableInTouchMode(false);
                return new RecyclerView.ViewHolder(view) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
                SideSubtitleItem item = items.get(pos);
                TextView tvTitle = holder.itemView.findViewById(R.id.tvSubtitleTrackTitle);
                android.widget.ImageView ivCloud = holder.itemView.findViewById(R.id.ivCloudIcon);
                android.widget.ImageView ivCheck = holder.itemView.findViewById(R.id.ivSubtitleSelectedCheck);

                if (tvTitle != null) tvTitle.setText(item.label);
                if (ivCloud != null) ivCloud.setVisibility(item.isCloud ? View.VISIBLE : View.GONE);
                if (ivCheck != null) ivCheck.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);

                holder.itemView.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (item.onSelect != null) item.onSelect.run();
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });

        int selectedPos = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected) {
                selectedPos = i;
                break;
            }
        }
        final int finalTargetPos = (targetPos < 0 || targetPos >= items.size())
                ? selectedPos
                : targetPos;

        // Focus waits until the dialog is shown (at once if a search filled it while showing) and
        // the list is laid out. The extra 80 ms gives the RecyclerView time to bind the
        // scrolled-to row, and the layout-manager lookup is a second try if no holder is bound yet.
        android.content.DialogInterface.OnShowListener focusRow = d -> rv.post(() -> {
            rv.scrollToPosition(finalTargetPos);
            rv.postDelayed(() -> {
                RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(finalTargetPos);
                if (holder != null && holder.itemView != null) {
                    holder.itemView.requestFocus();
                } else {
                    View fallback = rv.getLayoutManager() != null
                            ? rv.getLayoutManager().findViewByPosition(finalTargetPos)
                            : null;
                    if (fallback != null) fallback.requestFocus();
                }
            }, 80);
        });
        if (dialog.isShowing()) focusRow.onShow(dialog); else dialog.setOnShowListener(focusRow);
    }

    /**
     * Downloads the chosen online subtitle, parses the file on a new thread, and then on the main
     * thread swaps in the cues, turns subtitles on and restarts the sync loop. A failed download
     * only shows a toast and leaves the current subtitle state as it was.
     */
    private void downloadAndApplySubtitle(OpenSubtitlesManager.SubtitleResult subtitle) {
        if (subtitle == null || subtitle.fileId == null) return;

        Toast.makeText(this, "Loading " + subtitle.languageName + "...", Toast.LENGTH_SHORT).show();

        OpenSubtitlesManager.downloadSubtitle(this, subtitle.fileId, new OpenSubtitlesManager.DownloadCallback() {
            @Override
            public void onComplete(String filePath) {
                // Parsing reads the whole file, so it runs off the main thread; the cue list
                // itself is changed only on the main thread, where the sync loop reads it.
                new Thread(() -> {
                    File subFile = new File(filePath);
                    java.util.List<SrtCue> parsedCues = parseSrtFile(subFile);

                    runOnUiThread(() -> {
                        activeSubtitleCues.clear();
                        activeSubtitleCues.addAll(parsedCues);
                        isSubtitleEnabled = true;
                        selectedSubtitleLanguageCode = subtitle.languageCode;
                        // Clearing the shown text makes the first tick draw the new language even
                        // if a cue with the same text was on screen.
                        currentDisplayedSubtitleText = null;
                        
                        // Removing before posting leaves exactly one sync loop running, even if
                        // one was still active.
                        subtitleSyncHandler.removeCallbacks(subtitleSyncRunnable);
                        subtitleSyncHandler.post(subtitleSyncRunnable);

                        updateSubtitleButtonUI();
                        Toast.makeText(MovieDetailActivity.this, "Subtitle: " + subtitle.languageName, Toast.LENGTH_SHORT).show();
                    });
                }).start();
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    Toast.makeText(MovieDetailActivity.this, "Download failed: " + error, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Parses a UTF-8 SRT file into cues in file order. A blank line closes a cue that has a timing
     * line and text, a timing line sets the times, and other lines after a timing line become text
     * joined with <br/>; lines before any timing line, such as cue numbers, are ignored. Example:
     * 00:01:02,500 --> 00:01:04,000 gives 62500 to 64000 ms. Errors are logged and the cues read
     * so far are returned; a missing file gives an empty list.
     */
    private java.util.List<SrtCue> parseSrtFile(File file) {
        java.util.List<SrtCue> cues = new java.util.ArrayList<>();
        if (file == null || !file.exists()) return cues;
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(new java.io.FileInputStream(file), "UTF-8"))) {
            
            String line;
            // Accepts a comma or a dot before the milliseconds and one or two hour digits; find()
            // allows extra text, such as position tags, on the same line.
            java.util.regex.Pattern timelinePattern = java.util.regex.Pattern.compile("(\\d{1,2}):(\\d{2}):(\\d{2})[,\\.](\\d{3})\\s*-->\\s*(\\d{1,2}):(\\d{2}):(\\d{2})[,\\.](\\d{3})");
            
            long startMs = -1;
            long endMs = -1;
            StringBuilder textBuilder = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                // Trimming makes lines holding only whitespace count as cue separators.
                line = line.trim();
                if (line.isEmpty()) {
                    if (startMs >= 0 && endMs >= 0 && textBuilder.length() > 0) {
                        cues.add(new SrtCue(startMs, endMs, textBuilder.toString()));
                    }
                    startMs = -1;
                    endMs = -1;
                    textBuilder.setLength(0);
                    continue;
                }
                
                java.util.regex.Matcher matcher = timelinePattern.matcher(line);
                if (matcher.find()) {
                    long h1 = Long.parseLong(matcher.group(1));
                    long m1 = Long.parseLong(matcher.group(2));
                    long s1 = Long.parseLong(matcher.group(3));
                    long ms1 = Long.parseLong(matcher.group(4));
                    startMs = (h1 * 3600 + m1 * 60 + s1) * 1000 + ms1;

                    long h2 = Long.parseLong(matcher.group(5));
                    long m2 = Long.parseLong(matcher.group(6));
                    long s2 = Long.parseLong(matcher.group(7));
                    long ms2 = Long.parseLong(matcher.group(8));
                    endMs = (h2 * 3600 + m2 * 60 + s2) * 1000 + ms2;
                } else {
                    if (startMs >= 0) {
                        if (textBuilder.length() > 0) {
                            textBuilder.append("<br/>");
                        }
                        textBuilder.append(line);
                    }
                }
            }

            // The last cue is added here because a file may end without a trailing blank line.
            if (startMs >= 0 && endMs >= 0 && textBuilder.length() > 0) {
                cues.add(new SrtCue(startMs, endMs, textBuilder.toString()));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing SRT", e);
        }
        return cues;
    }

    // Binary search over the cues, which are ordered by start time
    private SrtCue findActiveCue(long currentMs) {
        // Returns the cue whose start and end both enclose the position, inclusive, or null in a
        // gap; the search is exact only when cues do not overlap. Example with cues 1000–2000 and
        // 3000–4000 at 2500: mid 0 ends at 2000, so low becomes 1; mid 1 starts at 3000, so high
        // becomes 0; the loop ends with null.
        if (activeSubtitleCues.isEmpty()) return null;

        int low = 0;
        int high = activeSubtitleCues.size() - 1;

        while (low <= high) {
            // The unsigned shift halves the sum without it turning into a negative index on
            // overflow.
            int mid = (low + high) >>> 1;
            SrtCue cue = activeSubtitleCues.get(mid);
            if (currentMs < cue.startMs) {
                high = mid - 1;
            } else if (currentMs > cue.endMs) {
                low = mid + 1;
            } else {
                return cue;
            }
        }
        return null;
    }

    /**
     * Colours the subtitle icon by isSubtitleEnabled, the accent colour when on and grey when off,
     * whichever source is active.
     */
    private void updateSubtitleButtonUI() {
        if (playerView == null) return;
        TextView tvSubIcon = playerView.findViewById(R.id.tvSubtitleIcon);
        if (tvSubIcon != null) {
            tvSubIcon.setTextColor(isSubtitleEnabled ? Color.parseColor("#FF8C00") : Color.parseColor("#AAAAAA"));
        }
    }


    /**
     * Scales by display density and truncates: 24 dp at density 2.75 gives 66 px, and 175 dp gives
     * 481 px.
     */
    private int pxFromDp(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Back closes an open trailer dialog first, then leaves fullscreen, and only after that
     * finishes through the default handling.
     */
    @Override
    public void onBackPressed() {
        if (trailerDialog != null && trailerDialog.isShowing()) {
            trailerDialog.dismiss();
            return;
        }
        if (isFullscreen) {
            toggleFullscreen();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * A movie is a favourite when either the favorites or the vod_favorites preferences hold true
     * under its id; a null id is never a favourite.
     */
    private boolean isMovieFavorite() {
        SharedPreferences prefs = getSharedPreferences("favorites", Context.MODE_PRIVATE);
        boolean isFav = movieId != null && prefs.getBoolean(movieId, false);
        
        if (!isFav && movieId != null) {
            SharedPreferences vodPrefs = getSharedPreferences("vod_favorites", Context.MODE_PRIVATE);
            isFav = vodPrefs.getBoolean(movieId, false);
        }
        return isFav;
    }

    /**
     * Writes the inverted state to both preference files under the same key, so the two agree
     * afterwards. Example: true only in vod_favorites reads as a favourite, and the toggle writes
     * false to both.
     */
    private void toggleFavorite() {
        if (movieId == null) return;
        SharedPreferences prefs = getSharedPreferences("favorites", Context.MODE_PRIVATE);
        boolean isFav = !isMovieFavorite();

        // Save to both "favorites" and "vod_favorites" to sync instantly everywhere!
        prefs.edit().putBoolean(movieId, isFav).apply();
        getSharedPreferences("vod_favorites", Context.MODE_PRIVATE)
                .edit().putBoolean(movieId, isFav).apply();

        updateFavoriteUI(isFav);
        showVipFavoriteToast(movieName != null ? movieName : "Movie", isFav);
    }

    /**
     * Keeps the three favourite indicators in step: the poster heart, the rail button and the
     * controller star.
     */
    private void updateFavoriteUI(boolean isFav) {
        if (ivPosterFav != null) {
            ivPosterFav.setColorFilter(isFav ? Color.parseColor("#FFD700") : Color.parseColor("#80FFFFFF"));
        }
        
        // Update left icon rail button state
        if (btnRailFavorite instanceof ImageView) {
            ImageView railFav = (ImageView) btnRailFavorite;
            if (isFav) {
                // Active state: show the icon without tint
                railFav.clearColorFilter();
                railFav.setAlpha(1.0f);
            } else {
                // Tint default heart to beautiful translucent white to stand out elegantly against deep transparent grey circle
                railFav.setColorFilter(Color.parseColor("#70FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }

        // ---- Update player settings control button state (PlayerView top bar star button) ----
        if (playerView != null) {
            View btnPlayerFavorite = playerView.findViewById(R.id.btnPlayerFavorite);
            if (btnPlayerFavorite instanceof ImageView) {
                ((ImageView) btnPlayerFavorite).setColorFilter(isFav ? Color.parseColor("#FFD700") : Color.WHITE);
            }
        }
    }

    // Custom Premium VIP Add to Favorites Luxury Toast Popup Alert
    private void showVipFavoriteToast(String movieName, boolean isFavorited) {
        // Shows a centred custom toast for added or removed, cancelling any earlier one, and
        // builds it with the application context. If inflating or showing fails, a plain text
        // toast appears instead.
        try {
            if (vipFavToast != null) {
                vipFavToast.cancel();
            }

            View toastLayout = getLayoutInflater().inflate(R.layout.layout_vip_favorite_toast, null);
            TextView tvStatus = toastLayout.findViewById(R.id.tvVipFavToastStatus);
            TextView tvMovieName = toastLayout.findViewById(R.id.tvVipFavToastTitle);
            TextView tvMessage = toastLayout.findViewById(R.id.tvVipFavToastMessage);
            ImageView ivIcon = toastLayout.findViewById(R.id.ivVipFavToastIcon);

            if (tvMovieName != null) {
                tvMovieName.setText(movieName);
            }

            if (isFavorited) {
                if (tvStatus != null) {
                    tvStatus.setText("ADDED TO FAVORITES");
                    tvStatus.setTextColor(Color.parseColor("#FFD700")); // Gold
                }
                if (tvMessage != null) {
                    tvMessage.setText("Saved to your VIP Favorites list");
                }
                if (ivIcon != null) {
                    ivIcon.setImageResource(R.drawable.btn_star_big_on);
                    ivIcon.setColorFilter(Color.parseColor("#FFD700"));
                }
            } else {
                if (tvStatus != null) {
                    tvStatus.setText("REMOVED FROM FAVORITES");
                    tvStatus.setTextColor(Color.parseColor("#FF5252")); // Red
                }
                if (tvMessage != null) {
                    tvMessage.setText("Removed from your Favorites list");
                }
                if (ivIcon != null) {
                    ivIcon.setImageResource(R.drawable.ic_favorite_custom);
                    ivIcon.setColorFilter(Color.parseColor("#FF5252"));
                }
            }

            // Elegant entrance animation fade-in
            toastLayout.setAlpha(0f);
            toastLayout.animate().alpha(1f).setDuration(250).start();

            vipFavToast = new android.widget.Toast(getApplicationContext());
            vipFavToast.setDuration(android.widget.Toast.LENGTH_SHORT);
            vipFavToast.setView(toastLayout);
            vipFavToast.setGravity(android.view.Gravity.CENTER, 0, 0);
            vipFavToast.show();
        } catch (Exception e) {
            android.widget.Toast.makeText(this, isFavorited ? "Added to Favorites" : "Removed from Favorites", android.widget.Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Saves the position before pausing, so leaving the screen keeps the latest resume point.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveVodProgress();
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Applies immersive mode again and starts playback whenever the player is not playing,
     * including after a pause the user made before leaving.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applyImmersiveMode();
        if (player != null && !player.isPlaying()) {
            player.play();
        }
    }

    /**
     * Stops every handler loop and the trailer dialog before releasing the player. The last save
     * runs while the player still exists; afterwards player is null, which also makes any late
     * save or subtitle tick return early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (movieDotsWave != null) {
            movieDotsWave.stop();
        }
        if (trailerDialog != null && trailerDialog.isShowing()) {
            try {
                trailerDialog.dismiss();
            } catch (Exception e) {}
            trailerDialog = null;
        }
        mainHandler.removeCallbacks(vodSaveRunnable);
        mainHandler.removeCallbacks(hideSeekOverlayRunnable);
        mainHandler.removeCallbacks(showLoaderRunnable);
        subtitleSyncHandler.removeCallbacks(subtitleSyncRunnable);
        if (timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }
        saveVodProgress();
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
