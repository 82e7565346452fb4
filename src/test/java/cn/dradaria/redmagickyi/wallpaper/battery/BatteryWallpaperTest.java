/*
 * Checks the battery wallpaper's level controller and its keyguard monitor. Native graphics mode
 * makes the bar bitmaps hold real pixels. BarSurface acts as both the controller's display and its
 * SurfaceHolder: it records each bitmap drawn with a RectF destination, and fullBars reads the
 * last four as one frame. Levels arrive as sticky ACTION_BATTERY_CHANGED broadcasts, and the main
 * looper is advanced by time so animation frames run. The monitor test moves the lock source from
 * the keyguard manager's restricted-input state to the keyguard_is_showing system setting.
 */
package cn.dradaria.redmagickyi.wallpaper.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The battery live wallpaper's drawing of the level and its view of the lock state. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryWallpaperTest {
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** A surface whose canvas keeps the bar bitmaps of each drawn frame. */
    private static class BarSurface implements SurfaceHolder, BatteryLevelController.BatteryDisplay {
        /**
         * Never cleared, so the change in size across a step counts the bitmaps, and so the
         * frames, drawn during that step.
         */
        final List<Bitmap> bars = new ArrayList<>();
        int finished;
        /**
         * Only this drawBitmap overload is captured. Anything drawn another way reaches the plain
         * Canvas and is not recorded.
         */
        final Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                bars.add(bitmap);
            }
        };

        /** Full bars in the last frame drawn: a full bar is lit up to its top row. */
        int fullBars() {
            int full = 0;
            // Samples row 0 at the middle column of each of the last four bitmaps, and non-zero
            // alpha there counts a full bar. With fewer than four recorded, subList throws
            // IndexOutOfBoundsException.
            for (Bitmap bar : bars.subList(bars.size() - 4, bars.size())) {
                if (Color.alpha(bar.getPixel(bar.getWidth() / 2, 0)) != 0) {
                    full++;
                }
            }
            return full;
        }

        public SurfaceHolder getSurfaceHolder() { return this; }
        public void onAnimationReset() { }
        public void onAnimationFinished() { finished++; }
        public boolean isVisible() { return true; }
        public Canvas lockCanvas() { return canvas; }
        public Canvas lockCanvas(Rect dirty) { return canvas; }
        public void unlockCanvasAndPost(Canvas canvas) { }
        public void addCallback(Callback callback) { }
        public void removeCallback(Callback callback) { }
        public boolean isCreating() { return false; }
        public void setType(int type) { }
        public void setFixedSize(int width, int height) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean screenOn) { }
        /**
         * A fixed 360 by 640 frame gives the controller its size.
         */
        public Rect getSurfaceFrame() { return new Rect(0, 0, 360, 640); }
        public Surface getSurface() { return null; }
    }

    private void battery(int level, int scale) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
        // Sticky, so a receiver registered later still gets the last level. Five seconds of looper
        // time let any bar animation run to its end.
        context.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void barsFollowTheBatteryLevelFromBroadcasts() {
        battery(60, 100);
        BarSurface surface = new BarSurface();
        BatteryLevelController controller = new BatteryLevelController(context, surface);
        // One second of looper time lets the first frame draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The sticky broadcast is drawn at once: 60% is three of four bars.
        assertEquals(3, surface.fullBars());

        // 45 of 50 is 90%: the fourth bar fills, frame by frame.
        int before = surface.bars.size();
        battery(45, 50);
        // More than 80 new bitmaps at four per frame means over 20 frames, so the bar filled step
        // by step rather than in one jump.
        assertTrue(surface.bars.size() - before > 4 * 20);
        assertEquals(4, surface.fullBars());

        // Ten of 100 lights one bar and zero lights none. By then an animation has reported
        // finishing at least once.
        battery(10, 100);
        assertEquals(1, surface.fullBars());
        battery(0, 100);
        assertEquals(0, surface.fullBars());
        assertTrue(surface.finished > 0);

        // Released, it no longer follows the battery.
        controller.release();
        int drawn = surface.bars.size();
        battery(100, 100);
        assertEquals(drawn, surface.bars.size());
    }

    @Test
    public void releaseStopsABarStillFilling() {
        battery(60, 100);
        BarSurface surface = new BarSurface();
        BatteryLevelController controller = new BatteryLevelController(context, surface);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // After only 100 ms the fill from 60 to 90 percent is still running. Release must stop it,
        // so the five seconds after add no bitmaps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        controller.release();
        int drawn = surface.bars.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(drawn, surface.bars.size());
    }

    @Test
    public void keyguardMonitorFollowsTheLockState() {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        final int[] unlocks = {0};
        // Unlocks are counted in a one-element array, because the lambda can only capture an
        // effectively final local.
        KeyguardMonitor monitor = new KeyguardMonitor(context, () -> unlocks[0]++);

        // Without the system setting, the keyguard manager tells, and the user-present broadcast
        // reports the unlock.
        assertFalse(monitor.isKeyguardUnlocked());
        // The restricted-input flag is cleared before the user-present broadcast, which the
        // monitor then counts as the first unlock.
        shadowOf(keyguard).setinRestrictedInputMode(false);
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(monitor.isKeyguardUnlocked());
        assertEquals(1, unlocks[0]);

        // With the setting, it decides, and only its change to 0 reports an unlock (the broadcast
        // would be a second report of the same one).
        Settings.System.putInt(context.getContentResolver(), "keyguard_is_showing", 1);
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // With the setting at 1 the broadcast is ignored: the state stays locked and the count
        // stays at 1.
        assertFalse(monitor.isKeyguardUnlocked());
        assertEquals(1, unlocks[0]);
        Settings.System.putInt(context.getContentResolver(), "keyguard_is_showing", 0);
        // The setting's change to 0 reaches the monitor once the looper idles, raising the count
        // to 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(monitor.isKeyguardUnlocked());
        assertEquals(2, unlocks[0]);

        // After stop, a user-present broadcast no longer reaches the listener.
        monitor.stop();
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, unlocks[0]);
    }
}
