/*
 * Shows the locally saved playlists as a column of buttons, then asks the portal for its list and
 * redraws once it answers. The add dialog checks the typed URL and credentials, saves a new entry
 * through PlaylistCache and redraws. Tapping a button opens a read-only details dialog whose
 * Connect or Delete button hands off to connectPlaylist or deletePlaylist. Connecting records the
 * last connected id and URL, builds the playlist extras, and either returns them to the caller or
 * starts PlayerActivity, then finishes.
 */
package com.syvaro.app;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syvaro.app.network.ApiService;
import com.syvaro.app.utils.MacAddressHelper;
import com.syvaro.app.utils.PlaylistCache;
import com.syvaro.app.utils.SecurityCheck;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the saved playlists (with the web portal's, marked "🌐 "), adds an Xtream or M3U one and
 * connects or deletes the chosen one. Started for a result (by PlayerActivity) it returns the
 * playlist extras; otherwise it opens the dashboard.
 */
public class PlaylistManagerActivity extends AppCompatActivity {

    private LinearLayout playlistGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SecurityCheck.enforceSecurity(this);
        setContentView(R.layout.activity_playlist_manager);

        playlistGrid = findViewById(R.id.playlistGrid);
        findViewById(R.id.btnAddPlaylistWeb).setOnClickListener(v -> showAddPlaylistDialog());
        // The cached list is drawn first so the screen is filled at once; the portal reply redraws
        // it later.
        showPlaylists();
        loadPortalPlaylists();
    }

    /** The portal's playlists for this MAC replace the saved "🌐 " ones; on error the list stays. */
    private void loadPortalPlaylists() {
        ApiService.getConfig(MacAddressHelper.getMacAddress(this), new ApiService.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Parsing, cache writes and the redraw are all posted to the main thread, because
                // showPlaylists changes views.
                runOnUiThread(() -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        // A missing or false "success" returns before anything is cleared, so the
                        // saved portal entries stay.
                        if (!json.has("success") || !json.getBoolean("success")) return;
                        // "data" is read before the clear, so a reply without that array throws
                        // into the catch with the cache untouched.
                        JSONArray data = json.getJSONArray("data");
                        PlaylistCache.clearServerPlaylists(PlaylistManagerActivity.this);
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject o = data.getJSONObject(i);
                            PlaylistCache.SavedPlaylist p = new PlaylistCache.SavedPlaylist();
                            // Missing fields become empty strings, and a missing expiry becomes
                            // "Lifetime".
                            p.id = o.optString("id", "");
                            // This prefix is what deletePlaylist later checks to decide whether
                            // the server must be told too.
                            p.name = "🌐 " + o.optString("name", "");
                            p.url = o.optString("url", "");
                            p.username = o.optString("username", "");
                            p.password = o.optString("password", "");
                            p.type = o.optString("type", "");
                            p.expiry = o.optString("expiry_date", "Lifetime");
                            PlaylistCache.savePlaylist(PlaylistManagerActivity.this, p);
                        }
                        showPlaylists();
                    } catch (Exception ignored) {}
                });
            }
            @Override public void onError(String error) {}
        });
    }

    private void showPlaylists() {
        playlistGrid.removeAllViews();
        // Both extras come from the caller; when neither is present, no button is marked.
        String currentId = getIntent().getStringExtra("current_playlist_id");
        String currentUrl = getIntent().getStringExtra("current_url");
        for (PlaylistCache.SavedPlaylist p : PlaylistCache.getSavedPlaylists(this)) {
            // The playlist in use is marked by its id, or by its URL when no id was passed.
            boolean current = currentId != null ? currentId.equals(p.id) : p.url.equals(currentUrl);
            Button item = new Button(this);
            item.setAllCaps(false);
            // For example, a current Xtream entry named "Home" reads "▶ Home  (Xtream)"; any type
            // other than "m3u" is labelled Xtream.
            item.setText((current ? "▶ " : "") + p.name + ("m3u".equals(p.type) ? "  (M3U)" : "  (Xtream)"));
            item.setOnClickListener(v -> showPlaylistDetails(p));
            playlistGrid.addView(item);
        }
    }

    /** An empty user name and password mean an M3U URL; otherwise it is an Xtream server. */
    private void showAddPlaylistDialog() {
        Dialog dialog = new Dialog(this, R.style.TransparentDialog);
        dialog.setContentView(R.layout.dialog_playlist_details);
        EditText popupUrl = dialog.findViewById(R.id.popupUrl);
        EditText popupUsername = dialog.findViewById(R.id.popupUsername);
        EditText popupPassword = dialog.findViewById(R.id.popupPassword);

        dialog.findViewById(R.id.btnPopupCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btnPopupConnect).setOnClickListener(v -> {
            String url = popupUrl.getText().toString().trim();
            String username = popupUsername.getText().toString().trim();
            String password = popupPassword.getText().toString().trim();
            if (url.isEmpty()) {
                Toast.makeText(this, "Please enter the server or M3U URL", Toast.LENGTH_SHORT).show();
                return;
            }
            // Exactly one of the two being filled is rejected; for example, a user name with an
            // empty password shows this toast.
            if (username.isEmpty() != password.isEmpty()) {
                Toast.makeText(this, "Please enter both username and password", Toast.LENGTH_SHORT).show();
                return;
            }
            // ApiService puts http:// before an address that has no scheme.
            if (HttpUrl.parse(url.matches("(?i)https?://.*") ? url : "http://" + url) == null) {
                Toast.makeText(this, "Please enter a valid http(s) URL", Toast.LENGTH_SHORT).show();
                return;
            }
            // After the check above, an empty user name means the password is empty too.
            boolean isM3u = username.isEmpty();
            // A URL typed without a scheme has no host here, so the whole URL is used instead; for
            // example, "example.com/list.m3u" gives the name "M3U example.com/list.m3u".
            String host = Uri.parse(url).getHost();
            if (host == null) host = url;

            PlaylistCache.SavedPlaylist p = new PlaylistCache.SavedPlaylist();
            p.type = isM3u ? "m3u" : "xtream";
            p.url = url;
            p.username = username;
            p.password = password;
            // The id is the playlist's cache prefix, so adding the same playlist again updates it.
            p.id = PlaylistCache.getPlaylistPrefix(isM3u ? url : null, url, username);
            p.name = isM3u ? "M3U " + host : username + "@" + host;
            PlaylistCache.savePlaylist(this, p);
            dialog.dismiss();
            showPlaylists();
            Toast.makeText(this, "Playlist added: " + p.name, Toast.LENGTH_SHORT).show();
        });
        dialog.show();
    }

    private void showPlaylistDetails(PlaylistCache.SavedPlaylist p) {
        Dialog dialog = new Dialog(this, R.style.TransparentDialog);
        dialog.setContentView(R.layout.dialog_playlist_details);
        ((TextView) dialog.findViewById(R.id.popupTitle)).setText(p.name);
        ((TextView) dialog.findViewById(R.id.popupUrl)).setText(p.url);
        ((TextView) dialog.findViewById(R.id.popupUsername)).setText(p.username);
        ((TextView) dialog.findViewById(R.id.popupPassword)).setText(p.password);
        // The details are shown, not edited.
        for (int id : new int[]{R.id.popupUrl, R.id.popupUsername, R.id.popupPassword}) {
            dialog.findViewById(id).setEnabled(false);
        }
        // The add dialog's layout is reused, and its connect button is relabelled for this use.
        Button connect = dialog.findViewById(R.id.btnPopupConnect);
        connect.setText("Connect");
        connect.setOnClickListener(v -> {
            dialog.dismiss();
            connectPlaylist(p);
        });
        View delete = dialog.findViewById(R.id.btnPopupDelete);
        // The delete button is made visible only here; the add dialog never changes it.
        delete.setVisibility(View.VISIBLE);
        delete.setOnClickListener(v -> {
            dialog.dismiss();
            deletePlaylist(p);
        });
        dialog.findViewById(R.id.btnPopupCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /** A web portal playlist is deleted on the server as well; the local delete never waits for it. */
    private void deletePlaylist(PlaylistCache.SavedPlaylist p) {
        // The local entry is removed and the list redrawn before any server call, so the screen
        // updates even if the server fails.
        PlaylistCache.deletePlaylist(this, p.id, p.url, p.username);
        showPlaylists();
        // Only entries with the portal prefix are sent to the server; a server error is only shown
        // as a toast.
        if (!p.name.startsWith("🌐 ")) return;
        ApiService.deletePlaylist(MacAddressHelper.getMacAddress(this), p.id, p.url, new ApiService.ApiCallback() {
            @Override public void onSuccess(String response) {}
            @Override
            public void onError(String error) {
                runOnUiThread(() -> Toast.makeText(PlaylistManagerActivity.this, "Error: " + error, Toast.LENGTH_LONG).show());
            }
        });
    }

    private void connectPlaylist(PlaylistCache.SavedPlaylist p) {
        // The last connected id and URL are recorded before the screen is left.
        PlaylistCache.setLastConnectedId(this, p.id);
        PlaylistCache.setLastConnectedUrl(this, p.url);

        boolean isM3u = "m3u".equals(p.type);
        // PlayerActivity shows "expiry" as the app expiry; without one saved for the playlist the
        // app expiry PlayerActivity itself falls back to is passed on, so a playlist change keeps it.
        String expiry = p.expiry;
        if (expiry == null || expiry.isEmpty()) {
            // The "admin_app_expiry" value from the "AppConfig" preferences is passed on; it may
            // itself be null.
            expiry = getSharedPreferences("AppConfig", MODE_PRIVATE).getString("admin_app_expiry", null);
        }
        // getCallingActivity is non-null only when this screen was started for a result.
        boolean forResult = getCallingActivity() != null;
        Intent data = forResult ? new Intent() : new Intent(this, PlayerActivity.class);
        data.putExtra("playlist_id", p.id);
        data.putExtra("playlist_name", p.name);
        data.putExtra("expiry", expiry);
        // The extras for the type not chosen are set to null, so a receiver reading both sets
        // never sees values left over from a different playlist.
        data.putExtra("m3u_url", isM3u ? p.url : null);
        data.putExtra("xtream_url", isM3u ? null : p.url);
        data.putExtra("xtream_username", isM3u ? null : p.username);
        data.putExtra("xtream_password", isM3u ? null : p.password);
        data.putExtra("playlist_type", p.type);
        if (forResult) {
            setResult(RESULT_OK, data);
        } else {
            // Brings back the dashboard below, whose onNewIntent reads the new extras.
            data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(data);
        }
        // The screen finishes in both cases, after the result is set or the dashboard is started.
        finish();
    }
}
