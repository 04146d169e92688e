/*
 * Drives LiveTvLoadingActivity under Robolectric with Xtream or M3U extras, then polls the main
 * looper until the loader either starts the next activity or shows its error panel. The success
 * test checks the LiveTVActivity intent and the live section the loader leaves in PlaylistCache's
 * memory cache. The failure tests check which message, MAC details and buttons the error panel
 * shows for a bad password, a closed port and no active network. setUp clears the memory cache so
 * data from an earlier test cannot satisfy a lookup.
 */
package com.syvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaro.app.utils.MacAddressHelper;
import com.syvaro.app.utils.PlaylistCache;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveTvLoadingActivityTest {

    @Before
    public void setUp() {
        TestSupport.passSecurityCheck();
        PlaylistCache.clearMemoryCache();
    }

    /**
     * Playlist id is always "p1" and username "demo"; either URL may be null, so callers pick the
     * Xtream or M3U path by which one they fill. setup() runs the lifecycle through resume, so
     * loading has begun when this returns.
     */
    private static LiveTvLoadingActivity launch(String xtreamUrl, String password, String m3uUrl) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LiveTvLoadingActivity.class)
                .putExtra("playlist_id", "p1").putExtra("xtream_url", xtreamUrl)
                .putExtra("xtream_username", "demo").putExtra("xtream_password", password)
                .putExtra("m3u_url", m3uUrl);
        return Robolectric.buildActivity(LiveTvLoadingActivity.class, i).setup().get();
    }

    /** Runs the main looper until the loader opened the next screen or showed the error panel. */
    private static Intent await(LiveTvLoadingActivity a) throws InterruptedException {
        // 300 rounds with a 50 ms sleep bound the wait to roughly 15 seconds before the
        // AssertionError below.
        for (int n = 0; n < 300; n++) {
            // Runs whatever the loader has posted to the main thread, so its result can reach the
            // UI.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) return next;
            // A null return means the error panel is visible; the error tests assert exactly this.
            if (a.findViewById(R.id.layoutLoadingError).getVisibility() == View.VISIBLE) return null;
            // Real sleeping gives off-main-thread work time to progress, which idling the looper
            // alone does not.
            Thread.sleep(50);
        }
        throw new AssertionError("loader did not finish");
    }

    private static String text(LiveTvLoadingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void loadsStubXtreamAndM3uThenOpensLiveTv() throws Exception {
        String stub = TestSupport.iptvStubUrl();
        // Each row is {xtream_url, m3u_url}: the first uses the Xtream API at the stub root, the
        // second only an M3U link carrying the same demo credentials in its query.
        String[][] playlists = {{stub, null}, {null, stub + "/get.php?username=demo&password=demo&type=m3u_plus"}};
        for (String[] p : playlists) {
            // Cleared on every pass so the M3U run cannot read the entry the Xtream run cached.
            PlaylistCache.clearMemoryCache();
            LiveTvLoadingActivity a = launch(p[0], "demo", p[1]);
            Intent next = await(a);
            // The error subtext goes into the failure message so a failed load shows its reason.
            assertNotNull("error shown: " + text(a, R.id.tvErrorSubtext), next);
            assertEquals(LiveTVActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("from_loader", false));
            assertEquals("p1", next.getStringExtra("playlist_id"));
            // The key is built from the same m3u URL, Xtream URL and username given to launch,
            // plus "_live", so it finds the entry this run wrote.
            PlaylistCache.SectionData live = PlaylistCache.getMemoryCache(
                    PlaylistCache.getPlaylistPrefix(p[1], p[0], "demo") + "_live");
            assertTrue(live.allChannelsBackup.stream().anyMatch(c -> "Stub Sports HD".equals(c.name)));
            assertTrue(live.categories.stream().anyMatch(c -> "Sports".equals(c.name)));
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void wrongPasswordShowsErrorScreenWhoseButtonsWork() throws Exception {
        LiveTvLoadingActivity a = launch(TestSupport.iptvStubUrl(), "wrong", null);
        assertEquals(null, await(a));
        assertEquals("INCORRECT USERNAME / PASSWORD OR ACCOUNT EXPIRED", text(a, R.id.tvErrorSubtext));
        // The expected MAC comes from the same helper the activity uses, not a fixed value.
        String mac = MacAddressHelper.getMacAddress(a);
        assertEquals(mac, text(a, R.id.tvErrorMac));
        assertTrue(text(a, R.id.tvErrorFooter).startsWith("Your MAC: " + mac));
        assertNotNull(((ImageView) a.findViewById(R.id.tvErrorQrCode)).getDrawable());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutErrorInfoCards).getVisibility());

        a.findViewById(R.id.btnErrorWebPortal).performClick();
        // getNextStartedActivity takes the intent off the queue, so each click's intent is read
        // right after that click.
        Intent portal = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), portal.getComponent().getClassName());
        assertTrue(portal.getStringExtra("url").endsWith(mac));

        a.findViewById(R.id.btnErrorChangePlaylist).performClick();
        Intent manager = shadowOf(a).getNextStartedActivity();
        assertEquals(PlaylistManagerActivity.class.getName(), manager.getComponent().getClassName());
        // The manager receives the Xtream URL the loader was launched with.
        assertEquals(TestSupport.iptvStubUrl(), manager.getStringExtra("current_url"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void serverDownAndNoInternetPickTheirMessages() throws Exception {
        int port;
        // Binding port 0 yields a free port; closing the socket at once leaves nothing listening
        // there, so the connection fails and the server-unreachable message is picked.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        LiveTvLoadingActivity a = launch("http://127.0.0.1:" + port, "demo", null);
        assertEquals(null, await(a));
        assertEquals("SERVER UNREACHABLE OR INVALID PLAYLIST URL", text(a, R.id.tvErrorSubtext));
        a.findViewById(R.id.btnErrorExit).performClick();
        assertTrue(a.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the second launch hits the same dead port yet must show the NO
        // INTERNET title and hide the info cards, so the offline case wins over the connect
        // failure.
        shadowOf(cm).setActiveNetworkInfo(null);
        LiveTvLoadingActivity offline = launch("http://127.0.0.1:" + port, "demo", null);
        assertEquals(null, await(offline));
        assertTrue(text(offline, R.id.tvErrorTitle).startsWith("NO INTERNET"));
        assertEquals(View.GONE, offline.findViewById(R.id.layoutErrorInfoCards).getVisibility());
    }
}
