package com.syvaro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.syvaro.app.utils.PlaylistCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class LiveTVActivityTest {
    static final String URL = "http://127.0.0.1:9";
    private ActivityController<LiveTVActivity> controller;

    @Before
    public void setUp() {
        TestSupport.passSecurityCheck();
        PlaylistCache.clearMemoryCache();
    }

    @After
    public void tearDown() {
        if (controller == null) return;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        controller.pause().stop().destroy();
    }

    /** Fills the cache the way PlaylistDataLoader does for one section. */
    static void cache(String section, String tag, String... catIdNameChannels) {
        List<LiveTVCategory> cats = new ArrayList<>();
        List<LiveTVChannel> all = new ArrayList<>();
        Map<String, List<LiveTVChannel>> byCat = new HashMap<>();
        for (String spec : catIdNameChannels) {
            String[] p = spec.split(":");
            LiveTVCategory cat = new LiveTVCategory(p[1], 0, false);
            cat.categoryId = p[0];
            cats.add(cat);
            List<LiveTVChannel> list = new ArrayList<>();
            for (String id : p[2].split(",")) {
                LiveTVChannel ch = new LiveTVChannel("Channel " + id, tag, 0);
                ch.streamId = id;
                ch.categoryId = p[0];
                ch.containerExtension = "VOD".equals(tag) ? "mkv" : "ts";
                list.add(ch);
            }
            all.addAll(list);
            byCat.put(p[0], list);
            cat.total = list.size();
        }
        PlaylistCache.putMemoryCache(PlaylistCache.getPlaylistPrefix(null, URL, "demo") + "_" + section, cats, all, byCat);
    }

    LiveTVActivity launch(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveTVActivity.class)
                .putExtra("playlist_id", "p1").putExtra("xtream_url", URL)
                .putExtra("xtream_username", "demo").putExtra("xtream_password", "demo");
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        controller = Robolectric.buildActivity(LiveTVActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> texts(LiveTVActivity a, int listId, int textId) {
        RecyclerView rv = a.findViewById(listId);
        rv.setItemAnimator(null);
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 2000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(((TextView) rv.getChildAt(i).findViewById(textId)).getText().toString());
        return out;
    }

    static View row(LiveTVActivity a, int listId, int index) {
        texts(a, listId, listId == R.id.categoriesRecyclerView ? R.id.categoryNameText : R.id.channelNameText);
        return ((RecyclerView) a.findViewById(listId)).getChildAt(index);
    }

    @Test
    public void categoriesListAndChosenCategoryShowsItsChannels() {
        cache("live", "HD", "1:News:101,102", "2:Sports:201");
        LiveTVActivity a = launch();
        assertEquals(Arrays.asList("Favorites", "News", "Sports"), texts(a, R.id.categoriesRecyclerView, R.id.categoryNameText));
        assertEquals(Arrays.asList("Channel 101", "Channel 102"), texts(a, R.id.channelsRecyclerView, R.id.channelNameText));
        row(a, R.id.categoriesRecyclerView, 2).performClick();
        assertEquals(Arrays.asList("Channel 201"), texts(a, R.id.channelsRecyclerView, R.id.channelNameText));
        assertTrue(row(a, R.id.categoriesRecyclerView, 2).isActivated());
    }

    @Test
    public void playingAChannelLoadsItsXtreamUrlAndRemembersIt() {
        cache("live", "HD", "1:News:101,102");
        LiveTVActivity a = launch();
        row(a, R.id.channelsRecyclerView, 1).performClick();
        PlayerView pv = (PlayerView) ((android.view.ViewGroup) a.findViewById(R.id.playerContainer)).getChildAt(0);
        assertEquals(URL + "/live/demo/demo/102.ts", pv.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(View.VISIBLE, row(a, R.id.channelsRecyclerView, 1).findViewById(R.id.channelPlayingIcon).getVisibility());
        assertEquals("102", PlaylistCache.getLastPlayedStreamId(a));
        assertEquals("1", PlaylistCache.getLastPlayedCategoryId(a));
    }

    @Test
    public void longPressFavouritesAChannelAndFavoritesListsIt() {
        cache("live", "HD", "1:News:101,102");
        LiveTVActivity a = launch();
        row(a, R.id.channelsRecyclerView, 1).performLongClick();
        assertTrue(a.getSharedPreferences("favorites", 0).getBoolean("102", false));
        a.findViewById(R.id.btnSideFavorite).performClick();
        assertEquals(Arrays.asList("Channel 102"), texts(a, R.id.channelsRecyclerView, R.id.channelNameText));
        assertEquals(View.VISIBLE, row(a, R.id.channelsRecyclerView, 0).findViewById(R.id.channelFavIcon).getVisibility());
    }

    static void type(android.app.Dialog d, int id, String text) {
        ((android.widget.EditText) d.findViewById(id)).setText(text);
    }

    @Test
    public void lockedCategoryAsksForThePinAndRefusesAWrongOne() {
        cache("live", "HD", "1:News:101", "2:Adult:201");
        RuntimeEnvironment.getApplication().getSharedPreferences("ParentalControl", 0).edit().putString("parental_pin", "1234")
                .putStringSet("locked_categories", new java.util.HashSet<>(Arrays.asList("live:2"))).commit();
        LiveTVActivity a = launch();
        assertEquals(View.VISIBLE, row(a, R.id.categoriesRecyclerView, 2).findViewById(R.id.categoryLockIcon).getVisibility());
        row(a, R.id.categoriesRecyclerView, 2).performClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        type(d, R.id.etParentalPin, "0000");
        d.findViewById(R.id.btnPinVerify).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.pinError).getVisibility());
        assertEquals(Arrays.asList("Channel 101"), texts(a, R.id.channelsRecyclerView, R.id.channelNameText));
        type(d, R.id.etParentalPin, "1234");
        d.findViewById(R.id.btnPinVerify).performClick();
        assertEquals(Arrays.asList("Channel 201"), texts(a, R.id.channelsRecyclerView, R.id.channelNameText));
    }

    @Test
    public void categoryDialogLocksAfterSettingAPinAndMovesTheCategory() {
        cache("live", "HD", "1:News:101", "2:Sports:201");
        LiveTVActivity a = launch();
        row(a, R.id.categoriesRecyclerView, 2).performLongClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnActionMoveUp).performClick();
        assertEquals("#2", ((TextView) d.findViewById(R.id.tvActionPositionBadge)).getText().toString());
        assertEquals(Arrays.asList("Favorites", "Sports", "News"), texts(a, R.id.categoriesRecyclerView, R.id.categoryNameText));
        d.findViewById(R.id.btnActionToggleSpecial).performClick();
        android.app.Dialog setup = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        type(setup, R.id.etNewPin, "4321");
        type(setup, R.id.etConfirmPin, "4321");
        setup.findViewById(R.id.btnSavePin).performClick();
        assertEquals(View.VISIBLE, row(a, R.id.categoriesRecyclerView, 1).findViewById(R.id.categoryLockIcon).getVisibility());
        assertTrue(a.getSharedPreferences("ParentalControl", 0).getStringSet("locked_categories", null).contains("live:2"));
    }

    @Test
    public void moviesSeriesAndMultiViewGetTheExtrasTheyRead() {
        cache("movies", "VOD", "5:Action:501");
        LiveTVActivity a = launch("category_filter", "movies", "app_expiry", "2099-01-01");
        row(a, R.id.channelsRecyclerView, 0).performClick();
        Intent movie = shadowOf(a).getNextStartedActivity();
        assertEquals(MovieDetailActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals("501", movie.getStringExtra("movie_id"));
        assertEquals("mkv", movie.getStringExtra("container_extension"));
        assertEquals("Action", movie.getStringExtra("category_name"));
        assertEquals("2099-01-01", movie.getStringExtra("app_expiry"));
        tearDown();

        cache("series", "SERIES", "7:Drama:701");
        a = launch("category_filter", "series");
        row(a, R.id.channelsRecyclerView, 0).performClick();
        Intent series = shadowOf(a).getNextStartedActivity();
        assertEquals(SeriesDetailActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("701", series.getStringExtra("series_id"));
        tearDown();

        cache("live", "HD", "1:News:101");
        a = launch();
        row(a, R.id.channelsRecyclerView, 0).performClick();
        a.findViewById(R.id.btnSideMultiView).performClick();
        Intent multi = shadowOf(a).getNextStartedActivity();
        assertEquals(MultiViewActivity.class.getName(), multi.getComponent().getClassName());
        assertEquals(URL + "/live/demo/demo/101.ts", multi.getStringExtra("current_channel_url"));
        assertEquals("demo", multi.getStringExtra("xtream_username"));
    }

    static String get(String path) throws Exception {
        for (int i = 0; ; i++) {
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8080" + path).openConnection();
                try (java.util.Scanner s = new java.util.Scanner(c.getInputStream()).useDelimiter("\\A")) { return s.hasNext() ? s.next() : ""; }
            } catch (java.net.ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void phoneRemoteListsCategoriesAndMovesOne() throws Exception {
        cache("live", "HD", "1:News:101", "2:Sports:201");
        LiveTVActivity a = launch();
        assertTrue(get("/api/data").contains("\"name\":\"Sports\""));
        get("/api/move_category?from=2&to=0");
        idle();
        assertEquals(Arrays.asList("Sports", "Favorites", "News"), texts(a, R.id.categoriesRecyclerView, R.id.categoryNameText));
    }
}
