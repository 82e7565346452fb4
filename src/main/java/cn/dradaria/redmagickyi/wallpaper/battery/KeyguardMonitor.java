/*
 * Tells a listener when the keyguard goes away and answers whether it is currently unlocked. It
 * uses two sources: the system setting keyguard_is_showing, watched by a ContentObserver, and the
 * ACTION_USER_PRESENT broadcast checked against KeyguardManager. The setting takes precedence, and
 * the broadcast path only reports an unlock while the setting reads as unset (-1). Both sources
 * are registered in the constructor and released by stop, after which isKeyguardUnlocked must not
 * be called.
 */
package cn.dradaria.redmagickyi.wallpaper.battery;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import cn.dradaria.redmagickyi.util.SettingsAccess;

import java.util.List;

public class KeyguardMonitor {

    /**
     * listener for keyguard unlocked
     */
    public interface KeyguardUnlockListener {
        void onKeyguardUnlocked();
    }

    private Context context;
    private KeyguardUnlockListener unlockListener;
    private KeyguardSettingObserver settingObserver;
    private UserPresentReceiver userPresentReceiver;

    public KeyguardMonitor(Context context, KeyguardUnlockListener listener) {
        this.context = context;
        this.unlockListener = listener;
        registerSettingObserver();
        registerUserPresentReceiver();
    }

    private void registerSettingObserver() {
        settingObserver = new KeyguardSettingObserver();
        // notifyForDescendants is true, so changes under this URI also arrive, and onChange checks
        // the setting name itself.
        context.getContentResolver().registerContentObserver(Settings.System
                .getUriFor("keyguard_is_showing"), true, settingObserver);
    }

    private void unregisterSettingObserver() {
        if (settingObserver != null) {
            context.getContentResolver().unregisterContentObserver(settingObserver);
            settingObserver = null;
        }
    }

    private void registerUserPresentReceiver() {
        userPresentReceiver = new UserPresentReceiver();
        context.registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    private void unregisterUserPresentReceiver() {
        if (userPresentReceiver != null) {
            context.unregisterReceiver(userPresentReceiver);
            userPresentReceiver = null;
        }
    }

    /**
     * 1 means the keyguard is showing, so locked; 0 means unlocked. Any other value, including -1
     * for an unreadable setting, falls back to KeyguardManager.
     */
    public boolean isKeyguardUnlocked() {
        int value = settingObserver.getShowingState();
        switch (value) {
            case 1:
                return false;
            case 0:
                return true;
            default:
                return userPresentReceiver.isKeyguardUnlocked();
        }
    }

    /**
     * Both fields are nulled here, so isKeyguardUnlocked and the inner callbacks must not run
     * after this.
     */
    public void stop() {
        unregisterSettingObserver();
        unregisterUserPresentReceiver();
    }

    /* content observer */
    private class KeyguardSettingObserver extends ContentObserver {

        public KeyguardSettingObserver() {
            // The Handler binds to the constructing thread's Looper, and onChange is delivered
            // there.
            super(new Handler());
        }

        private int getShowingState() {
            // -1 is passed for the case where the setting cannot be read; isSettingUnset relies on
            // that value.
            return SettingsAccess.getSystemInt(context, "keyguard_is_showing", -1);
        }

        private boolean isSettingUnset() {
            return getShowingState() == -1;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // In a Settings.System URI the first path segment names the table and the second names
            // the setting.
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments != null && pathSegments.size() > 1) {
                String name = pathSegments.get(1);
                if ("keyguard_is_showing".equals(name)) {
                    int value = getShowingState();
                    Log.i("KeyguardObserver", "keyguard showing state changed, now is " + value);
                    // Only a change to 0 notifies; a change back to showing is logged but
                    // otherwise ignored.
                    if (value == 0) {
                        unlockListener.onKeyguardUnlocked();
                    }
                }
            }
        }
    }

    /* broadcast receiver */
    private class UserPresentReceiver extends BroadcastReceiver {

        /**
         * Initialised while the outer constructor runs, after context has been assigned.
         */
        private KeyguardManager keyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);

        public UserPresentReceiver() {
        }

        public boolean isKeyguardUnlocked() {
            return !keyguardManager.inKeyguardRestrictedInputMode();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                boolean unlocked = isKeyguardUnlocked();
                Log.i("KeyguardObserver", "keyguard showing state changed, now is " + unlocked);
                // Notifies only while the setting is unset, so when the system writes
                // keyguard_is_showing the observer handles the unlock and the listener is not
                // called twice.
                if (unlocked && settingObserver.isSettingUnset()) {
                    unlockListener.onKeyguardUnlocked();
                }
            }
        }
    }
}
