/*
 * Shows live channels, catch-up archives, movies and series from one playlist. Playlist data
 * arrives once through PlaylistDataLoader and is copied into the category list, the full channel
 * list and a per-category map. Choosing a category refills one shared channel list that both the
 * vertical and the swipe adapters draw from. Playing a channel builds the player on first use,
 * records it as last played and loads its guide, from XMLTV, the short EPG call or, in catch-up
 * mode, the archive table. Parental locks, favourites and reminders live in SharedPreferences.
 * Requests from the embedded phone web server are moved onto the UI thread before they touch these
 * lists.
 */
package com.syvaro.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvaro.app.network.ApiService;
import com.syvaro.app.player.UnifiedPlayerController;
import com.syvaro.app.server.FyroWebServer;
import com.syvaro.app.utils.MacAddressHelper;
import com.syvaro.app.utils.PlaylistCache;
import com.syvaro.app.utils.PlaylistDataLoader;
import com.syvaro.app.utils.SecurityCheck;
import com.syvaro.app.utils.VodResumeManager;
import com.syvaro.app.utils.XmltvManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Live TV screen: categories, the channels of the chosen one, the player with its guide, and the
 * hand-offs to movie, series and multi view screens. Also hosts the phone remote web server.
 */
public class LiveTVActivity extends AppCompatActivity implements FyroWebServer.WebServerListener {

    /**
     * One preferences file holds both the PIN under KEY_PIN and the set of locked category keys
     * under KEY_LOCKED.
     */
    private static final String PARENTAL_PREFS = "ParentalControl";
    private static final String KEY_PIN = "parental_pin";
    /**
     * Each entry in this string set is a key built by lockKey, a mode prefix, a colon and the
     * category id.
     */
    private static final String KEY_LOCKED = "locked_categories";
    /**
     * A reminder counts as set while its reminderKey is present in this file; toggleReminder
     * checks only presence, not the stored value.
     */
    private static final String REMINDER_PREFS = "EpgReminders";
    /**
     * Id of the Favorites category added by onDataLoaded; channelsFor builds its content from each
     * channel's isFavorite flag instead of from channelsByCategory.
     */
    private static final String FAVORITES_ID = "favorites";

    /** One guide row as XmltvManager gives it. */
    public static class EpgRowData {
        /**
         * Filled by loadEpg from an XmltvManager programme, with channelName taken from the
         * channel being shown.
         */
        public String title;
        public String description;
        public long startMs;
        public long endMs;
        public String channelName;
    }

    /**
     * Read from the launching Intent in onCreate; any of them may be null when the extra is
     * absent.
     */
    private String playlistId, playlistName, xtreamUrl, xtreamUsername, xtreamPassword, m3uUrl;
    /**
     * mode is category_filter when given, otherwise "live"; lockKey turns it into the prefix of
     * lock keys.
     */
    private String appExpiry, categoryFilter, mode;
    /**
     * isFullscreen changes only through setFullscreen, which also hides or shows the browsing
     * panes.
     */
    private boolean openFavorites, isCatchUpMode, isFullscreen;

    /**
     * The same list instance is handed to the category adapter and, through getCategories, to the
     * web server, so reordering it in place is seen by both; after loading, Favorites is placed at
     * index 0 until moved.
     */
    private final List<LiveTVCategory> categories = new ArrayList<>();
    /**
     * In catch-up mode only channels with tvArchive above 0 are kept here.
     */
    private final List<LiveTVChannel> allChannels = new ArrayList<>();
    /**
     * Holds the per-category lists; outside catch-up these are the loader's own list objects, and
     * onReorderChannel reorders them in place.
     */
    private final Map<String, List<LiveTVChannel>> channelsByCategory = new HashMap<>();
    /**
     * Both channel adapters keep a reference to this list, so it is cleared and refilled in place
     * rather than replaced.
     */
    private final List<LiveTVChannel> currentChannels = new ArrayList<>();
    private LiveTVCategory selectedCategory;
    /**
     * The guide callbacks compare against this to drop responses for a channel that is no longer
     * playing.
     */
    private LiveTVChannel currentChannel;
    /**
     * Set when an archive row is tapped and reset by playChannel; onKeyDown allows left and right
     * seeking only while it is true.
     */
    private boolean archivePlaying;

    private CategoryListAdapter categoryAdapter;
    private ChannelListAdapter channelAdapter;
    private SwipeChannelListAdapter swipeAdapter;
    private UnifiedPlayerController playerController;
    private FyroWebServer webServer;

    private View sideBarLayout, categoriesLayout, channelsLayout, epgLayout, swipeChannelsOverlay;
    private View noFavoritesView, epgEmptyView;
    private ViewGroup playerContainer;
    private LinearLayout upcomingProgramsContainer;
    private TextView tvSelectedCategoryHeader, tvCurrentlyPlaying, channelsLoadingText, epgCurrentTitle;

    /**
     * Kept in a field so onDestroy can remove the same listener instance from XmltvManager; it
     * redraws the guide of the playing channel once XMLTV data finishes loading.
     */
    private final XmltvManager.OnEpgLoadedListener epgListener = count -> {
        if (currentChannel != null && !isCatchUpMode) loadEpg(currentChannel); // catch-up lists the archive, not XMLTV
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The security check runs before any layout is set or any data is requested.
        SecurityCheck.enforceSecurity(this);
        setContentView(R.layout.activity_livetv);

        Intent in = getIntent();
        playlistId = in.getStringExtra("playlist_id");
        playlistName = in.getStringExtra("playlist_name");
        xtreamUrl = in.getStringExtra("xtream_url");
        xtreamUsername = in.getStringExtra("xtream_username");
        xtreamPassword = in.getStringExtra("xtream_password");
        m3uUrl = in.getStringExtra("m3u_url");
        appExpiry = in.getStringExtra("app_expiry");
        categoryFilter = in.getStringExtra("category_filter");
        openFavorites = in.getBooleanExtra("open_favorites", false);
        isCatchUpMode = in.getBooleanExtra("is_catchup_mode", false);
        // Example: category_filter "series" gives mode "series"; no filter gives "live".
        mode = categoryFilter != null ? categoryFilter : "live";

        // Views and adapters must exist before loadData, because its callbacks notify the adapters
        // and hide the loading text.
        initViews();
        loadData();

        // The XMLTV guide loads in parallel with the playlist; epgListener redraws the guide when
        // it arrives, which may be before or after a channel starts.
        XmltvManager.getInstance(this).loadEpgAsync(xtreamUrl, xtreamUsername, xtreamPassword, playlistId, epgListener);
        // The server calls back through the WebServerListener methods below; it is stopped in
        // onDestroy.
        webServer = new FyroWebServer(this);
        webServer.start();
    }

    private void initViews() {
        sideBarLayout = findViewById(R.id.sideBarLayout);
        categoriesLayout = findViewById(R.id.categoriesLayout);
        channelsLayout = findViewById(R.id.channelsLayout);
        epgLayout = findViewById(R.id.epgLayout);
        swipeChannelsOverlay = findViewById(R.id.swipeChannelsOverlay);
        noFavoritesView = findViewById(R.id.noFavoritesView);
        epgEmptyView = findViewById(R.id.epgEmptyView);
        playerContainer = findViewById(R.id.playerContainer);
        upcomingProgramsContainer = findViewById(R.id.upcomingProgramsContainer);
        tvSelectedCategoryHeader = findViewById(R.id.tvSelectedCategoryHeader);
        tvCurrentlyPlaying = findViewById(R.id.tvCurrentlyPlaying);
        channelsLoadingText = findViewById(R.id.channelsLoadingText);
        epgCurrentTitle = findViewById(R.id.epgCurrentTitle);

        RecyclerView rvCategories = findViewById(R.id.categoriesRecyclerView);
        rvCategories.setLayoutManager(new LinearLayoutManager(this));
        // The adapter wraps the categories field itself, so notifyDataSetChanged is enough after
        // the list changes.
        categoryAdapter = new CategoryListAdapter(this, categories, this::onCategoryClick);
        // A long press opens the action dialog in any mode; returning true marks the press as
        // handled.
        categoryAdapter.setLongClickListener((cat, pos) -> {
            showCategoryActionDialog(cat, pos);
            return true;
        });
        rvCategories.setAdapter(categoryAdapter);

        RecyclerView rvChannels = findViewById(R.id.channelsRecyclerView);
        rvChannels.setLayoutManager(new LinearLayoutManager(this));
        // A long press on a channel toggles its favourite state.
        channelAdapter = new ChannelListAdapter(this, currentChannels, this::onChannelClick,
                (ch, pos) -> toggleFavorite(ch), null);
        rvChannels.setAdapter(channelAdapter);

        RecyclerView rvSwipe = findViewById(R.id.swipeChannelsViewPager);
        rvSwipe.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The position is checked against the list, which may have changed since the page was
        // drawn; the overlay closes after any pick.
        swipeAdapter = new SwipeChannelListAdapter(this, currentChannels, pos -> {
            if (pos >= 0 && pos < currentChannels.size()) playChannel(currentChannels.get(pos));
            swipeChannelsOverlay.setVisibility(View.GONE);
        });
        rvSwipe.setAdapter(swipeAdapter);

        // The first tap on the player enters full screen; later taps show or hide the swipe
        // overlay.
        playerContainer.setOnClickListener(v -> {
            if (!isFullscreen) setFullscreen(true);
            else swipeChannelsOverlay.setVisibility(swipeChannelsOverlay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        findViewById(R.id.btnSideHome).setOnClickListener(v -> finish());
        // Does nothing before data has loaded, because the Favorites category does not exist yet;
        // a locked Favorites needs the PIN first.
        findViewById(R.id.btnSideFavorite).setOnClickListener(v -> {
            LiveTVCategory fav = findCategory(FAVORITES_ID);
            if (fav != null && fav.isLocked) showPinDialog(() -> selectCategory(fav));
            else if (fav != null) selectCategory(fav);
        });
        findViewById(R.id.btnSideMultiView).setOnClickListener(v -> openMultiView());
        // While reorder mode is on, a tap on a category opens the action dialog instead of
        // selecting it.
        findViewById(R.id.btnSideReorder).setOnClickListener(v -> {
            categoryAdapter.isReorderMode = !categoryAdapter.isReorderMode;
            categoryAdapter.notifyDataSetChanged();
        });
        // Full-screen ratio buttons, with MPVPlayerView.setResizeMode's modes: 0 fit, 3 fill, 4 zoom, 1 the forced 16:9 stretch.
        int[][] ratios = {{R.id.btnRatioFit, 0}, {R.id.btnRatioFill, 3}, {R.id.btnRatioZoom, 4}, {R.id.btnRatioStretch, 1}};
        // Each lambda captures its own row r, so each button sends its own mode; the ratio label
        // copies the tapped button's text, even when no player exists yet.
        for (int[] r : ratios) findViewById(r[0]).setOnClickListener(v -> {
            if (playerController != null) playerController.setAspectRatio(r[1]);
            ((TextView) findViewById(R.id.tvRatioName)).setText(((TextView) v).getText());
        });
    }

    // ─── Lists ───────────────────────────────────────────────────────────────

    private void loadData() {
        // The loading text stays until onSuccess hides it; onError replaces its text with the
        // error message instead.
        channelsLoadingText.setVisibility(View.VISIBLE);
        PlaylistDataLoader.load(this, playlistId, xtreamUrl, xtreamUsername, xtreamPassword, m3uUrl,
                categoryFilter, isCatchUpMode, new PlaylistDataLoader.Callback() {
            @Override
            public void onProgress(String title, String message, int percent, boolean indeterminate) {}

            @Override
            public void onSuccess(List<LiveTVCategory> cats, List<LiveTVChannel> all, Map<String, List<LiveTVChannel>> byCat) {
                // Results are moved to the UI thread; the isFinishing check drops a result that
                // arrives while the activity is closing.
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    channelsLoadingText.setVisibility(View.GONE);
                    onDataLoaded(cats, all, byCat);
                });
            }

            @Override
            public void onError(String error) {
                // Unlike onSuccess, the error path does not check isFinishing.
                runOnUiThread(() -> channelsLoadingText.setText(error));
            }
        });
    }

    /**
     * All three collections are cleared first, so a second load replaces the data rather than
     * appending to it.
     */
    private void onDataLoaded(List<LiveTVCategory> cats, List<LiveTVChannel> all, Map<String, List<LiveTVChannel>> byCat) {
        categories.clear();
        allChannels.clear();
        channelsByCategory.clear();
        for (LiveTVChannel ch : all) {
            // Catch-up lists only the channels with an archive.
            if (!isCatchUpMode || ch.tvArchive > 0) allChannels.add(ch);
        }
        // In catch-up mode each list is copied with only archived channels, leaving the loader's
        // list untouched; otherwise the loader's list object itself is stored.
        for (Map.Entry<String, List<LiveTVChannel>> e : byCat.entrySet()) {
            List<LiveTVChannel> list = e.getValue();
            if (isCatchUpMode) {
                list = new ArrayList<>();
                for (LiveTVChannel ch : e.getValue()) if (ch.tvArchive > 0) list.add(ch);
            }
            channelsByCategory.put(e.getKey(), list);
        }
        // Locks are read once per load; with no saved set, no category starts locked.
        Set<String> locked = getSharedPreferences(PARENTAL_PREFS, MODE_PRIVATE).getStringSet(KEY_LOCKED, Collections.emptySet());
        // Favorites is created with total 0 and gets its real count only after the loop, since
        // channelsFor scans allChannels for favourite flags.
        LiveTVCategory fav = new LiveTVCategory("Favorites", 0, false);
        fav.categoryId = FAVORITES_ID;
        categories.add(fav);
        for (LiveTVCategory cat : cats) {
            // Catch-up skips categories with no archived channels and recounts the rest; a
            // category with 12 channels, 3 of them archived, shows total 3.
            if (isCatchUpMode && channelsFor(cat.categoryId).isEmpty()) continue;
            if (isCatchUpMode) cat.total = channelsFor(cat.categoryId).size();
            cat.isSelected = false;
            // The saved lock is matched by lockKey, so the same category id is locked separately
            // for live, movies and series.
            cat.isLocked = locked.contains(lockKey(cat));
            categories.add(cat);
        }
        fav.total = channelsFor(FAVORITES_ID).size();

        // Start with Favorites when asked, otherwise the last played category; if that is missing
        // or locked, take the first unlocked category with at least one channel, which skips an
        // empty Favorites.
        LiveTVCategory first = openFavorites ? fav : findCategory(PlaylistCache.getLastPlayedCategoryId(this));
        if (first == null || first.isLocked) {
            first = null;
            for (LiveTVCategory cat : categories) {
                if (!cat.isLocked && !channelsFor(cat.categoryId).isEmpty()) { first = cat; break; }
            }
        }
        String lastStream = PlaylistCache.getLastPlayedStreamId(this);
        // Marks as playing each channel whose lastPlayedKey equals the saved id, and clears the
        // flag on the rest.
        for (LiveTVChannel ch : allChannels) ch.isPlaying = lastStream != null && lastStream.equals(lastPlayedKey(ch));
        // With no selectable category the adapter is still notified, so the category list still
        // appears.
        if (first != null) selectCategory(first);
        else categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Special ids get a freshly built list; a regular id returns the stored list itself, so
     * callers that change it change channelsByCategory. A null id or an unknown id gives an empty
     * list.
     */
    private List<LiveTVChannel> channelsFor(String categoryId) {
        List<LiveTVChannel> out = new ArrayList<>();
        if (categoryId == null) return out;
        if (FAVORITES_ID.equals(categoryId)) {
            for (LiveTVChannel ch : allChannels) if (ch.isFavorite) out.add(ch);
        } else if ("recent_live".equals(categoryId)) {
            // Lists the channels matching the last played key, so it holds one channel unless
            // several share that key.
            String last = PlaylistCache.getLastPlayedStreamId(this);
            for (LiveTVChannel ch : allChannels) if (last != null && last.equals(lastPlayedKey(ch))) out.add(ch);
        } else if ("recent_movies".equals(categoryId) || "recent_series".equals(categoryId)) {
            out.addAll(allChannels);
            Collections.sort(out, (a, b) -> Long.compare(b.addedTimestamp, a.addedTimestamp));
            if (out.size() > 100) out = new ArrayList<>(out.subList(0, 100));
        } else {
            List<LiveTVChannel> list = channelsByCategory.get(categoryId);
            if (list != null) return list;
        }
        return out;
    }

    /**
     * Linear search over the displayed order; a null id matches nothing and returns null.
     */
    private LiveTVCategory findCategory(String categoryId) {
        for (LiveTVCategory cat : categories) if (cat.categoryId != null && cat.categoryId.equals(categoryId)) return cat;
        return null;
    }

    /**
     * Reorder mode is checked before the lock, so a locked category can be moved without the PIN.
     */
    private void onCategoryClick(LiveTVCategory category, int position) {
        if (categoryAdapter.isReorderMode) {
            showCategoryActionDialog(category, position);
        } else if (category.isLocked) {
            showPinDialog(() -> selectCategory(category));
        } else {
            selectCategory(category);
        }
    }

    /**
     * Performs no lock check itself; the callers ask for the PIN before calling it.
     */
    private void selectCategory(LiveTVCategory category) {
        selectedCategory = category;
        for (LiveTVCategory cat : categories) cat.isSelected = cat == category;
        categoryAdapter.notifyDataSetChanged();
        tvSelectedCategoryHeader.setText(category.name);
        refreshChannels();
    }

    /**
     * Copies the category's channels into the shared list; the no-favourites view shows only when
     * Favorites is selected and empty.
     */
    private void refreshChannels() {
        currentChannels.clear();
        if (selectedCategory != null) currentChannels.addAll(channelsFor(selectedCategory.categoryId));
        noFavoritesView.setVisibility(selectedCategory != null && FAVORITES_ID.equals(selectedCategory.categoryId)
                && currentChannels.isEmpty() ? View.VISIBLE : View.GONE);
        channelAdapter.notifyDataSetChanged();
        swipeAdapter.notifyDataSetChanged();
    }

    /**
     * VOD and SERIES tags open detail screens; tapping the channel already playing goes full
     * screen instead of restarting the stream.
     */
    private void onChannelClick(LiveTVChannel channel, int position) {
        if ("VOD".equals(channel.tag)) {
            openMovieDetail(channel);
        } else if ("SERIES".equals(channel.tag)) {
            openSeriesDetail(channel);
        } else if (channel == currentChannel) {
            setFullscreen(true);
        } else {
            playChannel(channel);
        }
    }

    // ─── Playback ────────────────────────────────────────────────────────────

    private void playChannel(LiveTVChannel channel) {
        // Cleared first, so seek keys stop working as soon as a live channel starts.
        archivePlaying = false;
        String url = channel.streamUrl;
        // A channel with no stream URL gets one built from the server details and its stream id.
        if (url == null || url.isEmpty()) url = buildStreamUrl(channel);
        // The player is created once and reused; openMultiView releases it and sets it to null,
        // and the next call here builds a new one.
        if (playerController == null) {
            playerController = new UnifiedPlayerController(this, playerContainer, new UnifiedPlayerController.PlayerEventListener() {
                @Override public void onPlaybackStateChanged(boolean playing) {}
                @Override public void onBuffering(boolean buffering) {}
                // The toast is posted to the UI thread; the error report includes the name of the
                // channel that was current.
                @Override public void onError(String message) {
                    runOnUiThread(() -> Toast.makeText(LiveTVActivity.this, "Playback error: " + message, Toast.LENGTH_SHORT).show());
                    ApiService.reportAppError(MacAddressHelper.getMacAddress(LiveTVActivity.this), Build.MODEL, "Playback",
                            message, currentChannel != null ? currentChannel.name : null);
                }
            });
        }
        playerController.playStream(url, false);

        // Every channel is cleared before the new one is marked, so both adapters show only this
        // one as playing.
        for (LiveTVChannel ch : allChannels) ch.isPlaying = false;
        channel.isPlaying = true;
        currentChannel = channel;
        channelAdapter.notifyDataSetChanged();
        swipeAdapter.notifyDataSetChanged();
        tvCurrentlyPlaying.setText(channel.name);
        // Saves the category and stream id (or URL for M3U), which onDataLoaded and the
        // recent_live list read back.
        PlaylistCache.setLastPlayedChannel(this, channel.categoryId, lastPlayedKey(channel));
        // The guide is rebuilt for each new channel, including in catch-up mode, where it lists
        // the archive.
        loadEpg(channel);
    }

    /** M3U channels have no stream id; their URL identifies them. */
    private static String lastPlayedKey(LiveTVChannel channel) {
        return channel.streamId != null ? channel.streamId : channel.streamUrl;
    }

    /** Xtream live layout: server/live/user/password/streamId.extension. */
    private String buildStreamUrl(LiveTVChannel channel) {
        String base = xtreamUrl != null ? xtreamUrl : "";
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String ext = channel.containerExtension != null && !channel.containerExtension.isEmpty() ? channel.containerExtension : "ts";
        return base + "/live/" + xtreamUsername + "/" + xtreamPassword + "/" + channel.streamId + "." + ext;
    }

    /**
     * Hides or shows the sidebar, both lists, the guide and the channel name together; leaving
     * full screen also closes the swipe overlay.
     */
    private void setFullscreen(boolean fullscreen) {
        isFullscreen = fullscreen;
        int vis = fullscreen ? View.GONE : View.VISIBLE;
        sideBarLayout.setVisibility(vis);
        categoriesLayout.setVisibility(vis);
        channelsLayout.setVisibility(vis);
        epgLayout.setVisibility(vis);
        tvCurrentlyPlaying.setVisibility(vis);
        if (!fullscreen) swipeChannelsOverlay.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key handling applies only in full screen with a non-empty list; otherwise all keys go to
        // the default handling.
        if (isFullscreen && !currentChannels.isEmpty()) {
            // indexOf gives -1 when the current channel is not in the list. With 5 channels: from
            // index 0, up plays index 4; from -1, up plays index 3 and down plays index 0.
            int idx = currentChannels.indexOf(currentChannel);
            int n = currentChannels.size();
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                playChannel(currentChannels.get((idx - 1 + n) % n));
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                playChannel(currentChannels.get((idx + 1) % n));
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                swipeChannelsOverlay.setVisibility(swipeChannelsOverlay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return true;
            } else if (archivePlaying && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                // Passes +10 for right and -10 for left to seekRelative; only reached while an
                // archive programme plays.
                playerController.seekRelative(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 10 : -10);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full screen and only closes the screen when not in full screen.
        if (isFullscreen) setFullscreen(false);
        else super.onBackPressed();
    }

    // ─── Favourites and parental lock ────────────────────────────────────────

    private void toggleFavorite(LiveTVChannel channel) {
        // Flips the flag and saves it under favoriteKey in the file chosen by favoritePrefs.
        channel.isFavorite = !channel.isFavorite;
        favoritePrefs().edit().putBoolean(favoriteKey(channel), channel.isFavorite).apply();
        LiveTVCategory fav = findCategory(FAVORITES_ID);
        // The Favorites count is recomputed by scanning allChannels.
        if (fav != null) fav.total = channelsFor(FAVORITES_ID).size();
        categoryAdapter.notifyDataSetChanged();
        // When Favorites is shown, the list is rebuilt so a removed channel disappears; elsewhere
        // only the star is redrawn.
        if (selectedCategory == fav) refreshChannels();
        else channelAdapter.notifyDataSetChanged();
        Toast.makeText(this, channel.isFavorite ? "Added to Favorites" : "Removed from Favorites", Toast.LENGTH_SHORT).show();
    }

    private SharedPreferences favoritePrefs() {
        // Series mode keeps favourites in a separate file from all other modes.
        return getSharedPreferences("series".equals(categoryFilter) ? "series_favorites" : "favorites", MODE_PRIVATE);
    }

    private static String favoriteKey(LiveTVChannel channel) {
        // Falls back to the name when there is no stream id, so two such channels with the same
        // name share one favourite flag.
        return channel.streamId != null && !channel.streamId.isEmpty() ? channel.streamId : channel.name;
    }

    /** Sports lists live categories, so it shares their locks. */
    private String lockKey(LiveTVCategory cat) {
        // Example: mode "sports" and category id 7 give "live:7"; mode "movies" gives "movies:7".
        return ("movies".equals(mode) || "series".equals(mode) ? mode : "live") + ":" + cat.categoryId;
    }

    private void setCategoryLocked(LiveTVCategory cat, boolean locked) {
        cat.isLocked = locked;
        SharedPreferences prefs = getSharedPreferences(PARENTAL_PREFS, MODE_PRIVATE);
        // The set from getStringSet is copied before editing, because Android does not allow
        // changing the returned set.
        Set<String> set = new HashSet<>(prefs.getStringSet(KEY_LOCKED, Collections.emptySet()));
        if (locked) set.add(lockKey(cat));
        else set.remove(lockKey(cat));
        prefs.edit().putStringSet(KEY_LOCKED, set).apply();
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Unlocking needs the PIN; locking with no PIN saved first sets one up; with a PIN saved,
     * locking needs no entry.
     */
    private void toggleCategoryLock(LiveTVCategory cat) {
        if (cat.isLocked) {
            showPinDialog(() -> setCategoryLocked(cat, false));
        } else if (getSharedPreferences(PARENTAL_PREFS, MODE_PRIVATE).getString(KEY_PIN, null) == null) {
            showPinSetupDialog(() -> setCategoryLocked(cat, true));
        } else {
            setCategoryLocked(cat, true);
        }
    }

    /**
     * With no PIN saved, the setup dialog runs instead and the action follows once a PIN is saved.
     */
    private void showPinDialog(Runnable onVerified) {
        String pin = getSharedPreferences(PARENTAL_PREFS, MODE_PRIVATE).getString(KEY_PIN, null);
        if (pin == null) {
            showPinSetupDialog(onVerified);
            return;
        }
        Dialog dialog = new Dialog(this, R.style.TransparentDialog);
        dialog.setContentView(R.layout.dialog_pin_verify);
        EditText etPin = dialog.findViewById(R.id.etParentalPin);
        TextView pinError = dialog.findViewById(R.id.pinError);
        // A wrong entry shows the error and clears the field, leaving the dialog open for another
        // try.
        dialog.findViewById(R.id.btnPinVerify).setOnClickListener(v -> {
            if (pin.equals(etPin.getText().toString())) {
                dialog.dismiss();
                onVerified.run();
            } else {
                pinError.setVisibility(View.VISIBLE);
                etPin.setText("");
            }
        });
        dialog.findViewById(R.id.btnPinCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Saving needs exactly four characters, typed the same in both fields; it overwrites any PIN
     * already saved.
     */
    private void showPinSetupDialog(Runnable onSaved) {
        Dialog dialog = new Dialog(this, R.style.TransparentDialog);
        dialog.setContentView(R.layout.dialog_parental_setup);
        EditText etNew = dialog.findViewById(R.id.etNewPin);
        EditText etConfirm = dialog.findViewById(R.id.etConfirmPin);
        dialog.findViewById(R.id.btnSavePin).setOnClickListener(v -> {
            String pin = etNew.getText().toString();
            if (pin.length() != 4 || !pin.equals(etConfirm.getText().toString())) {
                Toast.makeText(this, "Enter the same 4-digit PIN twice", Toast.LENGTH_SHORT).show();
                return;
            }
            getSharedPreferences(PARENTAL_PREFS, MODE_PRIVATE).edit().putString(KEY_PIN, pin).apply();
            dialog.dismiss();
            onSaved.run();
        });
        dialog.findViewById(R.id.btnCancelPin).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    // ─── Category action dialog ──────────────────────────────────────────────

    private void showCategoryActionDialog(LiveTVCategory category, int position) {
        // A negative position, such as one from a row no longer bound, opens nothing.
        if (position < 0) return;
        Dialog dialog = new Dialog(this, R.style.TransparentDialog);
        dialog.setContentView(R.layout.dialog_theme2_action);
        ((TextView) dialog.findViewById(R.id.tvActionItemTitle)).setText(category.name);
        ((TextView) dialog.findViewById(R.id.tvActionPositionBadge)).setText("#" + (position + 1));
        ((TextView) dialog.findViewById(R.id.btnActionToggleSpecial)).setText(category.isLocked ? "Unlock" : "Lock");
        // A one-element array shared by all buttons, so moves add up while the dialog stays open:
        // from position 5, two Move Up taps give 3 and the badge reads "#4".
        int[] pos = {position};
        int[] buttons = {R.id.btnActionToggleSpecial, R.id.btnActionMoveUp, R.id.btnActionMoveDown,
                R.id.btnActionSendToTop, R.id.btnActionJumpPosition, R.id.btnActionOpenMobileQr, R.id.btnActionCancel};
        // The button's index in this array is its action code in onCategoryAction (0 lock, 1 up, 2
        // down, 3 top, 4 jump, 5 QR, 6 cancel), so the order here must match that switch.
        for (int i = 0; i < buttons.length; i++) {
            dialog.findViewById(buttons[i]).setOnClickListener(new CategoryActionClickListener(this, dialog, pos, i, category));
        }
        dialog.show();
    }

    /**
     * Lock, jump, QR and cancel close the dialog; the three move actions keep it open and redraw
     * the position badge.
     */
    void onCategoryAction(Dialog dialog, int[] pos, int action, LiveTVCategory category, View view) {
        switch (action) {
            case 0:
                dialog.dismiss();
                toggleCategoryLock(category);
                return;
            case 1:
                // Moves from the old position to the one above and stores the new position; at
                // position 0 nothing happens.
                if (pos[0] > 0) moveCategory(pos[0], --pos[0]);
                break;
            case 2:
                // At the last position nothing happens.
                if (pos[0] < categories.size() - 1) moveCategory(pos[0], ++pos[0]);
                break;
            case 3:
                // Moving to the top also updates the shared position, so further moves start from
                // 0.
                moveCategory(pos[0], 0);
                pos[0] = 0;
                break;
            case 4:
                dialog.dismiss();
                showJumpDialog(category, pos[0]);
                return;
            case 5:
                dialog.dismiss();
                showMobileQrDialog();
                return;
            default:
                dialog.dismiss();
                return;
        }
        ((TextView) dialog.findViewById(R.id.tvActionPositionBadge)).setText("#" + (pos[0] + 1));
    }

    /**
     * from is the position when the dialog opened; the category is not looked up again before
     * moving.
     */
    private void showJumpDialog(LiveTVCategory category, int from) {
        Dialog dialog = new Dialog(this, R.style.TransparentDialog);
        dialog.setContentView(R.layout.dialog_reorder_jump);
        ((TextView) dialog.findViewById(R.id.tvJumpItemTitle)).setText(category.name);
        EditText input = dialog.findViewById(R.id.etJumpPositionInput);
        dialog.findViewById(R.id.btnJumpConfirm).setOnClickListener(v -> {
            try {
                // The typed number is 1-based and clamped into range; with 5 categories, 9 goes to
                // index 4 and 0 to index 0. Non-numeric input clears the field and keeps the
                // dialog open.
                int to = Integer.parseInt(input.getText().toString().trim()) - 1;
                moveCategory(from, Math.max(0, Math.min(categories.size() - 1, to)));
                dialog.dismiss();
            } catch (NumberFormatException e) {
                input.setText("");
            }
        });
        dialog.findViewById(R.id.btnJumpCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Out-of-range or equal positions are ignored; removing then inserting shifts the items in
     * between by one, and Favorites can be moved like any other.
     */
    private void moveCategory(int from, int to) {
        if (from < 0 || to < 0 || from >= categories.size() || to >= categories.size() || from == to) return;
        categories.add(to, categories.remove(from));
        categoryAdapter.notifyDataSetChanged();
    }

    // ─── Phone remote ────────────────────────────────────────────────────────

    private void showMobileQrDialog() {
        // Builds the address from the server's local IP and port; when no QR image is produced,
        // the URL text is still shown.
        String url = "http://" + FyroWebServer.getLocalIpAddress() + ":" + FyroWebServer.getPort();
        Dialog dialog = new Dialog(this, R.style.TransparentDialog);
        dialog.setContentView(R.layout.dialog_mobile_qr);
        ((TextView) dialog.findViewById(R.id.tvQrWebUrl)).setText(url);
        android.graphics.Bitmap qr = FyroWebServer.generateQrCode(url, 300);
        if (qr != null) ((ImageView) dialog.findViewById(R.id.ivQrCodeImage)).setImageBitmap(qr);
        dialog.findViewById(R.id.btnQrClose).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Returns the live list rather than a copy, so the phone sees the current order.
     */
    @Override
    public List<LiveTVCategory> getCategories() {
        return categories;
    }

    @Override
    public List<LiveTVChannel> getChannelsForCategory(String categoryId) {
        return channelsFor(categoryId);
    }

    /**
     * An empty string means no category is selected yet.
     */
    @Override
    public String getSelectedCategoryId() {
        return selectedCategory != null ? selectedCategory.categoryId : "";
    }

    /**
     * Web server callbacks arrive off the UI thread, so every change to the adapter-bound lists is
     * posted to it.
     */
    @Override
    public void onReorderCategory(int fromPos, int toPos) {
        runOnUiThread(() -> moveCategory(fromPos, toPos));
    }

    @Override
    public void onReorderChannel(String categoryId, int fromPos, int toPos) {
        runOnUiThread(() -> {
            // Reorders the stored list in place; the screen refreshes only when that category is
            // showing.
            List<LiveTVChannel> list = channelsByCategory.get(categoryId);
            if (list == null || fromPos >= list.size() || toPos >= list.size()) return;
            list.add(toPos, list.remove(fromPos));
            if (selectedCategory != null && categoryId.equals(selectedCategory.categoryId)) refreshChannels();
        });
    }

    @Override
    public void onToggleCategoryLock(int pos) {
        runOnUiThread(() -> {
            // Positions past the end are ignored.
            if (pos < categories.size()) toggleCategoryLock(categories.get(pos));
        });
    }

    @Override
    public void onToggleChannelFavorite(int pos) {
        runOnUiThread(() -> {
            // pos is in the list the phone last loaded, which may be another category than the TV shows.
            List<LiveTVChannel> list = channelsFor(webServer.getDataCategoryId());
            if (pos < list.size()) toggleFavorite(list.get(pos));
        });
    }

    // ─── Guide and reminders ─────────────────────────────────────────────────

    private void loadEpg(LiveTVChannel channel) {
        // Any earlier rows, empty state and current title are cleared before the new channel's
        // guide loads.
        upcomingProgramsContainer.removeAllViews();
        epgEmptyView.setVisibility(View.GONE);
        epgCurrentTitle.setText("");
        if (isCatchUpMode) {
            loadArchive(channel);
            return;
        }
        // XMLTV data comes first; programmes already ended are skipped, and the short EPG call is
        // not made when XMLTV has rows.
        List<XmltvManager.EpgProgram> programs = XmltvManager.getInstance(this).getProgramsForChannel(channel);
        if (programs != null && !programs.isEmpty()) {
            long now = System.currentTimeMillis();
            for (XmltvManager.EpgProgram p : programs) {
                if (p.endMs <= now) continue;
                EpgRowData row = new EpgRowData();
                row.title = p.title;
                row.description = p.description;
                row.startMs = p.startMs;
                row.endMs = p.endMs;
                row.channelName = channel.name;
                addParsedEpgRow(row);
            }
            return;
        }
        // The short EPG fallback needs a server URL and a stream id; without them the empty view
        // shows at once.
        if (xtreamUrl == null || xtreamUrl.isEmpty() || channel.streamId == null || channel.streamId.isEmpty()) {
            epgEmptyView.setVisibility(View.VISIBLE);
            return;
        }
        ApiService.getShortEPG(xtreamUrl, xtreamUsername, xtreamPassword, channel.streamId, new ApiService.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                runOnUiThread(() -> {
                    // XMLTV rows that arrived meanwhile stay.
                    if (channel == currentChannel && !isFinishing()
                            && XmltvManager.getInstance(LiveTVActivity.this).getProgramsForChannel(channel) == null) {
                        showShortEpg(response, channel);
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // An error shows the empty view only if the channel is still playing.
                    if (channel == currentChannel) epgEmptyView.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Timestamps arrive in seconds and are multiplied by 1000; a missing stop time becomes 0 and
     * the row is skipped. Parse errors end the loop quietly, keeping rows already added.
     */
    private void showShortEpg(String response, LiveTVChannel channel) {
        upcomingProgramsContainer.removeAllViews();
        long now = System.currentTimeMillis();
        try {
            JSONArray listings = new JSONObject(response).optJSONArray("epg_listings");
            for (int i = 0; listings != null && i < listings.length(); i++) {
                JSONObject o = listings.getJSONObject(i);
                long start = o.optLong("start_timestamp") * 1000L;
                long end = o.optLong("stop_timestamp") * 1000L;
                if (end <= now) continue;
                addEpgRow(PlaylistDataLoader.decodeEPGString(o.optString("title")), start, end, channel.name);
            }
        } catch (Exception ignored) {}
        if (upcomingProgramsContainer.getChildCount() == 0) epgEmptyView.setVisibility(View.VISIBLE);
    }

    /** Catch-up: the channel's past programmes that have an archive, from get_simple_data_table. */
    private void loadArchive(LiveTVChannel channel) {
        // Asks the server for the channel's programme table; the response is used only if the
        // channel is still playing.
        ApiService.getSimpleDataTable(xtreamUrl, xtreamUsername, xtreamPassword, channel.streamId, new ApiService.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                runOnUiThread(() -> {
                    if (channel == currentChannel && !isFinishing()) showArchive(response, channel);
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    if (channel == currentChannel) epgEmptyView.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /** Rows within the channel's tvArchiveDuration days; a tap plays the programme from the archive. */
    private void showArchive(String response, LiveTVChannel channel) {
        upcomingProgramsContainer.removeAllViews();
        long now = System.currentTimeMillis();
        // The window start; a tvArchiveDuration of 3 goes back 3 × 86,400,000 = 259,200,000 ms.
        long from = now - channel.tvArchiveDuration * 86400000L;
        try {
            JSONArray listings = new JSONObject(response).optJSONArray("epg_listings");
            for (int i = 0; listings != null && i < listings.length(); i++) {
                JSONObject o = listings.getJSONObject(i);
                long start = o.optLong("start_timestamp") * 1000L;
                long end = o.optLong("stop_timestamp") * 1000L;
                // Keeps a row only when it has an archive, has already ended and started inside
                // the window.
                if (o.optInt("has_archive") != 1 || end > now || start < from) continue;
                String title = PlaylistDataLoader.decodeEPGString(o.optString("title"));
                // Duration in minutes, with any remainder dropped: a 90-minute programme gives 90.
                String url = buildTimeshiftUrl(channel, o.optString("start"), (end - start) / 60000);
                LinearLayout row = buildEpgRow(title, start, end, false);
                // A tap reuses the current player and sets archivePlaying, so the left and right
                // keys seek within the programme.
                row.setOnClickListener(v -> {
                    playerController.playStream(url, false);
                    archivePlaying = true;
                    tvCurrentlyPlaying.setText(channel.name + " - " + title);
                });
                upcomingProgramsContainer.addView(row);
            }
        } catch (Exception ignored) {}
        if (upcomingProgramsContainer.getChildCount() == 0) epgEmptyView.setVisibility(View.VISIBLE);
    }

    /** Xtream timeshift layout: server/timeshift/user/password/minutes/yyyy-MM-dd:HH-mm/streamId.ts. */
    private String buildTimeshiftUrl(LiveTVChannel channel, String start, long minutes) {
        // A trailing slash is removed so the path does not get a double slash.
        String base = xtreamUrl.endsWith("/") ? xtreamUrl.substring(0, xtreamUrl.length() - 1) : xtreamUrl;
        // The server's "yyyy-MM-dd HH:mm:ss", in the server's own time.
        String when = start.substring(0, 10) + ":" + start.substring(11, 16).replace(':', '-');
        return base + "/timeshift/" + xtreamUsername + "/" + xtreamPassword + "/" + minutes + "/" + when + "/" + channel.streamId + ".ts";
    }

    /**
     * The key is the channel name plus start time; its hashCode also serves as the alarm request
     * code.
     */
    private static String reminderKey(String channelName, long startMs) {
        return "reminder_" + channelName + "_" + startMs;
    }

    /** Row: time, title and a bell shown while a reminder is set. */
    private LinearLayout buildEpgRow(String title, long startMs, long endMs, boolean reminded) {
        // Children are added as time, title, bell; the row builders take the title at index 1 and
        // the bell at index 2.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(8, 6, 8, 6);
        row.setFocusable(true);
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
        TextView tvTime = new TextView(this);
        tvTime.setText(fmt.format(new Date(startMs)) + " - " + fmt.format(new Date(endMs)) + "  ");
        tvTime.setTextColor(0xFFAAAAAA);
        TextView tvTitle = new TextView(this);
        tvTitle.setText(title);
        tvTitle.setTextColor(reminded ? 0xFFFF8C1A : 0xFFFFFFFF);
        tvTitle.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ImageView bell = new ImageView(this);
        bell.setImageResource(android.R.drawable.ic_popup_reminder);
        bell.setVisibility(reminded ? View.VISIBLE : View.GONE);
        row.addView(tvTime);
        row.addView(tvTitle);
        row.addView(bell);
        long now = System.currentTimeMillis();
        // Building a row also sets the "Now:" header when the programme spans the current time.
        if (startMs <= now && now < endMs) epgCurrentTitle.setText("Now: " + title);
        return row;
    }

    /**
     * Only programmes that have not started yet get a click listener for reminders.
     */
    private void addParsedEpgRow(EpgRowData data) {
        SharedPreferences prefs = getSharedPreferences(REMINDER_PREFS, MODE_PRIVATE);
        String key = reminderKey(data.channelName, data.startMs);
        LinearLayout row = buildEpgRow(data.title, data.startMs, data.endMs, prefs.contains(key));
        if (data.startMs > System.currentTimeMillis()) {
            row.setOnClickListener(new ParsedEpgRowClickListener(this, prefs, key, data,
                    (TextView) row.getChildAt(1), row, (ImageView) row.getChildAt(2)));
        }
        upcomingProgramsContainer.addView(row);
    }

    /**
     * Same as addParsedEpgRow, for rows from the short EPG response.
     */
    private void addEpgRow(String title, long startMs, long endMs, String channelName) {
        SharedPreferences prefs = getSharedPreferences(REMINDER_PREFS, MODE_PRIVATE);
        String key = reminderKey(channelName, startMs);
        LinearLayout row = buildEpgRow(title, startMs, endMs, prefs.contains(key));
        if (startMs > System.currentTimeMillis()) {
            row.setOnClickListener(new EpgRowClickListener(this, prefs, key, title, startMs,
                    (TextView) row.getChildAt(1), row, (ImageView) row.getChildAt(2), endMs, channelName));
        }
        upcomingProgramsContainer.addView(row);
    }

    /**
     * The row and the clicked view are ignored; only the reminder toggle runs.
     */
    void onParsedEpgRowClick(SharedPreferences prefs, String key, EpgRowData data, TextView tvTitle, LinearLayout row, ImageView bell, View view) {
        toggleReminder(prefs, key, data.title, data.startMs, data.channelName, tvTitle, bell);
    }

    /**
     * As onParsedEpgRowClick, for short EPG rows; endMs is not used.
     */
    void onEpgRowClick(SharedPreferences prefs, String key, String title, long startMs, TextView tvTitle, LinearLayout row, ImageView bell, long endMs, String channelName, View view) {
        toggleReminder(prefs, key, title, startMs, channelName, tvTitle, bell);
    }

    /**
     * The PendingIntent is rebuilt from the same request code and intent, so cancel matches the
     * alarm set earlier for that key; whether to set or clear depends on the key being in prefs.
     */
    private void toggleReminder(SharedPreferences prefs, String key, String title, long startMs, String channelName, TextView tvTitle, ImageView bell) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, ReminderReceiver.class);
        intent.putExtra("program_title", title);
        intent.putExtra("channel_name", channelName);
        PendingIntent pi = PendingIntent.getBroadcast(this, key.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean set = !prefs.contains(key);
        if (set) {
            // On Android 13 and later the notification permission is requested if missing, but the
            // alarm is set without waiting for the answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PlatformApiCalls.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                PlatformApiCalls.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
            // The alarm fires at the programme start, waking the device if needed.
            alarmManager.set(AlarmManager.RTC_WAKEUP, startMs, pi);
            prefs.edit().putLong(key, startMs).apply();
        } else {
            alarmManager.cancel(pi);
            prefs.edit().remove(key).apply();
        }
        // The bell and orange title match the look buildEpgRow gives reminded rows.
        bell.setVisibility(set ? View.VISIBLE : View.GONE);
        tvTitle.setTextColor(set ? 0xFFFF8C1A : 0xFFFFFFFF);
        Toast.makeText(this, set ? "Reminder set" : "Reminder removed", Toast.LENGTH_SHORT).show();
    }

    // ─── Hand-offs ───────────────────────────────────────────────────────────

    private void openMultiView() {
        // Passes the server details and, when a channel is playing, its name, URL, icon and id.
        Intent intent = new Intent(this, MultiViewActivity.class);
        intent.putExtra("xtream_url", xtreamUrl);
        intent.putExtra("xtream_username", xtreamUsername);
        intent.putExtra("xtream_password", xtreamPassword);
        if (currentChannel != null) {
            String url = currentChannel.streamUrl;
            intent.putExtra("current_channel_name", currentChannel.name);
            intent.putExtra("current_channel_url", url != null && !url.isEmpty() ? url : buildStreamUrl(currentChannel));
            intent.putExtra("current_channel_icon", currentChannel.streamIcon);
            intent.putExtra("current_channel_id", currentChannel.streamId);
            // Multi View takes the connection; onRestart builds the player anew for this channel.
            if (playerController != null) playerController.release();
            // Clearing the field makes onRestart call playChannel instead of resume.
            playerController = null;
        }
        startActivity(intent);
    }

    /**
     * Shared by the movie and series hand-offs; the playlist expiry is looked up with the key
     * built from id, URL and user name.
     */
    private void putPlaylistExtras(Intent intent) {
        intent.putExtra("xtream_url", xtreamUrl);
        intent.putExtra("xtream_username", xtreamUsername);
        intent.putExtra("xtream_password", xtreamPassword);
        intent.putExtra("app_expiry", appExpiry);
        intent.putExtra("playlist_name", playlistName);
        intent.putExtra("playlist_expiry", PlaylistCache.getCachedPlaylistExpiry(this,
                PlaylistCache.getPlaylistKey(playlistId, xtreamUrl, xtreamUsername)));
        intent.putExtra("category_name", selectedCategory != null ? selectedCategory.name : null);
    }

    private void openMovieDetail(LiveTVChannel movie) {
        Intent intent = new Intent(this, MovieDetailActivity.class);
        intent.putExtra("movie_id", movie.streamId);
        intent.putExtra("movie_name", movie.name);
        intent.putExtra("movie_cover", movie.streamIcon);
        intent.putExtra("container_extension", movie.containerExtension);
        putPlaylistExtras(intent);
        // A saved point is offered first; Start over drops it, so the movie screen plays from 0.
        VodResumeManager.ResumeData rd = VodResumeManager.getProgress(this, movie.streamId);
        // With no saved point the movie screen opens directly.
        if (!rd.hasResume) {
            startActivity(intent);
            return;
        }
        // Resume opens the screen as is; Start over clears the saved point first.
        VodResumeManager.showResumeDialog(this, movie.name, rd, () -> startActivity(intent), () -> {
            VodResumeManager.clearProgress(this, movie.streamId);
            startActivity(intent);
        });
    }

    private void openSeriesDetail(LiveTVChannel series) {
        Intent intent = new Intent(this, SeriesDetailActivity.class);
        intent.putExtra("series_id", series.streamId);
        intent.putExtra("series_name", series.name);
        intent.putExtra("series_cover", series.streamIcon);
        putPlaylistExtras(intent);
        startActivity(intent);
    }

    // ─── Lifecycle and picture in picture ────────────────────────────────────

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Enters picture in picture only on Android 8 and later and only while playing; failures
        // are ignored and the screen leaves normally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && playerController != null && playerController.isPlaying()) {
            try {
                PlatformApiCalls.enterPictureInPictureMode(this,
                        PlatformApiCalls.newPictureInPictureParamsBuilder().setAspectRatio(new Rational(16, 9)).build());
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Picture in picture shows the player alone by using full screen; leaving it shows the
        // panes again.
        setFullscreen(isInPictureInPictureMode);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback pauses on stop unless the screen is in picture in picture, where it keeps
        // playing.
        if (playerController != null && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && PlatformApiCalls.isInPictureInPictureMode(this))) {
            playerController.pause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resumes an existing player, or rebuilds one for the last channel after Multi View
        // released it.
        if (playerController != null) playerController.resume();
        else if (currentChannel != null) playChannel(currentChannel);
        // The movie and series screens save favourites and resume points meanwhile.
        Map<String, ?> favs = favoritePrefs().getAll();
        for (LiveTVChannel ch : allChannels) {
            Object v = favs.get(favoriteKey(ch));
            // A stored Boolean is used as is; any other non-null value also counts as favourite,
            // and a missing key counts as not favourite.
            ch.isFavorite = v instanceof Boolean ? (Boolean) v : v != null;
        }
        LiveTVCategory fav = findCategory(FAVORITES_ID);
        if (fav != null) fav.total = channelsFor(FAVORITES_ID).size();
        categoryAdapter.notifyDataSetChanged();
        // Refreshes the shown channels so changed favourites appear in Favorites.
        refreshChannels();
    }

    @Override
    protected void onDestroy() {
        // The server stops first, then the EPG listener is removed, so neither calls back into a
        // destroyed screen; the player is released last.
        if (webServer != null) webServer.stop();
        XmltvManager.getInstance(this).removeListener(epgListener);
        if (playerController != null) playerController.release();
        super.onDestroy();
    }
}
