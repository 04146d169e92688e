/*
 * Lets the user pick a player engine and a hardware-acceleration switch, and shows the app expiry
 * passed in the expiry extra. Until save, the engine choice lives only in selectedEngine, seeded
 * from PlayerEngineManager.getActiveEngine, and the switch state lives only in its view. The save
 * button then writes the engine through PlayerEngineManager.setActiveEngine and the switch into
 * the PlayerSettings preferences, so leaving without saving drops both changes.
 */
package com.syvaro.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syvaro.app.player.PlayerEngineManager;
import com.syvaro.app.utils.SecurityCheck;

/** Player settings: engine (mpv or Media3) and mpv hardware acceleration, stored on save. */
public class SettingsActivity extends AppCompatActivity {

    private View btnEngineMpv;
    private View btnEngineMedia3;
    /**
     * Pending engine choice, written only on save; any value other than ENGINE_MPV (ignoring case)
     * is shown as the Media3 button.
     */
    private String selectedEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SecurityCheck.enforceSecurity(this);
        setContentView(R.layout.activity_settings);

        String expiry = getIntent().getStringExtra("expiry");
        TextView tvAppExpiry = findViewById(R.id.tvAppExpiry);
        // A missing or empty extra is shown as Lifetime.
        tvAppExpiry.setText(expiry == null || expiry.isEmpty() ? "Lifetime" : expiry);

        SharedPreferences prefs = getSharedPreferences("PlayerSettings", MODE_PRIVATE);
        btnEngineMpv = findViewById(R.id.btnEngineMpv);
        btnEngineMedia3 = findViewById(R.id.btnEngineMedia3);
        CompoundButton swHwAccel = findViewById(R.id.swHwAccel);

        selectedEngine = PlayerEngineManager.getActiveEngine(this);
        // Marks the stored engine before any click, so one button is already highlighted.
        showSelectedEngine();
        btnEngineMpv.setOnClickListener(v -> {
            selectedEngine = PlayerEngineManager.ENGINE_MPV;
            showSelectedEngine();
        });
        btnEngineMedia3.setOnClickListener(v -> {
            selectedEngine = PlayerEngineManager.ENGINE_MEDIA3;
            showSelectedEngine();
        });
        // MPVPlayerView reads hw_acceleration with the same default, on.
        swHwAccel.setChecked(prefs.getBoolean("hw_acceleration", true));

        findViewById(R.id.btnSavePlayerSettings).setOnClickListener(v -> {
            PlayerEngineManager.setActiveEngine(this, selectedEngine);
            // apply updates the preferences in memory at once and writes to disk in the
            // background, so the toast does not wait for the disk write.
            prefs.edit().putBoolean("hw_acceleration", swHwAccel.isChecked()).apply();
            Toast.makeText(this, "Player settings saved", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Keeps exactly one of the two buttons selected: the mpv button when selectedEngine equals
     * ENGINE_MPV ignoring case, otherwise the Media3 button.
     */
    private void showSelectedEngine() {
        btnEngineMpv.setSelected(PlayerEngineManager.ENGINE_MPV.equalsIgnoreCase(selectedEngine));
        btnEngineMedia3.setSelected(!btnEngineMpv.isSelected());
    }
}
