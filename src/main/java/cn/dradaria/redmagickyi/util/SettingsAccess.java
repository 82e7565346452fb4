/*
 * Holds the per-game broadcast scene setting keys and wraps the platform Settings provider: int
 * reads from the Secure, Global and System tables and int writes to Secure.
 */
package cn.dradaria.redmagickyi.util;

import android.content.Context;
import android.provider.Settings;

public class SettingsAccess {

    /**
     * Order matters: GameConfigs pairs entry i with the i-th scene title, video and icon.
     */
    public static final String[] lolmSettingKeys = new String[]{
            "magic_elves_broadcast_lolm_count_down",
            "magic_elves_broadcast_lolm_eyes",
            "magic_elves_broadcast_lolm_buy",
    };

    public static final String[] kingSettingKeys = new String[]{
            "magic_elves_broadcast_count_down",
            "magic_elves_broadcast_red_blue",
            "magic_elves_broadcast_king_dragon",
            "magic_elves_broadcast_king_primer",
    };

    public static final String[] peaceSettingKeys = new String[]{
            "magic_elves_broadcast_finals",
            "magic_elves_broadcast_blood",
            "magic_elves_broadcast_people75",
            "magic_elves_broadcast_people50",
            "magic_elves_broadcast_people25",
            "magic_elves_broadcast_people10",
            "magic_elves_broadcast_poison"
    };

    /**
     * Writing Secure settings needs the WRITE_SECURE_SETTINGS permission; without it the
     * SecurityException is printed and the stored value stays as it was.
     */
    public static void putSecureInt(Context context, String key, int value) {
        try {
            Settings.Secure.putInt(context.getContentResolver(), key, value);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns defaultValue when the key is absent or not an integer; the Global and System readers
     * behave the same.
     */
    public static int getSecureInt(Context context, String key, int defaultValue) {
        return Settings.Secure.getInt(context.getContentResolver(), key, defaultValue);
    }

    public static int getGlobalInt(Context context, String key, int defaultValue) {
        return Settings.Global.getInt(context.getContentResolver(), key, defaultValue);
    }

    public static int getSystemInt(Context context, String key, int defaultValue) {
        return Settings.System.getInt(context.getContentResolver(), key, defaultValue);
    }
}
