package com.syvaro.app;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Click listener that hands every captured value, in constructor order, to the EPG row handler in
 * LiveTVActivity. The clicked view goes last.
 */
public final /* synthetic */ class LiveTVActivity$$ExternalSyntheticLambda186 implements View.OnClickListener {
    public final /* synthetic */ LiveTVActivity f$0;
    public final /* synthetic */ SharedPreferences f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ TextView f$5;
    public final /* synthetic */ LinearLayout f$6;
    public final /* synthetic */ ImageView f$7;
    public final /* synthetic */ long f$8;
    public final /* synthetic */ String f$9;

    public /* synthetic */ LiveTVActivity$$ExternalSyntheticLambda186(LiveTVActivity liveTVActivity, SharedPreferences sharedPreferences, String str, String str2, long j, TextView textView, LinearLayout linearLayout, ImageView imageView, long j2, String str3) {
        this.f$0 = liveTVActivity;
        this.f$1 = sharedPreferences;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = j;
        this.f$5 = textView;
        this.f$6 = linearLayout;
        this.f$7 = imageView;
        this.f$8 = j2;
        this.f$9 = str3;
    }

    /**
     * All state comes from construction, so every click on the same row sends identical arguments.
     */
    @Override
    public final void onClick(View view) {
        this.f$0._lambda$addEpgRow$159$com_syvaro_app_LiveTVActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, view);
    }
}
