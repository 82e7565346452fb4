/*
 * Reports fixed device capabilities: a model code taken from the build's device name, plus groups
 * of feature and option flags. Every flag method returns a constant, so only getDeviceModel
 * depends on the device it runs on, by reading Build.DEVICE.
 */
package cn.dradaria.redmagickyi.util;

import android.os.Build;

public class DeviceUtils {

    /**
     * Tests substrings in a fixed order and returns the first hit, so a name containing both "669"
     * and "709" yields "669"; a null or unmatched name yields an empty string.
     */
    public static String getDeviceModel() {
        String device = Build.DEVICE;
        if (device != null){
            if (device.contains("659")) {
                return "659";
            } else if (device.contains("669")) {
                return "669";
            } else if (device.contains("679")) {
                return "679";
            } else if (device.contains("709")) {
                return "709";
            }
        }
        // Callers get an empty string, never null, when no code matches.
        return "";
    }

    public static boolean isInternalBuild() {
        return false;
    }
    public static class FeatureFlagsSet {

        public static final boolean isFeatureA() {
            return true;
        }

        public static final boolean isMagicPowerChargeSupported() {
            return true;
        }

        public static final boolean isMagicAlarmClockSupported() {
            return true;
        }

        public static final boolean isMagicLowBatterySupported() {
            return true;
        }

        public static final boolean isInteractiveWallpaperSupported() {
            return true;
        }

        /**
         * The one false entry in this group; isBatteryWallpaperAllowed below still returns true,
         * so the two answers differ.
         */
        public static final boolean isBatteryWallpaperSupported() {
            return false;
        }

        public static final boolean isUnityWallpaperAllowed() {
            return true;
        }

        public static final boolean isBatteryWallpaperAllowed() {
            return true;
        }
    }

    public static class OptionFlagsA {
        public static final boolean isOptionA() {
            return false;
        }
        public static final boolean isLolmSupported() {
            return true;
        }
    }

    /**
     * Same members and the same constant results as OptionFlagsA.
     */
    public static class OptionFlagsB {
        public static final boolean isOptionA() {
            return false;
        }
        public static final boolean isLolmSupported() {
            return true;
        }
    }
}
