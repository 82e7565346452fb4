/*
 * Animates a vertical column of 16 guide dots, eight above and eight below the center, with a
 * brightness wave that travels outward from the center. An infinite linear ValueAnimator counts
 * from 0 to 3500 in each 3.5-second cycle. Each update recomputes every dot's alpha in
 * updateAlphas and asks the listener to repaint, and onDraw paints each dot with its own alpha.
 * setCenter lays the dots out around the center and needs dotBitmap, so loadResources must run
 * before it. startAnimation and stopAnimation both return all dots to the dim base alpha.
 */
package cn.dradaria.redmagickyi.view.keyguard;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.LinearInterpolator;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.view.keyguard.anim.CallbackHost;

/*
 * Indicates the drawing point effect for sliding up and down
 */
public class GuideDotsIcon extends CallbackHost {

    private Bitmap dotBitmap;
    private final int[] dotX;
    private final int[] dotY;
    private final Paint dotPaint;
    private ValueAnimator animator;
    /**
     * Alpha per dot on the Paint scale of 0 to 255, with 25 as the dim base value.
     */
    private final int[] dotAlpha;

    public GuideDotsIcon(Context context, CallbackListener listener) {
        super(context);
        setListener(listener);
        dotX = new int[16];
        dotY = new int[16];
        dotAlpha = new int[16];
        for (int i = 0; i < 16; i++) {
            dotAlpha[i] = 25; // 10% alpha
        }
        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        startAnimation(0l); // Immediate start
    }

    private int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 12dp at density 2.75
        // gives 33.
        return (int) (dp * density + 0.5);
    }

    private void updateAlphas(ValueAnimator animation) {

        int tick = (int) animation.getAnimatedValue();

        for (int i = 0; i < 8; i++) {
            // Dot 7, next to the center, starts at tick 0 and dot 0, the outermost upper dot,
            // starts at 1400; each phase lasts 600 ticks.
            long trigger = (8 - i - 1) * 200l;
            if (tick > trigger
                    && tick < trigger + 600l) {
                // Fades in from 25 to 255; e.g. tick 300 for dot 7 gives 25 + 230 × 0.5 = 140.
                dotAlpha[i] = 25 + (int) ((255 - 25) * ((tick - trigger) / 600f));
            } else if (tick > trigger + 600l
                    && tick < trigger + 600l + 600l) {
                dotAlpha[i] = 255;
            } else if (tick > trigger + 600l + 600l
                    && tick < trigger + 600l + 600l + 600l) {
                // The fade out mirrors the fade in; dot 0 finishes at 3200, inside the 3500 cycle.
                // Strict comparisons leave a dot's alpha unchanged on the exact boundary ticks.
                dotAlpha[i] = 25 + (int) ((255 - 25) * ((trigger + 600 + 600 + 600 - (tick)) / 600f));
            }
            // The lower dot at the same distance from the center gets the same alpha, pairing 7
            // with 8 and 0 with 15.
            dotAlpha[8 + 8 - i - 1] = dotAlpha[i];
        }
        listener.onChanged(); // Repaint anyway
    }

    @Override
    protected void loadResources() {
        dotBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.redmagic_call_guide_point);
    }

    @Override
    public void setCenter(int x, int y) {
        super.setCenter(x, y);
        final int distanceBetweenPoints = dpToPx(context, 12); // 12dp
        final int transYDistanceFromCenter = dpToPx(context, 6); // 6dp
        for (int i = 0; i < 16; i++) {
            dotX[i] = (centerX - dotBitmap.getWidth() / 2);
            // (15)/2 is 7 in integer math, so indices 8 to 15 form the lower group.
            if (i > (15) / 2) {
                // Lower dots start 6dp below the center and step down by 12dp; subtracting the
                // bitmap height puts each bitmap's bottom edge on that line.
                dotY[i] = centerY
                        + (i - (15) / 2 - 1) * distanceBetweenPoints + transYDistanceFromCenter
                        - dotBitmap.getHeight();
            } else {
                // Upper dots start 6dp above the center and step up by 12dp, with dot 0 farthest,
                // at 7 × 12dp + 6dp = 90dp above.
                dotY[i] = centerY - (((15) / 2 - i) * distanceBetweenPoints)
                        - transYDistanceFromCenter;
            }
        }
    }

    public void startAnimation(long delay) {
        // A running animation is cancelled and the dots are dimmed, so the new cycle begins from
        // the base alpha.
        if (animator != null) {
            animator.cancel();
            for (int i = 0; i < 16; i++) {
                dotAlpha[i] = 25;
            }
        }
        animator = ValueAnimator.ofInt(0, 3500);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(3500l);
        animator.setStartDelay(delay);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // The check reads the field, so frames are applied only while the current animator
                // runs.
                if (animator.isRunning()) {
                    updateAlphas(animation);
                }
            }
        });
        animator.start();
    }

    @Override
    public void onDraw(Canvas c, Paint p) {
        // dotPaint is used instead of the Paint passed in, because its alpha changes for each dot.
        for (int i = 0; i < 16; i++) {
            dotPaint.setAlpha(dotAlpha[i]);
            c.drawBitmap(dotBitmap, dotX[i], dotY[i], dotPaint);
        }
    }

    public long getRemainingTime() {
        if (animator != null) {
            // The animated value equals elapsed milliseconds within the cycle because its range
            // matches the duration; e.g. a value of 1000 leaves 2500.
            return animator.getDuration() - (int) animator.getAnimatedValue();
        }
        return 0;
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
            // Nulling the field makes a later startAnimation skip the cancel step and build a
            // fresh animator.
            animator = null;
        }
        for (int i = 0; i < 16; i++) {
            dotAlpha[i] = 25;
        }
    }

    public ValueAnimator getAnimator() {
        return animator;
    }
}
