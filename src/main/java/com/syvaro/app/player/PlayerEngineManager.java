/*
 * Stores and reads which playback engine, mpv or Media3, is chosen, in the PlayerSettings
 * preferences. getActiveEngine also migrates old values: once per install it resets the choice to
 * Media3, and it maps a stored vlc value to Media3.
 */
package com.syvaro.app.player;

import android.content.Context;
import android.content.SharedPreferences;

public class PlayerEngineManager {
    public static final String ENGINE_MPV = "mpv";
    public static final String ENGINE_MEDIA3 = "media3";

    public static final String PREF_PLAYER_ENGINE = "player_engine_mode";

    public static String getActiveEngine(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PlayerSettings", Context.MODE_PRIVATE);
        // Without the migration flag, any earlier choice is overwritten with Media3 once.
        // setActiveEngine sets the same flag, so a later explicit choice survives.
        if (!prefs.contains("engine_migrated_to_media3_default_v5")) {
            prefs.edit()
                    .putString(PREF_PLAYER_ENGINE, ENGINE_MEDIA3)
                    .putBoolean("engine_migrated_to_media3_default_v5", true)
                    .apply();
            return ENGINE_MEDIA3;
        }

        String engine = prefs.getString(PREF_PLAYER_ENGINE, ENGINE_MEDIA3);
        if ("vlc".equalsIgnoreCase(engine)) {
            prefs.edit().putString(PREF_PLAYER_ENGINE, ENGINE_MEDIA3).apply();
            return ENGINE_MEDIA3;
        }
        return engine;
    }

    public static void setActiveEngine(Context context, String engine) {
        context.getSharedPreferences("PlayerSettings", Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_PLAYER_ENGINE, engine)
                .putBoolean("engine_migrated_to_media3_default_v5", true)
                .apply();
    }

    public static boolean isMpvActive(Context context) {
        return ENGINE_MPV.equalsIgnoreCase(getActiveEngine(context));
    }

    public static boolean isMpvActive(Context context, String contentType) {
        // Movies and series never use mpv, whatever the saved preference.
        if ("movies".equalsIgnoreCase(contentType) || "series".equalsIgnoreCase(contentType)) {
            return false;
        }
        return isMpvActive(context);
    }
}
