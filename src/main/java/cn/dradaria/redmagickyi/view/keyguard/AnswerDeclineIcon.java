/*
 * Draws the answer or decline button of the incoming-call screen: a fixed icon and, when enabled,
 * a circular reveal of a second combined image whose radius grows with clipScale. The constructor
 * picks three resources by the answer flag and turns them into bitmaps. It merges two of them into
 * combinedBitmap, allocates an offscreen buffer of the same size, and then derives maxRadius from
 * that width, so loading must come before initSize. An animator drives clipScale through
 * CLIP_SCALE, and each change notifies the listener. onDraw repaints the reveal layer only while
 * clipEnabled is set.
 */
package cn.dradaria.redmagickyi.view.keyguard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Property;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.view.keyguard.anim.CallbackHost;

/*
 * @usage 接听和拒绝来电界面接听或拒绝按钮的图标和反馈动画
 */
class AnswerDeclineIcon extends CallbackHost {

    private final PorterDuffXfermode srcInMode =
            new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    private final PorterDuffXfermode srcMode =
            new PorterDuffXfermode(PorterDuff.Mode.SRC);

    /**
     * clipBitmap is an offscreen buffer, as large as combinedBitmap, reused on every frame for the
     * masked reveal layer.
     */
    private Bitmap iconBitmap, combinedBitmap, clipBitmap;
    private int maxRadius;
    private float clipScale;
    private boolean clipEnabled;

    /**
     * Lets animators read and write clipScale through the getter and setter below.
     */
    static final Property<AnswerDeclineIcon, Float> CLIP_SCALE
            = new Property<AnswerDeclineIcon, Float>(Float.class, "NBAnswerAndDeclineIcon_ClipScale") {
        @Override
        public Float get(AnswerDeclineIcon object) {
            return object.getClipScale();
        }

        @Override
        public void set(AnswerDeclineIcon object, Float value) {
            object.setClipScale(value);
        }
    };

    AnswerDeclineIcon(Context context, boolean answer) {
        super(context);
        loadBitmaps(answer);
        initSize();
    }

    private void initSize() {
        // At a clipScale of 1 the reveal circle spans the full width of the combined image.
        maxRadius = combinedBitmap.getWidth() / 2;
        clipScale = 0;
        clipEnabled = false;
    }

    private void drawIcon(Canvas c, Paint p) {
        int left = centerX - iconBitmap.getWidth() / 2;
        int top = centerY - iconBitmap.getHeight() / 2;
        c.drawBitmap(iconBitmap, left, top, p);
    }

    private void loadBitmaps(boolean answerIcon) {
        int foreground = 0;
        int background = 0;
        int fgColor = 0;

        if (answerIcon) {
            foreground = R.mipmap.redmagic_call_ringing_anwer_background;
            background = R.drawable.redmagic_call_ringing_answer_fg_bg;
            fgColor = R.drawable.redmagic_call_ringing_answer_fg_fg;
        } else {
            foreground = R.mipmap.redmagic_call_ringing_decline_background;
            background = R.drawable.redmagic_call_ringing_decline_fg_bg;
            fgColor = R.mipmap.redmagic_call_ringing_decline_fg_fg;
        }

        Resources resources = this.context.getResources();
        iconBitmap = toBitmap(resources.getDrawable(foreground));
        Bitmap iconBg = toBitmap(resources.getDrawable(background));
        Bitmap iconFg = toBitmap(resources.getDrawable(fgColor));

        // The two layer bitmaps are recycled once merged; only iconBitmap, combinedBitmap and the
        // buffer are kept.
        combinedBitmap = combine(iconBg, iconFg);

        clipBitmap = Bitmap.createBitmap(combinedBitmap.getWidth(), combinedBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        iconBg.recycle();
        iconFg.recycle();
    }

    private void drawClipped(Canvas c, Paint p) {
        // Example: with maxRadius 60 and clipScale 0.5 the radius is 30; at clipScale 0.05 it is 3
        // and nothing is drawn.
        int radius = (int) (maxRadius * clipScale);

        if (radius < 5) return;

        Canvas newCanvas = new Canvas(clipBitmap);
        p.setStyle(Paint.Style.FILL);
        int blue = this.context.getResources().getColor(R.color.redmagic_call_ringing_answer_decline_fg_color);
        p.setColor(blue);
        p.setAntiAlias(true);
        int left = clipBitmap.getWidth() / 2 - radius;
        int top = clipBitmap.getHeight() / 2 - radius;

        newCanvas.save();
        // Mode SRC overwrites every pixel of the buffer, wiping out the previous frame's circle
        // before the new one is drawn.
        newCanvas.drawColor(
                this.context.getResources().getColor(R.color.redmagic_call_ringing_answer_decline_canvas_pdx_color),
                PorterDuff.Mode.SRC);

        p.setXfermode(srcMode);
        newCanvas.drawOval(new RectF(left, top, left + radius * 2, top + radius * 2), p);
        // SRC_IN keeps combinedBitmap only where the buffer already has alpha, so the oval just
        // drawn acts as the mask.
        p.setXfermode(srcInMode);
        newCanvas.drawBitmap(combinedBitmap, 0, 0, p);
        // The Paint comes from the caller, so the transfer mode is cleared before it is used
        // again.
        p.setXfermode(null);
        newCanvas.restore();

        p.setAntiAlias(false);
        // The buffer is centered on the host center in the same way drawIcon centers iconBitmap.
        left = centerX - clipBitmap.getWidth() / 2;
        top = centerY - clipBitmap.getHeight() / 2;
        c.drawBitmap(clipBitmap, left, top, p);
    }

    /**
     * Nothing to load here; the bitmaps come from loadBitmaps, called in the constructor.
     */
    @Override
    protected void loadResources() {
    }

    void setClipScale(float scale) {
        // Equal values are ignored, so animator frames that repeat a scale cause no repaint
        // request.
        if (scale != clipScale) {
            clipScale = scale;
            listener.onChanged();
        }
    }

    @Override
    protected void onDraw(Canvas c, Paint p) {
        drawIcon(c, p);
        // The reveal layer is painted on top of the icon.
        if (clipEnabled)
            drawClipped(c, p);
    }

    void setClipEnabled(boolean enabled) {
        clipEnabled = enabled;
    }

    float getClipScale() {
        return clipScale;
    }
}
