/*
 * Drives PlaylistDataLoader.load through a future-returning helper to cover an M3U playlist that
 * starts with a byte order mark, a refused Xtream login followed by a correct one, and Base64
 * detection in decodeEPGString. The load tests block on the future with a 10-second timeout. A
 * failure reported by the loader reaches the test as the cause of an ExecutionException.
 */
package com.syvaro.app.utils;

import static org.junit.Assert.*;

import android.content.Context;
import com.syvaro.app.LiveTVCategory;
import com.syvaro.app.LiveTVChannel;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistDataLoaderTest {
    @Test
    public void byteOrderMarkIsNoChannel() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:9/bom.m3u";
        // The path joins PlaylistCache's prefix for this URL with the cache file pattern. The test
        // relies on the loader reading this file, since nothing listens on port 9.
        File f = new File(ctx.getFilesDir(), "cache_m3u_" + PlaylistCache.getPlaylistPrefix(url, null, null) + ".m3u");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // U+FEFF comes before "#EXTM3U" with one EXTINF entry after it. Exactly one channel
            // named "News One" is expected, so the marked header line must not turn into a
            // channel.
            out.write("\uFEFF#EXTM3U\n#EXTINF:-1 group-title=\"News\",News One\nhttp://h/1.ts\n".getBytes("UTF-8"));
        }
        List<LiveTVChannel> all = load(ctx, null, null, url).get(10, TimeUnit.SECONDS);
        assertEquals(1, all.size());
        assertEquals("News One", all.get(0).name);
    }

    @Test
    public void refusedLoginIsNotServedFromTheCache() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String url = com.syvaro.app.TestSupport.iptvStubUrl();
        try {
            // The error callback wraps the loader's message in an AssertionError, and get()
            // rethrows it as the cause of an ExecutionException.
            load(ctx, url, "wrong", null).get(10, TimeUnit.SECONDS);
            fail("a wrong password is refused");
        } catch (ExecutionException e) {
            assertTrue(e.getCause().getMessage().startsWith("AUTH_FAILED"));
        }
        // The same server with the right password afterwards still yields channels.
        assertFalse(load(ctx, url, "demo", null).get(10, TimeUnit.SECONDS).isEmpty());
    }

    /** Base64 names are decoded; plain names that only fit the pattern stay as they are. */
    @Test
    public void plainNamesAreNotTakenForBase64() {
        // The first input is decoded. "Football" (8 characters) and "Movies24Kids" (12) use only
        // Base64 letters and digits in lengths divisible by four, yet must come back unchanged.
        assertEquals("Sports", PlaylistDataLoader.decodeEPGString("U3BvcnRz"));
        assertEquals("Football", PlaylistDataLoader.decodeEPGString("Football"));
        assertEquals("Movies24Kids", PlaylistDataLoader.decodeEPGString("Movies24Kids"));
    }

    /**
     * Adapts the callback to a future: onSuccess completes it with the flat channel list, onError
     * fails it, and progress is ignored.
     */
    private static CompletableFuture<List<LiveTVChannel>> load(Context ctx, String server, String pass, String m3u) {
        CompletableFuture<List<LiveTVChannel>> got = new CompletableFuture<>();
        // The username "demo" is passed only when a server is given, so an M3U-only call sends
        // null server, user and password.
        PlaylistDataLoader.load(ctx, "p", server, server == null ? null : "demo", pass, m3u, null, false, new PlaylistDataLoader.Callback() {
            @Override public void onProgress(String t, String m, int p, boolean i) {}
            @Override public void onSuccess(List<LiveTVCategory> c, List<LiveTVChannel> all, Map<String, List<LiveTVChannel>> by) { got.complete(all); }
            @Override public void onError(String e) { got.completeExceptionally(new AssertionError(e)); }
        });
        return got;
    }
}
