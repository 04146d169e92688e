/*
 * Drives the series detail screen against the IPTV stub, using the intent and waitFor helpers from
 * MovieDetailActivityTest. One test saves progress for an episode, switches to season 2 and
 * resumes that episode through the resume dialog. The other plays an episode and checks that
 * pausing the activity records progress under the series id. The episode RecyclerView is measured
 * and laid out by hand so that its rows exist as children.
 */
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
        // Stores 45000 ms watched out of 2820000 ms for id 20021, the same id the resumed file's
        // URL carries below, so its row shows a progress bar and a click asks to resume.
        VodResumeManager.saveProgress(RuntimeEnvironment.getApplication(), "20021", 45000, 2820000);
        SeriesDetailActivity a = Robolectric.buildActivity(SeriesDetailActivity.class, intent(SeriesDetailActivity.class,
                "series_id", "2001", "series_name", "Stub Precinct")).setup().get();
        LinearLayout seasons = a.findViewById(R.id.llSeasonPillsContainer);
        // Seasons arrive asynchronously, and two pills means both have loaded.
        waitFor(() -> seasons.getChildCount() == 2);
        assertEquals("Night shift at a small precinct.", ((TextView) a.findViewById(R.id.tvEpDetailPlot)).getText().toString());

        // The second pill is season 2.
        seasons.getChildAt(1).performClick();
        assertEquals("Season 2 • 2 episodes", ((TextView) a.findViewById(R.id.tvEpisodesHeader)).getText().toString());
        RecyclerView episodes = a.findViewById(R.id.gvEpisodes);
        // Without a measure and layout pass the RecyclerView has no child views, so getChildAt(0)
        // would find no row.
        episodes.measure(0, 0);
        episodes.layout(0, 0, 800, 600);
        View row = episodes.getChildAt(0);
        assertEquals("Return", ((TextView) row.findViewById(R.id.tvEpisodeTitle)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.pbEpisodeProgress).getVisibility());

        // The saved progress makes a click open the resume dialog rather than play straight away.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog resume = ShadowDialog.getLatestDialog();
        TextView go = resume.findViewById(R.id.btnResumeContinue);
        assertEquals("Return", ((TextView) resume.findViewById(R.id.tvResumeTitle)).getText().toString());
        go.performClick();
        PlayerView pv = a.findViewById(R.id.playerView);
        // Continuing plays the episode's file from the stub with the demo credentials, and the
        // player panel is shown.
        assertEquals(TestSupport.iptvStubUrl() + "/series/demo/demo/20021.mp4",
                pv.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.moviePlayerPanel).getVisibility());
    }

    @Test
    public void playedEpisodeIsSavedUnderTheSeriesId() throws Exception {
        ActivityController<SeriesDetailActivity> c = Robolectric.buildActivity(SeriesDetailActivity.class,
                intent(SeriesDetailActivity.class, "series_id", "2001")).setup();
        RecyclerView episodes = c.get().findViewById(R.id.gvEpisodes);
        waitFor(() -> episodes.getAdapter().getItemCount() == 2);
        episodes.measure(0, 0);
        episodes.layout(0, 0, 800, 600);
        episodes.getChildAt(0).performClick();
        PlayerView pv = c.get().findViewById(R.id.playerView);
        // Waits until more than five seconds have played, so that there is progress to save.
        waitFor(() -> pv.getPlayer().getCurrentPosition() > 5000);
        // Pausing the activity is when progress is written, and it is read back under 2001, the
        // series id, not the episode's id.
        c.pause();
        assertTrue(VodResumeManager.getProgress(c.get(), "2001").percent > 0);
    }
}
