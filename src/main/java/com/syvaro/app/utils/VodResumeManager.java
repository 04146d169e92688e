/*
 * Saves per-item playback positions as small JSON strings in a private SharedPreferences file and
 * offers a resume-or-restart dialog. saveProgress writes an entry, getProgress reads it back into
 * a ResumeData that works out the percentage watched and whether resuming is worthwhile, and
 * showResumeDialog displays that data through formatDuration before running one of two callbacks.
 * Keys are caller-chosen IDs; saveProgress and getProgress ignore null or empty ones.
 */
package com.syvaro.app.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvaro.app.R;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Manages VOD playback position persistence.
 * Stores resume positions in SharedPreferences keyed by content ID.
 * Provides methods to save, retrieve, and clear playback progress.
 */
public class VodResumeManager {

    private static final String TAG = "VodResumeManager";
    private static final String PREFS_NAME = "vod_resume_prefs";

    public static class ResumeData {
        public final long posMs;
        public final long durMs;
        public final int percent;
        public final boolean hasResume;

        /**
         * Percent is clamped to 0..100: 30000 ms of 120000 ms gives 25.
         */
        public ResumeData(long posMs, long durMs) {
            this.posMs = posMs;
            this.durMs = durMs;
            if (durMs > 0) {
                this.percent = (int) Math.min(100, Math.max(0, (posMs * 100) / durMs));
                // Resume is offered from 10 s up to just under 95%: for a 600000 ms item,
                // positions 10000 to 569999 qualify.
                this.hasResume = posMs >= 10000 && posMs < (long)(durMs * 0.95);
            } else {
                this.percent = 0;
                // With an unknown duration only the 10 s minimum applies.
                this.hasResume = posMs >= 10000;
            }
        }
    }

    /**
     * Save playback progress for a VOD item.
     * Clears progress if user has watched 95%+ (treated as completed).
     */
    public static void saveProgress(Context ctx, String key, long posMs, long durMs) {
        if (ctx == null || key == null || key.isEmpty()) return;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // If watched 95%+, clear resume data
            if (durMs > 0 && posMs >= (long)(durMs * 0.95)) {
                prefs.edit().remove(key).apply();
                return;
            }
            // Under 5 s nothing is written and any older entry stays; positions of 5 to 10 s are
            // saved but getProgress reports no resume for them.
            if (posMs < 5000) return; // Too little watched

            JSONObject obj = new JSONObject();
            obj.put("pos", posMs);
            obj.put("", durMs);
            // The save time is stored but getProgress does not read it.
            obj.put("time", System.currentTimeMillis());
            // apply() commits to memory at once and writes to disk in the background.
            prefs.edit().putString(key, obj.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, "saveProgress error", e);
        }
    }

    /**
     * Retrieve saved progress for a VOD item.
     */
    public static ResumeData getProgress(Context ctx, String key) {
        // Every failure path returns ResumeData(0, 0), whose hasResume is false, so callers never
        // get null.
        if (ctx == null || key == null || key.isEmpty()) return new ResumeData(0, 0);
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String json = prefs.getString(key, null);
            if (json == null) return new ResumeData(0, 0);

            JSONObject obj = new JSONObject(json);
            // Missing fields default to 0.
            long pos = obj.optLong("pos", 0);
            long dur = obj.optLong("", 0);
            return new ResumeData(pos, dur);
        } catch (Exception e) {
            Log.e(TAG, "getProgress error", e);
            return new ResumeData(0, 0);
        }
    }

    /**
     * Clear resume progress for a specific content ID.
     */
    public static void clearProgress(Context ctx, String key) {
        // Unlike save and get, an empty key is not rejected here.
        if (ctx == null || key == null) return;
        try {
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().remove(key).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Format a duration in milliseconds, with hours only when non-zero.
     */
    public static String formatDuration(long ms) {
        // Zero or negative durations give "00:00".
        if (ms <= 0) return "00:00";
        // Example: 3725000 ms is 3725 s, split into h 1, m 2, s 5.
        long totalSec = ms / 1000;
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        if (h > 0) {
            return String.format(Locale.US, "", h, m, s);
        }
        return String.format(Locale.US, "", m, s);
    }

    /**
     * Show a resume/start-over dialog.
     *
     * @param activity   Activity context
     * @param title      Video title
     * @param resumeData Saved resume position data
     * @param onResume   Callback when "Resume" is selected (resume at saved position)
     * @param onStartOver Callback when "Start Over" is selected (play from beginning)
     */
    public static void showResumeDialog(Activity activity, String title,
                                         ResumeData resumeData,
                                         Runnable onResume, Runnable onStartOver) {
        // Without a usable activity, start-over runs at once so playback still begins.
        if (activity == null || activity.isFinishing()) {
            if (onStartOver != null) onStartOver.run();
            return;
        }
        // Dialog work must run on the UI thread, so callers may invoke this from any thread.
        activity.runOnUiThread(() -> {
            try {
                Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View v = LayoutInflater.from(activity).inflate(R.layout.dialog_resume_playback, null);
                dialog.setContentView(v);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // Width is 45% of the screen, widened to 85% when that is under 360 dp: 1280
                    // px at density 2 gives 576 < 720, so 1088.
                    int w = (int)(activity.getResources().getDisplayMetrics().widthPixels * 0.45);
                    if (w < (int)(360 * activity.getResources().getDisplayMetrics().density)) {
                        w = (int)(activity.getResources().getDisplayMetrics().widthPixels * 0.85);
                    }
                    dialog.getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                // Find views
                TextView tvResumeTitle = v.findViewById(R.id.tvResumeTitle);
                TextView tvResumeInfo = v.findViewById(R.id.tvResumeInfo);
                ProgressBar pbResumeProgress = v.findViewById(R.id.pbResumeProgress);
                TextView btnResumeContinue = v.findViewById(R.id.btnResumeContinue);
                TextView btnResumeStartOver = v.findViewById(R.id.btnResumeStartOver);

                // Set content
                if (tvResumeTitle != null) tvResumeTitle.setText(title != null ? title : "Video");
                if (tvResumeInfo != null) {
                    String info = "You watched up to " + formatDuration(resumeData.posMs);
                    if (resumeData.durMs > 0) {
                        info += " / " + formatDuration(resumeData.durMs) + " (" + resumeData.percent + "%)";
                    }
                    tvResumeInfo.setText(info);
                }
                // Receives the clamped 0..100 percent.
                if (pbResumeProgress != null) pbResumeProgress.setProgress(resumeData.percent);

                if (btnResumeContinue != null) {
                    btnResumeContinue.setText("\u25B6 RESUME (" + formatDuration(resumeData.posMs) + ")");
                    // Focus scaling gives D-pad users a visible highlight on the focused button.
                    btnResumeContinue.setOnFocusChangeListener((iv, hasFocus) -> {
                        if (hasFocus) iv.animate().scaleX(1.05f).scaleY(1.05f).setInterpolator(new DecelerateInterpolator()).setDuration(90).start();
                        else iv.animate().scaleX(1f).scaleY(1f).setInterpolator(new DecelerateInterpolator()).setDuration(90).start();
                    });
                    btnResumeContinue.setOnClickListener(view -> {
                        // The dialog is dismissed before the callback runs.
                        dialog.dismiss();
                        if (onResume != null) onResume.run();
                    });
                }

                if (btnResumeStartOver != null) {
                    btnResumeStartOver.setOnFocusChangeListener((iv, hasFocus) -> {
                        if (hasFocus) iv.animate().scaleX(1.05f).scaleY(1.05f).setInterpolator(new DecelerateInterpolator()).setDuration(90).start();
                        else iv.animate().scaleX(1f).scaleY(1f).setInterpolator(new DecelerateInterpolator()).setDuration(90).start();
                    });
                    btnResumeStartOver.setOnClickListener(view -> {
                        dialog.dismiss();
                        if (onStartOver != null) onStartOver.run();
                    });
                }

                dialog.setCancelable(true);
                // Back closes the dialog without running either callback, so the caller gets no
                // signal.
                dialog.setOnKeyListener((d, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                });

                dialog.show();
                // Auto-focus the resume button after it's drawn
                if (btnResumeContinue != null) {
                    // Posted so focus is requested after layout; the button is made focusable
                    // first so requestFocus can succeed.
                    btnResumeContinue.post(() -> {
                        btnResumeContinue.setFocusable(true);
                        btnResumeContinue.setFocusableInTouchMode(true);
                        btnResumeContinue.requestFocus();
                    });
                }

            } catch (Exception e) {
                Log.e(TAG, "showResumeDialog error", e);
                // If the dialog cannot be built, start-over runs so playback still proceeds.
                if (onStartOver != null) onStartOver.run();
            }
        });
    }
}
