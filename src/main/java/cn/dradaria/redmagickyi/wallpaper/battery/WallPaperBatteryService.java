/*
 * Live wallpaper service whose engine draws the battery gauge for the real battery level and uses
 * KeyguardMonitor to decide when it may draw. Before any unlock has been seen, the gauge is shown
 * whenever the wallpaper is visible and its state is cleared after each run. Once an unlock has
 * been seen, it is shown only while the wallpaper is visible and the device is unlocked. Unlock
 * events and visibility changes both make the controller refresh. The engine's onDestroy stops the
 * monitor and releases the controller, and the service's onDestroy ends the process.
 */
package cn.dradaria.redmagickyi.wallpaper.battery;

import android.os.Process;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import cn.dradaria.redmagickyi.wallpaper.WallPaperUtils;

public class WallPaperBatteryService extends WallpaperService {

    private final String tag = "WallPaperBattery";

    private void logInfo(String message) {
        Log.i("WallPaperBattery", message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logInfo("onCreate");
        WallPaperUtils.ensureBatteryAllowed(this);
    }

    @Override
    public Engine onCreateEngine() {
        return new WallPaperBatteryEngine();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logInfo("onDestroy");
        Process.killProcess(Process.myPid());
    }

    private class WallPaperBatteryEngine extends Engine implements KeyguardMonitor.KeyguardUnlockListener,
            BatteryLevelController.BatteryDisplay {

        private boolean onceUnlocked = false;
        private KeyguardMonitor keyguardMonitor;
        private BatteryLevelController batteryController;

        /**
         * The monitor must exist first, because the controller's constructor handles the sticky
         * battery broadcast at once and calls isVisible, which reads keyguardMonitor.
         */
        public WallPaperBatteryEngine() {
            logInfo("create");
            setOffsetNotificationsEnabled(false);
            keyguardMonitor = new KeyguardMonitor(getBaseContext(), this);
            batteryController = new BatteryLevelController(getBaseContext(), this);
        }

        /**
         * Always false when not visible. While visible and unlocked it returns true and latches
         * onceUnlocked, which is never cleared. While visible and locked it returns true only if
         * no unlock has been seen yet. Because isVisible calls it, any controller refresh can
         * latch onceUnlocked.
         */
        private boolean shouldShowBattery(boolean visible) {
            boolean currentUnlocked = keyguardMonitor.isKeyguardUnlocked();
            logInfo("isOnceUnlocked = " + onceUnlocked
                    + ", isKeyguardUnlocked = " + currentUnlocked
                    + ", isVisible = " + visible);

            boolean show = false;
            if (visible) {
                if (currentUnlocked) {
                    onceUnlocked = true;
                    show = true;
                }
                if (!onceUnlocked) {
                    return true;
                }
            }
            return show;
        }

        @Override
        public void onKeyguardUnlocked() {
            logInfo("onKeyguardUnlocked");
            batteryController.refresh();
        }

        @Override
        public SurfaceHolder getSurfaceHolder() {
            return super.getSurfaceHolder();
        }

        @Override
        public void onAnimationReset() {
        }

        /**
         * Before the first unlock, cancelling clears the controller's baseline and current step.
         * The next visible refresh then shows the gauge from the current level instead of skipping
         * it as unchanged.
         */
        @Override
        public void onAnimationFinished() {
            if (!onceUnlocked) {
                batteryController.cancelAnimations();
            }
        }

        @Override
        public boolean isVisible() {
            boolean visible = super.isVisible();
            return shouldShowBattery(visible);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            logInfo("destroy");

            if (keyguardMonitor != null) {
                keyguardMonitor.stop();
            }

            if (batteryController != null) {
                batteryController.release();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            logInfo("onSurfaceChanged");
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            logInfo("onSurfaceCreated");
            batteryController.prepareSurface();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            logInfo("onSurfaceDestroyed");
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            logInfo("onVisibilityChanged visible = " + visible);
            // Once unlocked, refresh decides through isVisible and super.isVisible; before that,
            // the visible argument is passed in directly.
            if (onceUnlocked || keyguardMonitor.isKeyguardUnlocked()) {
                batteryController.refresh();
            } else {
                batteryController.updateAnimation(shouldShowBattery(visible));
            }
        }
    }
}
