/*
 * Full-screen preview of the battery wallpaper inside an activity, drawn on a SurfaceView by a
 * looping BatteryLevelController that sweeps between zero and four bars. The controller is created
 * on the first surfaceCreated and then follows onStart and onStop, which restart and reset it.
 * visible, set in those two callbacks, is what the controller reads through isVisible. The cancel
 * and setting buttons appear once the preview starts, and a switch fades a launcher preview image
 * in and out. onDestroy releases the controller and ends the whole process.
 */
package cn.dradaria.redmagickyi.wallpaper.battery;

import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;
import cn.dradaria.redmagickyi.wallpaper.WallPaperUnityActivity2;
import cn.dradaria.redmagickyi.wallpaper.WallPaperUtils;

public class WallPaperBatteryActivity extends WallPaperUnityActivity2 implements SurfaceHolder.Callback,
        Animation.AnimationListener, BatteryLevelController.BatteryDisplay {

    private void logInfo(String message) {
        Log.i("WallPaperBattery", message);
    }

    private BatteryLevelController controller;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private Button mButtonCancle;
    private Button mButtonSetting;
    private Switch previewSwitch;
    private ImageView launcherPreview;

    /**
     * The buttons and the preview image start hidden; surfaceCreated shows the buttons once
     * drawing begins.
     */
    private void initViews() {
        surfaceView = (SurfaceView) findViewById(R.id.wallpaperview);
        surfaceView.getHolder().addCallback(this);

        mButtonCancle = (Button) findViewById(R.id.cancel);
        mButtonCancle.setVisibility(View.GONE);
        mButtonCancle.setTypeface(RedmagickyiApplication.getTitleTypeface());
        mButtonSetting = (Button) findViewById(R.id.setting);
        mButtonSetting.setVisibility(View.GONE);
        mButtonSetting.setTypeface(RedmagickyiApplication.getTitleTypeface());
        launcherPreview = (ImageView) findViewById(R.id.launcher_preview);
        launcherPreview.setVisibility(View.GONE);

        previewSwitch = (Switch) findViewById(R.id.switch_preview);
        previewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                previewSwitch.setChecked(isChecked);
                if (isChecked) {
                    WallPaperUtils.fadeIn(launcherPreview, 400, WallPaperBatteryActivity.this);
                } else {
                    WallPaperUtils.fadeOut(launcherPreview, 400);
                }
            }
        });

        setListener(new WallPaperActivityListener() {
        });
    }

    public void cancel(View view) {
        onBackPressed();
    }

    @Override
    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    @Override
    public void onAnimationReset() {
        // do nothing
    }

    /**
     * Not reached while looping, because runNextAnimation refills the queue instead of reporting
     * the end.
     */
    @Override
    public void onAnimationFinished() {
        // do nothing
    }

    /**
     * Follows the started state, so frames are drawn only between onStart and onStop.
     */
    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Below API 19 only a raw visibility flag is set. From 19 on, the navigation and status bars
     * are hidden in sticky immersive mode, together with the fullscreen window flag.
     */
    public void hideSystemUi() {
        final int version = Build.VERSION.SDK_INT;
        final View decor = getWindow().getDecorView();
        if (version < 19) {
            decor.setSystemUiVisibility(8);
        } else if (version >= 19) {
            int code = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            decor.setSystemUiVisibility(code);
        } else {
            return;
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logInfo("onCreate");
        // Must come before setContentView, since window features have to be requested before any
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        hideSystemUi();
        setContentView(R.layout.wallpaper_layout_battery);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("WallPaperBattery", "onDestroy");
        if (controller != null) {
            controller.release();
        }
        // Ends the process after releasing the controller, so nothing from this preview outlives
        // the activity.
        Process.killProcess(Process.myPid());
    }

    private boolean visible;

    @Override
    protected void onStart() {
        super.onStart();
        // Set before restart, because restart calls refresh, which reads isVisible and would
        // otherwise draw nothing.
        visible = true;
        logInfo("onStart");
        if (controller != null) {
            controller.restart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With visible false, any later refresh draws nothing, and reset drops the queued steps.
        visible = false;
        Log.d("WallPaperBattery", "onStop");
        if (controller != null) {
            controller.reset();
        }
    }

    public void setting(View view) {
        WallPaperUtils.setBatteryWallpaper(this, true);
    }

    /**
     * Guards against building a second controller when the surface is created again.
     */
    private boolean controllerCreated;

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        logInfo("surfaceChanged");
        surfaceHolder = holder;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stored before the controller is built, because the looping constructor starts drawing at
        // once and asks getSurfaceHolder for the surface.
        surfaceHolder = holder;
        if (controller == null && holder != null && !controllerCreated) {
            controllerCreated = true;
            controller = new BatteryLevelController(this, true, this);
            // The preview is drawing: offer cancel, and apply unless this wallpaper is already set.
            mButtonCancle.setVisibility(View.VISIBLE);
            mButtonSetting.setVisibility(WallPaperUtils.isBatteryWallpaperSet(this) ? View.GONE : View.VISIBLE);
        }
        // Runs on every surface creation, so a recreated surface also gets the RGBA_8888 format.
        controller.prepareSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        logInfo("surfaceDestroyed");
        // The destroyed holder is kept; drawFrame then gets no canvas from lockCanvas and skips
        // frames until a new surface arrives.
        surfaceHolder = holder;
    }
}
