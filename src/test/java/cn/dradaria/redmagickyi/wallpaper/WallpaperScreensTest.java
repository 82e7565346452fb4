/*
 * Opens the Unity and battery wallpaper preview activities under the WallpaperManager shadow and
 * checks their apply buttons. The Unity screen starts the system live-wallpaper picker for its
 * service and keeps the config Unity last reported. The battery screen sets its wallpaper, records
 * it as chosen and finishes with RESULT_OK.
 */
package cn.dradaria.redmagickyi.wallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.wallpaper.battery.WallPaperBatteryActivity;
import cn.dradaria.redmagickyi.wallpaper.battery.WallPaperBatteryService;

import com.nubia.androidforunity.UnityUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The two wallpaper preview screens and their apply buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperManagerShadow.class)
public class WallpaperScreensTest {
    @Before
    public void setUp() {
        // Discards messages queued earlier, so the take below holds only what this activity sent.
        UnityUtils.Instance().takeSentToUnity();
    }

    @Test
    public void unityPreviewShowsTheSceneAndApplyOpensThePicker() {
        WallPaperUnityActivity activity = Robolectric.buildActivity(WallPaperUnityActivity.class).setup().get();
        // Idling runs the work the activity posted; the button and loading states are read after
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        // The scene is loaded (2000, 2007): the screen shows its buttons and tells Unity it previews.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());
        String sent = String.join("\n", UnityUtils.Instance().takeSentToUnity());
        assertTrue(sent, sent.contains("\"sceneName\":\"wallpaper\""));
        assertTrue(sent, sent.contains("{\"isPreview\":true,\"msgID\":1017}"));

        // The 2008 message's config field is itself a JSON string inside the JSON. It is kept as
        // the plain text that the last assertion expects, with its escapes removed.
        activity.OnUnityMessage("{\"msgID\":2008,\"config\":\"{\\\"mode\\\":2}\"}");
        activity.setting(activity.findViewById(R.id.setting));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertEquals(new ComponentName(activity, WallPaperUnityService.class),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // The config Unity reported is kept for the live wallpaper.
        assertEquals("{\"mode\":2}", WallPaperUtils.getUnityConfig(activity));
    }

    @Test
    public void batteryPreviewAppliesTheBatteryWallpaper() {
        WallPaperBatteryActivity activity = Robolectric.buildActivity(WallPaperBatteryActivity.class).setup().get();
        // surfaceCreated is called by hand with the SurfaceView's holder, since no surface gets
        // created here. The setting button's visibility is checked only after this call.
        activity.surfaceCreated(((android.view.SurfaceView) activity.findViewById(R.id.wallpaperview)).getHolder());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting).getVisibility());
        activity.setting(activity.findViewById(R.id.setting));
        // The apply reaches the shadow through its proxied setWallpaperComponent, and this check
        // reads the info stored there.
        assertTrue(WallPaperUtils.isBatteryWallpaperSet(activity));
        assertEquals(2, WallPaperUtils.getChosenWallpaper());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
