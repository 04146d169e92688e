/*
 * Exercises the playlist manager screen through its own dialogs. add fills the add-playlist popup
 * and presses connect, pick opens an entry's details dialog and presses one of its buttons, and
 * shown reads the labels in the grid. The tests cover validation toasts, and what a pick returns
 * when the screen was started for a result compared with the PlayerActivity it starts otherwise.
 * They also cover deleting local and portal playlists, and saved entries surviving a reopening
 * while the backend is unreachable. PlaylistCache is read directly to check what is stored and
 * which playlist is active.
 */
package com.syvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import com.syvaro.app.utils.PlaylistCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerActivityTest {

    @Before
    public void setUp() {
        // Sets SecurityCheck's verified flag before any activity in the test is built.
        TestSupport.passSecurityCheck();
    }

    private static PlaylistManagerActivity launch(boolean forResult) {
        // setup runs create, start and resume, so the grid is already filled from saved playlists
        // when this returns.
        PlaylistManagerActivity a = Robolectric.buildActivity(PlaylistManagerActivity.class).setup().get();
        // A calling activity on the shadow makes the manager see itself as started for a result.
        // It then answers with setResult rather than starting PlayerActivity, as the tests with
        // true and false show.
        if (forResult) shadowOf(a).setCallingActivity(new ComponentName(a, PlayerActivity.class));
        return a;
    }

    private static void add(Activity a, String url, String user, String pass) {
        // Each call opens a fresh popup, so getLatestDialog finds this call's dialog even after an
        // earlier entry was refused.
        a.findViewById(R.id.btnAddPlaylistWeb).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.popupUrl)).setText(url);
        ((EditText) d.findViewById(R.id.popupUsername)).setText(user);
        ((EditText) d.findViewById(R.id.popupPassword)).setText(pass);
        // Pressing connect either saves the entry or only shows a toast, and
        // emptyOrInvalidFieldsAreRefused reads that toast.
        d.findViewById(R.id.btnPopupConnect).performClick();
    }

    /** Picks the grid's entry i and presses the details dialog's button; returns the dialog. */
    private static Dialog pick(Activity a, int i, int button) {
        ((ViewGroup) a.findViewById(R.id.playlistGrid)).getChildAt(i).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog is returned after its button acts, so callers can still read the fields it
        // showed.
        d.findViewById(button).performClick();
        return d;
    }

    private static String shown(Activity a) {
        ViewGroup grid = a.findViewById(R.id.playlistGrid);
        StringBuilder sb = new StringBuilder();
        // Each grid child's text is wrapped in brackets and joined, so two entries give "[a][b]"
        // and an empty grid gives "". Every child is cast to TextView.
        for (int i = 0; i < grid.getChildCount(); i++) sb.append('[').append(((TextView) grid.getChildAt(i)).getText()).append(']');
        return sb.toString();
    }

    /** A playlist from the web portal, as the manager saves it from get_config.php. */
    private static void savePortalPlaylist(Context c) {
        // Written straight into PlaylistCache, without the UI, so the manager finds it already
        // saved when it opens.
        PlaylistCache.SavedPlaylist p = new PlaylistCache.SavedPlaylist();
        p.id = "42";
        p.name = "🌐 Home";
        p.url = "http://127.0.0.1:8000";
        p.username = "demo";
        p.password = "demo";
        p.type = "xtream";
        PlaylistCache.savePlaylist(c, p);
    }

    @Test
    public void addTwoPickSecondReturnsItAndKeepsItActive() {
        PlaylistManagerActivity a = launch(true);
        add(a, "http://127.0.0.1:8000", "demo", "demo");
        // An M3U link carries its credentials in the query, so user and password are left empty
        // and the entry is stored as type m3u.
        add(a, "http://127.0.0.1:8000/get.php?username=demo&password=demo&type=m3u", "", "");
        ViewGroup grid = a.findViewById(R.id.playlistGrid);
        assertEquals(2, grid.getChildCount());

        // Index 1 is the second entry added, the M3U one.
        pick(a, 1, R.id.btnPopupConnect);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("m3u", r.getStringExtra("playlist_type"));
        assertEquals("M3U 127.0.0.1", r.getStringExtra("playlist_name"));
        assertTrue(r.getStringExtra("m3u_url").contains("get.php"));
        // An m3u result carries no Xtream URL.
        assertNull(r.getStringExtra("xtream_url"));
        assertTrue(a.isFinishing());

        // What the next start (SplashActivity) reads.
        PlaylistCache.SavedPlaylist active = PlaylistCache.getActivePlaylist(a);
        // The picked entry also becomes the active playlist, and its id equals the result's
        // playlist_id.
        assertEquals(r.getStringExtra("playlist_id"), active.id);
        assertEquals("m3u", active.type);
    }

    @Test
    public void emptyOrInvalidFieldsAreRefused() {
        PlaylistManagerActivity a = launch(true);
        // Each refused entry gives its own toast, checked in order: an empty URL, then a missing
        // password, then a URL with a space in its host.
        add(a, "", "demo", "demo");
        assertEquals("Please enter the server or M3U URL", ShadowToast.getTextOfLatestToast());
        add(a, "http://127.0.0.1:8000", "demo", "");
        assertEquals("Please enter both username and password", ShadowToast.getTextOfLatestToast());
        add(a, "http://my server.example", "demo", "demo");
        assertEquals("Please enter a valid http(s) URL", ShadowToast.getTextOfLatestToast());
        // None of the three refused entries was saved.
        assertTrue(PlaylistCache.getSavedPlaylists(a).isEmpty());
        add(a, "127.0.0.1:8000", "demo", "demo"); // ApiService puts http:// before it
        // A bare host:port is accepted and saved as the only entry.
        assertEquals(1, PlaylistCache.getSavedPlaylists(a).size());
    }

    @Test
    public void withoutResultOpensDashboardWithXtreamAndAppExpiry() {
        Context c = RuntimeEnvironment.getApplication();
        // The date stored as admin_app_expiry in AppConfig reaches the started PlayerActivity as
        // its expiry extra, even though that date is past.
        c.getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit()
                .putString("admin_app_expiry", "01/01/2020").apply();
        PlaylistManagerActivity a = launch(false);
        add(a, "http://127.0.0.1:8000", "demo", "demo");
        // Entry 0 is the only one; picking it here, without a result, starts PlayerActivity and
        // finishes the manager.
        pick(a, 0, R.id.btnPopupConnect);

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("xtream", next.getStringExtra("playlist_type"));
        assertEquals("http://127.0.0.1:8000", next.getStringExtra("xtream_url"));
        assertEquals("demo", next.getStringExtra("xtream_password"));
        assertEquals("01/01/2020", next.getStringExtra("expiry"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void pickedPlaylistShowsItsDetailsAndDeletes() {
        PlaylistManagerActivity a = launch(true);
        add(a, "http://127.0.0.1:8000", "demo", "demo");
        add(a, "http://127.0.0.1:9000", "bob", "pw");
        // Labels are user@host followed by two spaces and the type in parentheses.
        assertEquals("[demo@127.0.0.1  (Xtream)][bob@127.0.0.1  (Xtream)]", shown(a));

        // Deletes entry 0, and the dialog still shows that entry: user@host as its title and the
        // server URL in popupUrl.
        Dialog d = pick(a, 0, R.id.btnPopupDelete);
        assertEquals("demo@127.0.0.1", ((TextView) d.findViewById(R.id.popupTitle)).getText().toString());
        assertEquals("http://127.0.0.1:8000", ((TextView) d.findViewById(R.id.popupUrl)).getText().toString());
        assertEquals("[bob@127.0.0.1  (Xtream)]", shown(a));
        assertEquals(1, PlaylistCache.getSavedPlaylists(a).size());
        assertEquals("bob", PlaylistCache.getSavedPlaylists(a).get(0).username);
        // Deleting does not close the manager, unlike picking with connect.
        assertFalse(a.isFinishing());
    }

    @Test
    public void openingWithTheBackendAbsentKeepsTheSavedList() {
        Context c = RuntimeEnvironment.getApplication();
        savePortalPlaylist(c);
        PlaylistManagerActivity a = launch(true);
        add(a, "http://127.0.0.1:9000", "bob", "pw");
        // Finished before a second instance is launched, and that second instance reads the saved
        // list again.
        a.finish();

        // The next opening asks get_config.php again; its error leaves the list.
        assertEquals("[🌐 Home  (Xtream)][bob@127.0.0.1  (Xtream)]", shown(launch(true)));
    }

    @Test
    public void deletingAPortalPlaylistCallsTheServerAndDeletesItHere() {
        savePortalPlaylist(RuntimeEnvironment.getApplication());
        PlaylistManagerActivity a = launch(true);
        // Entry 0 is the portal playlist, the only one saved.
        pick(a, 0, R.id.btnPopupDelete);

        // The backend's URL is hidden and empty, so ApiService.deletePlaylist ends in onError.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        // The local entry is removed even though the server call failed.
        assertEquals("", shown(a));
        assertTrue(PlaylistCache.getSavedPlaylists(a).isEmpty());
    }
}
