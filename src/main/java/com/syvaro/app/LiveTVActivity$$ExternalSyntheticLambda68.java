package com.syvaro.app;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Click listener for a parsed EPG row. It hands the captured preferences, key, row data and row
 * views to LiveTVActivity.
 */
public final /* synthetic */ class LiveTVActivity$$ExternalSyntheticLambda68 implements View.OnClickListener {
    public final /* synthetic */ LiveTVActivity f$0;
    public final /* synthetic */ SharedPreferences f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ LiveTVActivity.EpgRowData f$3;
    public final /* synthetic */ TextView f$4;
    public final /* synthetic */ LinearLayout f$5;
    public final /* synthetic */ ImageView f$6;

    public /* synthetic */ LiveTVActivity$$ExternalSyntheticLambda68(LiveTVActivity liveTVActivity, SharedPreferences sharedPreferences, String str, LiveTVActivity.EpgRowData epgRowData, TextView textView, LinearLayout linearLayout, ImageView imageView) {
        this.f$0 = liveTVActivity;
        this.f$1 = sharedPreferences;
        this.f$2 = str;
        this.f$3 = epgRowData;
        this.f$4 = textView;
        this.f$5 = linearLayout;
        this.f$6 = imageView;
    }

    /**
     * The tapped view is passed last, after all captured values, to match the handler's parameter
     * order.
     */
    @Override
    public final void onClick(View view) {
        this.f$0._lambda$addParsedEpgRow$138$com_syvaro_app_LiveTVActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}
