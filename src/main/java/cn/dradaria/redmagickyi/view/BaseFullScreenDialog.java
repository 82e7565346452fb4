/*
 * Shows a borderless dialog with a transparent background that outside touches do not dismiss,
 * sized to the display's real pixel size with the status and navigation bars hidden. The
 * constructor fixes the order: drop the title, clear the background, inflate the subclass layout
 * from getContentLayoutId, size the window, apply the immersive flags, then call
 * onWindowConfigured. Every setContentView overload calls onContentReady right after inflating. So
 * the first onContentReady runs inside this constructor, before the window is sized and before any
 * subclass field initializers run.
 */
package cn.dradaria.redmagickyi.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.dradaria.redmagickyi.R;

public abstract class BaseFullScreenDialog extends Dialog {
    public BaseFullScreenDialog(Context context) {
        this(context, R.style.CustomDialog2);
    }

    public BaseFullScreenDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Must come before setContentView below, because Android refuses window features once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        setContentView(getContentLayoutId());

        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        // Real metrics include the system bar areas, so the window covers the whole screen. A size
        // that is not above zero falls back to -1, the match-parent value.
        display.getRealMetrics(displayMetrics);
        attributes.width = displayMetrics.widthPixels > 0 ? displayMetrics.widthPixels : -1;
        attributes.height = displayMetrics.heightPixels > 0 ? displayMetrics.heightPixels : -1;

        attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(attributes);
        applyImmersiveFlags();
        onWindowConfigured(getWindow());
    }

    private void applyImmersiveFlags() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.getWindow().getDecorView().setSystemUiVisibility(8);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Sticky immersive mode lets a swipe show the bars briefly, then hides them again on its
        // own.
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public abstract int getContentLayoutId();

    public void onWindowConfigured(Window window) {
    }

    public abstract void onContentReady(Window window);

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onContentReady(getWindow());
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onContentReady(getWindow());
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onContentReady(getWindow());
    }
}
