package com.syvaro.app.utils;

import static org.junit.Assert.assertEquals;

import com.syvaro.app.LiveTVChannel;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class M3UParserTest {
    @Test
    public void groupsChannelsByGroupTitle() {
        String m3u = "\uFEFF#EXTM3U\n"
                + "#EXTINF:-1 tvg-logo=\"http://x/a.png\" group-title=\"News\",News One\nhttp://host/live/1.ts\n"
                + "#EXTINF:-1 group-title=\"Sport\",Sport One\nhttp://host/live/2.ts\n"
                + "#EXTINF:-1 group-title=\"News\",News Two\nhttp://host/live/3.ts\n";
        M3UParser.M3UParseResult result = M3UParser.parseM3U(m3u);
        assertEquals(2, result.categories.size());
        int total = 0;
        for (List<LiveTVChannel> list : result.channelsByCategory.values()) total += list.size();
        assertEquals(3, total);
    }
}
