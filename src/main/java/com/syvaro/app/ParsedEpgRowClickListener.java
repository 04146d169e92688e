/*
 * Does the same click forwarding as the per-field row listener. The difference is that the
 * programme details come bundled in a single EpgRowData object instead of separate title, time and
 * channel values.
 */
package com.syvaro.app;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ParsedEpgRowClickListener implements View.OnClickListener {
    public final LiveTVActivity activity;
    public final SharedPreferences prefs;
    public final String reminderKey;
    /**
     * The object is held by reference, so the handler sees any changes made to it after the
     * listener was created.
     */
    public final LiveTVActivity.EpgRowData data;
    public final TextView tvTitle;
    public final LinearLayout row;
    public final ImageView bell;

    public ParsedEpgRowClickListener(LiveTVActivity activity, SharedPreferences prefs, String reminderKey, LiveTVActivity.EpgRowData data, TextView tvTitle, LinearLayout row, ImageView bell) {
        this.activity = activity;
        this.prefs = prefs;
        this.reminderKey = reminderKey;
        this.data = data;
        this.tvTitle = tvTitle;
        this.row = row;
        this.bell = bell;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed last, after the stored values.
        this.activity.onParsedEpgRowClick(this.prefs, this.reminderKey, this.data, this.tvTitle, this.row, this.bell, view);
    }
}
