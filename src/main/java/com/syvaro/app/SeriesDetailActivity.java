/*
 * Loads one Xtream series through ApiService, turns the season keys of its "episodes" object into
 * pill buttons, and lists the chosen season's episodes in a RecyclerView that reads the shared
 * shownEpisodes list. Picking an episode builds its stream URL, may offer a resume dialog, and
 * plays it in the embedded ExoPlayer panel. A handler loop started in onCreate saves the playing
 * position every two seconds until onDestroy stops it, and onPause, back and a switch to another
 * episode save it too. episodesBySeason, seasonNumbers and the pill views must stay in the same
 * order, because showSeason pairs them by index.
 */
package com.syvaro.app;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syvaro.app.network.ApiService;
import com.syvaro.app.player.PlayerBufferConfig;
import com.syvaro.app.utils.VodResumeManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Detail screen for one series: its info and seasons from get_series_info, the episodes of the
 * chosen season, and an embedded player for the chosen episode. Progress is saved under the
 * episode id (for its resume dialog) and under the series id (read by the series rows).
 */
public class SeriesDetailActivity extends AppCompatActivity {

    private static final String TAG = "SeriesDetailActivity";

    private String seriesId;
    private String seriesName;
    private String seriesCover;
    private String xtreamUrl;
    private String xtreamUser;
    private String xtreamPass;

    private LinearLayout llSeasonPillsContainer;
    private TextView tvEpisodesHeader;
    private RecyclerView gvEpisodes;
    private View moviePlayerPanel;
    private PlayerView playerView;
    private ExoPlayer player;

    /**
     * The order of season keys after sorting; the pill at child index i always shows seasonNumbers
     * at index i.
     */
    private final List<String> seasonNumbers = new ArrayList<>();
    /**
     * Starts as an empty object, so a reply without "episodes" yields no seasons rather than a
     * null.
     */
    private JSONObject episodesBySeason = new JSONObject();
    private final List<JSONObject> shownEpisodes = new ArrayList<>();
    /**
     * Null until the first episode plays; saveProgress does nothing while it is null.
     */
    private String playingEpisodeId;

    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * The loop reposts itself every 2000 ms and never stops on its own; only removeCallbacks in
     * onDestroy ends it.
     */
    private final Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            saveProgress();
            mainHandler.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.syvaro.app.utils.SecurityCheck.enforceSecurity(this);
        setContentView(R.layout.activity_series_detail);

        seriesId = getIntent().getStringExtra("series_id");
        seriesName = getIntent().getStringExtra("series_name");
        seriesCover = getIntent().getStringExtra("series_cover");
        xtreamUrl = getIntent().getStringExtra("xtream_url");
        xtreamUser = getIntent().getStringExtra("xtream_username");
        xtreamPass = getIntent().getStringExtra("xtream_password");

        llSeasonPillsContainer = findViewById(R.id.llSeasonPillsContainer);
        tvEpisodesHeader = findViewById(R.id.tvEpisodesHeader);
        gvEpisodes = findViewById(R.id.gvEpisodes);
        moviePlayerPanel = findViewById(R.id.moviePlayerPanel);
        playerView = findViewById(R.id.playerView);

        ((TextView) findViewById(R.id.tvSeriesTitle)).setText(seriesName != null ? seriesName : "");
        if (seriesCover != null && !seriesCover.isEmpty()) {
            Glide.with(this).load(seriesCover).into((ImageView) findViewById(R.id.ivSeriesCover));
        }

        gvEpisodes.setLayoutManager(new LinearLayoutManager(this));
        gvEpisodes.setAdapter(new EpisodeAdapter());

        player = new ExoPlayer.Builder(this)
                .setLoadControl(PlayerBufferConfig.createVodLoadControl(this))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(PlayerBufferConfig.createDataSourceFactory()))
                .build();
        playerView.setPlayer(player);
        // The save loop starts before any episode is chosen; until then each tick returns early in
        // saveProgress.
        mainHandler.post(saveRunnable);

        loadSeriesInfo();
    }

    private void loadSeriesInfo() {
        // Without a server URL or series id no request is made, and the screen keeps its layout
        // defaults.
        if (xtreamUrl == null || seriesId == null) return;
        ApiService.getSeriesInfo(xtreamUrl, xtreamUser, xtreamPass, seriesId, new ApiService.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                runOnUiThread(() -> showSeriesInfo(response));
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "Failed to fetch series info: " + error);
                runOnUiThread(() -> tvEpisodesHeader.setText("Series unavailable"));
            }
        });
    }

    /**
     * Seasons are taken from the keys of "episodes", sorted by number, because panels often send
     * an empty "seasons" list. The first season is shown at once.
     */
    private void showSeriesInfo(String response) {
        // The reply can arrive after the screen has begun finishing; such a reply is dropped.
        if (isFinishing()) return;
        try {
            JSONObject json = new JSONObject(response);
            JSONObject info = json.optJSONObject("info");
            if (info != null) {
                String name = info.optString("name", "");
                if (!name.isEmpty()) ((TextView) findViewById(R.id.tvSeriesTitle)).setText(name);
                ((TextView) findViewById(R.id.tvEpDetailPlot)).setText(info.optString("plot", ""));
                String rating = info.optString("rating", "");
                ((TextView) findViewById(R.id.tvEpDetailRating)).setText(rating.isEmpty() ? "" : "★ " + rating);
            }
            JSONObject episodes = json.optJSONObject("episodes");
            // When the reply has no "episodes" object, the previous one is kept, which is
            // initially empty.
            if (episodes != null) episodesBySeason = episodes;
            seasonNumbers.clear();
            for (Iterator<String> it = episodesBySeason.keys(); it.hasNext(); ) seasonNumbers.add(it.next());
            // Keys that are not integers map to Integer.MAX_VALUE and sort last; for example,
            // "10", "2" and "x" become "2", "10", "x". The sort is stable, so several such keys
            // keep their key order.
            java.util.Collections.sort(seasonNumbers, (a, b) -> Integer.compare(parseIntSafe(a), parseIntSafe(b)));

            llSeasonPillsContainer.removeAllViews();
            for (String season : seasonNumbers) {
                // Each pill is inflated against the container for its layout params but attached
                // by addView below, keeping child order equal to seasonNumbers.
                TextView pill = (TextView) LayoutInflater.from(this).inflate(R.layout.item_season, llSeasonPillsContainer, false);
                pill.setText("Season " + season);
                pill.setOnClickListener(v -> showSeason(season));
                llSeasonPillsContainer.addView(pill);
            }
            // The first sorted season is shown at once; no seasons leaves the list empty and the
            // header says so.
            if (!seasonNumbers.isEmpty()) showSeason(seasonNumbers.get(0));
            else tvEpisodesHeader.setText("No episodes");
        } catch (Exception e) {
            Log.e(TAG, "Error parsing series info: " + e.getMessage());
        }
    }

    private static int parseIntSafe(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return Integer.MAX_VALUE; }
    }

    private void showSeason(String season) {
        for (int i = 0; i < llSeasonPillsContainer.getChildCount(); i++) {
            // Only the pill whose season matches is activated, so exactly one pill is highlighted
            // when the season exists.
            llSeasonPillsContainer.getChildAt(i).setActivated(seasonNumbers.get(i).equals(season));
        }
        shownEpisodes.clear();
        JSONArray list = episodesBySeason.optJSONArray(season);
        // A season key whose value is not an array leaves the list empty, and entries that are not
        // objects are skipped.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject ep = list.optJSONObject(i);
            if (ep != null) shownEpisodes.add(ep);
        }
        tvEpisodesHeader.setText("Season " + season + " • " + shownEpisodes.size() + " episodes");
        gvEpisodes.getAdapter().notifyDataSetChanged();
    }

    /**
     * An episode with saved progress asks first whether to resume; start over clears that point.
     */
    private void onEpisodeChosen(JSONObject ep) {
        String episodeId = ep.optString("id", "");
        String ext = ep.optString("container_extension", "");
        // Without an episode id or a server URL nothing plays; a missing extension defaults to
        // "mp4".
        if (episodeId.isEmpty() || xtreamUrl == null) return;
        if (ext.isEmpty()) ext = "mp4";
        String baseUrl = xtreamUrl.endsWith("/") ? xtreamUrl : xtreamUrl + "/";
        String url = baseUrl + "series/" + (xtreamUser != null ? xtreamUser : "") + "/" + (xtreamPass != null ? xtreamPass : "") + "/" + episodeId + "." + ext;
        String title = ep.optString("title", "Episode");

        // Progress is looked up by episode id, the same key playEpisode's saves use.
        VodResumeManager.ResumeData rd = VodResumeManager.getProgress(this, episodeId);
        if (rd.hasResume) {
            VodResumeManager.showResumeDialog(this, title, rd,
                    () -> playEpisode(episodeId, url, rd.posMs),
                    () -> {
                        VodResumeManager.clearProgress(this, episodeId);
                        playEpisode(episodeId, url, 0);
                    });
        } else {
            playEpisode(episodeId, url, 0);
        }
    }

    private void playEpisode(String episodeId, String url, long startPosMs) {
        // The episode still playing is saved under its own id before playingEpisodeId is switched
        // to the new one.
        saveProgress();
        playingEpisodeId = episodeId;
        moviePlayerPanel.setVisibility(View.VISIBLE);
        player.setMediaItem(MediaItem.fromUri(url));
        // The seek is set before prepare, so playback starts at the resume point instead of
        // jumping there after it begins.
        if (startPosMs > 0) player.seekTo(startPosMs);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * Same rule as the movie screen: past the first 5 s of a video longer than 10 s.
     */
    private void saveProgress() {
        if (player == null || playingEpisodeId == null) return;
        long pos = player.getCurrentPosition();
        long dur = player.getDuration();
        // For example, 4 s into a 20 s episode is not saved, and neither is any point of an 8 s
        // clip; 6 s into a 20 s episode is.
        if (pos > 5000 && dur > 10000) {
            VodResumeManager.saveProgress(this, playingEpisodeId, pos, dur);
            // The same position is written under the series id, so the last episode watched sets
            // the series' progress.
            VodResumeManager.saveProgress(this, seriesId, pos, dur);
        }
    }

    @Override
    public void onBackPressed() {
        // While the player panel is open, back closes only the panel and leaves the screen open.
        if (moviePlayerPanel.getVisibility() == View.VISIBLE) {
            saveProgress();
            player.stop();
            moviePlayerPanel.setVisibility(View.GONE);
            // The episode rows are rebound so their progress bars show the position just saved.
            gvEpisodes.getAdapter().notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is saved before pausing; the two-second loop keeps running while paused.
        saveProgress();
        if (player != null) player.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainHandler.removeCallbacks(saveRunnable);
        if (player != null) {
            // After release the field is set to null, so later saveProgress calls return early.
            player.release();
            player = null;
        }
    }

    private class EpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode, parent, false);
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Rows read shownEpisodes directly, so each change to it must be followed by
            // notifyDataSetChanged, as showSeason does.
            JSONObject ep = shownEpisodes.get(position);
            View v = holder.itemView;
            ((TextView) v.findViewById(R.id.tvEpisodeNumber)).setText("E" + ep.optString("episode_num", String.valueOf(position + 1)));
            ((TextView) v.findViewById(R.id.tvEpisodeTitle)).setText(ep.optString("title", ""));
            JSONObject info = ep.optJSONObject("info");
            long secs = info != null ? info.optLong("duration_secs", 0) : 0;
            ((TextView) v.findViewById(R.id.tvEpisodeDuration)).setText(secs > 0 ? String.format(Locale.US, "%d min", secs / 60) : "");
            VodResumeManager.ResumeData rd = VodResumeManager.getProgress(SeriesDetailActivity.this, ep.optString("id", ""));
            ProgressBar pb = v.findViewById(R.id.pbEpisodeProgress);
            // The bar is hidden when no progress percent is saved for the episode.
            pb.setVisibility(rd.percent > 0 ? View.VISIBLE : View.GONE);
            pb.setProgress(rd.percent);
            v.setOnClickListener(view -> onEpisodeChosen(ep));
        }

        @Override
        public int getItemCount() {
            return shownEpisodes.size();
        }
    }
}
