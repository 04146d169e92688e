/*
 * Robolectric tests of PlayerActivity as the dashboard. They cover how SplashActivity opens it,
 * how its cards route to the loading screen or to cached sections, the playlist-change round trip,
 * refresh, settings, language and exit, and the gates for an expired app or an expired playlist.
 * tearDown resets the default locale and PlaylistCache's memory cache, so a cached section or a
 * language switch in one test cannot reach the next. Time moves only through the main looper,
 * except where a test waits on a real network reply.
 */
package com.syvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.syvaro.app.utils.PlaylistCache;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Loopback port 9; the promo test expects its request here to fail and end in an Error: toast.
     */
    private static final String SERVER = "http://127.0.0.1:9";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void setUp() { TestSupport.passSecurityCheck(); }
    /**
     * Resets the locale first, because refreshSettingsLanguageAndExit switches the app language.
     */
    @After public void tearDown() { Locale.setDefault(Locale.US); PlaylistCache.clearMemoryCache(); }

    /**
     * Runs the main-looper tasks that fall due within ms of simulated time; no real time passes.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    /**
     * setup runs create, start and resume, so the dashboard is fully shown when the test reads it.
     */
    private static PlayerActivity open(Intent i) { return Robolectric.buildActivity(PlayerActivity.class, i).setup().get(); }
    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    private static void click(Dialog d, int id) { d.findViewById(id).performClick(); }
    private static Intent xtream() {
        return new Intent().putExtra("playlist_name", "Demo").putExtra("xtream_url", SERVER)
                .putExtra("xtream_username", "demo").putExtra("xtream_password", "demo").putExtra("playlist_type", "xtream");
    }
    /**
     * Returns the next activity the click started, or null when the dashboard blocked the card and
     * showed a dialog instead.
     */
    private static Intent clickCard(Activity a, int id) {
        idle(1000); // card clicks within a second of the last one are dropped
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * On a first run with an empty cache the splash passes no extras. Once a playlist is saved and
     * marked as last connected, its extras reach the dashboard, and the expiry 2099-01-31 is shown
     * as 31/01/2099.
     */
    @Test public void splashOpensDashboardWithActivePlaylistOrNone() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getExtras());
        assertTrue(splash.isFinishing());

        PlaylistCache.SavedPlaylist pl = new PlaylistCache.SavedPlaylist();
        pl.id = "p1"; pl.name = "Demo"; pl.url = SERVER; pl.username = "demo"; pl.password = "pw"; pl.type = "xtream"; pl.expiry = "2099-01-31";
        // setLastConnectedId marks p1 as the playlist the next splash picks up.
        PlaylistCache.savePlaylist(ctx, pl);
        PlaylistCache.setLastConnectedId(ctx, "p1");
        next = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        assertEquals("p1", next.getStringExtra("playlist_id"));
        assertEquals("pw", next.getStringExtra("xtream_password"));
        PlayerActivity dash = open(next);
        assertEquals("Playlist: Demo", text(dash, R.id.playlistNameText));
        assertEquals("App Exp: 31/01/2099", text(dash, R.id.appExpiryText));
    }

    /**
     * With no playlist extras, a card opens the playlist manager and a toast explains why.
     */
    @Test public void cardsWithoutPlaylistAskForOne() {
        PlayerActivity a = open(new Intent());
        Intent next = clickCard(a, R.id.liveTvCard);
        assertEquals(PlaylistManagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("No playlist connected. Please select or add a playlist.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * With no cached section, movies goes through LiveTvLoadingActivity with category_filter
     * movies. Once putMemoryCache fills the live section, the live, favorites and catch-up cards
     * open LiveTVActivity directly, each with its own extra.
     */
    @Test public void cardsOpenTheirSectionLoadingOrCached() {
        PlayerActivity a = open(xtream());
        Intent next = clickCard(a, R.id.moviesCard);
        assertEquals(LiveTvLoadingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("movies", next.getStringExtra("category_filter"));
        a.findViewById(R.id.seriesCard).performClick(); // within the second: dropped
        assertNull(shadowOf(a).getNextStartedActivity());

        LiveTVChannel ch = new LiveTVChannel("One", "HD", 0);
        // The key is getPlaylistPrefix for this server and user plus _live, so the dashboard finds
        // this playlist's live section already cached.
        PlaylistCache.putMemoryCache(PlaylistCache.getPlaylistPrefix(null, SERVER, "demo") + "_live",
                Collections.singletonList(new LiveTVCategory("All", 1, true)), Collections.singletonList(ch),
                Collections.singletonMap("", Collections.singletonList(ch)));
        next = clickCard(a, R.id.liveTvCard);
        assertEquals(LiveTVActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getStringExtra("category_filter"));
        assertTrue(clickCard(a, R.id.btnFavoritesDashboard).getBooleanExtra("open_favorites", false));
        next = clickCard(a, R.id.btnCatchUpDashboard);
        assertEquals(LiveTVActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_catchup_mode", false));
    }

    /**
     * An M3U url in get.php form with username and password comes back as Xtream: the live card
     * must carry the server base, user u and type xtream.
     */
    @Test public void changePlaylistResultReplacesPlaylist() {
        PlayerActivity a = open(new Intent());
        a.findViewById(R.id.changePlaylistBtn).performClick();
        Intent req = shadowOf(a).getNextStartedActivity();
        assertEquals(PlaylistManagerActivity.class.getName(), req.getComponent().getClassName());
        // receiveResult delivers this intent to the dashboard as if PlaylistManagerActivity had
        // returned RESULT_OK.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("playlist_name", "New")
                .putExtra("m3u_url", SERVER + "/get.php?username=u&password=p&type=m3u").putExtra("playlist_type", "m3u"));
        assertEquals("Playlist: New", text(a, R.id.playlistNameText));
        assertEquals("Connected: New", ShadowToast.getTextOfLatestToast());
        Intent next = clickCard(a, R.id.liveTvCard);
        assertEquals(SERVER, next.getStringExtra("xtream_url"));
        assertEquals("u", next.getStringExtra("xtream_username"));
        assertEquals("xtream", next.getStringExtra("playlist_type"));
    }

    /**
     * Refresh shows a sync HUD that reads done after 1 s and is gone by 1.8 s. Settings passes the
     * expiry extra on, and back asks before exiting. Picking German stores de under My_Lang and
     * shows a custom toast naming the language.
     */
    @Test public void refreshSettingsLanguageAndExit() {
        PlayerActivity a = open(new Intent().putExtra("expiry", "2099-01-31"));
        a.findViewById(R.id.refreshBtn).performClick();
        Dialog hud = ShadowDialog.getLatestDialog();
        idle(1000);
        assertEquals("Playlist Refreshed!", ((TextView) hud.findViewById(R.id.syncHudTitle)).getText().toString());
        idle(800);
        assertTrue(!hud.isShowing());

        a.findViewById(R.id.settingsBtn).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2099-01-31", next.getStringExtra("expiry"));

        // Back does not finish at once; it opens a dialog, and only its btnExit finishes the
        // activity.
        a.onBackPressed();
        click(ShadowDialog.getLatestDialog(), R.id.btnExit);
        assertTrue(a.isFinishing());

        // A new dashboard is opened because the first one is already finishing.
        a = open(new Intent());
        a.findViewById(R.id.languageBtn).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.langDe);
        assertEquals("de", ctx.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("My_Lang", null));
        assertEquals("GERMAN", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvLanguageName)).getText().toString());
        idle(800); // recreate with the new locale
    }

    /**
     * A past admin_app_expiry shows Expired and the premium button. The expired dialog appears
     * after 400 ms of looper time, and cards show it again instead of opening. An empty promo code
     * is refused on the device, while a filled one reaches the server and its failure is shown as
     * an Error: toast.
     */
    @Test public void expiredAppShowsPremiumDialogAndPromoErrorReachesToast() {
        // commit writes synchronously, so the value is stored before the activity is built.
        ctx.getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit().putString("admin_app_expiry", "01/01/2020").commit();
        PlayerActivity a = open(xtream());
        assertEquals("App Exp: Expired", text(a, R.id.appExpiryText));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnPremiumTop).getVisibility());
        // The expired dialog is not shown during setup; it appears only after the looper has run
        // for 400 ms.
        idle(400);
        Dialog expired = ShadowDialog.getLatestDialog();
        assertNotNull(expired.findViewById(R.id.btnBuyPremium));
        click(expired, R.id.btnCancel);

        assertNull(clickCard(a, R.id.liveTvCard)); // gated: the dialog again, nothing opens
        click(ShadowDialog.getLatestDialog(), R.id.btnRedeemPromo);
        Dialog promo = ShadowDialog.getLatestDialog();
        click(promo, R.id.btnSubmitPromo);
        assertEquals("Please enter a valid promo code", ShadowToast.getTextOfLatestToast());
        ((EditText) promo.findViewById(R.id.etPromoCode)).setText("CODE1");
        click(promo, R.id.btnSubmitPromo);
        // Runs the tasks already due, so the failed request's result reaches the toast.
        idle(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));

        a.findViewById(R.id.btnPremiumTop).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The account check runs against the server in the background, so the test polls real time for
     * the RENEW warning. A movies click is then blocked and opens the change dialog, which passes
     * current_url on. Switching to a plain M3U clears the warning and lifts the gate.
     */
    @Test public void expiredPlaylistGatesCardsAndOffersChange() throws Exception {
        String stub = TestSupport.iptvStubUrl(); // its user "old" expired
        PlayerActivity a = open(xtream().putExtra("xtream_url", stub).putExtra("xtream_username", "old").putExtra("xtream_password", "old"));
        // Up to 100 rounds of 50 ms of real sleep, about 5 s; each sleep lets the request progress
        // and idle(0) delivers what it posted.
        for (int i = 0; i < 100 && !text(a, R.id.expiryText).contains("RENEW"); i++) { Thread.sleep(50); idle(0); }
        assertEquals("⚠️ RENEW PLAYLIST", text(a, R.id.expiryText));
        assertNull(clickCard(a, R.id.moviesCard));
        click(ShadowDialog.getLatestDialog(), R.id.btnChangePlaylistExpired);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PlaylistManagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(stub, next.getStringExtra("current_url"));

        shadowOf(a).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("playlist_name", "Plain")
                .putExtra("m3u_url", stub + "/plain.m3u").putExtra("playlist_type", "m3u"));
        assertEquals("", text(a, R.id.expiryText)); // a plain M3U has no account expiry
        assertEquals(LiveTvLoadingActivity.class.getName(), clickCard(a, R.id.moviesCard).getComponent().getClassName());
    }
}
