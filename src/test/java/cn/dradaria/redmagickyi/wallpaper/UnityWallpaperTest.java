/*
 * Runs the Unity live wallpaper service and its engines through the lifecycle calls a system would
 * make, then checks the messages queued for Unity, the player's recorded scene calls, and the
 * player's surface, pause and destroy state. setUp drains the queue and clears the scene calls, so
 * each test sees only what it caused. Nothing attaches the engines here, so each engine test gives
 * them a preview flag through attach before onCreate. The last test sets the live component on the
 * WallpaperManager shadow and checks what the wallpaper-changed receiver records.
 */
package cn.dradaria.redmagickyi.wallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import cn.dradaria.redmagickyi.wallpaper.battery.WallPaperBatteryService;

import com.nubia.androidforunity.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;

/** The Unity live wallpaper service and the wallpaper-changed receiver. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = WallpaperManagerShadow.class)
public class UnityWallpaperTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The returned messages are thrown away. The call only empties what was queued before, so
        // later takes in a test hold just that test's messages.
        UnityUtils.Instance().takeSentToUnity();
        UnityPlayer.sceneCalls.clear();
    }

    /**
     * SurfaceHolder with no-op callbacks and a null canvas. getSurface returns the Surface this
     * Holder owns, so assertSame can tell one holder's surface from another's.
     */
    static class Holder implements SurfaceHolder {
        Surface surface = new Surface();
        public void addCallback(Callback c) {} public void removeCallback(Callback c) {}
        public boolean isCreating() { return false; } public void setType(int t) {}
        public void setFixedSize(int w, int h) {} public void setSizeFromLayout() {}
        public void setFormat(int f) {} public void setKeepScreenOn(boolean b) {}
        public Canvas lockCanvas() { return null; } public Canvas lockCanvas(Rect r) { return null; }
        public void unlockCanvasAndPost(Canvas c) {} public Rect getSurfaceFrame() { return new Rect(); }
        public Surface getSurface() { return surface; }
    }

    /**
     * Joined with newlines so one contains check spans every message, and a failed assertTrue
     * prints them all.
     */
    static String joined(List<String> l) { return String.join("\n", l); }

    @Test
    public void serviceEngineDrivesUnityAndSurvivesANewSurface() throws Exception {
        WallPaperUnityService service = Robolectric.buildService(WallPaperUnityService.class).create().get();
        // Creating the service, before any engine exists, already queues the wallpaper scene load,
        // with 1010 somewhere among the messages.
        String created = joined(UnityUtils.Instance().takeSentToUnity());
        assertTrue(created, created.contains("\"sceneName\":\"wallpaper\"") && created.contains("1010"));

        WallPaperUnityService.WallPaperEngine engine = (WallPaperUnityService.WallPaperEngine) service.onCreateEngine();
        attach(engine, false);

        Holder holder = new Holder();
        engine.onCreate(holder);
        assertTrue(UnityPlayer.sceneCalls.contains("AppController.TriggerIsWallpaper:false"));
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, 0, 1080, 2340);
        // unityPlayer is a private field of the service, read by reflection. After
        // onSurfaceChanged it must display exactly this holder's Surface.
        UnityPlayer player = ReflectionHelpers.getField(service, "unityPlayer");
        assertSame(holder.surface, player.getDisplaySurface());

        engine.onVisibilityChanged(true);
        assertFalse(player.isPaused());
        // The queue is taken only after the main looper idles, so work the engine posted has run.
        // The isPreview false value follows from attach.
        shadowOf(Looper.getMainLooper()).idle();
        String shown = joined(UnityUtils.Instance().takeSentToUnity());
        assertTrue(shown, shown.contains("\"msgID\":1019"));
        assertTrue(shown, shown.contains("\"isPreview\":false,\"msgID\":1017"));
        assertTrue(UnityPlayer.sceneCalls.contains("AppController.TriggerVisible:false"));

        engine.onVisibilityChanged(false);
        assertTrue(player.isPaused());
        String hidden = joined(UnityUtils.Instance().takeSentToUnity());
        assertTrue(hidden, hidden.contains("\"type\":0,\"motionId\":-1,\"msgID\":1000"));

        // Losing the surface must leave the player alive. A second Holder then goes through
        // created, changed and visible, and must become the displayed surface.
        engine.onSurfaceDestroyed(holder);
        assertFalse(player.isDestroyed());
        Holder again = new Holder();
        engine.onSurfaceCreated(again);
        engine.onSurfaceChanged(again, 0, 1080, 2340);
        engine.onVisibilityChanged(true);
        assertSame(again.surface, player.getDisplaySurface());
        assertFalse(player.isPaused());

    }

    /** Not attached by a system here: gives the engine the attachment's preview flag. */
    static void attach(WallPaperUnityService.WallPaperEngine engine, boolean preview) throws Exception {
        // allocateInstance creates the wrapper without running a constructor, so every field keeps
        // its default except mIsPreview, set next. The engine's mIWallpaperEngine then points at
        // this bare wrapper.
        Class<?> wrapper = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
        // theUnsafe and allocateInstance are both reached by reflection, so no sun.misc type is
        // named at compile time.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Object w = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapper);
        ReflectionHelpers.setField(w, "mIsPreview", preview);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", w);
    }

    @Test
    public void aClosedPreviewLeavesTheHomeEngineItsPlayer() throws Exception {
        WallPaperUnityService service = Robolectric.buildService(WallPaperUnityService.class).create().get();
        WallPaperUnityService.WallPaperEngine home = (WallPaperUnityService.WallPaperEngine) service.onCreateEngine();
        WallPaperUnityService.WallPaperEngine preview = (WallPaperUnityService.WallPaperEngine) service.onCreateEngine();
        assertNotSame(home, preview);
        attach(home, false);
        attach(preview, true);
        home.onCreate(new Holder());
        preview.onCreate(new Holder());
        UnityPlayer player = ReflectionHelpers.getField(service, "unityPlayer");
        // The two engines from onCreateEngine share the service's one player. Closing the preview
        // engine leaves the player alive, and only the other engine's onDestroy destroys it.
        preview.onDestroy();
        assertFalse(player.isDestroyed());
        home.onDestroy();
        assertTrue(player.isDestroyed());
    }

    @Test
    public void wallpaperChangeRecordsOrClearsTheChosenWallpaper() {
        WallpaperManager wm = WallpaperManager.getInstance(app);
        // The shadow resolves the component to a WallpaperInfo. The receiver therefore sees the
        // Unity service as the live wallpaper and writes 1 to the secure setting.
        wm.setWallpaperComponent(new ComponentName(app, WallPaperUnityService.class));
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), "magic_elves_wallpaper_choosed", -1));
        assertTrue(WallPaperUtils.isUnityWallpaperSet(app));

        // The battery service records 2. A null component leaves the shadow's info null and
        // records 0.
        wm.setWallpaperComponent(new ComponentName(app, WallPaperBatteryService.class));
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, WallPaperUtils.getChosenWallpaper());

        wm.setWallpaperComponent(null);
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, WallPaperUtils.getChosenWallpaper());
    }
}
