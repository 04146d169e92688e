/*
 * Extends VideoView so the video can be shown in five resize modes. onMeasure lets VideoView
 * measure first, takes that size as the video's box, makes the view fill the parent's spec size,
 * then sets view scale factors so the drawn picture fits, fills one side, stretches or zooms.
 * setResizeMode stores the mode and asks for a new layout, which reruns onMeasure and applies it.
 */
package com.syvaro.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {
    
    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FIXED_WIDTH = 1;
    public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    public static final int RESIZE_MODE_FILL = 3;
    public static final int RESIZE_MODE_ZOOM = 4;
    
    /**
     * FILL is the default, so the view stretches to the parent until another mode is set.
     */
    private int mResizeMode = RESIZE_MODE_FILL;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setResizeMode(int resizeMode) {
        // Layout is requested only when the mode really changes.
        if (mResizeMode != resizeMode) {
            mResizeMode = resizeMode;
            requestLayout();
        }
    }
    
    public int getResizeMode() {
        return mResizeMode;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size measured here by VideoView is the video's box, used below to work out its
        // aspect ratio.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int videoWidth = getMeasuredWidth();
        int videoHeight = getMeasuredHeight();
        
        // A zero size means there is no video to size yet; the measured size from VideoView is
        // kept and no scale is applied.
        if (videoWidth == 0 || videoHeight == 0) return;

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (parentWidth == 0 || parentHeight == 0) return;

        // The view now takes the whole parent area, and scaling alone sets the picture's visible
        // size.
        setMeasuredDimension(parentWidth, parentHeight);

        float videoRatio = (float) videoWidth / videoHeight;
        float parentRatio = (float) parentWidth / parentHeight;
        
        float scaleX = 1.0f, scaleY = 1.0f;

        switch (mResizeMode) {
            // e.g. a 1920x810 box in a 1920x1080 parent gives scaleX 1 and scaleY 0.75, shrinking
            // the full-size view back to the video's box.
            case RESIZE_MODE_FIT:
                // Scale to fit within parent bounds
                scaleX = (float) videoWidth / parentWidth;
                scaleY = (float) videoHeight / parentHeight;
                break;

            case RESIZE_MODE_FIXED_WIDTH:
                // Scale to fill width, crop or letterbox height
                scaleX = 1.0f;
                scaleY = (float) parentWidth / videoRatio / parentHeight;
                break;

            case RESIZE_MODE_FIXED_HEIGHT:
                // Scale to fill height, crop or pillarbox width
                scaleX = (float) parentHeight * videoRatio / parentWidth;
                scaleY = 1.0f;
                break;

            case RESIZE_MODE_FILL:
                // Stretch to fill entire parent (might distort)
                scaleX = 1.0f;
                scaleY = 1.0f;
                break;

            // e.g. ratio 1920/810 ≈ 2.37 against parent ratio 1.78 takes the first branch: scaleX
            // = 1080 × 2.37 / 1920 ≈ 1.33, so the sides are cropped.
            case RESIZE_MODE_ZOOM:
                // Scale to fill screen while maintaining aspect ratio (may crop)
                if (videoRatio > parentRatio) {
                    // Video is wider than screen, scale to fill height
                    scaleX = (float) parentHeight * videoRatio / parentWidth;
                    scaleY = 1.0f;
                } else {
                    // Video is taller than screen, scale to fill width
                    scaleX = 1.0f;
                    scaleY = (float) parentWidth / videoRatio / parentHeight;
                }
                break;
        }
        
        // Scaling is applied around the view's pivot; a mode not matched above leaves both scales
        // at 1, the same as FILL.
        setScaleX(scaleX);
        setScaleY(scaleY);
    }
}
