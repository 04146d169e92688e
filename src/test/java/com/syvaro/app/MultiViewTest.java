/*
 * Drives the multi-view screen against the IPTV stub. It first fills the playlist cache through
 * PlaylistDataLoader, then opens the activity with a live-TV intent so that quadrant 1 starts on
 * the current channel. A click on a quadrant opens a channel-picker dialog whose search box
 * filters the list, and await and pick poll the main looper so background loading and filtering
 * can land. The single test checks which quadrant holds the audio as picks and focus change,
 * clearing a quadrant by long click, and the switch to two-screen layout. tearDown destroys the
 * activity and empties the in-memory cache, which outlives a single test.
 */
package com.syvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.syvaro.app.utils.PlaylistCache;
import com.syvaro.app.utils.PlaylistDataLoader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultiViewTest {
    private ActivityController<MultiViewActivity> controller;

    /**
     * Takes the activity down its lifecycle first, then clears PlaylistCache's static memory so
     * the next test does not see this test's channels.
     */
    @After public void tearDown() { controller.pause().stop().destroy(); PlaylistCache.clearMemoryCache(); }

    /**
     * Polls up to 100 times, 50 ms apart, which is about five seconds, and runs queued main-looper
     * work after each sleep. It returns quietly on timeout, so callers assert the condition
     * themselves afterwards.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
    }
    private static String text(android.app.Activity root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /** Picks the first channel the search finds for a quadrant through its channel picker. */
    private static ListView pick(MultiViewActivity a, int quadrant, String search) throws Exception {
        // Clicking a quadrant opens its picker, and getLatestDialog relies on that picker being
        // the newest dialog shown.
        a.findViewById(quadrant).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.lvChannels);
        ((EditText) d.findViewById(R.id.etSearchChannel)).setText(search);
        // Filtering may finish after setText returns, so this waits until the search leaves
        // exactly one row; the assert below fails the test if it never does.
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
        // Passes the adapter's own row view for position 0 to performItemClick, the same view a
        // real tap would hit.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return list;
    }

    @Test public void fourStubChannelsPickerSearchAndAudioFollowsFocus() throws Exception {
        String server = TestSupport.iptvStubUrl();
        CountDownLatch loaded = new CountDownLatch(1); // fills the playlist cache as the loading screen does
        // Loads with user and password demo. Only onSuccess is acted on, so an error shows up as
        // the latch timing out.
        PlaylistDataLoader.load(RuntimeEnvironment.getApplication(), null, server, "demo", "demo", null, null, false, new PlaylistDataLoader.Callback() {
            @Override public void onProgress(String title, String message, int percent, boolean indeterminate) {}
            @Override public void onSuccess(List<LiveTVCategory> c, List<LiveTVChannel> all, Map<String, List<LiveTVChannel>> byCategory) { loaded.countDown(); }
            @Override public void onError(String error) {}
        });
        // Ten seconds bound the whole load; false here means onSuccess never arrived.
        assertTrue(loaded.await(10, TimeUnit.SECONDS));

        // These extras make the activity start with Stub News One in quadrant 1, and that quadrant
        // also takes the audio.
        Intent fromLiveTv = new Intent().putExtra("xtream_url", server).putExtra("xtream_username", "demo").putExtra("xtream_password", "demo")
                .putExtra("current_channel_name", "Stub News One").putExtra("current_channel_url", server + "/live/demo/demo/101.ts");
        controller = Robolectric.buildActivity(MultiViewActivity.class, fromLiveTv).setup();
        MultiViewActivity a = controller.get();
        assertEquals("🔴 Stub News One", text(a, R.id.tvChannelName1));
        assertEquals("🔊 Audio Active", text(a, R.id.tvAudioText1));

        // With an empty search the picker lists every channel, and five rows is the whole list the
        // stub serves here.
        a.findViewById(R.id.quadrant2).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lvChannels);
        await(() -> list.getAdapter().getCount() == 5);
        assertEquals(5, list.getAdapter().getCount());
        // Dismissed so that the next getLatestDialog finds the dialog opened by pick.
        ShadowDialog.getLatestDialog().dismiss();

        pick(a, R.id.quadrant2, "sports");
        // An upper-case search must still narrow the list to a single channel.
        pick(a, R.id.quadrant3, "FOOTBALL");
        pick(a, R.id.quadrant4, "cartoons");
        assertEquals("🔴 Stub Sports HD", text(a, R.id.tvChannelName2));
        assertEquals("🔴 Stub Cartoons", text(a, R.id.tvChannelName4));
        assertEquals(View.GONE, a.findViewById(R.id.emptyState4).getVisibility());
        // Quadrant 4's player is checked by the URL it loaded, which follows the same
        // /live/demo/demo/ form as the intent's URL for Stub News One.
        assertEquals(server + "/live/demo/demo/301.ts", ((androidx.media3.ui.PlayerView) a.findViewById(R.id.player4)).getPlayer()
                .getCurrentMediaItem().localConfiguration.uri.toString());
        // The latest pick takes the audio, and quadrant 1, which held it, is muted.
        assertEquals("🔊 Audio Active", text(a, R.id.tvAudioText4));
        assertEquals("🔇 Muted", text(a, R.id.tvAudioText1));

        // Focus alone, without a click, moves the audio to quadrant 2 and mutes quadrant 4.
        a.findViewById(R.id.quadrant2).requestFocus();
        assertEquals("🔊 Audio Active", text(a, R.id.tvAudioText2));
        assertEquals("🔇 Muted", text(a, R.id.tvAudioText4));

        // A long click clears the screen and brings back its empty state.
        a.findViewById(R.id.quadrant2).performLongClick();
        assertEquals("Screen 2 Cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyState2).getVisibility());

        // Quadrant 4 holds focus when the layout changes, so the checks below show the audio
        // leaving a screen that two-screen mode hides.
        a.findViewById(R.id.quadrant4).requestFocus();
        a.findViewById(R.id.btnToggleLayoutMode).performClick();
        assertEquals("🔊 Audio Active", text(a, R.id.tvAudioText1)); // the sound leaves the hidden screen 4
        // Volume 1 on player 1 shows that the change reaches the player itself, not only the
        // label.
        assertEquals(1f, ((androidx.media3.ui.PlayerView) a.findViewById(R.id.player1)).getPlayer().getVolume(), 0f);
        assertEquals("2-SCREEN DUAL (60 FPS)", text(a, R.id.tvLayoutModeLabel));
        // Hiding the bottom row is what hides screens 3 and 4. Screen 3's own empty state stays
        // VISIBLE inside that row.
        assertEquals(View.GONE, a.findViewById(R.id.rowBottom).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyState3).getVisibility());
    }
}
