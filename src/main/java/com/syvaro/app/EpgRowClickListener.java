/*
 * Click listener for one programme-guide row. It is given the row's widgets, reminder key and
 * programme details when it is built. On click it passes all of them, with the clicked view, to
 * the activity's row-click handler. This lets each row carry its own state, so the handler does
 * not have to look anything up.
 */
package com.syvaro.app;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class EpgRowClickListener implements View.OnClickListener {
    public final LiveTVActivity activity;
    public final SharedPreferences prefs;
    public final String reminderKey;
    public final String title;
    public final long startMs;
    public final TextView tvTitle;
    public final LinearLayout row;
    public final ImageView bell;
    public final long endMs;
    public final String channelName;

    /**
     * The constructor order matches the field order, but it differs from the handler's order,
     * where the times and channel name come after the widgets.
     */
    public EpgRowClickListener(LiveTVActivity activity, SharedPreferences prefs, String reminderKey, String title, long startMs, TextView tvTitle, LinearLayout row, ImageView bell, long endMs, String channelName) {
        this.activity = activity;
        this.prefs = prefs;
        this.reminderKey = reminderKey;
        this.title = title;
        this.startMs = startMs;
        this.tvTitle = tvTitle;
        this.row = row;
        this.bell = bell;
        this.endMs = endMs;
        this.channelName = channelName;
    }

    @Override
    public final void onClick(View view) {
        // Every field is passed on unchanged, and nothing is checked or converted here.
        this.activity.onEpgRowClick(this.prefs, this.reminderKey, this.title, this.startMs, this.tvTitle, this.row, this.bell, this.endMs, this.channelName, view);
    }
}
