package cn.dradaria.redmagickyi.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;

/**
 * Remembers, for this process, which system wallpaper the preview has loaded. register records the
 * current one; isRegistered then tells whether it was already recorded before, i.e. the wallpaper
 * has not changed since the last register, so it need not be loaded and sent again.
 */
public class WallpaperPrefs {
    private static final int NONE = Integer.MIN_VALUE;
    private static int registeredId = NONE;
    private static int previousId = NONE;

    public static synchronized void register(Context context) {
        previousId = registeredId;
        registeredId = currentWallpaperId(context);
    }

    public static synchronized boolean isRegistered(Context context) {
        return registeredId != NONE && registeredId == previousId;
    }

    private static int currentWallpaperId(Context context) {
        try {
            return WallpaperManager.getInstance(context).getWallpaperId(WallpaperManager.FLAG_SYSTEM);
        } catch (Exception e) {
            return NONE;
        }
    }
}
