/*
 * Shows an animated touch-effect image in a floating window that jumps to each touch point.
 * getInstance keeps one shared instance and binds it to the given context through attach, which
 * builds the window manager and image view. moveTo adds the window on first use and repositions it
 * afterwards, and each call stops and restarts the animation so it plays again from its first
 * frame; hide removes the window. The window takes neither focus nor touches, so input reaches
 * whatever lies beneath it.
 */
package cn.dradaria.redmagickyi.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.dradaria.redmagickyi.R;

public class TouchEffectOverlay {
    private static TouchEffectOverlay instance;
    private Context context;
    private WindowManager windowManager;
    /**
     * Null whenever the view is not in a window; moveTo uses it to choose between addView and
     * updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;
    private ImageView touchView;
    private int touchOffsetX;
    private int touchOffsetY;

    private TouchEffectOverlay() {}

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        return lp;
    }

    public TouchEffectOverlay attach(Context context) {
        // Compared by identity; a new context first removes the view from the old window manager,
        // since both fields are replaced below.
        if (this.context != context) {
            hide();
            this.context = context;
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            touchView = new ImageView(context);
            touchView.setImageResource(R.drawable.screen_touch_effect);
            // Half the first frame's size centers the image on the touch: a 120x80 frame gives
            // offsets 60 and 40, so a touch at (300, 500) places the window at (240, 460); the
            // drawable must be an AnimationDrawable or the cast throws.
            touchOffsetX = ((AnimationDrawable) touchView.getDrawable()).getFrame(0).getIntrinsicWidth() / 2;
            touchOffsetY = ((AnimationDrawable) touchView.getDrawable()).getFrame(0).getIntrinsicHeight() / 2;
        }
        return this;
    }

    public void onTouch(MotionEvent event) {
        // The event's coordinates are passed as delivered, relative to the view that received the
        // event.
        moveTo(event.getX(), event.getY());
    }

    public void moveTo(float x, float y) {
        int left = (int) (x - touchOffsetX);
        int top = (int) (y - touchOffsetY);

        if (layoutParams == null) {
            layoutParams = createLayoutParams();
            layoutParams.x = left;
            layoutParams.y = top;
            windowManager.addView(touchView, layoutParams);
        } else {
            layoutParams.x = left;
            layoutParams.y = top;
            windowManager.updateViewLayout(touchView, layoutParams);
        }
        ((AnimationDrawable)touchView.getDrawable()).stop();
        ((AnimationDrawable)touchView.getDrawable()).start();
    }

    /**
     * removeViewImmediate throws if the view was never added; the empty catch absorbs that, and
     * clearing layoutParams makes the next moveTo add the view again.
     */
    public void hide() {
        try {
            if (touchView != null) {
                ((AnimationDrawable)touchView.getDrawable()).stop();
                windowManager.removeViewImmediate(touchView);
            }
        } catch (Exception e) {}
        layoutParams = null;
    }

    /**
     * Each call rebinds the shared instance to the context passed, so it follows whichever caller
     * came last.
     */
    public static TouchEffectOverlay getInstance(Context context) {
        if (instance==null) {
            instance = new TouchEffectOverlay();
        }
        return instance.attach(context);
    }
}
