package com.syvaro.app;

import static com.syvaro.app.LiveTVActivityTest.await;
import static com.syvaro.app.LiveTVActivityTest.get;
import static com.syvaro.app.LiveTVActivityTest.idle;
import static com.syvaro.app.LiveTVActivityTest.row;
import static com.syvaro.app.LiveTVActivityTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.syvaro.app.utils.PlaylistCache;
import com.syvaro.app.utils.VodResumeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Live TV's player and its returns, from the loader's launch against the IPTV stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class LiveTVPlayerFlowTest {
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
        controller = null;
    }

    /** LiveTVActivity with the extras the loading screen hands on for the stand-in's Xtream playlist. */
    LiveTVActivity launch(String... extras) throws Exception {
        String stub = TestSupport.iptvStubUrl();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveTVActivity.class).putExtra("playlist_id", "stub")
                .putExtra("xtream_url", stub).putExtra("xtream_username", "demo").putExtra("xtream_password", "demo")
                .putExtra("from_loader", true);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return launch(intent);
    }

    LiveTVActivity launch(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(LiveTVActivity.class, intent).setup();
        LiveTVActivity a = controller.get();
        await(() -> !channels(a).isEmpty());
        return a;
    }

    static List<String> channels(LiveTVActivity a) {
        return texts(a, R.id.channelsRecyclerView, R.id.channelNameText);
    }

    static View channel(LiveTVActivity a, String name) {
        return row(a, R.id.channelsRecyclerView, channels(a).indexOf(name));
    }

    static Player player(LiveTVActivity a) {
        return ((PlayerView) ((ViewGroup) a.findViewById(R.id.playerContainer)).getChildAt(0)).getPlayer();
    }

    static String text(LiveTVActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void fullScreenRatioButtonsSetTheModeAndShowItsName() throws Exception {
        LiveTVActivity a = launch();
        channel(a, "Stub News One").performClick();
        assertFalse(a.findViewById(R.id.btnRatioZoom).isShown());
        channel(a, "Stub News One").performClick(); // full screen
        a.findViewById(R.id.playerContainer).performClick(); // its controls
        assertTrue(a.findViewById(R.id.btnRatioZoom).isShown());
        PlayerView pv = (PlayerView) ((ViewGroup) a.findViewById(R.id.playerContainer)).getChildAt(0);
        int[] buttons = {R.id.btnRatioZoom, R.id.btnRatioFill, R.id.btnRatioStretch, R.id.btnRatioFit};
        int[] modes = {4, 3, 1, 0};
        String[] names = {"Zoom", "Fill", "Stretch", "Fit"};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            assertEquals(modes[i], pv.getResizeMode());
            assertEquals(names[i], text(a, R.id.tvRatioName));
        }
    }

    @Test
    public void phoneStarsTheChannelOfTheCategoryItLoaded() throws Exception {
        LiveTVActivity a = launch();
        assertEquals("News", text(a, R.id.tvSelectedCategoryHeader));
        assertTrue(get("/api/data?catId=2").contains("\"name\":\"Stub Football\""));
        get("/api/toggle_channel_fav?pos=1");
        idle();
        assertTrue(a.getSharedPreferences("favorites", 0).getBoolean("202", false));
        assertFalse(a.getSharedPreferences("favorites", 0).contains("102"));
        a.findViewById(R.id.btnSideFavorite).performClick();
        assertEquals(Arrays.asList("Stub Football"), channels(a));
    }

    @Test
    public void backFromMultiViewPlaysTheChannelAgain() throws Exception {
        LiveTVActivity a = launch();
        channel(a, "Stub News Two").performClick();
        a.findViewById(R.id.btnSideMultiView).performClick();
        assertEquals(MultiViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop();
        controller.restart().resume();
        Player p = player(a);
        await(() -> p.getPlaybackState() == Player.STATE_READY);
        assertTrue(p.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/live/demo/demo/102.ts"));
        assertEquals(View.VISIBLE, channel(a, "Stub News Two").findViewById(R.id.channelPlayingIcon).getVisibility());
        controller.userLeaving();
        assertTrue(a.isInPictureInPictureMode());
    }

    @Test
    public void backFromAMovieShowsItsStarAndResumePoint() throws Exception {
        LiveTVActivity a = launch("category_filter", "movies");
        channel(a, "Stub Chase").performClick();
        Intent details = shadowOf(a).getNextStartedActivity();
        controller.pause().stop();
        ActivityController<MovieDetailActivity> movie = Robolectric.buildActivity(MovieDetailActivity.class, details).setup();
        movie.get().findViewById(R.id.btnRailFavorite).performClick();
        // What the movie screen saves once it has played past 5 s.
        VodResumeManager.saveProgress(movie.get(), "1001", 2700000, 5400000);
        movie.pause().stop().destroy();
        controller.restart().resume();
        idle();
        assertEquals(View.VISIBLE, channel(a, "Stub Chase").findViewById(R.id.pbChannelProgress).getVisibility());
        assertEquals(View.VISIBLE, channel(a, "Stub Chase").findViewById(R.id.channelFavIcon).getVisibility());
        a.findViewById(R.id.btnSideFavorite).performClick();
        assertEquals(Arrays.asList("Stub Chase"), channels(a));
    }

    @Test
    public void m3uLastPlayedChannelIsMarkedOnReopening() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveTVActivity.class).putExtra("playlist_id", "m3u")
                .putExtra("m3u_url", TestSupport.iptvStubUrl() + "/get.php?username=demo&password=demo&type=m3u_plus").putExtra("from_loader", true);
        LiveTVActivity a = launch(intent);
        List<String> cats = texts(a, R.id.categoriesRecyclerView, R.id.categoryNameText);
        row(a, R.id.categoriesRecyclerView, cats.indexOf("Sports")).performClick();
        channel(a, "Stub Football").performClick();
        tearDown();
        PlaylistCache.clearMemoryCache();

        LiveTVActivity again = launch(intent);
        assertEquals("Sports", text(again, R.id.tvSelectedCategoryHeader));
        assertEquals(View.VISIBLE, channel(again, "Stub Football").findViewById(R.id.channelPlayingIcon).getVisibility());
        assertEquals(View.GONE, channel(again, "Stub Sports HD").findViewById(R.id.channelPlayingIcon).getVisibility());
    }

    @Test
    public void playbackErrorGoesToTheErrorReport() throws Exception {
        // A channel the cached list still has but the server no longer serves (404).
        LiveTVChannel gone = new LiveTVChannel("Closed Channel", "HD", 0);
        gone.streamId = "999";
        gone.categoryId = "1";
        LiveTVCategory news = new LiveTVCategory("News", 1, false);
        news.categoryId = "1";
        java.util.Map<String, List<LiveTVChannel>> byCat = new java.util.HashMap<>();
        byCat.put("1", Arrays.asList(gone));
        PlaylistCache.putMemoryCache(PlaylistCache.getPlaylistPrefix(null, TestSupport.iptvStubUrl(), "demo") + "_live",
                Arrays.asList(news), Arrays.asList(gone), byCat);
        LiveTVActivity a = launch();
        channel(a, "Closed Channel").performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Playback error: "));
        java.lang.reflect.Field sent = com.syvaro.app.network.ApiService.class.getDeclaredField("errorCooldownMap");
        sent.setAccessible(true);
        String mac = com.syvaro.app.utils.MacAddressHelper.getMacAddress(a).toLowerCase();
        assertTrue(((java.util.Map<?, ?>) sent.get(null)).containsKey(mac + "|playback|closed channel"));
    }
}
