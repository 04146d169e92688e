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
}
