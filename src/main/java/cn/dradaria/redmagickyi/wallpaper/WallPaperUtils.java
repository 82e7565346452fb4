/*
 * Static helpers shared by the wallpaper screens and services. They read and write the
 * chosen-wallpaper secure setting, build JSON messages for Unity (scene switch, scene config,
 * preview state) from the encrypted config file, and check, set or fall back from the app's two
 * live wallpapers. Bitmap helpers encode images as Base64 PNG for Unity, or as JPEG bytes for
 * restoring a static wallpaper. The ensure methods pair a feature-flag check with restoreWallpaper
 * and killing the process, so a disallowed wallpaper service tears itself down before it starts.
 */
package cn.dradaria.redmagickyi.wallpaper;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.service.wallpaper.WallpaperService;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;
import cn.dradaria.redmagickyi.unity.UAMessageIDS;
import cn.dradaria.redmagickyi.unity.messages.UAMessageChangeScene;
import cn.dradaria.redmagickyi.unity.messages.UAMessageIsPreviewMessage;
import cn.dradaria.redmagickyi.util.AesCipher;
import cn.dradaria.redmagickyi.util.DeviceUtils;
import cn.dradaria.redmagickyi.util.SettingsAccess;
import cn.dradaria.redmagickyi.util.ToastUtils;
import cn.dradaria.redmagickyi.util.UnityConfigFile;
import cn.dradaria.redmagickyi.wallpaper.battery.WallPaperBatteryActivity;
import cn.dradaria.redmagickyi.wallpaper.battery.WallPaperBatteryService;

import com.nubia.androidforunity.UnityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 动态壁纸功能的工具类
 * 对所有动态壁纸界面可能出现的情况进行归纳处理。
 */
public class WallPaperUtils {

    /**
     * Reads the secure setting, which is 0 when absent. The receiver writes 1 for the Unity
     * wallpaper, 2 for the battery wallpaper and 0 for any other wallpaper.
     */
    public static int getChosenWallpaper(){
        return SettingsAccess.getSecureInt(RedmagickyiApplication.getAppContext(), "magic_elves_wallpaper_choosed", 0);
    }

    /**
     * Exact, case-sensitive match: "png" maps to PNG, and anything else, including "PNG" or "gif",
     * maps to JPEG.
     */
    protected static Bitmap.CompressFormat toCompressFormat(String format) {
        return format.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }

    /**
     * Compresses to PNG in memory and Base64-encodes the bytes with the DEFAULT flag, which
     * inserts line breaks into the text. Returns null when compression or encoding throws.
     */
    public static String bitmapToBase64(Bitmap bitmap, int compressRate) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            //compress for big size of bitmap > byteArray
            bitmap.compress(Bitmap.CompressFormat.PNG, compressRate, baos);
            byte[] bytes = baos.toByteArray();
            return Base64.encodeToString(bytes,Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("WallPaperUtils", "BitmaptoString ERROR !!!" + e.getMessage());
            return null;
        }
    }

    public static void setChosenWallpaper(int wallpaper){
        SettingsAccess.putSecureInt(RedmagickyiApplication.getAppContext(), "magic_elves_wallpaper_choosed", wallpaper);
    }

    /**
     * Starts the Unity activity with the in_of_bottom and out_of_bottom transition animations.
     */
    public static void openUnityActivity(Activity c) {
        Intent i = new Intent(c, WallPaperUnityActivity.class);
        c.startActivity(i);
        c.overridePendingTransition(R.anim.in_of_bottom, R.anim.out_of_bottom);
    }

    public static void setLiveWallpaper(Activity c, boolean finishActivity){
        try {
            Log.i("WallPaperUtils", "setLiveWallPaper");
            // Opens the system live-wallpaper preview with this app's Unity service preselected,
            // and the user confirms it there. Any exception, such as no activity handling the
            // intent, is only printed.
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(c, WallPaperUnityService.class));
            c.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a scene-switch message naming the wallpaper scene and carrying the decrypted config,
     * then sends it as JSON.
     */
    public static void sendWallpaperConfig(Context c) {
        //send config to unity
        UAMessageChangeScene configMsg = new UAMessageChangeScene();
        configMsg.setMsgID(UAMessageIDS.SCENE_SWITCH);
        configMsg.setSceneName("wallpaper");
        Log.i("WallPaperUtils", "getWallPaperConfig(c):" + getUnityConfig(c));
        configMsg.setConfig(WallPaperUtils.getUnityConfig(c));
        UnityUtils.Instance().sendToUnity(configMsg.toJson());
    }

    /**
     * Encrypts before writing. getUnityConfig reverses both steps, so the two must keep using the
     * same cipher.
     */
    public static void saveUnityConfig(Context c, String config){
        UnityConfigFile.writeConfig(c, AesCipher.encrypt(config));
    }

    /**
     * Does nothing unless the view is visible. The view is disabled and set GONE at once while the
     * fade runs as an animation on it, and it is left disabled.
     */
    public static void fadeOut(final View v, long duration) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }

        v.setEnabled(false);
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(duration);
        v.startAnimation(alpha);
        v.setVisibility(View.GONE);
    }

    /**
     * Does nothing if the view is already visible. Like fadeOut, it disables the view, and nothing
     * here re-enables it.
     */
    public static void fadeIn(final View v, long duration, Animation.AnimationListener listener) {
        if (v.getVisibility() == View.VISIBLE) {
            return;
        }
        v.setEnabled(false);
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(duration);
        alpha.setAnimationListener(listener);
        v.startAnimation(alpha);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the IS_UNITY_PREVIEW message with the given flag; the Unity service sends false once
     * the model has loaded.
     */
    public static void sendPreviewState(boolean isPreview) {
        // update preview info to unity
        UAMessageIsPreviewMessage previewMessage = new UAMessageIsPreviewMessage();
        previewMessage.setMsgID(UAMessageIDS.IS_UNITY_PREVIEW);
        previewMessage.setPreview(isPreview);
        UnityUtils.Instance().sendToUnity(previewMessage.toJson());
        Log.i("WallPaperUtils", "sendPreviewMessageToUnity preview:" + previewMessage.toJson());
    }

    /**
     * Always JPEG at quality 90, because getImageFormat("jpg") gives "jpg", which toCompressFormat
     * maps to JPEG. Returns null when compress reports failure or throws, and the stream is closed
     * in every case.
     */
    public static byte[] compressBitmap(Bitmap bitmap) {
        Bitmap.CompressFormat format = toCompressFormat(getImageFormat("jpg"));

        ByteArrayOutputStream tmpOut = new ByteArrayOutputStream(2048);
        try {
            if (bitmap.compress(format, 90, tmpOut)) {
                return tmpOut.toByteArray();
            }
        } catch (Exception ignore) {
        } finally {
            try {
                tmpOut.close();
            } catch (Exception ignore) {
            }
        }

        return null;
    }


    /**
     * Normalises a format name: null becomes "jpg", "png" and "gif" give "png", and every other
     * value gives "jpg".
     */
    protected static String getImageFormat(String originalMimeType) {
        if (originalMimeType == null) {
            originalMimeType = "jpg";
        }
        return (originalMimeType.equals("png") || originalMimeType.equals("gif")) ? "png"
                : "jpg";
    }

    /**
     * Starts the battery wallpaper activity with the same bottom transition as openUnityActivity.
     */
    public static void openBatteryActivity(Activity c) {
        Intent i = new Intent(c, WallPaperBatteryActivity.class);
        c.startActivity(i);
        c.overridePendingTransition(R.anim.in_of_bottom, R.anim.out_of_bottom);
    }

    /**
     * Sets the choice to 0 first and to 2 only after the component is set and the activity is
     * optionally finished, so a failure in between leaves the setting at 0. The component is
     * switched directly, without the system chooser, and only when the battery wallpaper is not
     * already active.
     */
    public static void setBatteryWallpaper(Activity c, boolean finishActivity){
        try {
            Log.i("WallPaperUtils", "setBatteryWallPaper");
            WallPaperUtils.setChosenWallpaper(0);
            if (!isBatteryWallpaperSet(c)) {
                WallpaperManager wm = WallpaperManager.getInstance(c);
                // Reflection: getIWallpaperManager returns the system interface, and its
                // setWallpaperComponent is then called with the battery service's component name.
                Method getServiceMethod = WallpaperManager.class.getMethod("getIWallpaperManager");
                Object wallpaperService = getServiceMethod.invoke(wm);

                Class<?> innerClass = wallpaperService.getClass();
                Method setWallpaperMethod = innerClass.getMethod("setWallpaperComponent",
                        new Class[]{ComponentName.class});
                Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE);
                // The intent only serves to build the ComponentName for the battery service class
                // in this package.
                intent.setClassName("cn.dradaria.redmagickyi", "cn.dradaria.redmagickyi.wallpaper.battery.WallPaperBatteryService");

               setWallpaperMethod.invoke(wallpaperService,
                        new Object[]{intent.getComponent()});
            }
            // RESULT_OK tells the activity that started this one that the wallpaper was set.
            if (finishActivity) {
                c.setResult(Activity.RESULT_OK);
                c.finish();
            }

            WallPaperUtils.setChosenWallpaper(2);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the decrypted config under SEND_SCENE_CONFIG without a scene name. The Unity service
     * sends it each time an engine becomes visible.
     */
    public static void sendBatteryConfig(Context c) {
        //get config and send to unity
        UAMessageChangeScene configMsg = new UAMessageChangeScene();
        configMsg.setMsgID(UAMessageIDS.SEND_SCENE_CONFIG);
        configMsg.setConfig(WallPaperUtils.getUnityConfig(c));
        UnityUtils.Instance().sendToUnity(configMsg.toJson());
    }

    /**
     * Reads the stored text and decrypts it; the log line prints the encrypted form as read from
     * the file.
     */
    public static String getUnityConfig(Context context) {
        String config = UnityConfigFile.readConfig(context);
        Log.i("WallPaperUtils", "cofig getUnityConfigData:" + config);
        return AesCipher.decrypt(config);
    }

    public static void showInteractiveSuccessToast(Context applicationContext){
            ToastUtils.makeToast(applicationContext,
                    applicationContext.getResources().getString(R.string.tec_center_interactive_wallpaper_open_success), Toast.LENGTH_SHORT).show();
    }

    public static void showBatterySuccessToast(Context applicationContext){
            ToastUtils.makeToast(applicationContext,
                    applicationContext.getResources().getString(R.string.tec_center_battery_wallpaper_open_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * True only when the active live wallpaper's component equals this app's Unity service. A
     * static wallpaper (null info), another wallpaper or any exception gives false.
     */
    public static boolean isUnityWallpaperSet(Context c){
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(c.getApplicationContext());
            WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();

            if ((wallpaperInfo != null) && (wallpaperInfo.getComponent() != null) && wallpaperInfo.getComponent().equals(new ComponentName(c, WallPaperUnityService.class))) {
                Log.i("WallPaperUtils", "unity wallpapaer has set!!");
                return true;
            }
        } catch (Exception e) {
            Log.i("WallPaperUtils", "unity wallpapaer check error!!");
            e.printStackTrace();
        }
        Log.i("WallPaperUtils", "unity wallpapaer not set!!");
        return false;
    }

    /**
     * Same check as isUnityWallpaperSet, made against the battery service.
     */
    public static boolean isBatteryWallpaperSet(Context c) {
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(c.getApplicationContext());
            WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();

            if ((wallpaperInfo != null) && (wallpaperInfo.getComponent() != null) && wallpaperInfo.getComponent().equals(new ComponentName(c, WallPaperBatteryService.class))) {
                Log.i("WallPaperUtils", "battery wallpapaer has set!!");
                return true;
            }
        } catch (Exception e) {
            Log.i("WallPaperUtils", "battery wallpapaer check error!!");
            e.printStackTrace();
        }
        Log.i("WallPaperUtils", "battery wallpapaer not set!!");
        return false;
    }

    /**
     * Returns true when the feature flag allows the Unity wallpaper. Otherwise it restores a
     * static wallpaper and kills this process, and returns false for callers such as the service's
     * onCreate, which then stop setup.
     */
    public static boolean ensureUnityAllowed(Context context) {
        boolean isAllowed = DeviceUtils.FeatureFlagsSet.isUnityWallpaperAllowed();
        if (!isAllowed) {
            restoreWallpaper(context);
            android.os.Process.killProcess(android.os.Process.myPid());
            return false;
        }
        return true;
    }

    /**
     * Same as ensureUnityAllowed, but for the battery wallpaper's flag.
     */
    public static boolean ensureBatteryAllowed(Context context) {
        boolean isAllowed = DeviceUtils.FeatureFlagsSet.isBatteryWallpaperAllowed();
        if (!isAllowed) {
            restoreWallpaper(context);
            android.os.Process.killProcess(android.os.Process.myPid());
            return false;
        }
        return true;
    }

    //恢复之前的壁纸
    public static void restoreWallpaper(Context context) {
        // Takes the image WallpaperManager returns for the current wallpaper, re-encodes it as
        // JPEG 90 and sets it as the system wallpaper. A drawable that is not a BitmapDrawable
        // makes the cast throw, which is only logged.
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

        ByteArrayInputStream byteArrayInputStream = null;
        Bitmap bitmap = null;

        try {
            // 获取服务提供的壁纸实例
            Drawable drawable = wallpaperManager.getDrawable();
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
            if (bitmap == null) {
                Log.i("WallPaperUtils", "bm == null!!");
            } else {
                byte[] bytes = compressBitmap(bitmap);
                if (bytes != null) {
                    byteArrayInputStream = new ByteArrayInputStream(bytes);
                    // A null crop hint uses the whole image, true allows backup, and FLAG_SYSTEM
                    // targets the home-screen wallpaper.
                    wallpaperManager.setStream(byteArrayInputStream, null, true, WallpaperManager.FLAG_SYSTEM);
                }
            }
        } catch (Exception e) {
            Log.i("WallPaperUtils", "setIamgeWallpaper Exception");
        } finally {
            // Cleanup runs on every path, so the bitmap taken from the drawable is recycled even
            // when setting the wallpaper failed.
            try {
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            } catch (Exception ignore) {
            }
        }
    }
}
