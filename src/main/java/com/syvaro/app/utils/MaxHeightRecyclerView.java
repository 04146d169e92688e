package com.syvaro.app.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView subclass that enforces a programmatic max-height.
 *
 * Set via: rv.setMaxHeight(pixels).
 */
public class MaxHeightRecyclerView extends RecyclerView {
    private int maxHeight = -1;

    public MaxHeightRecyclerView(Context context) {
        super(context);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Programmatically apply a max-height in pixels. Pass -1 to remove the cap. */
    public void setMaxHeight(int maxHeightPx) {
        this.maxHeight = maxHeightPx;
        // Remeasure so the new cap applies straight away.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Zero or a negative value means no cap.
        if (maxHeight > 0) {
            // AT_MOST lets the list wrap its content but not grow beyond maxHeight
            int cappedSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            super.onMeasure(widthSpec, cappedSpec);
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
