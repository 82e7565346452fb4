/*
 * Hosts an embedded Unity player that previews a live wallpaper, and exchanges JSON messages with
 * it through UnityUtils. onCreate builds the views, embeds the player, sends the wallpaper config
 * and registers this activity as the Unity listener. onResume may start a thread that reads the
 * current system wallpaper and Base64-encodes it. Unity messages report scene ready, model loaded
 * and scene config. Handler message 0 sends the image to Unity only when both bitmapReady and
 * configReady are set, so whichever of the two arrives second triggers the send. The setting
 * button saves the last config and sets the live wallpaper; after Unity has loaded, finish frees
 * the bitmaps and kills the process.
 */
package cn.dradaria.redmagickyi.wallpaper;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.JsonReader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;
import cn.dradaria.redmagickyi.unity.UAMessageIDS;
import cn.dradaria.redmagickyi.unity.UAMessagePreParser;
import cn.dradaria.redmagickyi.unity.UnityPlayerScene;

import com.nubia.androidforunity.UnityToAndroidCallback;
import com.nubia.androidforunity.UnityUtils;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONObject;

/**
 * 壁纸设置界面,内嵌Unity播放器
 */
public class WallPaperUnityActivity extends WallPaperUnityActivity2 implements Animation.AnimationListener, UnityToAndroidCallback, IUnityPlayerLifecycleEvents {

    /**
     * 加载壁纸进度动画对应的ImageView视图
     */
    private ImageView loadingRotate;
    private TextView loadingText;
    private Button settingButton;
    private Button cancelButton;
    private ImageView launcherPreview;
    private Switch previewSwitch;

    private WallpaperManager wallpaperManager;
    /**
     * 壁纸背景层对应的视图
     */
    private View wallpaperForeground;
    /**
     * 加载壁纸进度对应的父视图
     */
    private LinearLayout loadingLayout;

    private UnityPlayer unityPlayer;
    private ViewGroup unityContainer;
    /**
     * Set on SCENE_READY. finish uses it to choose between a plain finish and the full teardown
     * that kills the process.
     */
    private boolean unityLoaded;
    /**
     * Set once Unity reports the model loaded. It also decides whether onResume shows the setting
     * button.
     */
    boolean configReady = false;
    /**
     * Set on the loader thread after encoding and read by the handler.
     */
    boolean bitmapReady;
    private String bitmapJson;
    /**
     * Set once finish starts its teardown. It then blocks touches, handler work, the Unity pause
     * and the cleanup in onDestroy.
     */
    private boolean finishing;
    /**
     * Last bitmap that was encoded. It is compared by reference so the same object is not encoded
     * and sent twice.
     */
    private Bitmap lastBitmap;
    /**
     * Set at the very start of finish, even when Unity never loaded, so later Unity callbacks and
     * handler messages do no more work.
     */
    private boolean activityFinished;
    private Bitmap currentBitmap;
    WallpaperLoaderThread loaderThread;
    /**
     * Config string from the last RECEIVED_SCENE_CONFIG message. Each new message overwrites it,
     * and setting() saves it.
     */
    private String pendingConfig = null;

    /**
     * Handler对象
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages still queued after finish has started are dropped.
            if (activityFinished || finishing)
                return;
            switch (msg.what) {
                case 0:
                    try {
                        // Both halves are required. For example, if the bitmap is encoded first,
                        // this only logs "bm == null"; MODEL_LOADED later sets configReady and
                        // posts message 0 again, and then the image is sent.
                        if (bitmapReady && configReady) {
                            Log.i("WallPaperUnityActivity", "bm != null");
                            final JSONObject jo = new JSONObject();
                            jo.put("msgID", UAMessageIDS.SEND_BACKGROUNG);
                            jo.put("image", bitmapJson);
                            UnityUtils.Instance().sendToUnity(jo.toString());
                            Log.i("WallPaperUnityActivity", "jo to String:" + jo.toString());
                        } else {
                            Log.i("WallPaperUnityActivity", "bm == null");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Reads one flat JSON object and keeps only msgID and config, skipping any other key. msgID
     * stays 0 and config stays null when the key is missing. A malformed message throws, and
     * OnUnityMessage catches it.
     */
    private void handleUnityMessage(String msg) throws IOException {
        JsonReader reader = new JsonReader(new StringReader(msg));
        reader.beginObject();
        int msgID = 0;
        String name = null;
        String config = null;
        while (reader.hasNext()) {
            name = reader.nextName();
            if (name.equals("msgID")) {
                msgID = reader.nextInt();
            } else if (name.equals("config")) {
                config = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        reader.close();
        if (msgID == UAMessageIDS.SCENE_READY) {
            unityLoaded = true;
            if (!activityFinished) {
                // Sends the config again now that the scene reports ready; onCreate and
                // onNewIntent also send it.
                WallPaperUtils.sendWallpaperConfig(this);
            }
        }
        if (msgID == UAMessageIDS.MODEL_LOADED) {
            if (!activityFinished) {
                // Only the view changes are posted to the UI thread. The preview state, the flag
                // and the handler message below run on the calling thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelButton.setVisibility(View.VISIBLE);
                        // The setting button is hidden if the Unity wallpaper is already set, the
                        // same rule onResume applies.
                        if (WallPaperUtils.isUnityWallpaperSet(WallPaperUnityActivity.this)) {
                            settingButton.setVisibility(View.GONE);
                        } else {
                            settingButton.setVisibility(View.VISIBLE);
                        }
                        loadingLayout.setVisibility(View.GONE);
                        WallPaperUtils.fadeOut(wallpaperForeground, 200);
                    }
                });
                WallPaperUtils.sendPreviewState(true);
                // Setting the flag and then posting message 0 lets an image that was encoded
                // earlier be sent now.
                configReady = true;
                handler.sendEmptyMessage(0);
            }
        }
        if (msgID == UAMessageIDS.RECEIVED_SCENE_CONFIG) {
            pendingConfig = config;
        }
    }

    private void initViews() {
        cancelButton = findViewById(R.id.cancel);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
        settingButton = findViewById(R.id.setting);
        settingButton.setVisibility(View.GONE);
        launcherPreview = findViewById(R.id.launcher_preview);
        launcherPreview.setVisibility(View.GONE);
        settingButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
        wallpaperForeground = findViewById(R.id.wallpaper_foreground);
        loadingLayout = findViewById(R.id.loading_layout);
        loadingRotate = findViewById(R.id.loading_rotate);
        loadingText = findViewById(R.id.loading_text);
        loadingText.setText(R.string.wallpaper_loading_text);
        loadingText.setTypeface(RedmagickyiApplication.getTitleTypeface());
        loadLoadingAnimation();
        previewSwitch = findViewById(R.id.switch_preview);
        previewSwitch.setVisibility(View.GONE);
        previewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                previewSwitch.setChecked(isChecked);
                if (isChecked) {
                    WallPaperUtils.fadeIn(launcherPreview, 400, WallPaperUnityActivity.this);
                } else {
                    WallPaperUtils.fadeOut(launcherPreview, 400);
                }
            }
        });
        setListener(new WallPaperActivityListener() {

        });
    }

    /**
     * A new thread is created on each call, so every onResume that passes the check reads the
     * wallpaper again.
     */
    private void startLoaderThread() {
        loaderThread = new WallpaperLoaderThread();
        if (loaderThread != null && !loaderThread.isAlive()) {
            loaderThread.start();
        }
    }

    public class WallpaperLoaderThread extends Thread {
        @Override
        public void run() {
            Drawable wallpaper;
            try {
                wallpaper = wallpaperManager.getDrawable();
                // The cast expects a BitmapDrawable. Any other drawable throws, and the catch
                // below logs it, so nothing is sent.
                currentBitmap = ((BitmapDrawable) wallpaper).getBitmap();
                if (currentBitmap != null) {
                    Log.i("WallPaperUnityActivity", "bm != null!!");
                    // If getDrawable returns the same Bitmap object as last time, encoding and
                    // sending are skipped.
                    if (lastBitmap != currentBitmap) {
                        lastBitmap = currentBitmap;
                        bitmapJson = WallPaperUtils.bitmapToBase64(currentBitmap, 100);
                        bitmapReady = true;
                        handler.sendEmptyMessage(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("WallPaperUnityActivity", "bm to Json error!!");
            }
        }
    }

    @Override
    public void OnUnityMessage(String msgJson) {
        Log.i("WallPaperUnityActivity", "OnUnityMessage: " + msgJson);
        try {
            // The raw Unity payload is unwrapped by the pre-parser first. Errors are printed and
            // not rethrown, so a bad message is simply ignored.
            handleUnityMessage(UAMessagePreParser.parseMessageFromUnity(msgJson));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancel(View view) {
        // The cancel button takes the same path as the Back key.
        onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE key events go straight to the Unity player; all others use normal
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return unityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Log.i("WallPaperUnityActivity", "onTouch action = " + event.getAction());
        // Touches are consumed and dropped once teardown has begun.
        if (finishing) {
            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void finish() {
        Log.i("WallPaperUnityActivity", "finish begin");

        activityFinished = true;
        // Before Unity has loaded, a normal finish is enough. After that, finish never calls
        // super.finish and ends by killing the process.
        if (!unityLoaded) {
            super.finish();
            return;
        }
        // A second call during teardown returns early, so the bitmaps are recycled only once.
        if (finishing) {
            Log.i("WallPaperUnityActivity", "finishing");
            return;
        }
        Log.i("WallPaperUnityActivity", "finish begin1");
        finishing = true;
        try {
            // The task is moved to the back before the bitmaps are recycled and the process is
            // killed.
            moveTaskToBack(true);
            if (currentBitmap != null) {
                currentBitmap.recycle();
                currentBitmap = null;
            }
            if (lastBitmap != null) {
                lastBitmap.recycle();
                lastBitmap = null;
            }
            if (loaderThread != null && loaderThread.isAlive()) {
                loaderThread.interrupt();
            }
            recycleBitmaps();
        } catch (Exception e) {
            Log.e("WallPaperUnityActivity", "finish error" + e.toString());
        } finally {
            Log.i("WallPaperUnityActivity", "finish do finally");
        }
        Log.i("WallPaperUnityActivity", "finish end");
        // Ends this process. Because finishing is already true, any onDestroy that still runs
        // skips its own cleanup.
        Process.killProcess(Process.myPid());
    }

    public void loadLoadingAnimation() {
        Animation loadingAnim = AnimationUtils.loadAnimation(WallPaperUnityActivity.this, R.anim.loading_anim);
        loadingRotate.setAnimation(loadingAnim);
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        unityPlayer.configurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_layout_unity);
        initViews();
        // This activity is passed as the player's lifecycle listener, which receives
        // onUnityPlayerUnloaded and onUnityPlayerQuitted.
        unityPlayer = new UnityPlayer(this, this);
        unityContainer = findViewById(R.id.unityview);
        unityContainer.addView(unityPlayer.getView());
        unityPlayer.requestFocus();
        WallPaperUtils.sendWallpaperConfig(this);
        // Unity messages are delivered to OnUnityMessage from here on.
        UnityUtils.Instance().setUnityToAndroidListen(this);
        wallpaperManager = WallpaperManager.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("WallPaperUnityActivity", "onDestroy begin");
        // The flag is read before super.onDestroy. The player is destroyed below only when finish
        // did not take the teardown path.
        boolean isFinishing = finishing;
        super.onDestroy();
        // 如果已经回收,就不用回收了
        if (isFinishing)
            return;

        try {
            if (currentBitmap != null) {
                currentBitmap.recycle();
                currentBitmap = null;
            }
            if (lastBitmap != null) {
                lastBitmap.recycle();
                lastBitmap = null;
            }
            if (loaderThread != null && loaderThread.isAlive()) {
                loaderThread.interrupt();
            }

            unityPlayer.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("WallPaperUnityActivity", "onDestroy end");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        unityPlayer.lowMemory();
    }

    @Override
    public void onUnityPlayerQuitted() {

    }

    @Override
    public void onUnityPlayerUnloaded() {
        // When Unity unloads, the task goes to the back and the activity is not finished.
        moveTaskToBack(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so getIntent returns it, then forwards it to the player and sends
        // the config again.
        setIntent(intent);
        unityPlayer.newIntent(intent);
        WallPaperUtils.sendWallpaperConfig(this);
    }

    @Override
    protected void onPause() {
        Log.d("WallPaperUnityActivity", "onPause");
        // Unity is not paused once teardown has begun.
        if (!finishing && unityPlayer != null) {
            UnityPlayerScene.pause(unityPlayer);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("WallPaperUnityActivity", "onResume");
        WallpaperPrefs.register(this);
        // The loader thread starts only when isRegistered reports false right after register.
        if (!WallpaperPrefs.isRegistered(this)) {
            startLoaderThread();
        }
        UnityPlayerScene.resume(unityPlayer);
        unityPlayer.windowFocusChanged(true);
        // Same visibility rule as after MODEL_LOADED: the button shows only once the model has
        // loaded and the Unity wallpaper is not already set.
        if (configReady && !WallPaperUtils.isUnityWallpaperSet(this)) {
            settingButton.setVisibility(View.VISIBLE);
        } else {
            settingButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("WallPaperUnityActivity", "onStop");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical trim level is forwarded to the player as low memory.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            unityPlayer.lowMemory();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        unityPlayer.windowFocusChanged(hasFocus);
    }

    public void setting(View view) {
        // The log text is replaced when there is no config to save. The live wallpaper is set in
        // both cases.
        String configJson = "saveWallPaperConfig success, config = " + pendingConfig;
        if (pendingConfig != null) {
            WallPaperUtils.saveUnityConfig(this, pendingConfig);
        } else {
            configJson = "no need to saveWallPaperConfig";
        }
        Log.d("WallPaperUnityActivity", configJson);
        WallPaperUtils.setLiveWallpaper(this, true);
    }

}
