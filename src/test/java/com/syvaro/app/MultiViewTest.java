package com.syvaro.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.syvaro.app.utils.PlaylistCache;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultiViewTest {
    private static final String SERVER = "http://127.0.0.1:9";
    private ActivityController<MultiViewActivity> controller;

    @After public void tearDown() { controller.pause().stop().destroy(); PlaylistCache.clearMemoryCache(); }

    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
    }
    private static String text(android.app.Activity root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /** Picks the first channel the search finds for a quadrant through its channel picker. */
    private static ListView pick(MultiViewActivity a, int quadrant, String search) throws Exception {
        a.findViewById(quadrant).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.lvChannels);
        ((EditText) d.findViewById(R.id.etSearchChannel)).setText(search);
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return list;
    }

    @Test public void fourChannelsPickerSearchAndAudioFollowsFocus() throws Exception {
        List<LiveTVChannel> channels = new ArrayList<>();
        for (String name : new String[] {"News One", "News Two", "Sport One", "Movie One", "Kids One"}) {
            LiveTVChannel ch = new LiveTVChannel(name, "HD", 0);
            ch.streamId = String.valueOf(channels.size() + 1);
            channels.add(ch);
        }
        PlaylistCache.putMemoryCache(PlaylistCache.getPlaylistPrefix("demo", SERVER) + "_live",
                Collections.singletonList(new LiveTVCategory("All", 5, true)), channels, Collections.singletonMap("1", channels));

        Intent fromLiveTv = new Intent().putExtra("xtream_url", SERVER).putExtra("xtream_username", "demo").putExtra("xtream_password", "demo")
                .putExtra("current_channel_name", "News One").putExtra("current_channel_url", SERVER + "/live/demo/demo/1.ts");
        controller = Robolectric.buildActivity(MultiViewActivity.class, fromLiveTv).setup();
        MultiViewActivity a = controller.get();
        assertEquals("🔴 News One", text(a, R.id.tvChannelName1));
        assertEquals("🔊 Audio Active", text(a, R.id.tvAudioText1));

        a.findViewById(R.id.quadrant2).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lvChannels);
        await(() -> list.getAdapter().getCount() == 5);
        assertEquals(5, list.getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();

        pick(a, R.id.quadrant2, "sport");
        pick(a, R.id.quadrant3, "MOVIE");
        pick(a, R.id.quadrant4, "kids");
        assertEquals("🔴 Sport One", text(a, R.id.tvChannelName2));
        assertEquals("🔴 Kids One", text(a, R.id.tvChannelName4));
        assertEquals(View.GONE, a.findViewById(R.id.emptyState4).getVisibility());
        assertEquals(SERVER + "/live/demo/demo/5.ts", ((androidx.media3.ui.PlayerView) a.findViewById(R.id.player4)).getPlayer()
                .getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("🔊 Audio Active", text(a, R.id.tvAudioText4));
        assertEquals("🔇 Muted", text(a, R.id.tvAudioText1));

        a.findViewById(R.id.quadrant2).requestFocus();
        assertEquals("🔊 Audio Active", text(a, R.id.tvAudioText2));
        assertEquals("🔇 Muted", text(a, R.id.tvAudioText4));

        a.findViewById(R.id.quadrant2).performLongClick();
        assertEquals("Screen 2 Cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyState2).getVisibility());

        a.findViewById(R.id.btnToggleLayoutMode).performClick();
        assertEquals("2-SCREEN DUAL (60 FPS)", text(a, R.id.tvLayoutModeLabel));
        assertEquals(View.GONE, a.findViewById(R.id.rowBottom).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyState3).getVisibility());
    }
}
