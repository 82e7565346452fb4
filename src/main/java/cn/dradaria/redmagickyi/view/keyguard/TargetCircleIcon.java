/*
 * Draws a circle bitmap centered on the host center, either scaled about its own center or shifted
 * vertically, never both at once. Animators drive it through ICON_SCALE and OFFSET. Each setter
 * resets the other value and notifies the listener when its own value changes.
 */
package cn.dradaria.redmagickyi.view.keyguard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Property;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.view.keyguard.anim.CallbackHost;

/*
 * @usage 接听和拒绝来电界面图标缩放和位移动画
 */
class TargetCircleIcon extends CallbackHost {

    private Bitmap circleBitmap;
    /**
     * Defaults to 0 until a setter runs, so a draw before then is scaled down to nothing.
     */
    private float scale;
    private int offset;

    static final Property<TargetCircleIcon, Float> ICON_SCALE
            = new Property<TargetCircleIcon, Float>(Float.class, "NBTargetCircle_Scale") {
        @Override
        public Float get(TargetCircleIcon object) {
            return object.getScale();
        }

        @Override
        public void set(TargetCircleIcon object, Float value) {
            object.setScale(value);
        }
    };

    static final Property<TargetCircleIcon, Integer> OFFSET
            = new Property<TargetCircleIcon, Integer>(Integer.class, "NBTargetCircle_Offset") {
        @Override
        public Integer get(TargetCircleIcon object) {
            return object.getOffset();
        }

        @Override
        public void set(TargetCircleIcon object, Integer value) {
            object.setOffset(value);
        }
    };

    TargetCircleIcon(Context context) {
        super(context);
    }

    @Override
    protected void loadResources() {
        Resources resources = this.context.getResources();
        circleBitmap = BitmapFactory.decodeResource(resources, R.mipmap.redmagic_call_ringing_target_circle);
    }

    void setScale(float scale) {
        if (scale != this.scale) {
            this.scale = scale;
            // Setting a scale cancels any vertical shift.
            this.offset = 0;
            listener.onChanged();
        }
    }

    void setOffset(int offset) {
        if (offset != this.offset) {
            // Setting an offset restores full size, so a shifted circle is always drawn at scale
            // 1.
            this.scale = 1.0f;
            this.offset = offset;
            listener.onChanged();
        }
    }

    @Override
    protected void onDraw(Canvas c, Paint p) {

        // Example: an offset of 40 with a 100-pixel bitmap puts its top at centerY − 10.
        int offsetCenterY = centerY + offset;
        int left = centerX - circleBitmap.getWidth() / 2;
        int top = offsetCenterY - circleBitmap.getHeight() / 2;

        // An exact 1.0 skips the save, scale and restore work.
        if (1.0F == scale) {
            c.drawBitmap(circleBitmap, left, top, p);
        } else {
            c.save();
            // Scaling pivots on the shifted center, so the circle grows in place.
            c.scale(scale, scale, centerX, offsetCenterY);
            c.drawBitmap(circleBitmap, left, top, p);
            c.restore();
        }
    }

    float getScale() {
        return scale;
    }

    int getOffset() {
        return offset;
    }

    @Override
    protected void reset() {
        super.reset();
        // The inherited enabled flag is cleared after the base reset runs.
        enabled = false;
    }
}
