/*
 * Robolectric tests of LiveTVActivity on a 1280x720 landscape screen. They cover lists, playback
 * and zapping, favourites, PIN locks, the category dialog, the phone remote on port 8080, EPG
 * reminders, catch-up, resize modes, returns from other screens and error reports. Some tests fill
 * PlaylistCache through cache() so no loading happens. Others use the server at
 * TestSupport.iptvStubUrl() and wait through await(), which sleeps real time and advances the
 * looper. controller holds the current activity so tearDown can destroy it.
 */
package com.syvaro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.syvaro.app.utils.PlaylistCache;
import com.syvaro.app.utils.VodResumeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class LiveTVActivityTest {
    /**
     * Loopback port 9; tests launched with this url get their lists from cache() rather than from
     * any reply.
     */
    static final String URL = "http://127.0.0.1:9";
    /**
     * Set by each launch, cleared by tearDown; while it is null there is nothing to destroy.
     */
    private ActivityController<LiveTVActivity> controller;

    @Before
    public void setUp() {
        TestSupport.passSecurityCheck();
        PlaylistCache.clearMemoryCache();
    }

    @After
    public void tearDown() {
        if (controller == null) return;
        // Two seconds of looper time let delayed tasks run before the activity is paused, stopped
        // and destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        controller.pause().stop().destroy();
        // Cleared so that a test calling tearDown between launches does not destroy the same
        // activity twice when JUnit calls it again.
        controller = null;
    }

    /** Fills the cache the way PlaylistDataLoader does for one section. */
    static void cache(String section, String tag, String... catIdNameChannels) {
        // Builds the three shapes putMemoryCache takes: the category list, every channel in order,
        // and the channels of each category keyed by category id.
        List<LiveTVCategory> cats = new ArrayList<>();
        List<LiveTVChannel> all = new ArrayList<>();
        Map<String, List<LiveTVChannel>> byCat = new HashMap<>();
        // Each spec is id:name:streamIds. For example, 1:News:101,102 makes category 1 named News
        // with Channel 101 and Channel 102, whose streamIds are 101 and 102.
        for (String spec : catIdNameChannels) {
            String[] p = spec.split(":");
            // The count passed here is 0; total is set further down to the channel count, which is
            // 2 in the example.
            LiveTVCategory cat = new LiveTVCategory(p[1], 0, false);
            cat.categoryId = p[0];
            cats.add(cat);
            List<LiveTVChannel> list = new ArrayList<>();
            for (String id : p[2].split(",")) {
                LiveTVChannel ch = new LiveTVChannel("Channel " + id, tag, 0);
                ch.streamId = id;
                ch.categoryId = p[0];
                // The VOD tag gives mkv and any other tag gives ts; the movie test expects mkv
                // back as container_extension.
                ch.containerExtension = "VOD".equals(tag) ? "mkv" : "ts";
                list.add(ch);
            }
            all.addAll(list);
            byCat.put(p[0], list);
            cat.total = list.size();
        }
        // The key is getPlaylistPrefix(null, URL, demo) plus _ and the section, the same server
        // and user that launch() passes.
        PlaylistCache.putMemoryCache(PlaylistCache.getPlaylistPrefix(null, URL, "demo") + "_" + section, cats, all, byCat);
    }

    /**
     * extras are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException when the
     * last name has no value.
     */
    LiveTVActivity launch(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveTVActivity.class)
                .putExtra("playlist_id", "p1").putExtra("xtream_url", URL)
                .putExtra("xtream_username", "demo").putExtra("xtream_password", "demo");
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        controller = Robolectric.buildActivity(LiveTVActivity.class, intent).setup();
        // Runs everything setup posted, so the lists are bound before the test reads them.
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The RecyclerView is measured and laid out at 600x2000 px so its rows are bound before they
     * are read. The item animator is removed first so rows leaving the list do not stay behind as
     * children. Only rows that were laid out are returned.
     */
    static List<String> texts(LiveTVActivity a, int listId, int textId) {
        RecyclerView rv = a.findViewById(listId);
        rv.setItemAnimator(null);
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 2000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(((TextView) rv.getChildAt(i).findViewById(textId)).getText().toString());
        return out;
    }

    /**
     * Lays the list out first so getChildAt(index) returns a bound row; the text id is picked from
     * the list id.
     */
    static View row(LiveTVActivity a, int listId, int index) {
        texts(a, listId, listId == R.id.categoriesRecyclerView ? R.id.categoryNameText : R.id.channelNameText);
        return ((RecyclerView) a.findViewById(listId)).getChildAt(index);
    }

    @Test
    public void categoriesListAndChosenCategoryShowsItsChannels() {
        // Favorites is listed first and the first real category is preselected, so News's channels
        // show before any click; row 2 is Sports.
        cache("live", "HD", "1:News:101,102", "2:Sports:201");
        LiveTVActivity a = launch();
        assertEquals(Arrays.asList("Favorites", "News", "Sports"), texts(a, R.id.categoriesRecyclerView, R.id.categoryNameText));
        assertEquals(Arrays.asList("Channel 101", "Channel 102"), texts(a, R.id.channelsRecyclerView, R.id.channelNameText));
        row(a, R.id.categoriesRecyclerView, 2).performClick();
        assertEquals(Arrays.asList("Channel 201"), texts(a, R.id.channelsRecyclerView, R.id.channelNameText));
        assertTrue(row(a, R.id.categoriesRecyclerView, 2).isActivated());
    }

    @Test
    public void playingAChannelLoadsItsXtreamUrlAndZapsFromTheSwipeList() throws Exception {
        // Row 1 is Stub News Two, stream 102, so the Xtream live url is
        // base/live/user/pass/102.ts. Once that channel plays, its row shows the playing icon and
        // 102 is stored as the last played stream.
        LiveTVActivity a = launchStub(false);
        await(() -> texts(a, R.id.channelsRecyclerView, R.id.channelNameText).size() > 0);
        assertEquals(Arrays.asList("Stub News One", "Stub News Two"), texts(a, R.id.channelsRecyclerView, R.id.channelNameText));
        row(a, R.id.channelsRecyclerView, 1).performClick();
        androidx.media3.common.Player player = ((PlayerView) ((android.view.ViewGroup) a.findViewById(R.id.playerContainer)).getChildAt(0)).getPlayer();
        assertEquals(TestSupport.iptvStubUrl() + "/live/demo/demo/102.ts", player.getCurrentMediaItem().localConfiguration.uri.toString());
        await(() -> player.getPlaybackState() == androidx.media3.common.Player.STATE_READY);
        assertEquals(View.VISIBLE, row(a, R.id.channelsRecyclerView, 1).findViewById(R.id.channelPlayingIcon).getVisibility());
        assertEquals("102", PlaylistCache.getLastPlayedStreamId(a));
        // userLeaving stands for the Home press, and a playing channel then goes into
        // picture-in-picture.
        controller.userLeaving();
        assertTrue(a.isInPictureInPictureMode());

        // Clicking the row that is already playing goes full screen, which hides channelsLayout.
        row(a, R.id.channelsRecyclerView, 1).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.channelsLayout).getVisibility());
        // Tapping the player in full screen shows the swipe list; its row 0 switches playback to
        // 101.
        a.findViewById(R.id.playerContainer).performClick();
        assertEquals(Arrays.asList("Stub News One", "Stub News Two"), texts(a, R.id.swipeChannelsViewPager, R.id.swipeChannelName));
        ((RecyclerView) a.findViewById(R.id.swipeChannelsViewPager)).getChildAt(0).findViewById(R.id.swipeChannelContainer).performClick();
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/101.ts"));
        assertEquals("101", PlaylistCache.getLastPlayedStreamId(a));
    }

    @Test
    public void longPressFavouritesAChannelAndFavoritesListsIt() {
        // A long press stores the stream id as true in the favorites preferences, and the side
        // favourite button then lists only starred channels.
        cache("live", "HD", "1:News:101,102");
        LiveTVActivity a = launch();
        row(a, R.id.channelsRecyclerView, 1).performLongClick();
        assertTrue(a.getSharedPreferences("favorites", 0).getBoolean("102", false));
        a.findViewById(R.id.btnSideFavorite).performClick();
        assertEquals(Arrays.asList("Channel 102"), texts(a, R.id.channelsRecyclerView, R.id.channelNameText));
        assertEquals(View.VISIBLE, row(a, R.id.channelsRecyclerView, 0).findViewById(R.id.channelFavIcon).getVisibility());
    }

    static void type(android.app.Dialog d, int id, String text) {
        ((android.widget.EditText) d.findViewById(id)).setText(text);
    }

    @Test
    public void lockedCategoryAsksForThePinAndRefusesAWrongOne() {
        // Locks are stored as section:categoryId, here live:2 for Adult. A wrong PIN shows
        // pinError and leaves News's channels in place; the right PIN opens the locked category.
        cache("live", "HD", "1:News:101", "2:Adult:201");
        RuntimeEnvironment.getApplication().getSharedPreferences("ParentalControl", 0).edit().putString("parental_pin", "1234")
                .putStringSet("locked_categories", new java.util.HashSet<>(Arrays.asList("live:2"))).commit();
        LiveTVActivity a = launch();
        assertEquals(View.VISIBLE, row(a, R.id.categoriesRecyclerView, 2).findViewById(R.id.categoryLockIcon).getVisibility());
        row(a, R.id.categoriesRecyclerView, 2).performClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        type(d, R.id.etParentalPin, "0000");
        d.findViewById(R.id.btnPinVerify).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.pinError).getVisibility());
        assertEquals(Arrays.asList("Channel 101"), texts(a, R.id.channelsRecyclerView, R.id.channelNameText));
        type(d, R.id.etParentalPin, "1234");
        d.findViewById(R.id.btnPinVerify).performClick();
        assertEquals(Arrays.asList("Channel 201"), texts(a, R.id.channelsRecyclerView, R.id.channelNameText));
    }

    @Test
    public void categoryDialogLocksAfterSettingAPinAndMovesTheCategory() {
        // A long press on Sports opens its action dialog. Move up takes it from list index 2 to 1,
        // and the badge reads #2. Toggling the lock when no PIN is set first asks for a new PIN;
        // saving 4321 locks the category as live:2. A second long press opens the phone-remote QR
        // dialog.
        cache("live", "HD", "1:News:101", "2:Sports:201");
        LiveTVActivity a = launch();
        row(a, R.id.categoriesRecyclerView, 2).performLongClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnActionMoveUp).performClick();
        assertEquals("#2", ((TextView) d.findViewById(R.id.tvActionPositionBadge)).getText().toString());
        assertEquals(Arrays.asList("Favorites", "Sports", "News"), texts(a, R.id.categoriesRecyclerView, R.id.categoryNameText));
        d.findViewById(R.id.btnActionToggleSpecial).performClick();
        android.app.Dialog setup = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        type(setup, R.id.etNewPin, "4321");
        type(setup, R.id.etConfirmPin, "4321");
        setup.findViewById(R.id.btnSavePin).performClick();
        assertEquals(View.VISIBLE, row(a, R.id.categoriesRecyclerView, 1).findViewById(R.id.categoryLockIcon).getVisibility());
        assertTrue(a.getSharedPreferences("ParentalControl", 0).getStringSet("locked_categories", null).contains("live:2"));

        row(a, R.id.categoriesRecyclerView, 1).performLongClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnActionOpenMobileQr).performClick();
        android.app.Dialog qr = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The QR dialog gives the device's dotted address on port 8080, the same port get() calls.
        assertTrue(((TextView) qr.findViewById(R.id.tvQrWebUrl)).getText().toString().matches("http://[0-9.]+:8080"));
        assertNotNull(((android.widget.ImageView) qr.findViewById(R.id.ivQrCodeImage)).getDrawable());
    }

    @Test
    public void moviesSeriesAndMultiViewGetTheExtrasTheyRead() {
        // Three launches run with tearDown between them, so only one activity is alive at a time.
        // A movie with saved progress offers resume and then opens MovieDetailActivity with the
        // extras it reads. A series opens SeriesDetailActivity. A live channel sent to multi-view
        // passes its url and user.
        cache("movies", "VOD", "5:Action:501");
        LiveTVActivity a = launch("category_filter", "movies", "app_expiry", "2099-01-01");
        // 60 s of 600 s watched, so the click below offers a resume dialog instead of opening the
        // movie at once.
        com.syvaro.app.utils.VodResumeManager.saveProgress(a, "501", 60000, 600000);
        row(a, R.id.channelsRecyclerView, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).peekNextStartedActivity()); // the saved point is offered first
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnResumeContinue).performClick();
        Intent movie = shadowOf(a).getNextStartedActivity();
        assertEquals(MovieDetailActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals("501", movie.getStringExtra("movie_id"));
        assertEquals("mkv", movie.getStringExtra("container_extension"));
        assertEquals("Action", movie.getStringExtra("category_name"));
        assertEquals("2099-01-01", movie.getStringExtra("app_expiry"));
        tearDown();

        cache("series", "SERIES", "7:Drama:701");
        a = launch("category_filter", "series");
        row(a, R.id.channelsRecyclerView, 0).performClick();
        Intent series = shadowOf(a).getNextStartedActivity();
        assertEquals(SeriesDetailActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("701", series.getStringExtra("series_id"));
        tearDown();

        cache("live", "HD", "1:News:101");
        a = launch();
        // The channel is played first, so its url is the one passed on as current_channel_url.
        row(a, R.id.channelsRecyclerView, 0).performClick();
        a.findViewById(R.id.btnSideMultiView).performClick();
        Intent multi = shadowOf(a).getNextStartedActivity();
        assertEquals(MultiViewActivity.class.getName(), multi.getComponent().getClassName());
        assertEquals(URL + "/live/demo/demo/101.ts", multi.getStringExtra("current_channel_url"));
        assertEquals("demo", multi.getStringExtra("xtream_username"));
    }

    static String get(String path) throws Exception {
        for (int i = 0; ; i++) {
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8080" + path).openConnection();
                try (java.util.Scanner s = new java.util.Scanner(c.getInputStream()).useDelimiter("\\A")) { return s.hasNext() ? s.next() : ""; }
            } catch (java.net.ConnectException e) {
                // A refused connection is retried every 100 ms while the server may still be
                // starting: attempts 0 to 50 sleep and the 52nd refusal is rethrown, about 5 s in
                // all. Any other exception ends the call at once.
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void phoneRemoteListsCategoriesAndMovesOne() throws Exception {
        // /api/data lists the categories as JSON. move_category from=2 to=0 puts Sports above even
        // Favorites, as the expected order shows. The lock toggle for pos 0 (Sports, live:2)
        // leaves the lock in place until the PIN dialog on the activity accepts 1234.
        cache("live", "HD", "1:News:101", "2:Sports:201");
        RuntimeEnvironment.getApplication().getSharedPreferences("ParentalControl", 0).edit().putString("parental_pin", "1234")
                .putStringSet("locked_categories", new java.util.HashSet<>(Arrays.asList("live:2"))).commit();
        LiveTVActivity a = launch();
        assertTrue(get("/api/data").contains("\"name\":\"Sports\""));
        get("/api/move_category?from=2&to=0");
        idle();
        assertEquals(Arrays.asList("Sports", "Favorites", "News"), texts(a, R.id.categoriesRecyclerView, R.id.categoryNameText));
        // The phone unlocks only after the PIN is typed on the TV.
        get("/api/toggle_category_lock?pos=0");
        idle();
        assertTrue(a.getSharedPreferences("ParentalControl", 0).getStringSet("locked_categories", null).contains("live:2"));
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        type(d, R.id.etParentalPin, "1234");
        d.findViewById(R.id.btnPinVerify).performClick();
        assertFalse(a.getSharedPreferences("ParentalControl", 0).getStringSet("locked_categories", null).contains("live:2"));
    }

    /**
     * Unlike launch(), this fills no cache and does not idle: the lists come from the server, so
     * callers wait with await(). catchUp sets is_catchup_mode.
     */
    LiveTVActivity launchStub(boolean catchUp) {
        String stub = TestSupport.iptvStubUrl();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveTVActivity.class).putExtra("playlist_id", "stub")
                .putExtra("xtream_url", stub).putExtra("xtream_username", "demo").putExtra("xtream_password", "demo")
                .putExtra("is_catchup_mode", catchUp);
        controller = Robolectric.buildActivity(LiveTVActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Polls up to 200 times, each time sleeping 50 ms of real time and advancing the looper 50 ms,
     * about 10 s in all. Sleeping lets background threads work, and idling delivers what they
     * post. The final assert fails the test if done never became true.
     */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Each guide row is a ViewGroup whose child 1 is the programme title; child 2 turns visible
     * when a reminder is set on that row.
     */
    static List<String> guide(LiveTVActivity a) {
        android.view.ViewGroup rows = a.findViewById(R.id.upcomingProgramsContainer);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) out.add(((TextView) ((android.view.ViewGroup) rows.getChildAt(i)).getChildAt(1)).getText().toString());
        return out;
    }

    @Test
    public void shortEpgGuideRowSetsAReminderThatPostsTheNotification() throws Exception {
        // A channel XMLTV cannot match, so its guide comes from get_short_epg.
        String stub = TestSupport.iptvStubUrl();
        PlaylistCache.clearMemoryCache();
        List<LiveTVChannel> list = new ArrayList<>();
        LiveTVChannel desk = new LiveTVChannel("Desk", "HD", 0);
        desk.streamId = "101";
        desk.categoryId = "1";
        list.add(desk);
        LiveTVCategory cat = new LiveTVCategory("News", 1, false);
        cat.categoryId = "1";
        Map<String, List<LiveTVChannel>> byCat = new HashMap<>();
        byCat.put("1", list);
        // Only this channel is cached under the server's prefix, so the activity shows it instead
        // of loading the server's own list.
        PlaylistCache.putMemoryCache(PlaylistCache.getPlaylistPrefix(null, stub, "demo") + "_live", Arrays.asList(cat), list, byCat);
        LiveTVActivity a = launchStub(false);
        idle();
        row(a, R.id.channelsRecyclerView, 0).performClick();
        // More than one row is needed because row 1, the programme after row 0, is the one clicked
        // below.
        await(() -> guide(a).size() > 1);
        assertTrue(Arrays.asList("Morning Brief", "World Report", "Business Hour").containsAll(guide(a)));
        android.view.ViewGroup next = (android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(R.id.upcomingProgramsContainer)).getChildAt(1);
        assertTrue(shadowOf(next).getOnClickListener() instanceof EpgRowClickListener);
        // The first click sets a reminder: one EpgReminders entry, child 2 visible and a future
        // alarm for ReminderReceiver. The second click removes all three.
        next.performClick();
        assertEquals(View.VISIBLE, next.getChildAt(2).getVisibility());
        assertEquals(1, a.getSharedPreferences("EpgReminders", 0).getAll().size());

        android.app.AlarmManager am = (android.app.AlarmManager) a.getSystemService(android.content.Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(ReminderReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        next.performClick();
        assertEquals(View.GONE, next.getChildAt(2).getVisibility());
        assertTrue(a.getSharedPreferences("EpgReminders", 0).getAll().isEmpty());
        assertNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void xmltvGuideRowsCarryTheReminderToggle() throws Exception {
        // Once XmltvManager has loaded and matches the channel, the current title starts with Now:
        // and the rows get ParsedEpgRowClickListener instead of EpgRowClickListener.
        LiveTVActivity a = launchStub(false);
        await(() -> texts(a, R.id.channelsRecyclerView, R.id.channelNameText).size() > 0);
        row(a, R.id.channelsRecyclerView, 0).performClick();
        await(() -> com.syvaro.app.utils.XmltvManager.getInstance(a).isLoaded() && guide(a).size() > 1);
        assertTrue(((TextView) a.findViewById(R.id.epgCurrentTitle)).getText().toString().startsWith("Now: "));
        android.view.ViewGroup next = (android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(R.id.upcomingProgramsContainer)).getChildAt(1);
        assertTrue(shadowOf(next).getOnClickListener() instanceof ParsedEpgRowClickListener);
    }

    // ─── Catch-up ────────────────────────────────────────────────────────────

    @Test
    public void catchUpListsArchivedProgrammesAndReplaysOneFromTheTimeshiftUrl() throws Exception {
        // Catch-up lists only channels with an archive, here one in News, and its guide holds the
        // ended hourly programmes. Clicking row 0 plays base/timeshift/user/pass/60/ followed by a
        // date-and-hour stamp ending in -00 and /101.ts. The title bar then shows the channel and
        // the programme.
        LiveTVActivity a = launchStub(true);
        await(() -> texts(a, R.id.categoriesRecyclerView, R.id.categoryNameText).size() == 3);
        assertEquals(Arrays.asList("Favorites", "News", "Sports"), texts(a, R.id.categoriesRecyclerView, R.id.categoryNameText));
        assertEquals(Arrays.asList("Stub News One"), texts(a, R.id.channelsRecyclerView, R.id.channelNameText));
        row(a, R.id.channelsRecyclerView, 0).performClick();
        await(() -> guide(a).size() > 0);
        assertTrue(guide(a).size() >= 70); // the hourly programmes of the 3 archive days that have ended
        String title = guide(a).get(0);
        ((android.view.ViewGroup) a.findViewById(R.id.upcomingProgramsContainer)).getChildAt(0).performClick();
        androidx.media3.common.Player player = ((PlayerView) ((android.view.ViewGroup) a.findViewById(R.id.playerContainer)).getChildAt(0)).getPlayer();
        String url = player.getCurrentMediaItem().localConfiguration.uri.toString();
        assertTrue(url, url.matches(java.util.regex.Pattern.quote(TestSupport.iptvStubUrl() + "/timeshift/demo/demo/60/") + "\\d{4}-\\d\\d-\\d\\d:\\d\\d-00/101\\.ts"));
        await(() -> player.getPlaybackState() == androidx.media3.common.Player.STATE_READY);
        assertEquals("Stub News One - " + title, ((TextView) a.findViewById(R.id.tvCurrentlyPlaying)).getText().toString());

        // With the controls shown and playback paused at 30 s, DPAD left seeks back 10 s to 20000
        // and DPAD right forward 10 s to 30000.
        a.findViewById(R.id.playerContainer).performClick();
        player.pause();
        player.seekTo(30000);
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(20000, player.getCurrentPosition());
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(30000, player.getCurrentPosition());
    }

    @Test
    public void catchUpCountsTheChannelsItListsAndLiveTvKeepsRecentlyWatched() throws Exception {
        // In catch-up mode the totals count only the channels listed: Favorites shows none, while
        // News and Sports show (1) each.
        LiveTVActivity a = launchStub(true);
        await(() -> texts(a, R.id.categoriesRecyclerView, R.id.categoryNameText).size() == 3);
        assertEquals(Arrays.asList("", " (1)", " (1)"), texts(a, R.id.categoriesRecyclerView, R.id.categoryTotalText));
        tearDown();

        // Live mode adds Recently Watched after Favorites and lists Kids, which catch-up left out.
        LiveTVActivity live = launchStub(false);
        await(() -> texts(live, R.id.categoriesRecyclerView, R.id.categoryNameText).size() > 3);
        assertEquals(Arrays.asList("Favorites", "Recently Watched", "News", "Sports", "Kids"), texts(live, R.id.categoriesRecyclerView, R.id.categoryNameText));
    }

    // ─── Player and returns, launched as the loading screen launches it ─────

    /** LiveTVActivity with the extras the loading screen hands on for the stand-in's Xtream playlist. */
    LiveTVActivity launchFromLoader(String... extras) throws Exception {
        String stub = TestSupport.iptvStubUrl();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveTVActivity.class).putExtra("playlist_id", "stub")
                .putExtra("xtream_url", stub).putExtra("xtream_username", "demo").putExtra("xtream_password", "demo")
                .putExtra("from_loader", true);
        // extras are name/value pairs, as in launch().
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return launchFromLoader(intent);
    }

    /**
     * No cache is filled, so the test waits until the server's channels fill at least one row.
     */
    LiveTVActivity launchFromLoader(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(LiveTVActivity.class, intent).setup();
        LiveTVActivity a = controller.get();
        await(() -> !channels(a).isEmpty());
        return a;
    }

    static List<String> channels(LiveTVActivity a) {
        return texts(a, R.id.channelsRecyclerView, R.id.channelNameText);
    }

    static View channel(LiveTVActivity a, String name) {
        return row(a, R.id.channelsRecyclerView, channels(a).indexOf(name));
    }

    static Player player(LiveTVActivity a) {
        return ((PlayerView) ((ViewGroup) a.findViewById(R.id.playerContainer)).getChildAt(0)).getPlayer();
    }

    static String text(LiveTVActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void fullScreenRatioButtonsSetTheModeAndShowItsName() throws Exception {
        // The ratio buttons are shown only in full screen with the controls up: the first click
        // plays, the second goes full screen, and a tap on the player brings up the controls.
        LiveTVActivity a = launchFromLoader();
        channel(a, "Stub News One").performClick();
        assertFalse(a.findViewById(R.id.btnRatioZoom).isShown());
        channel(a, "Stub News One").performClick(); // full screen
        a.findViewById(R.id.playerContainer).performClick(); // its controls
        assertTrue(a.findViewById(R.id.btnRatioZoom).isShown());
        PlayerView pv = (PlayerView) ((ViewGroup) a.findViewById(R.id.playerContainer)).getChildAt(0);
        int[] buttons = {R.id.btnRatioZoom, R.id.btnRatioFill, R.id.btnRatioStretch, R.id.btnRatioFit};
        // Media3 resize-mode values, paired by index with buttons and with the names tvRatioName
        // must show.
        int[] modes = {4, 3, 1, 0};
        String[] names = {"Zoom", "Fill", "Stretch", "Fit"};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            assertEquals(modes[i], pv.getResizeMode());
            assertEquals(names[i], text(a, R.id.tvRatioName));
        }
    }

    @Test
    public void phoneStarsTheChannelOfTheCategoryItLoaded() throws Exception {
        // The loader opens on News. /api/data?catId=2 lists Sports, and toggle_channel_fav pos=1
        // stars Stub Football, stream 202, in that category, not 102 at the same position in News.
        LiveTVActivity a = launchFromLoader();
        assertEquals("News", text(a, R.id.tvSelectedCategoryHeader));
        assertTrue(get("/api/data?catId=2").contains("\"name\":\"Stub Football\""));
        get("/api/toggle_channel_fav?pos=1");
        idle();
        assertTrue(a.getSharedPreferences("favorites", 0).getBoolean("202", false));
        assertFalse(a.getSharedPreferences("favorites", 0).contains("102"));
        a.findViewById(R.id.btnSideFavorite).performClick();
        assertEquals(Arrays.asList("Stub Football"), channels(a));
    }

    @Test
    public void backFromMultiViewPlaysTheChannelAgain() throws Exception {
        // After restart and resume, the activity plays 102 again, marks its row and can still
        // enter picture-in-picture.
        LiveTVActivity a = launchFromLoader();
        channel(a, "Stub News Two").performClick();
        a.findViewById(R.id.btnSideMultiView).performClick();
        assertEquals(MultiViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop();
        controller.restart().resume();
        Player p = player(a);
        await(() -> p.getPlaybackState() == Player.STATE_READY);
        assertTrue(p.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/live/demo/demo/102.ts"));
        assertEquals(View.VISIBLE, channel(a, "Stub News Two").findViewById(R.id.channelPlayingIcon).getVisibility());
        controller.userLeaving();
        assertTrue(a.isInPictureInPictureMode());
    }

    @Test
    public void backFromAMovieShowsItsStarAndResumePoint() throws Exception {
        // Marks made while away show on return: the favourite set through the detail screen's rail
        // button, and progress of 2700000 of 5400000 ms, half the movie, shown as a progress bar.
        LiveTVActivity a = launchFromLoader("category_filter", "movies");
        channel(a, "Stub Chase").performClick();
        Intent details = shadowOf(a).getNextStartedActivity();
        controller.pause().stop();
        ActivityController<MovieDetailActivity> movie = Robolectric.buildActivity(MovieDetailActivity.class, details).setup();
        movie.get().findViewById(R.id.btnRailFavorite).performClick();
        // What the movie screen saves once it has played past 5 s.
        VodResumeManager.saveProgress(movie.get(), "1001", 2700000, 5400000);
        movie.pause().stop().destroy();
        controller.restart().resume();
        idle();
        assertEquals(View.VISIBLE, channel(a, "Stub Chase").findViewById(R.id.pbChannelProgress).getVisibility());
        assertEquals(View.VISIBLE, channel(a, "Stub Chase").findViewById(R.id.channelFavIcon).getVisibility());
        a.findViewById(R.id.btnSideFavorite).performClick();
        assertEquals(Arrays.asList("Stub Chase"), channels(a));
    }

    @Test
    public void m3uLastPlayedChannelIsMarkedOnReopening() throws Exception {
        // The memory cache is cleared between the two launches. Reopening the M3U playlist must
        // still restore the Sports category and mark only the last played channel, Stub Football.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveTVActivity.class).putExtra("playlist_id", "m3u")
                .putExtra("m3u_url", TestSupport.iptvStubUrl() + "/get.php?username=demo&password=demo&type=m3u_plus").putExtra("from_loader", true);
        LiveTVActivity a = launchFromLoader(intent);
        List<String> cats = texts(a, R.id.categoriesRecyclerView, R.id.categoryNameText);
        row(a, R.id.categoriesRecyclerView, cats.indexOf("Sports")).performClick();
        channel(a, "Stub Football").performClick();
        tearDown();
        PlaylistCache.clearMemoryCache();

        LiveTVActivity again = launchFromLoader(intent);
        assertEquals("Sports", text(again, R.id.tvSelectedCategoryHeader));
        assertEquals(View.VISIBLE, channel(again, "Stub Football").findViewById(R.id.channelPlayingIcon).getVisibility());
        assertEquals(View.GONE, channel(again, "Stub Sports HD").findViewById(R.id.channelPlayingIcon).getVisibility());
    }

    @Test
    public void playbackErrorGoesToTheErrorReport() throws Exception {
        // A channel the cached list still has but the server no longer serves (404).
        LiveTVChannel gone = new LiveTVChannel("Closed Channel", "HD", 0);
        gone.streamId = "999";
        gone.categoryId = "1";
        LiveTVCategory news = new LiveTVCategory("News", 1, false);
        news.categoryId = "1";
        java.util.Map<String, List<LiveTVChannel>> byCat = new java.util.HashMap<>();
        byCat.put("1", Arrays.asList(gone));
        PlaylistCache.putMemoryCache(PlaylistCache.getPlaylistPrefix(null, TestSupport.iptvStubUrl(), "demo") + "_live",
                Arrays.asList(news), Arrays.asList(gone), byCat);
        LiveTVActivity a = launchFromLoader();
        channel(a, "Closed Channel").performClick();
        // The toast must start with Playback error: before the report is checked.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Playback error: "));
        // errorCooldownMap is read by reflection. The expected key is the lowercased MAC, the kind
        // playback and the lowercased channel name, joined by |.
        java.lang.reflect.Field sent = com.syvaro.app.network.ApiService.class.getDeclaredField("errorCooldownMap");
        sent.setAccessible(true);
        String mac = com.syvaro.app.utils.MacAddressHelper.getMacAddress(a).toLowerCase();
        assertTrue(((java.util.Map<?, ?>) sent.get(null)).containsKey(mac + "|playback|closed channel"));
    }
}
