package com.syvaro.app;

import static com.syvaro.app.MovieDetailActivityTest.intent;
import static com.syvaro.app.MovieDetailActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import com.syvaro.app.utils.VodResumeManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SeriesDetailActivityTest {
    @Before
    public void setUp() {
        TestSupport.passSecurityCheck();
    }

    @Test
    public void picksSeasonTwoAndResumesAnEpisode() throws Exception {
        VodResumeManager.saveProgress(RuntimeEnvironment.getApplication(), "20021", 45000, 2820000);
        SeriesDetailActivity a = Robolectric.buildActivity(SeriesDetailActivity.class, intent(SeriesDetailActivity.class,
                "series_id", "2001", "series_name", "Stub Precinct")).setup().get();
        LinearLayout seasons = a.findViewById(R.id.llSeasonPillsContainer);
        waitFor(() -> seasons.getChildCount() == 2);
        assertEquals("Night shift at a small precinct.", ((TextView) a.findViewById(R.id.tvEpDetailPlot)).getText().toString());

        seasons.getChildAt(1).performClick();
        assertEquals("Season 2 • 2 episodes", ((TextView) a.findViewById(R.id.tvEpisodesHeader)).getText().toString());
        RecyclerView episodes = a.findViewById(R.id.gvEpisodes);
        episodes.measure(0, 0);
        episodes.layout(0, 0, 800, 600);
        View row = episodes.getChildAt(0);
        assertEquals("Return", ((TextView) row.findViewById(R.id.tvEpisodeTitle)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.pbEpisodeProgress).getVisibility());

        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog resume = ShadowDialog.getLatestDialog();
        TextView go = resume.findViewById(R.id.btnResumeContinue);
        assertEquals("Return", ((TextView) resume.findViewById(R.id.tvResumeTitle)).getText().toString());
        go.performClick();
        PlayerView pv = a.findViewById(R.id.playerView);
        assertEquals(TestSupport.iptvStubUrl() + "/series/demo/demo/20021.mp4",
                pv.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.moviePlayerPanel).getVisibility());
    }

    /** The stub's media lasts 1 s, under the 5 s a save needs: a longer file is served here. */
    @Test
    public void playedEpisodeIsSavedUnderTheSeriesId() throws Exception {
        byte[] pcm = new byte[160000];
        java.io.ByteArrayOutputStream wav = new java.io.ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(pcm),
                new AudioFormat(8000, 8, 1, false, false), pcm.length), AudioFileFormat.Type.WAVE, wav);
        String info = "{\"info\":{\"name\":\"Long\"},\"episodes\":{\"1\":[{\"id\":\"91\",\"title\":\"One\",\"container_extension\":\"wav\"}]}}";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            boolean media = ex.getRequestURI().getPath().startsWith("/series/");
            byte[] body = media ? wav.toByteArray() : info.getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            // Media: 8 s of the 20 s are sent, then the stream stalls, so playback stops inside.
            ex.getResponseBody().write(body, 0, media ? 44 + 8000 * 8 : body.length);
            ex.getResponseBody().flush();
            if (media) try { Thread.sleep(4000); } catch (InterruptedException ignored) {}
            ex.close();
        });
        server.start();
        try {
            ActivityController<SeriesDetailActivity> c = Robolectric.buildActivity(SeriesDetailActivity.class,
                    intent(SeriesDetailActivity.class, "series_id", "9", "xtream_url", "http://127.0.0.1:" + server.getAddress().getPort())).setup();
            RecyclerView episodes = c.get().findViewById(R.id.gvEpisodes);
            waitFor(() -> episodes.getAdapter().getItemCount() == 1);
            episodes.measure(0, 0);
            episodes.layout(0, 0, 800, 600);
            episodes.getChildAt(0).performClick();
            PlayerView pv = c.get().findViewById(R.id.playerView);
            waitFor(() -> pv.getPlayer().getCurrentPosition() > 5000);
            c.pause();
            assertTrue(pv.getPlayer().getCurrentPosition() + " " + pv.getPlayer().getPlaybackState(), VodResumeManager.getProgress(c.get(), "9").percent > 0);
        } finally {
            server.stop(0);
        }
    }
}
