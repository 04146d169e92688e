/*
 * Opens MovieDetailActivity against the stub server after saving a resume point, using waitFor and
 * intent as shared helpers to poll until the player and metadata catch up. The tests cover the
 * resume position, the built stream URL, the fullscreen toggle, saving a favourite and its toast,
 * the audio and subtitle track dialogs, seek buttons pressed before the duration is known, and
 * picking an online subtitle whose cue shows in the overlay.
 */
package com.syvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import com.syvaro.app.utils.VodResumeManager;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MovieDetailActivityTest {
    @Before
    public void setUp() {
        TestSupport.passSecurityCheck();
        TestSupport.useSubtitleStub();
    }

    /**
     * Up to 100 rounds each sleep 50 ms so background threads progress and advance the main looper
     * clock 50 ms so delayed main-thread tasks run; the final assert fails the test if the
     * condition still does not hold after about 5 seconds.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Extras are read as key, value pairs; an odd count makes extras[k + 1] throw
     * ArrayIndexOutOfBoundsException. Stub URL and demo credentials are always set.
     */
    public static Intent intent(Class<?> cls, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("xtream_url", TestSupport.iptvStubUrl())
                .putExtra("xtream_username", "demo").putExtra("xtream_password", "demo");
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return i;
    }

    @Test
    public void opensPlaysResumesFavouritesAndPicksTracks() throws Exception {
        // Resume point of 60000 ms in a 5400000 ms movie for id 1001.
        VodResumeManager.saveProgress(RuntimeEnvironment.getApplication(), "1001", 60000, 5400000);
        MovieDetailActivity a = Robolectric.buildActivity(MovieDetailActivity.class, intent(MovieDetailActivity.class,
                "movie_id", "1001", "movie_name", "Stub Chase", "container_extension", "mp4")).setup().get();
        PlayerView pv = a.findViewById(R.id.playerView);
        // The stub sends from the asked byte on: the saved 60 s point plays at once.
        waitFor(() -> pv.getPlayer().getCurrentPosition() > 60000);
        TextView plot = a.findViewById(R.id.tvMetaDescription);
        // Plot text arrives after the activity's metadata load, so it is polled rather than read
        // at once.
        waitFor(() -> "A courier outruns a storm.".equals(plot.getText().toString()));
        assertEquals("Action", ((TextView) a.findViewById(R.id.tvStageMovieGenre)).getText().toString());

        // The stream URL is built as base/movie/username/password/movie_id.container_extension
        // from the intent extras.
        assertEquals(TestSupport.iptvStubUrl() + "/movie/demo/demo/1001.mp4",
                pv.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());

        // The first click hides the metadata scroll view and the second restores it.
        a.findViewById(R.id.btnRailFullscreen).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.nsvMetadata).getVisibility());
        a.findViewById(R.id.btnRailFullscreen).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.nsvMetadata).getVisibility());

        a.findViewById(R.id.btnRailFavorite).performClick();
        assertTrue(a.getSharedPreferences("vod_favorites", 0).getBoolean("1001", false));
        // The favourite toast uses a custom view, so its text is read from a view inside it rather
        // than with getTextOfLatestToast.
        TextView status = ShadowToast.getLatestToast().getView().findViewById(R.id.tvVipFavToastStatus);
        assertEquals("ADDED TO FAVORITES", status.getText().toString());

        // Waits for tracks so the audio dialog has rows to list.
        waitFor(() -> !pv.getPlayer().getCurrentTracks().isEmpty());
        pv.findViewById(R.id.btnAudioTrack).performClick();
        Dialog audio = ShadowDialog.getLatestDialog();
        RecyclerView rows = audio.findViewById(R.id.rvAudioTracks);
        // Measure and layout make the RecyclerView create its child views; without them
        // getChildAt(0) returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 500, 500);
        assertTrue(rows.getAdapter().getItemCount() >= 1);
        rows.getChildAt(0).performClick();
        assertTrue(!audio.isShowing());

        pv.findViewById(R.id.btnSubtitle).performClick();
        // This mp4 stream has no subtitle tracks, so the subtitle button answers with this toast.
        waitFor(() -> "No subtitle tracks in this stream".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void seekPressedBeforeTheDurationIsKnownStepsFromTheResumePoint() {
        VodResumeManager.saveProgress(RuntimeEnvironment.getApplication(), "1001", 60000, 5400000);
        MovieDetailActivity a = Robolectric.buildActivity(MovieDetailActivity.class, intent(MovieDetailActivity.class,
                "movie_id", "1001", "movie_name", "Stub Chase", "container_extension", "mp4")).create().get();
        PlayerView pv = a.findViewById(R.id.playerView);
        pv.findViewById(R.id.btn_custom_ffwd).performClick(); // still loading: no duration yet
        // 60000 resume point plus a 10000 ms step gives 70000; rewind steps back to 60000.
        assertEquals(70000, pv.getPlayer().getCurrentPosition());
        pv.findViewById(R.id.btn_custom_rew).performClick();
        assertEquals(60000, pv.getPlayer().getCurrentPosition());
    }

    @Test
    public void picksAnOnlineSubtitleAndShowsTheCueAtThePlayersPosition() throws Exception {
        VodResumeManager.saveProgress(RuntimeEnvironment.getApplication(), "1002", 60000, 6300000);
        MovieDetailActivity a = Robolectric.buildActivity(MovieDetailActivity.class, intent(MovieDetailActivity.class,
                "movie_id", "1002", "movie_name", "Stub Harbour", "container_extension", "mkv")).setup().get();
        PlayerView pv = a.findViewById(R.id.playerView);
        pv.findViewById(R.id.btnSubtitle).performClick();
        // The language list fills asynchronously, so the wait is for the list to be visible with
        // an adapter set.
        waitFor(() -> {
            RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.rvSubtitleLanguages);
            return rows.getVisibility() == View.VISIBLE && rows.getAdapter() != null;
        });
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.rvSubtitleLanguages);
        rows.measure(0, 0);
        rows.layout(0, 0, 500, 500);
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            labels.add(((TextView) rows.getChildAt(i).findViewById(R.id.tvSubtitleTrackTitle)).getText().toString());
        // Row 0 is the OFF entry, followed by the languages offered for this movie.
        assertEquals(java.util.Arrays.asList("OFF", "EN", "FR"), labels);

        // Child 1 is EN; the expected overlay text is the cue at the player's position near the 60
        // s resume point.
        rows.getChildAt(1).performClick();
        TextView overlay = a.findViewById(R.id.tvMovieSubtitleOverlay);
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        assertEquals("Tonight the harbour lights come on again.", overlay.getText().toString());
    }
}
