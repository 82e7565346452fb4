/*
 * Runs a Unity player as a live wallpaper. The service creates one shared player, and each
 * wallpaper engine, home screen or preview, attaches its surface to it, forwards touches, and
 * pauses or resumes it as visibility changes. Messages from Unity arrive through OnUnityMessage
 * and drive a handshake: on scene-ready the wallpaper config is sent, and once the model is loaded
 * the current system wallpaper, encoded as Base64 on a background thread, is posted to Unity.
 * Counters shared by all engines decide when the player is stopped or destroyed.
 */
package cn.dradaria.redmagickyi.wallpaper;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.util.JsonReader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import cn.dradaria.redmagickyi.commonui.tracking.EventTracker;
import cn.dradaria.redmagickyi.unity.UAMessageIDS;
import cn.dradaria.redmagickyi.unity.UAMessagePreParser;
import cn.dradaria.redmagickyi.unity.UnityPlayerScene;

import com.nubia.androidforunity.UnityToAndroidCallback;
import com.nubia.androidforunity.UnityUtils;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import org.json.JSONObject;

public class WallPaperUnityService extends WallpaperService implements UnityToAndroidCallback, IUnityPlayerLifecycleEvents {

    private final String logTag = "WallPaperUnityService";
    /**
     * Lower bound that visibleCount is clamped to when an engine becomes hidden.
     */
    private final int initialValue = 0;
    private UnityPlayer unityPlayer;
    /**
     * Number of visible engines, summed over all engines; the player loses focus only when this
     * returns to 0.
     */
    private int visibleCount = 0;
    /**
     * Engines created and not yet destroyed. They share the one player, so the last one destroys
     * it.
     */
    private int engineCount = 0;

    private Bitmap wallpaperBitmap;
    /**
     * Base64 PNG text of wallpaperBitmap, written by the loader thread and read by the handler
     * when it sends the image.
     */
    private String encodedImage;

    /**
     * Set by the loader thread once encodedImage is filled. Together with sendEnabled it gates the
     * image message, and both events queue message 0, so the image is sent by whichever of the two
     * happens last.
     */
    boolean bitmapReady;
    /**
     * Becomes true when Unity reports the model loaded; it is also required before the scene is
     * stopped on hide.
     */
    boolean sendEnabled = false;

    /**
     * Turns true on the first ACTION_DOWN and is never cleared here, so touches are forwarded to
     * Unity only from the first down event on.
     */
    boolean touchActive = false;

    WallpaperManager wallpaperManager;

    /**
     * The no-argument constructor binds this handler to the looper of the thread that constructs
     * the service. Message 0 is the request to send the image, posted by the loader thread and by
     * the model-loaded message.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                try {
                    if (bitmapReady && sendEnabled) {
                        log("bm != null");
                        JSONObject msgJo = new JSONObject();
                        // The image travels as a JSON object holding the message ID and the Base64
                        // string under "image".
                        msgJo.put("msgID", UAMessageIDS.SEND_BACKGROUNG);
                        msgJo.put("image", encodedImage);
                        UnityUtils.Instance().sendToUnity(msgJo.toString());
                        log("jo to String:" + msgJo.toString());
                    } else {
                        log("bm == null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public WallPaperUnityService() {
    }

    // 00 load image to Json
    private void loadWallpaperBitmap() {
        try {
            // Reading and encoding the wallpaper runs off the constructing thread; the result then
            // goes through the handler instead of being sent to Unity from this thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Caught here on the loader thread: a wallpaper that is not a bitmap, or one
                    // this app may not read, leaves the image unsent instead of ending the process.
                    try {
                        Drawable bitmapDrawable = wallpaperManager.getDrawable();
                        wallpaperBitmap = ((BitmapDrawable) bitmapDrawable).getBitmap();
                        if (wallpaperBitmap != null) {
                            log("bm != null!!");
                            // bitmapToBase64 always writes PNG, which is lossless, so the quality
                            // argument does not change the output.
                            encodedImage = WallPaperUtils.bitmapToBase64(wallpaperBitmap, 100);
                            bitmapReady = true;
                            handler.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        log("bm to Json error!!");
                    }
                }
            }).start();
        } catch (Exception e) {
            // This catch sees only failures to create or start the thread; errors inside run() are
            // handled by the inner catch.
            e.printStackTrace();
            log("bm to Json error!!");
        }
    }

    // 01 handle json from unity
    private void handleUnityJson(String json) throws IOException{
        // Walks one top-level JSON object. Only the msgID member is read, and every other member
        // is skipped whole with skipValue. Malformed input throws out to OnUnityMessage, which
        // prints the stack trace.
        JsonReader reader = new JsonReader(new StringReader(json));

        reader.beginObject();
        while (reader.hasNext()){
            String name = reader.nextName();
            if (name.equals("msgID")){
                int msgId = reader.nextInt();
                // Scene ready: Unity is told to switch to the wallpaper scene with the saved
                // config.
                if (msgId == UAMessageIDS.SCENE_READY){
                    WallPaperUtils.sendWallpaperConfig(WallPaperUnityService.this);
                }
                // Model loaded: the preview flag is cleared in Unity, image sending is enabled,
                // and a send request is queued in case the bitmap was already encoded.
                if (msgId == UAMessageIDS.MODEL_LOADED){
                    WallPaperUtils.sendPreviewState(false);
                    sendEnabled = true;
                    handler.sendEmptyMessage(0);
                }
                // Each touch report from Unity records two analytics events.
                if (msgId == UAMessageIDS.TOUCH_MOTION) {
                    EventTracker.getInstance().trackEvent(getPackageName(), "mora_interaction_wallpaper_touch", "interaction_wallpaper_touch", "yes");
                    EventTracker.getInstance().trackEvent("cn.dradaria.launcher", "interaction_dynamic_wallpaper", "interaction_wallpaper_touch", "mora");
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    // 02 interface of UnityToAndroidCallback
    @Override
    public void OnUnityMessage(String json) {
        log("OnUnityMessage: " + json);
        try {
            // The raw string is first unwrapped by the pre-parser, and handleUnityJson then reads
            // the result as a JSON object.
            String msg = UAMessagePreParser.parseMessageFromUnity(json);
            handleUnityJson(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One engine exists per wallpaper instance. A preview engine and the home-screen engine can be
     * alive at once, and both drive the same player.
     */
    public class WallPaperEngine extends Engine {
        boolean previewMode = false;
        /**
         * Last surface holder reported; it stays null until a surface is created or changed.
         */
        SurfaceHolder surfaceHolder;

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            WallPaperUtils.sendWallpaperConfig(WallPaperUnityService.this);
        }

        /**
         * Answers to colors request
         *
         * @return black for every color
         */
        @Override
        public WallpaperColors onComputeColors() {
            Color color = Color.valueOf(Color.BLACK);
            return new WallpaperColors(color, color, color);
        }

        @Override
        public void onCreate(final SurfaceHolder surfaceHolder) {
            log("Create");
            super.onCreate(surfaceHolder);
            // Counted first so that onDestroy can tell when the last engine goes.
            engineCount++;
            // Preview mode is captured once at creation and reused for the visibility messages.
            this.previewMode = isPreview();

            setTouchEventsEnabled(true);
            // Offset notifications are off, so home-screen page scrolling never reaches this
            // engine.
            setOffsetNotificationsEnabled(false);


            // Calls TriggerIsWallpaper on the Unity object AppController, passing the string
            // "true" in preview and "false" otherwise.
            UnityPlayer.UnitySendMessage("AppController", "TriggerIsWallpaper", this.previewMode ? "true" : "false");
        }

        @Override
        public void onDestroy() {
            log("Destroy");

            // Pre-decrement: with two engines, the first destroy leaves 1 and keeps the player,
            // and the second reaches 0 and destroys it.
            if (--engineCount == 0) {
                unityPlayer.destroy();
            }
            super.onDestroy();

            try {
                // The shared wallpaper bitmap is recycled on every engine destroy. The Base64 copy
                // in encodedImage is a string, so it stays usable for later sends.
                if (wallpaperBitmap != null) {
                    wallpaperBitmap.recycle();
                    wallpaperBitmap = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int i, int width, int height) {
            log("SurfaceChanged, width: " + width + ", height: " + height);
            super.onSurfaceChanged(surfaceHolder, i, width, height);
            this.surfaceHolder = surfaceHolder;
            // Each size or format change points the player at the new surface on display 0.
            unityPlayer.displayChanged(0, this.surfaceHolder.getSurface());
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
            log("SurfaceCreated");
            super.onSurfaceCreated(surfaceHolder);
            // The surface is only stored here; the player is attached in onSurfaceChanged or when
            // the engine becomes visible.
            this.surfaceHolder = surfaceHolder;
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            log("SurfaceDestroyed");
            super.onSurfaceDestroyed(surfaceHolder);
            // Only the surface is gone: the player is detached from it and drawn again on the next
            // surface; it is destroyed with the engine.
            unityPlayer.displayChanged(0, null);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchActive = true;
            }
            if (touchActive) {
                // The event is passed unchanged to the player before the base engine sees it.
                unityPlayer.injectEvent(event);
            }
            super.onTouchEvent(event);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            log("VisibilityChanged, isPreview: " + this.previewMode + ", visible: " + visible);
            super.onVisibilityChanged(visible);
            if (visible){
                // visibleCount is shared, so with a preview and a home engine both shown the count
                // is 2, and hiding one leaves the player running.
                visibleCount++;


                // The surface may not exist yet on the first visibility change; in that case the
                // player is attached later in onSurfaceChanged.
                if (surfaceHolder != null){
                    unityPlayer.displayChanged(0, this.surfaceHolder.getSurface());
                }
                unityPlayer.windowFocusChanged(true);
                // Resumes the player, then sends fresh battery config and the TriggerVisible call
                // with this engine's preview flag.
                UnityPlayerScene.resume(unityPlayer);

                WallPaperUtils.sendBatteryConfig(WallPaperUnityService.this);
                UnityPlayer.UnitySendMessage("AppController", "TriggerVisible", this.previewMode ? "true" : "false");
            }else {

                visibleCount --;
                // A hide without a matching show would give 0 - 1 = -1; the clamp turns that back
                // into 0, so later shows count correctly.
                visibleCount = Math.max(visibleCount, initialValue);

                // Only when no engine is visible does the player lose focus. The scene is stopped
                // only after the model has loaded.
                if (visibleCount == 0){
                    unityPlayer.displayChanged(0, this.surfaceHolder.getSurface());
                    unityPlayer.windowFocusChanged(false);
                    if (sendEnabled) {
                        UnityPlayerScene.stop(unityPlayer);
                    }
                }
            }

        }
    }

    void log(String s){
        Log.i(logTag, s);
    }


    @Override
    public File getFilesDir() {
        // Files and preferences are redirected to device-protected storage, which can be read
        // before the user first unlocks the device, so the wallpaper can use them at that time
        // too.
        return createDeviceProtectedStorageContext().getFilesDir();
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return createDeviceProtectedStorageContext().getSharedPreferences(name, mode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the player sees orientation and other configuration changes.
        unityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // If the feature flag forbids the Unity wallpaper, ensureUnityAllowed restores a static
        // wallpaper and kills this process, and the false return stops setup here.
        if (!WallPaperUtils.ensureUnityAllowed(this)) return;

        wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
        // Wallpaper loading starts before the player exists. Its result only leaves through the
        // handler once Unity reports the model loaded.
        loadWallpaperBitmap();

        // Created once per service instance and shared by every engine.
        if (unityPlayer == null) {
            unityPlayer = new UnityPlayer(this);
        }

        unityPlayer.requestFocus();
        WallPaperUtils.sendWallpaperConfig(this);

        // Registers this service so that messages from Unity reach OnUnityMessage.
        UnityUtils.Instance().setUnityToAndroidListen(this);
        log("onCreate ()!!");
    }

    @Override
    public Engine onCreateEngine() {
        return new WallPaperEngine();
    }

    @Override
    public void onDestroy() {
        log("onDestroy()!!!");
        // quit() ends the player when the service itself goes away, separately from the destroy()
        // done by the last engine.
        unityPlayer.quit();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        unityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level is passed on; lower trim levels leave the player alone.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            unityPlayer.lowMemory();
        }
    }

    @Override
    public void onUnityPlayerQuitted() {

    }

    @Override
    public void onUnityPlayerUnloaded() {

    }

}
