/*
 * Builds the PlayerActivity intent from PlaylistCache.getActivePlaylist, starts it and finishes,
 * so back does not return to the splash. With no saved playlist no extras are added, and
 * DashboardTest expects getExtras to be null.
 */
package com.syvaro.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.syvaro.app.utils.PlaylistCache;
import com.syvaro.app.utils.SecurityCheck;

/**
 * Launcher: opens the dashboard with the active (or last connected) playlist's extras, or with
 * none when no playlist is saved yet, then finishes.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SecurityCheck.enforceSecurity(this);
        setContentView(R.layout.activity_splash);

        Intent intent = new Intent(this, PlayerActivity.class);
        PlaylistCache.SavedPlaylist active = PlaylistCache.getActivePlaylist(this);
        if (active != null) {
            intent.putExtra("playlist_id", active.id);
            intent.putExtra("playlist_name", active.name);
            intent.putExtra("expiry", active.expiry);
            intent.putExtra("playlist_type", active.type);
            // Only a type of exactly m3u takes the M3U route; any other type, including null, is
            // sent as Xtream url and credentials.
            if ("m3u".equals(active.type)) {
                intent.putExtra("m3u_url", active.url);
            } else {
                intent.putExtra("xtream_url", active.url);
                intent.putExtra("xtream_username", active.username);
                intent.putExtra("xtream_password", active.password);
            }
        }
        startActivity(intent);
        finish();
    }
}
