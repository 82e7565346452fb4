/*
 * Replaces WallpaperManager in the wallpaper tests with two statics: the live wallpaper's
 * WallpaperInfo and a static wallpaper id. setWallpaperComponent rebuilds info from the package
 * manager's resolution of the component, and it is also reached through the proxy that
 * getIWallpaperManager returns. setStream clears info and advances the id, and reset restores
 * both.
 */
package cn.dradaria.redmagickyi.wallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.InputStream;
import java.util.List;

/**
 * Robolectric 4.18.1's own WallpaperManager shadow names a class of a later SDK and does not load
 * on SDK 35; this one keeps the live wallpaper component and the static wallpaper's id.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {
    static WallpaperInfo info;
    static int id = 1;

    /**
     * Left empty so the platform's static setup and constructor do not run. No service, context or
     * handler is kept.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__(android.app.IWallpaperManager service, android.content.Context context, android.os.Handler handler) {
    }

    @Implementation
    protected boolean setWallpaperComponent(ComponentName component) throws Exception {
        info = null;
        if (component != null) {
            Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setComponent(component);
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentServices(intent, android.content.pm.PackageManager.GET_META_DATA);
            // found.get(0) expects the component to be declared as a wallpaper service. An empty
            // result throws IndexOutOfBoundsException.
            info = new WallpaperInfo(RuntimeEnvironment.getApplication(), found.get(0));
        }
        return true;
    }

    /** The system service as the battery wallpaper's silent apply reaches it. */
    @Implementation
    protected android.app.IWallpaperManager getIWallpaperManager() {
        // Each call builds a new proxy. Only setWallpaperComponent is forwarded, to this shadow,
        // and every method call returns null.
        return (android.app.IWallpaperManager) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{android.app.IWallpaperManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setWallpaperComponent")) {
                        setWallpaperComponent((ComponentName) args[0]);
                    }
                    return null;
                });
    }

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return info;
    }

    @Implementation
    protected int getWallpaperId(int which) {
        return id;
    }

    @Implementation
    protected android.graphics.drawable.Drawable getDrawable() {
        return null;
    }

    @Implementation
    protected int setStream(InputStream stream, android.graphics.Rect hint, boolean backup, int which) {
        // A static image replaces the live wallpaper. From the initial id of 1, the first call
        // returns 2.
        info = null;
        return ++id;
    }

    @Resetter
    public static void reset() {
        info = null;
        id = 1;
    }
}
