package cn.dradaria.redmagickyi.view.keyguard.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * Base of the call-screen icons: a centre point, a visibility flag and a listener told of every
 * change that needs a repaint. The constructor loads resources, sizes and resets the icon, in that
 * order, before the subclass's own fields are set.
 */
public abstract class CallbackHost {

    public interface CallbackListener {
        void onChanged();
    }

    protected Context context;
    protected CallbackListener listener;
    protected int centerX;
    protected int centerY;
    protected boolean enabled;

    public CallbackHost(Context context) {
        this.context = context;
        loadResources();
        initSize();
        reset();
    }

    public void setListener(CallbackListener listener) {
        this.listener = listener;
    }

    public void setVisible(boolean visible) {
        if (enabled != visible) {
            enabled = visible;
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    public void setAnchor(int x, int y) {
        setCenter(x, y);
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    /**
     * The anchor's Y, which bounds the slider's travel on this icon's side.
     */
    public int getLimit() {
        return centerY;
    }

    public void draw(Canvas canvas, Paint paint) {
        if (enabled) {
            onDraw(canvas, paint);
        }
    }

    protected void onDraw(Canvas canvas, Paint paint) {
        drawWave(canvas, paint);
    }

    protected void drawWave(Canvas canvas, Paint paint) {
    }

    protected void loadResources() {
    }

    void initSize() {
    }

    protected void reset() {
        enabled = true;
    }

    /**
     * Draws the drawable at its intrinsic size (at least 1 px) into a new bitmap.
     */
    protected Bitmap toBitmap(Drawable drawable) {
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A new bitmap as large as the larger of the two, with top drawn centred over bottom.
     */
    protected Bitmap combine(Bitmap bottom, Bitmap top) {
        int width = Math.max(bottom.getWidth(), top.getWidth());
        int height = Math.max(bottom.getHeight(), top.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bottom, (width - bottom.getWidth()) / 2f, (height - bottom.getHeight()) / 2f, null);
        canvas.drawBitmap(top, (width - top.getWidth()) / 2f, (height - top.getHeight()) / 2f, null);
        return bitmap;
    }
}
