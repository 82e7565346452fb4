package cn.dradaria.redmagickyi.redmagicapp;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import cn.dradaria.redmagickyi.util.TouchEffectOverlay;

/**
 * Base of the app's full-screen pages (mail, broadcast, support, video): no title, immersive,
 * and every touch shown by the touch-effect overlay, like the dialogs.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        TouchEffectOverlay.getInstance(this).onTouch(event);
        return super.dispatchTouchEvent(event);
    }
}
