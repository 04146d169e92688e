package com.syvaro.app;

import android.app.Dialog;
import android.view.View;

/**
 * Click listener for one button of the category action dialog. It forwards the dialog, the shared
 * int array, the index and the category.
 */
public final /* synthetic */ class LiveTVActivity$$ExternalSyntheticLambda31 implements View.OnClickListener {
    public final /* synthetic */ LiveTVActivity f$0;
    public final /* synthetic */ Dialog f$1;
    /**
     * The array is shared, not copied, so changes made by the handler are seen by every listener
     * holding the same array.
     */
    public final /* synthetic */ int[] f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ LiveTVCategory f$4;

    public /* synthetic */ LiveTVActivity$$ExternalSyntheticLambda31(LiveTVActivity liveTVActivity, Dialog dialog, int[] iArr, int i, LiveTVCategory liveTVCategory) {
        this.f$0 = liveTVActivity;
        this.f$1 = dialog;
        this.f$2 = iArr;
        this.f$3 = i;
        this.f$4 = liveTVCategory;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$showCategoryActionDialog$199$com_syvaro_app_LiveTVActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
