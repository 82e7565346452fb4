/*
 * Draws and animates a vertical answer/decline slider made of ripples, guide dots, a centre icon,
 * a hint icon and two clipped sliders, and turns drag positions into answer, snap, move and
 * release motion. The owner feeds absolute y coordinates through onDragTo, snapTo and endDrag;
 * each is compared with anchorY and the slider limits, so setAnchor and both range setters must
 * run before dragging. An intro AnimatorSet posts ripple and reset messages to a handler, and each
 * reset restarts the intro, so the idle animation loops until cancelAnimations. Changes reported
 * by the icons are forwarded to the single AnswerCallback.
 */
package cn.dradaria.redmagickyi.view.keyguard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.view.keyguard.anim.CallbackHost;
import cn.dradaria.redmagickyi.view.keyguard.anim.CancelTrackingAnimatorListener;
import cn.dradaria.redmagickyi.view.keyguard.anim.WaveDrawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Keeps one answered flag and a set of AnimatorSets that cancel one another before starting, so
 * only one of intro, release, return or snap drives the icons at a time.
 */
class AnswerSliderController {
    interface AnswerCallback {
        void onAnswered();
    }

    /**
     * Holds the controller through a WeakReference, so queued messages do not keep it alive; once
     * it is collected, messages are dropped. The no-argument Handler constructor binds to the
     * looper of the thread that built the controller.
     */
    private static class EventHandler extends Handler {
        private final WeakReference<AnswerSliderController> controller;

        private EventHandler(AnswerSliderController ctrl) {
            controller = new WeakReference<>(ctrl);
        }

        @Override
        public void handleMessage(Message msg) {
            AnswerSliderController ctrl = controller.get();
            if (ctrl == null) {
                return;
            }
            // What 0 resets the whole view, 1 adds a ripple, 2 moves the centre icon to the
            // absolute y in arg1, and 3 snaps to an end chosen by the "answered" boolean in the
            // message data.
            switch (msg.what) {
                case MSG_RESET_ALL:
                    ctrl.resetAll();
                    break;
                case 1:
                    ctrl.addRipple();
                    break;
                case MSG_MOVE_TO:
                    ctrl.moveTo(msg.arg1);
                    break;
                case 3:
                    NBKeyguardIconsLayout layout = (NBKeyguardIconsLayout) msg.obj;
                    boolean answered = msg.getData().getBoolean("answered");
                    ctrl.resetTargetIconPosition(layout, answered);
                    break;
            }
        }
    }

    /**
     * Runs when the hint fade-in of the release sequence ends and leaves the hint fully shown and
     * unclipped, with the centre icon hidden again.
     */
    private class ResetListener extends CancelTrackingAnimatorListener {
        @Override
        public void onAnimationEnd(Animator animation) {
            hintView.setVisible(true);
            hintView.setClipEnabled(false);
            hintView.setScale(1);
            centerIcon.setVisible(false);
        }
    }

    /**
     * Shared by the three ripple timers of the intro, so each timer that ends without being
     * cancelled adds one ripple.
     */
    private class RippleListener extends CancelTrackingAnimatorListener {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (!cancelled) {
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Ends a cycle: when its timer finishes without cancellation it posts a full reset, which
     * starts the intro again.
     */
    private class IdleListener extends CancelTrackingAnimatorListener {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (!cancelled) {
                handler.sendEmptyMessage(MSG_RESET_ALL);
            }
        }
    }

    /**
     * One instance is handed to every icon and ripple, so a change in any of them reaches the
     * current AnswerCallback; nothing happens while no callback is set.
     */
    private class SliderCallbackAdapter implements CallbackHost.CallbackListener {
        @Override
        public void onChanged() {
            if (listener != null) {
                listener.onAnswered();
            }
        }
    }

    private static final String TAG = "NBkeyguardIconsCtrl";

    private static final int MSG_RESET_ALL = 0;
    private static final int MSG_MOVE_TO = 2;

    /**
     * Start delays in milliseconds for ripple phases 1 to 3, indexed as phase minus one.
     */
    private static final int[] RIPPLE_DELAYS = {
            500,
            1000,
            1500
    };

    private final Context context;
    private final EventHandler handler;
    private SliderCallbackAdapter animListener;
    private AnswerCallback listener;

    // view
    private ArrayList<WaveDrawable> ripples;
    private TargetIcon hintView;
    private TargetCircleIcon centerIcon;
    private AnswerDeclineIcon positiveSlider;
    private AnswerDeclineIcon negativeSlider;
    private GuideDotsIcon guideDots;

    // anim
    private AnimatorSet introAnimator;
    private AnimatorSet releaseAnimator;
    private AnimatorSet returnAnimator;

    private AnimatorSet snapAnimator;

    private int anchorX;
    private int anchorY;

    // answered
    private boolean answered = false;

    AnswerSliderController(Context context) {
        this.context = context;
        this.handler = new EventHandler(this);
        initViews(context);
        initIntroAnimator();
        initReturnAnimator();
    }

    /**
     * Builds a zero-length animator used only as a timer. Phase 2, for example, reads
     * RIPPLE_DELAYS[1] and ends 1000 ms after the set starts. Any phase outside 1 to 3 returns
     * null.
     */
    private ValueAnimator createDelayedAnimator(int phase, RippleListener listener) {
        ValueAnimator anim = null;
        if (phase >= 1 && phase <= 3) {
            anim = ValueAnimator.ofFloat(0f, 0f);
            anim.setStartDelay(RIPPLE_DELAYS[phase - 1]);
            anim.setDuration(0);
            anim.addListener(listener);
        }
        return anim;
    }

    /**
     * The same SliderCallbackAdapter is passed to every icon. The first constructor argument of
     * AnswerDeclineIcon selects the positive (true) or negative (false) side.
     */
    private void initViews(Context context) {
        animListener = new SliderCallbackAdapter();
        ripples = new ArrayList<>();
        hintView = new TargetIcon(context);
        hintView.setListener(animListener);
        centerIcon = new TargetCircleIcon(context);
        centerIcon.setListener(animListener);
        positiveSlider = new AnswerDeclineIcon(context, true);
        positiveSlider.setListener(animListener);
        negativeSlider = new AnswerDeclineIcon(context, false);
        negativeSlider.setListener(animListener);
        guideDots = new GuideDotsIcon(context, animListener);
    }

    /**
     * Both ends are absolute y values, and snapTo clamps and converts them to an offset.
     */
    private void resetTargetIconPosition(NBKeyguardIconsLayout layout, boolean answered) {
        Log.i(TAG, "handleTargetIconPositionReset. answered: " + answered);
        int offset = answered ? getMaxOffset() : getMinOffset();
        snapTo(offset);
    }

    /**
     * Beyond the answer distance the icon follows the finger at once, without a message round
     * trip.
     */
    private void beginAnswer(int offset) {
        answered = true;
        moveTo(offset);
    }

    /**
     * onDragTo only calls this when the offset is at least the adsorb threshold, so
     * buildAdsorbAnimator has just built a non-null snapAnimator.
     */
    private void beginAdsorb(int offset) {
        answered = true;
        buildAdsorbAnimator(offset);
        snapAnimator.start();
    }

    /**
     * Clears the answered flag and defers the move to the handler; snapTo removes any such pending
     * move before releasing.
     */
    private void scheduleMove(int offset) {
        answered = false;
        Message msg = handler.obtainMessage(MSG_MOVE_TO, offset, offset);
        handler.sendMessage(msg);
    }

    /**
     * Clamps the absolute y to the span between the negative and positive limits, then works in
     * offsets from the anchor. With anchorY 1000 and limits 600 and 1400, y 1500 becomes 1400 and
     * offset 400.
     */
    private void moveTo(int y) {
        final int minOffset = getMinOffset();
        final int maxOffset = getMaxOffset();
        if (y < minOffset) {
            y = minOffset;
        } else if (y > maxOffset) {
            y = maxOffset;
        }
        final int offset = y - anchorY;
        // A running return animation would keep rewriting the hint and icon scales, so it is
        // stopped before the icon is placed by hand.
        returnAnimator.cancel();
        hintView.setVisible(false);
        centerIcon.setVisible(true);
        centerIcon.setOffset(offset);
        centerIcon.setScale(1f);
        updateSliders(offset);
    }

    /**
     * Same clamping as moveTo, but only returns the offset.
     */
    private int toClampedOffset(int y) {
        final int minOffset = getMinOffset();
        final int maxOffset = getMaxOffset();
        if (y < minOffset) {
            y = minOffset;
        } else if (y > maxOffset) {
            y = maxOffset;
        }
        return y - anchorY;
    }

    /**
     * Cancels every set that animates the same properties. The release set is rebuilt on each call
     * because its values depend on the offset.
     */
    private void startRelease(int offset) {
        introAnimator.cancel();
        returnAnimator.cancel();
        if (releaseAnimator != null) {
            releaseAnimator.cancel();
        }
        playReleaseAnimation(offset);
        releaseAnimator.start();
    }

    private void startReturn() {
        introAnimator.cancel();
        if (releaseAnimator != null) {
            releaseAnimator.cancel();
        }
        returnAnimator.start();
    }

    /**
     * The sign of the offset picks the slider that is revealed while the other is left unclipped.
     * The scale is the offset over the distance from the anchor to that slider's limit: with
     * anchorY 1000 and negative limit 600, offset -200 gives -200 / -400 = 0.5. With positive
     * limit 1400, offset 100 gives 0.25.
     */
    private void updateSliders(int offset) {
        if (offset < 0) {
            negativeSlider.setClipEnabled(true);
            positiveSlider.setClipEnabled(false);
            float scale = (float) offset / (negativeSlider.getLimit() - anchorY);
            negativeSlider.setClipScale(scale);
        } else {
            negativeSlider.setClipEnabled(false);
            positiveSlider.setClipEnabled(true);
            float scale = (float) offset / (positiveSlider.getLimit() - anchorY);
            positiveSlider.setClipScale(scale);
        }
    }

    /**
     * Idle layout after a drag ends: hint and centre icon visible, guide dots shown, and both
     * sliders drawn without clipping.
     */
    private void showIdle() {
        hintView.setVisible(true);
        hintView.setClipEnabled(true);
        centerIcon.setVisible(true);
        guideDots.setVisible(true);
        positiveSlider.setClipEnabled(false);
        negativeSlider.setClipEnabled(false);
    }

    /**
     * Leaves snapAnimator null when the offset is below the adsorb threshold. Otherwise it pairs
     * the icon jump with the slider fill so both run together.
     */
    private void buildAdsorbAnimator(int offset) {
        snapAnimator = null;
        int threshold = context.getResources().getDimensionPixelSize(
                R.dimen.redmagic_call_critical_distance_adsorpted);
        if (Math.abs(offset) >= Math.abs(threshold)) {
            snapAnimator = new AnimatorSet();
            ObjectAnimator iconAnim = createIconOffsetAnimator(offset);
            ObjectAnimator sliderAnim = createSliderAnimator(offset);
            snapAnimator.play(iconAnim).with(sliderAnim);
        }
    }

    /**
     * Fills the slider on the dragged side from its present clip scale to 1 in 30 ms, and turns
     * clipping off on the other side first.
     */
    private ObjectAnimator createSliderAnimator(int offset) {
        AnswerDeclineIcon sliderToUse = null;
        AnswerDeclineIcon sliderToClose = null;
        if (offset < 0) {
            sliderToUse = negativeSlider;
            sliderToClose = positiveSlider;
        } else {
            sliderToUse = positiveSlider;
            sliderToClose = negativeSlider;
        }
        sliderToClose.setClipEnabled(false);
        sliderToUse.setClipEnabled(true);
        float current = sliderToUse.getClipScale();
        ObjectAnimator anim = ObjectAnimator.ofFloat(sliderToUse, AnswerDeclineIcon.CLIP_SCALE,
                current, 1);
        anim.setDuration(30);
        return anim;
    }

    /**
     * Shows the hint with a clip scale of 0 and the centre icon at full size, matching the first
     * frames of the release sequence.
     */
    private void resetHint() {
        hintView.setVisible(true);
        hintView.setClipEnabled(true);
        hintView.setClipScale(0);
        centerIcon.setVisible(true);
        centerIcon.setScale(1);
    }

    /**
     * Moves the centre icon from its current offset to the answer distance on the same side, in 30
     * ms. A zero offset goes to the negative side.
     */
    private ObjectAnimator createIconOffsetAnimator(int offset) {
        // 求取AnswerIcon，DeclineIcon当前位置与中心icon到达中心的边界值
        int threshold = context.getResources().getDimensionPixelSize(
                R.dimen.redmagic_call_distance_between_answer_and_center);
        ObjectAnimator anim = null;
        if (offset > 0) {
            anim = ObjectAnimator.ofInt(centerIcon, TargetCircleIcon.OFFSET, offset, threshold);
        } else {
            anim = ObjectAnimator.ofInt(centerIcon, TargetCircleIcon.OFFSET, offset, 0 - threshold);
        }
        anim.setDuration(30);
        return anim;
    }

    /**
     * Walks the list backwards so removing an entry does not shift indices that are still to be
     * visited. Every ripple whose isAnimating returns true is cancelled and removed before a new
     * one is centred on the anchor.
     */
    private void addRipple() {
        // remove culled ripples
        for (int i=ripples.size()-1; i>=0; i--) {
            if (ripples.get(i).isAnimating()) {
                ripples.get(i).cancelAnimation();
                ripples.remove(i);
            }
        }
        // add new ripple
        WaveDrawable ripple = new WaveDrawable(context, animListener,
                anchorX, anchorY);
        ripples.add(ripple);
    }

    /**
     * startIntro cancels the other sets before resetVisuals sets the final state, so a cancelled
     * animation cannot overwrite it.
     */
    private void resetAll() {
        startIntro();
        resetVisuals();
    }

    /**
     * Sequence: the icon returns to offset 0 over 150 ms while the slider clip shrinks and the
     * idle timer runs. After the icon arrives, it shrinks away and the hint grows back together,
     * and the hint fade-in's ResetListener restores the idle look.
     */
    private void playReleaseAnimation(int offset) {
        ObjectAnimator offsetAnim = createIconAnimator(offset);
        ObjectAnimator targetAnim = createSliderReleaseAnimator(offset);
        ObjectAnimator iconDisappear = createIconFadeOut();
        ObjectAnimator iconReappear = createHintFadeIn();
        ValueAnimator idleDelay = createTimedDelay();

        releaseAnimator = new AnimatorSet();
        releaseAnimator.play(offsetAnim).with(targetAnim).with(idleDelay);
        releaseAnimator.play(iconDisappear).after(offsetAnim);
        releaseAnimator.play(iconReappear).with(iconDisappear);
    }

    /**
     * Returns the centre icon from the release offset to the anchor in 150 ms.
     */
    private ObjectAnimator createIconAnimator(int offset) {
        ObjectAnimator anim = ObjectAnimator.ofInt(centerIcon, TargetCircleIcon.OFFSET,
                offset, 0);
        anim.setDuration(150);
        return anim;
    }

    /**
     * Hint visible and unclipped at full scale, centre icon hidden, sliders unclipped. This is the
     * state each intro cycle starts from.
     */
    private void resetVisuals() {
        hintView.setVisible(true);
        hintView.setClipEnabled(false);
        hintView.setClipScale(1);
        centerIcon.setVisible(false);
        positiveSlider.setClipEnabled(false);
        negativeSlider.setClipEnabled(false);
    }

    /**
     * Starts the clip scale from the same ratio updateSliders uses, so the slider shrinks to 0
     * without a jump. With anchorY 1000 and positive limit 1400, offset 200 animates 0.5 to 0 over
     * 150 ms.
     */
    private ObjectAnimator createSliderReleaseAnimator(int offset) {
        ObjectAnimator anim;
        if (offset < 0) {
            negativeSlider.setClipEnabled(true);
            positiveSlider.setClipEnabled(false);
            float scale = (float) offset / (negativeSlider.getLimit() - anchorY);
            anim = ObjectAnimator.ofFloat(negativeSlider, AnswerDeclineIcon.CLIP_SCALE,
                    scale, 0);
        } else {
            negativeSlider.setClipEnabled(false);
            positiveSlider.setClipEnabled(true);
            float scale = (float) offset / (positiveSlider.getLimit() - anchorY);
            anim = ObjectAnimator.ofFloat(positiveSlider, AnswerDeclineIcon.CLIP_SCALE,
                    scale, 0);
        }
        anim.setDuration(150);
        return anim;
    }

    /**
     * The guide dots start only when they have no animator, so repeated resets do not restart
     * them. Every other set is cancelled before the intro restarts from time zero.
     */
    private void startIntro() {
        if (releaseAnimator != null) {
            releaseAnimator.cancel();
        }
        // start the guide dots if they are not running yet
        if (guideDots.getAnimator() == null) {
            guideDots.startAnimation(1000);
        }
        if (snapAnimator != null) {
            snapAnimator.cancel();
        }
        returnAnimator.cancel();
        introAnimator.cancel();
        introAnimator.start();
    }

    /**
     * The three ripple timers and the idle timer run together. Each time the set ends or is
     * cancelled, its end listener sets a 1000 ms start delay, so later cycles pause before the
     * first ripple.
     */
    private void initIntroAnimator() {
        introAnimator = new AnimatorSet();

        RippleListener listener = new RippleListener();

        ValueAnimator phase1 = createDelayedAnimator(1, listener);
        ValueAnimator phase2 = createDelayedAnimator(2, listener);
        ValueAnimator phase3 = createDelayedAnimator(3, listener);
        // This local is the 2500 ms delay animator.
        ValueAnimator idleTimer = createIdleDelay();

        idleTimer.addListener(new IdleListener());
        introAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                introAnimator.setStartDelay(1000);
            }
        });
        introAnimator.playTogether(phase1, phase2, phase3, idleTimer);
    }

    /**
     * Used only as a timer; IdleListener is attached by initIntroAnimator.
     */
    private ValueAnimator createIdleDelay() {
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 0f);
        anim.setStartDelay(2500);
        anim.setDuration(0);
        return anim;
    }

    /**
     * Built once and reused by every endDrag: the hint collapses while the centre icon grows back.
     */
    private void initReturnAnimator() {
        ObjectAnimator targetAnim = createHintFadeOut();
        ObjectAnimator iconAnim = createIconFadeIn();

        returnAnimator = new AnimatorSet();
        returnAnimator.playTogether(targetAnim, iconAnim);
    }

    /**
     * Clip scale 1 to 0 in 100 ms, accelerating with the platform fast_out_linear_in curve.
     */
    private ObjectAnimator createHintFadeOut() {
        Interpolator interpolator = AnimationUtils.loadInterpolator(context,
                android.R.interpolator.fast_out_linear_in);
        ObjectAnimator anim = ObjectAnimator.ofFloat(hintView, TargetIcon.CLIP_SCALE,
                1, 0);
        anim.setDuration(100);
        anim.setInterpolator(interpolator);
        return anim;
    }

    private ObjectAnimator createIconFadeIn() {
        // A cubic curve whose second control point has y 1.3, so the scale overshoots 1 slightly
        // before settling. It starts 50 ms late so the hint is already collapsing.
        PathInterpolator interpolator = new PathInterpolator(
                0f, 0f, 0.2f, 1.3f);
        ObjectAnimator anim = ObjectAnimator.ofFloat(centerIcon, TargetCircleIcon.ICON_SCALE,
                0, 1);
        anim.setStartDelay(50);
        anim.setDuration(250);
        anim.setInterpolator(interpolator);
        return anim;
    }

    /**
     * Scale 1 to 0 in 100 ms with the accelerating platform curve.
     */
    private ObjectAnimator createIconFadeOut() {
        Interpolator interpolator = AnimationUtils.loadInterpolator(context,
                android.R.interpolator.fast_out_linear_in);
        ObjectAnimator anim = ObjectAnimator.ofFloat(centerIcon, TargetCircleIcon.ICON_SCALE,
                1, 0);
        anim.setDuration(100);
        anim.setInterpolator(interpolator);
        return anim;
    }

    /**
     * Uses the same overshooting curve as the icon fade-in, over 300 ms.
     */
    private ObjectAnimator createHintFadeIn() {
        PathInterpolator interpolator = new PathInterpolator(
                0f, 0f, 0.2f, 1.3f);
        ObjectAnimator anim = ObjectAnimator.ofFloat(hintView, TargetIcon.CLIP_SCALE, 0, 1);
        anim.setDuration(300);
        anim.setInterpolator(interpolator);
        anim.addListener(new ResetListener());
        return anim;
    }

    /**
     * Times the next reset against the guide dots' remaining time. With 1500 ms left it waits 500
     * ms. With 500 ms left it waits 3000 ms.
     */
    private ValueAnimator createTimedDelay() {
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 0f);
        anim.setStartDelay(guideDots.getRemainingTime() > 800
                ? guideDots.getRemainingTime() - 1000
                : guideDots.getRemainingTime() + 2500);
        anim.setDuration(0);
        anim.addListener(new IdleListener());
        return anim;
    }

    int getAnchorX() {
        return anchorX;
    }

    /**
     * The answer distance is checked first, so an offset past it always answers. Between the
     * threshold and the distance, a snap happens only while not yet answered; an answered drag
     * there changes nothing. Below the threshold the icon follows the finger.
     */
    void onDragTo(int y) {
        int threshold = context.getResources().getDimensionPixelSize(
                R.dimen.redmagic_call_critical_distance_adsorpted);
        int distance = context.getResources().getDimensionPixelSize(
                R.dimen.redmagic_call_distance_between_answer_and_center);
        // y is absolute while offset is signed from the anchor: anchorY 1000 and y 940 give offset
        // -60.
        int offset = y - anchorY;
        if (Math.abs(offset) > distance) {
            beginAnswer(y);
        } else if (Math.abs(offset) >= threshold && !answered) {
            beginAdsorb(offset);
        } else if (Math.abs(offset) < threshold) {
            scheduleMove(y);
        }
    }

    /**
     * Ripples read the anchor only when created, so ripples already on screen keep their old
     * centre.
     */
    void setAnchor(int x, int y) {
        anchorX = x;
        anchorY = y;
        hintView.setAnchor(x, y);
        centerIcon.setAnchor(x, y);
        guideDots.setAnchor(x, y);
    }

    int getAnchorY() {
        return anchorY;
    }

    /**
     * The largest absolute y that moveTo and snapTo allow; resetTargetIconPosition snaps here when
     * answered.
     */
    int getMaxOffset() {
        return positiveSlider.getLimit();
    }

    /**
     * The smallest absolute y allowed, used as the non-answered end.
     */
    int getMinOffset() {
        return negativeSlider.getLimit();
    }

    /**
     * Drawn back to front, so the sliders appear above the hint, centre icon, guide dots and
     * ripples.
     */
    void draw(Canvas canvas, Paint paint) {
        for (WaveDrawable ripple : ripples) {
            ripple.draw(canvas, paint);
        }
        guideDots.draw(canvas, paint);
        centerIcon.draw(canvas, paint);
        hintView.draw(canvas, paint);
        positiveSlider.draw(canvas, paint);
        negativeSlider.draw(canvas, paint);
    }

    void setListener(AnswerCallback listener) {
        this.listener = listener;
    }

    void setUpperRange(int min, int max) {
        positiveSlider.setAnchor(min, max);
    }

    void setLowerRange(int min, int max) {
        negativeSlider.setAnchor(min, max);
    }

    /**
     * Starts the return animation and then sets the idle visibility, which the return animation
     * then scales.
     */
    void endDrag() {
        startReturn();
        showIdle();
    }

    /**
     * Goes through the handler, so the reset runs on its looper after messages already queued.
     */
    void requestReset() {
        handler.sendEmptyMessage(MSG_RESET_ALL);
    }

    /**
     * A pending move would otherwise run after the release started and pull the icon back to the
     * finger.
     */
    void snapTo(int y) {
        handler.removeMessages(MSG_MOVE_TO);
        int offset = toClampedOffset(y);
        startRelease(offset);
        resetHint();
    }

    /**
     * Null checks allow this to be called in any state; the guide dots are stopped as well, so the
     * next startIntro starts them again.
     */
    void cancelAnimations() {
        if (introAnimator != null) {
            introAnimator.cancel();
        }
        guideDots.stopAnimation();
        if (releaseAnimator != null) {
            releaseAnimator.cancel();
        }
        if (returnAnimator != null) {
            returnAnimator.cancel();
        }
        if (snapAnimator != null) {
            snapAnimator.cancel();
        }
    }

    /**
     * True after an answer or snap and false after a move scheduled below the adsorb threshold.
     */
    boolean isAnswered() {
        return answered;
    }
}
