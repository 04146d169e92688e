/*
 * Covers two screens. SettingsActivity's player-engine and hardware-acceleration choices must
 * still hold in a new instance once the save button is pressed. WebViewActivity loads the URL
 * passed in its url extra. launch passes an expiry extra, which the settings screen shows exactly
 * as written.
 */
package com.syvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.syvaro.app.player.PlayerEngineManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsWebViewTest {

    @Before
    public void setUp() {
        TestSupport.passSecurityCheck();
    }

    private static SettingsActivity launch() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("expiry", "31/12/2030");
        return Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
    }

    @Test
    public void engineAndHwAccelChoicesSurviveRestart() {
        SettingsActivity a = launch();
        assertEquals("31/12/2030", ((TextView) a.findViewById(R.id.tvAppExpiry)).getText().toString());
        // A new user starts on Media3 with hardware acceleration on.
        assertTrue(a.findViewById(R.id.btnEngineMedia3).isSelected());
        CompoundButton hw = a.findViewById(R.id.swHwAccel);
        assertTrue(hw.isChecked());

        // The choices are made in the UI and then written by the save button.
        a.findViewById(R.id.btnEngineMpv).performClick();
        hw.setChecked(false);
        a.findViewById(R.id.btnSavePlayerSettings).performClick();

        // A second instance knows only what was stored, so its state shows the choices were saved.
        SettingsActivity again = launch();
        assertTrue(again.findViewById(R.id.btnEngineMpv).isSelected());
        assertFalse(again.findViewById(R.id.btnEngineMedia3).isSelected());
        assertFalse(((CompoundButton) again.findViewById(R.id.swHwAccel)).isChecked());
        // PlayerEngineManager reads the same saved engine choice.
        assertTrue(PlayerEngineManager.isMpvActive(again));
        // The key MPVPlayerView reads.
        assertFalse(again.getSharedPreferences("PlayerSettings", Context.MODE_PRIVATE).getBoolean("hw_acceleration", true));
    }

    @Test
    public void webViewLoadsTheUrlExtra() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", "http://127.0.0.1:9/portal");
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
        // Robolectric's WebView shadow records the last URL passed to loadUrl, so the test makes
        // no network request.
        assertEquals("http://127.0.0.1:9/portal", shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
