package cn.dradaria.redmagickyi.wallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.dradaria.redmagickyi.wallpaper.battery.WallPaperBatteryService;

/**
 * 监听系统壁纸切换的广播接受者
 * 用于判断是否设置了对应的动态壁纸，并记录日志
 * The result is kept in the chosen-wallpaper setting that the tech centre watches.
 */

public class WallpaperChangedReceiver extends BroadcastReceiver {

    private static WallpaperManager wallpaperManager = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            wallpaperManager = WallpaperManager.getInstance(context.getApplicationContext());
            WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();

            // Records which of the app's two wallpaper services is now active (1 interactive, 2
            // battery). A static wallpaper (null info) or any other live wallpaper clears it to 0.
            if ((wallpaperInfo != null) && (wallpaperInfo.getComponent() != null) && wallpaperInfo.getComponent().equals(new ComponentName(context, WallPaperUnityService.class))) {
                Log.i("WallpaperChangedReceiver", "unity wallpaper set success!!");
                WallPaperUtils.setChosenWallpaper(1);
            } else if ((wallpaperInfo != null) && (wallpaperInfo.getComponent() != null) && wallpaperInfo.getComponent().equals(new ComponentName(context, WallPaperBatteryService.class))) {
                Log.i("WallpaperChangedReceiver", "battery wallpaper set success!!");
                WallPaperUtils.setChosenWallpaper(2);
            } else {
                WallPaperUtils.setChosenWallpaper(0);
            }
        } catch (Exception e) {
            // Any exception is logged and not rethrown.
            Log.e("WallpaperChangedReceiver", "failed to record chosen wallpaper", e);
        }
    }

}
