/*
 * Checks that a subtitle search for an Xtream movie whose info gives only a "tt" custom_sid
 * returns results, with the Xtream player API played by a local HttpServer. The search is
 * asynchronous. The test polls a flag set by either callback and idles Robolectric's main looper
 * between polls so that posted callbacks can run.
 */
package com.syvaro.app.subtitles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import com.syvaro.app.TestSupport;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenSubtitlesManagerTest {
    /** A movie whose Xtream info names only an IMDb id ("tt…" custom_sid) is searched by that id. */
    @Test
    public void xtreamImdbIdIsSearchedAsAnImdbId() throws Exception {
        TestSupport.useSubtitleStub();
        // Port 0 lets the system choose a free loopback port, which is read back below to build
        // the server URL.
        HttpServer xtream = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        xtream.createContext("/player_api.php", ex -> {
            // The reply's info holds only a name and a custom_sid beginning with "tt", with no
            // other identifier.
            byte[] body = "{\"info\":{\"name\":\"Stub Harbour\",\"custom_sid\":\"tt5002000\"}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        xtream.start();
        List<String> langs = new ArrayList<>();
        // A one-element array because the anonymous callback can only capture effectively final
        // locals. Both callbacks set it, so an error also ends the wait.
        boolean[] done = {false};
        try {
            OpenSubtitlesManager.searchSubtitles("", "", "Stub Harbour", "http://127.0.0.1:" + xtream.getAddress().getPort(),
                    "demo", "demo", "1002", new OpenSubtitlesManager.SearchCallback() {
                        @Override public void onResults(List<OpenSubtitlesManager.SubtitleResult> results) {
                            for (OpenSubtitlesManager.SubtitleResult r : results) langs.add(r.languageCode);
                            done[0] = true;
                        }
                        @Override public void onError(String msg) { done[0] = true; }
                    });
            // Up to 100 rounds of 100 ms, about 10 seconds. idle() runs tasks queued on the main
            // looper so that callbacks posted there get delivered.
            for (int i = 0; i < 100 && !done[0]; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Runs in finally so the server stops even if the search throws. stop(0) does not wait
            // for open exchanges.
            xtream.stop(0);
        }
        // An error or a timeout leaves langs empty, so either one fails here with a size of 0.
        assertEquals(2, langs.size());
    }
}
