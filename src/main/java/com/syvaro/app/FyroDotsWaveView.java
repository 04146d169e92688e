package com.syvaro.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * FyroDotsWaveView — 5 vertical pill dots that bounce in a wave.
 * Odd bars (1st, 3rd, 5th) = Orange #FF7700 (shorter)
 * Even bars (2nd, 4th)     = Blue   #02A2E0 (taller)
 */
public class FyroDotsWaveView extends View {

    private static final int COLOR_ORANGE = 0xFFFF7700;
    private static final int COLOR_BLUE   = 0xFF02A2E0;
    private static final int COLOR_ORANGE_GLOW = 0xB3FF7700;
    private static final int COLOR_BLUE_GLOW   = 0xB302A2E0;

    private final Paint orangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bluePaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF pillRect    = new RectF();

    private ValueAnimator animator;
    private float currentProgress = 0f;

    // Dimensions
    private float dotWidth;
    private float minH;       // Shared base height for all (Rest/Peak start)
    private float maxDy;            // vertical travel (negative = upward), in px

    private float oddMaxH;          // Peak height for 1st, 3rd, 5th (Orange)
    private float evenMaxH;         // Peak height for 2nd, 4th (Blue)

    private float stepX;            
    private float centerOffset;     // How much to push content down

    public FyroDotsWaveView(Context context) { super(context); init(); }
    public FyroDotsWaveView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public FyroDotsWaveView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

    private void init() {
        setLayerType(LAYER_TYPE_HARDWARE, null); // Hardware layer

        orangePaint.setStyle(Paint.Style.FILL);
        orangePaint.setColor(COLOR_ORANGE);

        bluePaint.setStyle(Paint.Style.FILL);
        bluePaint.setColor(COLOR_BLUE);

        // All sizes are in dp converted to px for the current display.
        float totalWidth = dpToPx(126);
        dotWidth      = dpToPx(16);
        minH          = dpToPx(16);  // Very small dot heights
        oddMaxH       = dpToPx(48);  // Tall Orange
        evenMaxH      = dpToPx(72);  // Tallest Blue
        // The value is negative because canvas y grows downward, so -22 dp lifts a dot.
        maxDy         = -dpToPx(22); 
        // Five dots span totalWidth edge to edge, giving (126 - 16) / 4 = 27.5 dp between centres.
        stepX         = (totalWidth - dotWidth) / 4f;
        // The base line sits 10 dp below the view centre, so at full lift a dot centre is 12 dp
        // above it.
        centerOffset  = dpToPx(10);
        this.waveW = totalWidth;
    }
    private float waveW;

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void start() {
        // The animator is built once and reused. Calling start() again while running does nothing.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(CYCLE_DURATION_MS);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.addUpdateListener(va -> {
                currentProgress = (float) va.getAnimatedValue();
                invalidate();
            });
        }
        if (!animator.isRunning()) animator.start();
    }

    public void stop() {
        if (animator != null && animator.isRunning()) animator.cancel();
        // Resetting to 0 draws every dot at rest: dot 0 is at the start of its grow phase, and
        // dots 1 to 4 wrap to 0.91, 0.82, 0.73 and 0.64, all in the quiet wait.
        currentProgress = 0f;
        invalidate();
    }

    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Later visibility changes are handled in onVisibilityChanged.
        if (getVisibility() == VISIBLE) start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Automatically stop when hidden, start when visible
        if (visibility == VISIBLE) {
            // Starting waits until the view is attached. onAttachedToWindow starts it then if the
            // view is visible.
            if (isAttachedToWindow()) start();
        } else {
            stop();
        }
    }

    private static final long CYCLE_DURATION_MS = 1600;
    /**
     * Each dot lags the previous one by 0.09 of a cycle, which is 144 ms of the 1600 ms cycle. The
     * fifth dot lags 0.36.
     */
    private static final float DELAY_STEP = 0.09f;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        float startX = (w - waveW) / 2f; 
        float baseCy = h / 2f + centerOffset;

        for (int i = 0; i < 5; i++) {
            boolean isOdd = (i % 2 == 0); // i=0,2,4 is Odd (1st,3rd,5th)
            float targetMaxH = isOdd ? oddMaxH : evenMaxH;
            Paint paint = isOdd ? orangePaint : bluePaint;

            float delay = i * DELAY_STEP;
            float prog = currentProgress - delay;
            // Negative progress wraps into the previous cycle: dot 4 at progress 0.10 gets 0.10 -
            // 0.36 + 1 = 0.74, the quiet wait.
            if (prog < 0) prog += 1.0f;

            float currentH = minH;
            float currentDy = 0f;

            // SYNCED ANIMATION TIMING
            // Total cycle is 1.0 (0.0 to 1.0)
            // 0.00 - 0.10: Grow to peak height
            // 0.10 - 0.18: Hold peak
            // 0.18 - 0.28: Shift up by maxDy
            // 0.28 - 0.38: Shrink back to rest height
            // 0.38 - 0.47: Hold raised position
            // 0.47 - 0.57: Return to base position
            // 0.57 - 1.00: Final Rest until next beat

            if (prog < 0.10f) {
                // Grow
                float t = prog / 0.10f;
                // Height grows linearly. Halfway (t = 0.5) a blue dot is 16 + 0.5 * (72 - 16) = 44
                // dp.
                currentH = minH + t * (targetMaxH - minH);
                currentDy = 0f;
            } else if (prog < 0.18f) {
                // Hold Peak
                currentH = targetMaxH;
                currentDy = 0f;
            } else if (prog < 0.28f) {
                // Shift up
                float t = (prog - 0.18f) / 0.10f;
                currentH = targetMaxH;
                currentDy = t * maxDy;
            } else if (prog < 0.38f) {
                // Shrink from target back to rest height
                float t = (prog - 0.28f) / 0.10f;
                currentH = targetMaxH - t * (targetMaxH - minH);
                currentDy = maxDy;
            } else if (prog < 0.47f) {
                // Hold raised position at rest height
                currentH = minH;
                currentDy = maxDy;
            } else if (prog < 0.57f) {
                // Move back to base position (0 dy)
                float t = (prog - 0.47f) / 0.10f;
                currentH = minH;
                currentDy = maxDy * (1f - t);
            } else {
                // Quiet wait
                currentH = minH;
                currentDy = 0f;
            }

            // The first centre is half a dot in from startX, then each centre steps by stepX.
            // startX centres the 126 dp row and goes negative when the view is narrower.
            float cx = startX + (dotWidth / 2f) + (i * stepX);
            float cy = baseCy + currentDy;

            // A corner radius of half the width rounds the ends fully, so at minH, which equals
            // dotWidth, the dot is a circle.
            pillRect.set(cx - dotWidth / 2f, cy - currentH / 2f, cx + dotWidth / 2f, cy + currentH / 2f);
            canvas.drawRoundRect(pillRect, dotWidth / 2f, dotWidth / 2f, paint);
        }
    }
}
