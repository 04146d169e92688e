/*
 * Tests XmltvManager's channel-name normalisation and its loading of cached XMLTV guides that end
 * mid-document. The singleton is reset by reflection, then each guide is written to the cache
 * directory under a per-playlist name and loaded asynchronously. Results are polled through
 * getProgramsForChannel. Later rounds share the same instance, so they also check that a playlist
 * without a guide does not show the previous playlist's programmes.
 */
package com.syvaro.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmltvManagerTest {
    @Test
    public void prefixIsCutOnlyAsAWholeWord() {
        // The "IND:" prefix, the brackets and "FHD" are dropped. In "India Today" the "Ind" stays,
        // because it is only the start of a word.
        assertEquals("sonywah", XmltvManager.normalizeChannelName("IND: [SONY WAH] FHD"));
        assertEquals("indiatoday", XmltvManager.normalizeChannelName("India Today"));
        assertEquals("bbcone", XmltvManager.normalizeChannelName("UK: BBC One HD"));
    }

    /** A guide cut off inside a skipped programme, then one cut inside a kept one, both load. */
    @Test
    public void cutOffGuideStillLoads() throws Exception {
        // Clearing the private static instance makes getInstance build a new manager instead of
        // reusing one left by another test in the same JVM.
        java.lang.reflect.Field f = XmltvManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        XmltvManager epg = XmltvManager.getInstance(ctx);
        long now = System.currentTimeMillis() / 1000;
        // One channel, a comment padded with 1100 spaces, then a programme that started 60 s ago
        // and ends in 10 minutes.
        String head = "<tv><channel id=\"a\"><display-name>News A</display-name></channel>"
                + "<!--" + new String(new char[1100]).replace('\0', ' ') + "-->"
                + "<programme channel=\"a\" start_timestamp=\"" + (now - 60) + "\" stop_timestamp=\"" + (now + 600) + "\"><title>Now</title></programme>";
        // Tail 0 stops inside the title of a programme that ended at timestamp 2, so 1 programme
        // is expected. Tail 1 stops after a programme starting now, so 2 are expected.
        String[] tails = {"<programme channel=\"a\" start_timestamp=\"1\" stop_timestamp=\"2\"><title>Old",
                "<programme channel=\"a\" start_timestamp=\"" + now + "\" stop_timestamp=\"" + (now + 60) + "\"><title>Cut</title>"};
        com.syvaro.app.LiveTVChannel ch = new com.syvaro.app.LiveTVChannel("News A", "HD", 0);
        for (int i = 0; i < tails.length; i++) {
            // Round i writes xmltv_cache_p<i>.xml and loads playlist id "p<i>". Port 9 on loopback
            // serves nothing, so only the cached file can supply programmes.
            try (FileWriter w = new FileWriter(new File(ctx.getCacheDir(), "xmltv_cache_p" + i + ".xml"))) {
                w.write(head + tails[i]);
            }
            epg.loadEpgAsync("http://127.0.0.1:9", "u", "p", "p" + i, null);
            List<XmltvManager.EpgProgram> progs = null;
            // Polls for up to 5 seconds until the count reaches i + 1.
            for (int t = 0; t < 50 && (progs == null || progs.size() != i + 1); t++) {
                Thread.sleep(100);
                progs = epg.getProgramsForChannel(ch);
            }
            assertEquals("load " + i, i + 1, progs == null ? 0 : progs.size());
        }

        // Another playlist whose guide can't be had shows none, not the last one, and loads once it can.
        epg.loadEpgAsync("http://127.0.0.1:9", "u", "p", "p2", null);
        java.lang.reflect.Field loading = XmltvManager.class.getDeclaredField("isLoading");
        loading.setAccessible(true);
        // Waits on the private isLoading flag, because a null result cannot otherwise be told
        // apart from a load still in progress.
        for (int t = 0; t < 50 && loading.getBoolean(epg); t++) Thread.sleep(100);
        // The "p1" programmes loaded above must not show through for "p2".
        assertNull(epg.getProgramsForChannel(ch));
        try (FileWriter w = new FileWriter(new File(ctx.getCacheDir(), "xmltv_cache_p2.xml"))) {
            // This time the document is closed and holds only the current programme.
            w.write(head + "</tv>");
        }
        epg.loadEpgAsync("http://127.0.0.1:9", "u", "p", "p2", null);
        for (int t = 0; t < 50 && epg.getProgramsForChannel(ch) == null; t++) Thread.sleep(100);
        assertEquals(1, epg.getProgramsForChannel(ch).size());
    }
}
