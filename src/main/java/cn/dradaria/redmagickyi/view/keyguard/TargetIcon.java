/*
 * Draws the center target of the call screen: two resources merged into one bitmap, shown either
 * scaled about the center or revealed through a growing circular clip. Animators drive the scale
 * via scaleProperty and the clip radius via CLIP_SCALE. Each setter notifies the listener only
 * when its value changes. setClipEnabled chooses which of the two modes onDraw uses.
 */
package cn.dradaria.redmagickyi.view.keyguard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Property;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.view.keyguard.anim.CallbackHost;

/*
 * @usage 接听和拒绝来电界面图标组合绘制
 */
class TargetIcon extends CallbackHost {

    /**
     * After loadResources both fields point to the same merged bitmap.
     */
    private Bitmap iconBitmap, combinedBitmap;
    private boolean clipEnabled;
    private int radius;
    private float scale;
    private float clipScale;

    /**
     * Unlike CLIP_SCALE this is not static, so each instance holds its own Property object; it
     * still works on any TargetIcon passed in.
     */
    final Property<TargetIcon, Float> scaleProperty
            = new Property<TargetIcon, Float>(Float.class, "NBTargetIcon_Scale") {
        @Override
        public Float get(TargetIcon object) {
            return object.getScale();
        }

        @Override
        public void set(TargetIcon object, Float value) {
            object.setScale(value);
        }
    };

    static final Property<TargetIcon, Float> CLIP_SCALE
            = new Property<TargetIcon, Float>(Float.class, "NBTargetIcon_ClipScale") {
        @Override
        public Float get(TargetIcon object) {
            return object.getClipScale();
        }

        @Override
        public void set(TargetIcon object, Float value) {
            object.setClipScale(value);
        }
    };

    TargetIcon(Context context) {
        super(context);
    }

    @Override
    protected void loadResources() {
        Resources res = context.getResources();
        Bitmap bg = toBitmap(res.getDrawable(R.mipmap.redmagic_call_ringing_target_icon_fg_1));
        Bitmap fg = toBitmap(res.getDrawable(R.drawable.redmagic_call_white_circle_bg));

        combinedBitmap = combine(fg, bg);
        iconBitmap = combinedBitmap;

        // Half the width, so a clipScale of 1 reveals a circle as wide as the bitmap.
        radius = combinedBitmap.getWidth() / 2;
        // The source bitmaps are recycled once they are merged.
        bg.recycle();
        fg.recycle();
    }

    void setScale(float scale) {
        if (scale != this.scale) {
            this.scale = scale;
            listener.onChanged();
        }
    }

    void setClipScale(float scale) {
        if (scale != this.clipScale) {
            this.clipScale = scale;
            listener.onChanged();
        }
    }

    @Override
    protected void onDraw(Canvas c, Paint p) {

        int left = centerX - iconBitmap.getWidth() / 2;
        int top = centerY - iconBitmap.getHeight() / 2;

        if (clipEnabled) {
            // Example: radius 50 and clipScale 0.4 give a 20-pixel clip circle; the bitmap itself
            // is not scaled in this mode.
            int r = (int) (radius * clipScale);
            Path path = new Path();
            path.addCircle(centerX, centerY, r, Path.Direction.CCW);
            c.save();
            c.clipPath(path);
            c.drawBitmap(iconBitmap, left, top, p);
        } else {
            c.save();
            c.scale(scale, scale, centerX, centerY);
            // Filtering smooths the scaled bitmap and is switched off again because the Paint is
            // shared.
            p.setFilterBitmap(true);
            c.drawBitmap(iconBitmap, left, top, p);
            p.setFilterBitmap(false);
        }
        // One restore serves the save in either branch.
        c.restore();
    }

    void setClipEnabled(boolean enabled) {
        clipEnabled = enabled;
    }

    float getScale() {
        return scale;
    }

    float getClipScale() {
        return clipScale;
    }

    @Override
    protected void reset() {
        super.reset();
        // Scale is set to 1 after the base reset, so the icon returns to full size.
        scale = 1.0F;
    }
}
