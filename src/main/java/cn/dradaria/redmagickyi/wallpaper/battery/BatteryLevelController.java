/*
 * Draws a four-bar battery gauge onto a display's surface by stepping through thirty bar bitmaps,
 * one bar at a time. A battery-change broadcast, or in looping mode a 0/100 toggle, sets the
 * target level. updateAnimation turns the gap between the last shown level and that target into a
 * queue of one-bar BarAnimation steps, and runNextAnimation starts them one after another as each
 * finishes. Each step runs on a Handler, redrawing background and bars every 30 ms, and decodes
 * bitmaps lazily into a cache that every step shares. release unregisters the receiver, drops
 * pending callbacks and recycles the cached bitmaps.
 */
package cn.dradaria.redmagickyi.wallpaper.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import cn.dradaria.redmagickyi.R;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Animator, base on frame pictures.
 */
class BatteryLevelController {

    /* frame resources, generate bitmap as needed. */

    private int[] frameResIds;

    /* cache bitmaps. */
    private Bitmap[] frames;

    /**
     * Shared background bitmap. loadBackground decodes it on first use and decodes it again if
     * release has recycled it.
     */
    private Bitmap background;

    /**
     * Host that supplies the surface and the visibility, and receives the reset and finish
     * notices. The drawing and callback paths check it for null, but refresh calls it directly.
     */
    private BatteryDisplay display;

    /* context */
    private Context context;

    /* Set true to repeat forever. */
    private boolean looping;

    /**
     * Non-looping mode follows the real battery level from ACTION_BATTERY_CHANGED.
     */
    public BatteryLevelController(Context context, BatteryDisplay display) {
        this(context, false, display);
    }

    /**
     * Setup order matters: the frame array, the queue and the paint must exist before restart or
     * the receiver's first onReceive, because either can start drawing at once. Looping mode never
     * registers the receiver and drives endLevel between 0 and 100 itself.
     */
    public BatteryLevelController(Context context, boolean looping, BatteryDisplay display) {
        logInfo("init controller");
        this.context = context;
        this.looping = looping;
        this.display = display;

        initFrames();
        initPaint();
        if (looping) {
            restart();
        } else {
            registerBatteryReceiver();
        }
    }

    /**
     * Maps a percentage to a count of lit bars: 0 gives 0, 1–25 gives 1, 26–50 gives 2, 51–75
     * gives 3, and anything higher gives 4. For example 60 gives 3 and 100 gives 4.
     */
    private int levelToBarIndex(int level) {
        for (int i = 0; i < 4; i++) {
            if (level <= i * 25) {
                return i;
            }
        }
        return 4;
    }

    private void logInfo(String message) {
        Log.i("WallPaperBattery", message);
    }

    private void initFrames() {
        frameResIds = new int[]{
                R.mipmap.wallpaper_battery_bar_00,
                R.mipmap.wallpaper_battery_bar_01,
                R.mipmap.wallpaper_battery_bar_02,
                R.mipmap.wallpaper_battery_bar_03,
                R.mipmap.wallpaper_battery_bar_04,
                R.mipmap.wallpaper_battery_bar_05,
                R.mipmap.wallpaper_battery_bar_06,
                R.mipmap.wallpaper_battery_bar_07,
                R.mipmap.wallpaper_battery_bar_08,
                R.mipmap.wallpaper_battery_bar_09,
                R.mipmap.wallpaper_battery_bar_10,
                R.mipmap.wallpaper_battery_bar_11,
                R.mipmap.wallpaper_battery_bar_12,
                R.mipmap.wallpaper_battery_bar_13,
                R.mipmap.wallpaper_battery_bar_14,
                R.mipmap.wallpaper_battery_bar_15,
                R.mipmap.wallpaper_battery_bar_16,
                R.mipmap.wallpaper_battery_bar_17,
                R.mipmap.wallpaper_battery_bar_18,
                R.mipmap.wallpaper_battery_bar_19,
                R.mipmap.wallpaper_battery_bar_20,
                R.mipmap.wallpaper_battery_bar_21,
                R.mipmap.wallpaper_battery_bar_22,
                R.mipmap.wallpaper_battery_bar_23,
                R.mipmap.wallpaper_battery_bar_24,
                R.mipmap.wallpaper_battery_bar_25,
                R.mipmap.wallpaper_battery_bar_26,
                R.mipmap.wallpaper_battery_bar_27,
                R.mipmap.wallpaper_battery_bar_28,
                R.mipmap.wallpaper_battery_bar_29,
        };
        // Slots start null, and loadFrame fills them on demand.
        frames = new Bitmap[frameResIds.length];
        // The queue is created here rather than at its declaration, so initFrames must run before
        // any animation code touches it.
        animationQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Callbacks the controller needs from its host: a surface to draw on, whether it should draw
     * at all, notice when a fresh sequence starts from an empty queue, and notice when the queue
     * drains in non-looping mode.
     */
    interface BatteryDisplay {
        /* used for draw. */
        SurfaceHolder getSurfaceHolder();

        void onAnimationReset();

        void onAnimationFinished();

        boolean isVisible();
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Converts the raw level to a percentage with truncating integer division; level
                // 45 with scale 50 gives 90.
                int percent = level * 100 / scale;
                logInfo("receive battery level = " + percent
                        + ", level = " + level + ", scale = " + scale);
                // Only the target changes here; refresh then decides whether the bar count
                // actually moved.
                endLevel = percent;
                refresh();
            }
        }
    };

    private Paint paint;
    /**
     * Level the gauge last settled on. Null means there is no baseline, so the next update starts
     * from the target itself.
     */
    private Integer beginLevel;
    private int endLevel;
    /**
     * Bar offsets in pixels, read from resources on the first draw and then kept.
     */
    private Integer marginLeft;
    private Integer marginTop;

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    private void registerBatteryReceiver() {
        // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last broadcast.
        // Passing it straight to onReceive shows the current level without waiting for the next
        // change.
        Intent intent = context.registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        batteryReceiver.onReceive(context, intent);
    }

    private void unregisterBatteryReceiver() {
        // Swallows the exception unregisterReceiver throws for a receiver that was never
        // registered, as in looping mode, so release works in both modes.
        try {
            context.unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Pending one-bar steps, taken from the head.
     */
    private ConcurrentLinkedQueue<BarAnimation> animationQueue;

    private BarAnimation currentAnimation;

    /**
     * Reached both from updateAnimation and from a step's finish. A step that is still running
     * blocks the next one, and that step's own finish call comes back here later.
     */
    private synchronized void runNextAnimation() {
        logInfo("doAnimation, last anim = " + currentAnimation
                + ", wait length = " + animationQueue.size());
        
        if (currentAnimation != null && currentAnimation.isRunning()) {
            return;
        }

        BarAnimation targetAnim = animationQueue.poll();
        if (targetAnim != null) {
            currentAnimation = targetAnim;
            currentAnimation.start();
        } else if (looping) {
            // In looping mode an empty queue flips the target between 0 and 100, so the gauge
            // sweeps from 0 to 4 bars and back without end.
            endLevel = (endLevel == 100) ? 0 : 100;
            refresh();
        } else if (display != null) {
            display.onAnimationFinished();
        }
    }

    /**
     * Frames are nulled after recycling so loadFrame decodes them again. The background stays in
     * its field, and loadBackground re-decodes it because it checks isRecycled.
     */
    private void recycleBitmaps() {
        try {
            if (frames != null && frames.length > 0) {
                for (int i = 0; i < frames.length; i++) {
                    Bitmap b = frames[i];
                    if (b != null && !b.isRecycled()) {
                        b.recycle();
                        frames[i] = null;
                    }
                }
            }

            if (background != null && !background.isRecycled()) {
                background.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void prepareSurface() {
        if (display != null) {
            SurfaceHolder holder = display.getSurfaceHolder();
            if (holder != null) {
                holder.setFormat(PixelFormat.RGBA_8888);
            }
        }
    }

    /**
     * Does nothing while hidden. The target stays in endLevel and is picked up by the next visible
     * call.
     */
    public void updateAnimation(boolean visible) {
        if (!visible) {
            return;
        }
        logInfo("updateAnimation, mBeginBatteryLevel = " + beginLevel
                + ", mEndBatteryLevel = " + endLevel
                + ", wait length = " + animationQueue.size());

        // This is the first visible update since a cancel, so it starts from the target and the
        // two bar counts match.
        if (beginLevel == null) {
            beginLevel = endLevel;
        }

        int startIndex = levelToBarIndex(beginLevel);
        int endIndex = levelToBarIndex(endLevel);

        // Skips work when a step has already run and the bar count is unchanged, e.g. moving from
        // 60% to 70%, which are both 3 bars.
        if (currentAnimation != null && startIndex == endIndex) {
            return;
        }

        // reset
        beginLevel = endLevel;

        // prepare frames
        BarAnimation lastAnimation = animationQueue.peek();
        // If steps are still waiting, the new chain starts where the first waiting step starts,
        // because the running step will end before any queued one. With an empty queue the display
        // is told that a fresh sequence begins.
        if (lastAnimation != null) {
            startIndex = lastAnimation.fromLevel;
        } else if (display != null) {
            display.onAnimationReset();
        }
        animationQueue.clear();

        // Queues one step per bar. Going from 1 to 3 bars queues (1,2) then (2,3); going from 4
        // down to 2 queues (4,3) then (3,2).
        if (startIndex < endIndex) {
            for (int i = 0, len = endIndex - startIndex; i < len; i++) {
                int index = startIndex + i;
                animationQueue.add(new BarAnimation(index, index + 1));
            }
        } else if (startIndex > endIndex) {
            for (int i = 0, len = startIndex - endIndex; i < len; i++) {
                int index = startIndex - i;
                animationQueue.add(new BarAnimation(index, index - 1));
            }
        } else {
            // Equal counts still queue an (n,n) step, which draws the gauge once without
            // animating. This is how the first update after a cancel shows the current level.
            animationQueue.add(new BarAnimation(startIndex, endIndex));
        }

        // do animation.
        runNextAnimation();
    }

    /**
     * Clears all state and shows level 0. In looping mode the queue then drains and the sweep
     * starts.
     */
    public void restart() {
        reset();
        refresh();
    }

    public void reset() {
        endLevel = 0;
        cancelAnimations();
    }

    /**
     * Removes pending Handler callbacks from the running step and from every queued step, so none
     * of them draws again or reaches runNextAnimation. With currentAnimation and beginLevel null,
     * the next update starts from scratch.
     */
    public void cancelAnimations() {
        beginLevel = null;
        if (currentAnimation != null) {
            currentAnimation.handler.removeCallbacksAndMessages(null);
        }
        currentAnimation = null;
        for (BarAnimation anim : animationQueue) {
            if (anim != null) {
                anim.handler.removeCallbacksAndMessages(null);
            }
        }
        animationQueue.clear();
    }

    /**
     * Visibility is asked of the display on every call, so the host's isVisible can make its own
     * decisions at this point.
     */
    public void refresh() {
        updateAnimation(display.isVisible());
    }

    /**
     * Order matters: the receiver goes first so no broadcast starts a step, and animations are
     * cancelled before their bitmaps are recycled.
     */
    public void release() {
        logInfo("release resource");
        unregisterBatteryReceiver();
        cancelAnimations();
        recycleBitmaps();
    }

    /* animation for bar increase/decrease. */
    private class BarAnimation implements Runnable {
        /**
         * A Handler created without arguments binds to the Looper of the thread that builds the
         * step. run(), finish and the following runNextAnimation all execute on that thread.
         */
        private Handler handler = new Handler();

        private boolean running;

        /* count from zero */
        private int frameIndex;

        /* bar indices */
        private int fromLevel;
        private int toLevel;

        /* bar bitmaps */
        private Bitmap[] barBitmaps = new Bitmap[4];

        public BarAnimation(int fromLevel, int toLevel) {
            this.fromLevel = fromLevel;
            this.toLevel = toLevel;
        }

        /**
         * Returns the cached frame, or decodes and caches it. A recycled bitmap is decoded again.
         */
        private Bitmap loadFrame(int index) {
            Bitmap bitmap = frames[index];
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), frameResIds[index]);
                if (bitmap != null) {
                    frames[index] = bitmap;
                }
            }
            return bitmap;
        }

        /**
         * Draws the background at its own pixel size from the top-left corner, without scaling it
         * to the surface.
         */
        private void drawBackground(Canvas canvas) {
            Rect rect = new Rect();
            rect.top = 0;
            rect.left = 0;
            rect.bottom = background.getHeight();
            rect.right = background.getWidth();
            canvas.drawBitmap(background, null, rect, paint);
        }

        /**
         * Increasing steps start at frame 0 and count up; decreasing and static steps start at the
         * last frame. The first bitmaps are prepared before posting because run() draws what the
         * previous preparation loaded.
         */
        private void start() {
            logInfo("begin draw " + this);
            running = true;

            if (isIncreasing()) {
                frameIndex = 0;
            } else if (isDecreasing()) {
                frameIndex = frameResIds.length - 1;
            } else {
                frameIndex = frameResIds.length - 1;
            }

            prepareFrames();
            handler.post(this);
        }

        private void drawBars(Canvas canvas) {
            if (marginLeft == null) {
                marginLeft = context.getResources()
                        .getDimensionPixelSize(R.dimen.wallpaper_battery_bar0_margin_left);
            }
            if (marginTop == null) {
                marginTop = context.getResources()
                        .getDimensionPixelSize(R.dimen.wallpaper_battery_bar0_margin_top);
            }
            for (int i = 0; i < barBitmaps.length; i++) {
                Bitmap bitmap = barBitmaps[i];
                RectF rectF = new RectF();
                // Bar i sits at marginLeft + i × (width + 3 × marginLeft), where 3 is
                // barBitmaps.length - 1. With marginLeft 10 and width 40, bar 1 is placed at x =
                // 80.
                rectF.left = marginLeft + bitmap.getWidth() * i + marginLeft * (barBitmaps.length -1) * i;
                // Each bar is raised by 0.353 times its horizontal distance from bar 0, so the
                // bars climb toward the right. In the example above, bar 1 sits about 24.7 px
                // above marginTop.
                rectF.top = marginTop - (-0.353F) * (marginLeft - rectF.left);
                rectF.bottom = rectF.top + bitmap.getHeight();
                rectF.right = rectF.left + bitmap.getWidth();
                canvas.drawBitmap(bitmap, null, rectF, paint);
            }
        }

        public boolean isRunning() {
            return running;
        }

        private boolean isIncreasing() {
            return fromLevel < toLevel;
        }

        private boolean isDecreasing() {
            return fromLevel > toLevel;
        }

        /**
         * running must be cleared before runNextAnimation, because that method returns early while
         * the current step is running.
         */
        private void finish() {
            logInfo("end draw " + this);
            running = false;
            runNextAnimation();
        }

        private void prepareFrames() {
            fillFrames();
            loadBackground();
        }

        /**
         * mark is the single bar drawn at frameIndex; bars before it use the last frame and bars
         * after it use frame 0. Step (1,2) animates bar 1 and step (3,2) animates bar 2. A static
         * (3,3) step uses mark 2 with frameIndex at the last frame, which leaves bars 0–2 on the
         * last frame and bar 3 on frame 0.
         */
        private void fillFrames() {
            int mark;
            if (isIncreasing()) {
                mark = fromLevel;
            } else if (isDecreasing()) {
                mark = toLevel;
            } else {
                mark = fromLevel - 1;
            }
            for (int i = 0; i < barBitmaps.length; i++) {
                if (i < mark) {
                    barBitmaps[i] = loadFrame(frameResIds.length - 1);
                } else if (i > mark) {
                    barBitmaps[i] = loadFrame(0);
                } else {
                    barBitmaps[i] = loadFrame(frameIndex);
                }
            }
        }

        private void loadBackground() {
            if (background == null || background.isRecycled()) {
                background = BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.wallpaper_battery_bg);
            }
        }

        /**
         * lockCanvas returns null when no surface is available. In that case this frame is
         * skipped, not retried.
         */
        private void drawFrame() {
            if (display != null) {
                SurfaceHolder holder = display.getSurfaceHolder();
                Canvas canvas = holder.lockCanvas();
                if (canvas != null) {
                    drawBackground(canvas);
                    drawBars(canvas);
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        @Override
        public void run() {
            // Drawing lags preparation by one frame: each call schedules the next tick 30 ms
            // ahead, draws the bitmaps prepared last time, and then prepares the new index. An
            // increasing step shows frames 0 to 29 once each; when frameIndex reaches 30, the
            // bitmaps for frame 29 are drawn and the step ends.
            if (isIncreasing()) {
                frameIndex++;
                if (frameIndex < frameResIds.length) {
                    // Posting before drawing means the 30 ms delay runs while the frame is drawn
                    // and the next bitmaps are decoded.
                    handler.postDelayed(this, 30);
                    drawFrame();
                    prepareFrames();
                    return;
                } else {
                    drawFrame();
                }
            } else if (isDecreasing()) {
                frameIndex--;
                if (frameIndex >= 0) {
                    handler.postDelayed(this, 30);
                    drawFrame();
                    prepareFrames();
                    return;
                } else {
                    drawFrame();
                }
            } else {
                // A static step draws once and then finishes at once.
                drawFrame();
                // preload the remaining frames in the background
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Decodes every frame below frameIndex into the cache on a separate
                        // thread, so later steps find their frames ready. The loop moves
                        // frameIndex itself.
                        for (frameIndex--; frameIndex >= 0; frameIndex--) {
                            loadFrame(frameIndex);
                        }
                    }
                }).start();
            }

            // Reached only when the step is done; finish is what moves on to the next queued step.
            finish();
        }
    }
}
