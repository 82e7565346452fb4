/*
 * Builds snapshots of game and wallpaper switch settings and sends them as analytics events
 * through EventTracker. Each report method reads secure settings, or uses lists the caller passes
 * in. It then joins the keys and values into two parallel space-separated strings and hands them
 * to reportEvent, which packs them into a Bundle. reportAll runs all five reports in turn with
 * fresh reads from settings.
 */
package cn.dradaria.redmagickyi.commonui.owlsysaction;

import android.content.Context;
import android.os.Bundle;

import cn.dradaria.redmagickyi.commonui.tracking.EventTracker;
import cn.dradaria.redmagickyi.model.DisplayState;
import cn.dradaria.redmagickyi.model.GamePluginState;
import cn.dradaria.redmagickyi.model.NotificationSettings;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;
import cn.dradaria.redmagickyi.util.GameConfigs;
import cn.dradaria.redmagickyi.util.GameConfigs.AidConfig;
import cn.dradaria.redmagickyi.util.GameConfigs.BroadcastConfig;
import cn.dradaria.redmagickyi.util.GameConfigs.BroadcastConfig.BroadcastScene;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import cn.dradaria.redmagickyi.util.SettingsAccess;
import cn.dradaria.redmagickyi.wallpaper.WallPaperUtils;

import java.util.ArrayList;
import java.util.List;

public class SwitchReporter {

    private static Context appContext;
    private static SwitchReporter instance;
    public static final String[] cheerEvents = {"resurrection","eyes","buy"};
    public static final String[] broadcastEvents = {"resurrection","buff","dragon","domination"};
    public static final String[] alertEvents = {"finals","low_hp","75_left","50_left","25_left","10_left","poison"};

    /**
     * Reads an integer secure setting through the application context, passing defaultValue as the
     * fallback.
     */
    private int readIntSetting(String key, int defaultValue) {
        return SettingsAccess.getSecureInt(RedmagickyiApplication.getAppContext(),key,defaultValue);
    }

    /**
     * Lazily creates the shared instance. Every call overwrites the stored context, even when the
     * instance already exists.
     */
    public static SwitchReporter getInstance(Context context) {
        appContext = context;
        if(instance == null){
            instance = new SwitchReporter();
        }
        return instance;
    }

    /**
     * Mutates the builder it is given and puts a space before every item except the first. Two
     * builders fed in lockstep therefore stay aligned token by token: appending "a" then "b" gives
     * "a b". Callers ignore the returned string. A null argument only fills a local builder that
     * the caller never sees.
     */
    private String appendItem(StringBuilder actionValue, String item) {
        if (actionValue == null) {
            actionValue = new StringBuilder();
        }
        if (actionValue.length() > 0) {
            actionValue.append(" ");
        }
        actionValue.append(item);
        return actionValue.toString();
    }

    /**
     * The package name is both the tracker's first argument and a bundle field. report_interval is
     * fixed at 1.
     */
    public static void reportEvent(String gamePackageName,String eventName,String actionType,String actionValue) {
        Bundle params = new Bundle();
        params.putString("package_name", gamePackageName);
        params.putString("event_name", eventName);
        params.putString("action_type", actionType);
        params.putString("action_value", actionValue);
        params.putInt("report_interval", 1);
        EventTracker.getInstance().trackEvent(gamePackageName,params);
    }

    public void reportAll() {
        // Passing null makes each method rebuild its state from the current settings.
        reportBroadcastSwitches(null,null);
        reportCheerSwitches(null);
        reportLoginState();
        reportAlarmClock();
        reportWallpaperSettings();
    }

    /**
     * Entry i of the list is paired with aidConfigs entry i. A list supplied by the caller must
     * not be longer than aidConfigs, or get(i) throws.
     */
    public void reportCheerSwitches(List<NotificationSettings> list) {
        List<AidConfig> aidConfigs = GameConfigs.aidConfigs;
        if(list == null){
            list = new ArrayList<NotificationSettings>();
            for (int i = 0; i < aidConfigs.size(); i++){
                  AidConfig aidConfig = aidConfigs.get(i);
                    NotificationSettings setting = new NotificationSettings();
                    // The NotificationSettings fields are reused as carriers. ringtone, icon and
                    // badge hold the three setting keys. vibrate, sound and lights hold whether
                    // each setting equals 1.
                    setting.setRingtone(aidConfig.getSettingKey());
                    int appVol = readIntSetting(setting.getRingtone(), 0);
                    setting.setVibrate(appVol == 1);
                    setting.setIcon(aidConfig.getLevelSettingKey());
                    appVol = readIntSetting(setting.getIcon(),0);
                    setting.setSound(appVol == 1);
                    setting.setBadge(aidConfig.getTextEffectSettingKey());
                    // The text-effect setting defaults to 1 (on), while the switch and level
                    // settings default to 0.
                    appVol = readIntSetting(setting.getBadge(),1);
                    setting.setLights(appVol == 1);
                    list.add(setting);
            }
        }
        StringBuilder actionType = new StringBuilder();
        StringBuilder actionValue = new StringBuilder();
        String gamePackageName = "cn.dradaria.gamelauncher";
        for(int i = 0; i < list.size(); i++){
            NotificationSettings setting = list.get(i);
            // Each config adds three type/value pairs. For example, switch 1, level 0 and text 1
            // give the types "switchKey levelKey textKey" and the values "on high high". A level
            // of 1 maps to "low", and a text setting of 1 maps to "high".
            appendItem(actionType,aidConfigs.get(i).getSwitchItemKey());
            appendItem(actionValue,setting.isVibrate() ? "on" : "off");
            appendItem(actionType,aidConfigs.get(i).getLevelItemKey());
            appendItem(actionValue,setting.isSound() ? "low" : "high");
            appendItem(actionType,aidConfigs.get(i).getTextSwitchItemKey());
            appendItem(actionValue,setting.isLights() ? "high" : "low");
        }
        // Nothing is reported when there are no configs or the supplied list is empty.
        if(actionType.length() > 0){
            reportEvent(gamePackageName,"game_cheer_switch",actionType.toString(),actionValue.toString());
        }
    }

    /**
     * Both lists are rebuilt if either one is null. list[i] and result[i] pair with
     * broadcastConfigs entry i, and result[i][j] pairs with that config's scene j.
     */
    public void reportBroadcastSwitches(List<GamePluginState> list, List<List<DisplayState>> result) {
        List<BroadcastConfig> broadcastConfigs = GameConfigs.broadcastConfigs;
        if(list == null || result == null){
            list = new ArrayList<GamePluginState>();
            result = new ArrayList<List<DisplayState>>();
            for(int i = 0; i < broadcastConfigs.size(); i++){
                BroadcastConfig broadcastConfig = broadcastConfigs.get(i);
                GamePluginState pluginState = new GamePluginState();
                pluginState.setDescription(broadcastConfig.getSettingKey());

                // The main broadcast switch defaults to 0 (off), while each scene setting below
                // defaults to 1 (on).
                int appVolume = readIntSetting(pluginState.getDescription(),0);
                pluginState.setChecked(appVolume == 1);
                list.add(pluginState);
                BroadcastScene[] scenes = broadcastConfig.getScenes();
                List<DisplayState> displayStateList = new ArrayList<DisplayState>();
                for(int j = 0; j < scenes.length; j++){
                    BroadcastScene scene = scenes[j];
                    DisplayState displayState = new DisplayState();
                    displayState.setName(scene.getSettingKey());
                    int settingVolume = readIntSetting(displayState.getName(), 1);
                    displayState.setEnabled(settingVolume == 1);
                    displayStateList.add(displayState);
                }
                result.add(displayStateList);
            }
        }
        StringBuilder actionType = new StringBuilder();
        StringBuilder actionValue = new StringBuilder();
        String gamePackageName = "cn.dradaria.gamelauncher";
        for(int i = 0; i < list.size(); i++){
            GamePluginState pluginState = list.get(i);
            appendItem(actionType,broadcastConfigs.get(i).getSwitchKey());
            appendItem(actionValue,pluginState.isChecked() ? "on" : "off");
            List<DisplayState> displayStates = result.get(i);
            // Joins the icon values of the enabled scenes with "、" instead of a space, so the
            // scene list stays a single token in actionValue. With scenes 0 and 2 enabled it
            // becomes "A、C". With none enabled it becomes "none".
            String broadcastValue = "";
            for (int j = 0; j < displayStates.size(); j++) {
                if (displayStates.get(j).isEnabled()) {
                    if (broadcastValue.length() > 0) {
                        broadcastValue += "、";
                    }
                    broadcastValue += broadcastConfigs.get(i).getScenes()[j].getIconRes();
                }
            }
            // Each config contributes exactly two tokens to each string: the switch state, then
            // the scene list.
            appendItem(actionType,broadcastConfigs.get(i).getSceneItemKey());
            if (broadcastValue.length() <= 0) {
                broadcastValue = "none";
            }
            appendItem(actionValue,broadcastValue);
        }
        if(actionType.length() > 0){
            reportEvent(gamePackageName,"game_broadcast_switch",actionType.toString(),actionValue.toString());
        }

    }

    public void reportAlarmClock() {
        int appVol = readIntSetting("magic_alarm_clock", 0);
        boolean enableAlarmClock = appVol == 1 ? true : false;
        // Unlike the switch reports above, this event is keyed by the app's own package name
        // rather than the launcher package.
        String gamePackageName = RedmagickyiApplication.getAppContext().getPackageName();
        reportEvent(gamePackageName,"Mora_clock_switch","switch",enableAlarmClock ? "on" : "off");
    }

    public void reportLoginState() {
        boolean loginState = PreferenceHelper.isLoggedIn(RedmagickyiApplication.getAppContext());
        String gamePackageName = RedmagickyiApplication.getAppContext().getPackageName();
        // Reports "yes" or "no" from the login flag that PreferenceHelper keeps in preferences.
        reportEvent(gamePackageName,"mora_nubia_login","nubia_login_check",loginState? "yes" : "no");
    }

    public void reportWallpaperSettings() {
        String gamePackageName = RedmagickyiApplication.getAppContext().getPackageName();
        StringBuilder actionType = new StringBuilder();
        StringBuilder actionValue = new StringBuilder();
        appendItem(actionType,"mora_charging_switch");
        int appVol = readIntSetting("magic_power_charge", 0);
        appendItem(actionValue,appVol == 1 ? "on" : "off");
        appendItem(actionType,"mora_alert_switch");
        // magic_alarm_clock is read again here, so the same setting appears both in this event and
        // in Mora_clock_switch.
        appVol = readIntSetting("magic_alarm_clock", 0);
        appendItem(actionValue,appVol == 1 ? "on" : "off");
        appendItem(actionType,"sense_wallpaper_switch");
        // The two wallpaper entries come from WallPaperUtils checks rather than secure settings.
        appendItem(actionValue,WallPaperUtils.isBatteryWallpaperSet(RedmagickyiApplication.getAppContext()) ? "on" : "off");
        appendItem(actionType,"interaction_wallpaper_switch");
        appendItem(actionValue,WallPaperUtils.isUnityWallpaperSet(RedmagickyiApplication.getAppContext()) ? "on" : "off");
        // Four pairs are always appended above, so this check never blocks the report.
        if(actionType.length() > 0){
            reportEvent(gamePackageName,"mora_techcenter_switch",actionType.toString(),actionValue.toString());
        }
    }
}
