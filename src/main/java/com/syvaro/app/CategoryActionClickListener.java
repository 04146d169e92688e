/*
 * Forwards a category action to the live TV activity when a view is clicked, passing along the
 * dialog, position holder, action code and category it was built with.
 */
package com.syvaro.app;

import android.app.Dialog;
import android.view.View;

public final class CategoryActionClickListener implements View.OnClickListener {
    public final LiveTVActivity activity;
    public final Dialog dialog;
    /**
     * The array reference is kept rather than its contents, so the handler reads whatever values
     * it holds at click time.
     */
    public final int[] position;
    public final int action;
    public final LiveTVCategory category;

    public CategoryActionClickListener(LiveTVActivity activity, Dialog dialog, int[] position, int action, LiveTVCategory category) {
        this.activity = activity;
        this.dialog = dialog;
        this.position = position;
        this.action = action;
        this.category = category;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onCategoryAction(this.dialog, this.position, this.action, this.category, view);
    }
}
