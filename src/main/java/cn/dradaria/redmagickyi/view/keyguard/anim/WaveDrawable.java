/*
 * Draws an expanding, fading ring around a fixed center for the incoming-call screen. The
 * constructor stores the listener and center, then starts a two-second AnimatorSet that drives
 * scale from 1 to 4 and alpha from 221 to 0 through the two Property objects, which write through
 * setScale and setAlpha. Each real change calls listener.onChanged. drawWave strokes one circle
 * whose radius is the base radius from initSize times the current scale, at the current alpha.
 * cancelAnimation can stop the set early.
 */
package cn.dradaria.redmagickyi.view.keyguard.anim;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Property;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import cn.dradaria.redmagickyi.R;

/**
 * 来电界面水波纹类
 */
public class WaveDrawable extends CallbackHost {

    /**
     * 半径
     */
    private float radius;
    /**
     * 比例
     */
    private float scale;
    /**
     * 透明度
     */
    private int alpha;

    /**
     * 动画模型
     */
    private AnimatorSet animatorSet;

    /**
     * 属性比例
     */
    private final Property<WaveDrawable, Float> scaleProperty = new Property<WaveDrawable, Float>(Float.class, "NBWave_Scale") {
        // Read and write through the getter and setter, so every animated frame passes the change
        // check in setScale and notifies the listener.
        @Override
        public Float get(WaveDrawable object) {
            return object.getScale();
        }

        @Override
        public void set(WaveDrawable object, Float value) {
            object.setScale(value);
        }
    };
    /**
     * 透明度属性
     */
    private final Property<WaveDrawable, Integer> alphaProperty = new Property<WaveDrawable, Integer>(Integer.class, "NBWave_Alpha") {
        @Override
        public Integer get(WaveDrawable object) {
            return object.getAlpha();
        }

        @Override
        public void set(WaveDrawable object, Integer value) {
            object.setAlpha(value);
        }
    };

    /**
     * 构造函数
     * @param context 应用程序环境
     * @param listener 回调监听类
     * @param centerX 中心位置X
     * @param centerY 中心位置Y
     */
    public WaveDrawable(Context context, CallbackListener listener, int centerX, int centerY) {
        super(context);
        // The animators call setScale and setAlpha, and those call listener.onChanged, so the
        // listener must be assigned before startAnimation runs.
        this.listener = listener;
        setCenter(centerX, centerY);
        startAnimation();
    }

    /**
     * 设置比例
     * @param a 比例值
     */
    private void setScale(float a) {
        // Unchanged values are skipped, so a frame that repeats the previous value causes no
        // onChanged call. The field starts at 0.0f, so the first value of 1.0f counts as a change.
        if (a != scale) {
            scale = a;
            listener.onChanged();
        }
    }

    /**
     * 设置透明度
     * @param a 透明度
     */
    private void setAlpha(int a) {
        if (a != alpha) {
            alpha = a;
            listener.onChanged();
        }
    }

    /**
     * 开始水波纹扩散并淡出的动画效果
     */
    private void startAnimation() {
        // Both animators share this interpolator and the same duration, so the ring's growth and
        // its fade stay in step.
        Interpolator interpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.linear_out_slow_in);

        animatorSet = new AnimatorSet();
        // Multiplier applied to the base radius: the ring grows from one to four times radius.
        ObjectAnimator scaleObjectAnimator = ObjectAnimator.ofFloat(this, scaleProperty, 1.0f, 4.0f);
        scaleObjectAnimator.setDuration(2000);
        scaleObjectAnimator.setInterpolator(interpolator);

        // Alpha falls from 221 to 0, so the ring is fully transparent when the set ends.
        ObjectAnimator alphaObjectAnimator = ObjectAnimator.ofInt(this, alphaProperty, 221, 0);
        alphaObjectAnimator.setDuration(2000);
        alphaObjectAnimator.setInterpolator(interpolator);

        animatorSet.playTogether(scaleObjectAnimator, alphaObjectAnimator);
        animatorSet.start();
    }

    @Override
    protected void initSize() {
        Drawable drawable = context.getResources().getDrawable(R.drawable.redmagic_call_white_circle_bg);
        int width = drawable.getIntrinsicWidth();
        // Integer division happens before the float conversion. For example, width 150 gives 37,
        // so the ring grows from 37 px at scale 1 to 148 px at scale 4.
        radius = width / 4;
    }

    @Override
    protected void drawWave(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        paint.setColor(context.getResources().getColor(R.color.redmagic_call_ringing_wave_color));
        // setColor also sets the paint's alpha, so this saves the alpha of the wave color. It is
        // restored after drawing, together with antialias set back to false.
        int sourceAlpha = paint.getAlpha();
        paint.setAlpha(alpha);
        paint.setAntiAlias(true);
        canvas.drawCircle(centerX, centerY, radius * scale, paint);
        paint.setAntiAlias(false);
        paint.setAlpha(sourceAlpha);
    }

    /**
     * 结束当前动画
     */
    public void cancelAnimation() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
    }

    /**
     * 动画是否已停止运行
     * @return true表示动画未在运行,false表示动画仍在运行
     */
    public boolean isAnimating() {
        return !animatorSet.isRunning();
    }

    /**
     * 获取比例值
     * @return 比例值
     */
    float getScale() {
        return scale;
    }

    /**
     * 获取透明度
     * @return 透明度值
     */
    int getAlpha() {
        return alpha;
    }
}
