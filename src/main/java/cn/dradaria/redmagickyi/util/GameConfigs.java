/*
 * Builds, once at class load, the per-game broadcast and aid settings that other code reads from
 * the two public static lists. Each init method fills a config's title from app resources and its
 * setting and item keys from fixed strings, and for broadcasts it makes one scene per entry of a
 * resource string array, pairing scene i with entry i of a SettingsAccess key array and of a
 * SwitchReporter array. Loading the class therefore needs the application context from
 * RedmagickyiApplication to be ready, and index arrays at least as long as the title arrays;
 * otherwise class initialization throws.
 */
package cn.dradaria.redmagickyi.util;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.commonui.owlsysaction.SwitchReporter;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;

import java.util.ArrayList;
import java.util.List;

public class GameConfigs {
    /**
     * Filled only by the static initializer, in the order lolm (if supported), king, peace.
     */
    public static List<BroadcastConfig> broadcastConfigs = new ArrayList<BroadcastConfig>();
    /**
     * Same order as broadcastConfigs, but the lolm entry depends on a different device flag, so
     * one index may name different games in the two lists.
     */
    public static List<AidConfig> aidConfigs = new ArrayList<AidConfig>();

    /**
     * One game's broadcast feature; its fields are set only by the init methods here, which reach
     * the private fields as the enclosing class.
     */
    public static class BroadcastConfig {
        /**
         * One announcement type within a game; its settingKey also forms the video file name.
         */
        public static class BroadcastScene {
            private String title;
            private String settingKey;
            private String videoPath;

            /**
             * Stays true unless an init switch clears it; the peace loop has no switch, so its
             * scenes keep true.
             */
            private boolean enabled = true;

            /**
             * Copied from the game's SwitchReporter array at the scene's index.
             */
            private String iconRes;

            public String getTitle() {
                return title;
            }

            public String getSettingKey() {
                return settingKey;
            }

            public String getVideoPath() {
                return videoPath;
            }

            public boolean isEnabled() { return enabled; }

            public String getIconRes() {
                return iconRes;
            }
        }

        private String title;
        private String pluginEnableKey;
        private String settingKey;
        private String switchKey;
        private String sceneItemKey;
        private BroadcastScene[] scenes;

        public String getTitle() {
            return title;
        }

        public String getPluginEnableKey() {
            return pluginEnableKey;
        }

        public String getSettingKey() {
            return settingKey;
        }

        public BroadcastScene[] getScenes() {
            return scenes;
        }

        public String getSwitchKey() {
            return switchKey;
        }

        public String getSceneItemKey() {
            return sceneItemKey;
        }
    }

    /**
     * One game's aid feature, with setting keys, item keys and a video path built from settingKey.
     */
    public static class AidConfig {
        private String title;
        private String pluginEnableKey;
        private String settingKey;
        private String levelSettingKey;
        private String textEffectSettingKey;
        private String videoPath;
        private String switchItemKey;
        private String levelItemKey;
        private String textSwitchItemKey;

        public String getTitle() {
            return title;
        }

        public String getPluginEnableKey() {
            return pluginEnableKey;
        }

        public String getSettingKey() {
            return settingKey;
        }

        public String getLevelSettingKey() {
            return levelSettingKey;
        }

        public String getTextEffectSettingKey() {
            return textEffectSettingKey;
        }

        public String getVideoPath() {
            return videoPath;
        }

        public String getSwitchItemKey() {
            return switchItemKey;
        }

        public String getLevelItemKey() {
            return levelItemKey;
        }

        public String getTextSwitchItemKey() {
            return textSwitchItemKey;
        }
    }

    static {
        // Call order fixes list order: lolm entries, when present, come first.
        initLolmConfigs();
        initKingConfigs();
        initPeaceConfigs();
    }


    private static void initLolmConfigs() {
        // The broadcast entry checks OptionFlagsB while the aid entry below checks OptionFlagsA,
        // so a device may get only one of them.
        if (DeviceUtils.OptionFlagsB.isLolmSupported()) {
            BroadcastConfig lolmBroadcastConfig = new BroadcastConfig();
            lolmBroadcastConfig.title = RedmagickyiApplication.getAppContext().getString(R.string.redmagic_broadcast_game_lolm);
            lolmBroadcastConfig.pluginEnableKey = "com.tencent.lolm_redmagic_broadcast_plugin_enable";
            lolmBroadcastConfig.settingKey = "magic_elves_broadcast_lolm";
            lolmBroadcastConfig.switchKey = "lol_switch";
            lolmBroadcastConfig.sceneItemKey = "lol_sitem";

            // The resource array length sets the scene count; lolmSettingKeys (three entries) and
            // cheerEvents are read at each index, so a longer title array throws during class
            // initialization.
            String[] lolmTitles = RedmagickyiApplication.getAppContext().getResources().getStringArray(R.array.redmagic_broadcast_game_lolm_scene);
            lolmBroadcastConfig.scenes = new BroadcastConfig.BroadcastScene[lolmTitles.length];
            for (int i=0; i<lolmTitles.length; ++i) {
                lolmBroadcastConfig.scenes[i] = new BroadcastConfig.BroadcastScene();
                lolmBroadcastConfig.scenes[i].title = lolmTitles[i];
                lolmBroadcastConfig.scenes[i].settingKey = SettingsAccess.lolmSettingKeys[i];
                // For the first key this yields
                // video/broadcast/lolm/magic_elves_broadcast_lolm_count_down.mp4.
                lolmBroadcastConfig.scenes[i].videoPath = String.format("video/broadcast/lolm/%s.mp4", lolmBroadcastConfig.scenes[i].settingKey);
                // Only the countdown scene starts disabled.
                switch (lolmBroadcastConfig.scenes[i].settingKey) {
                    case "magic_elves_broadcast_lolm_count_down":
                        lolmBroadcastConfig.scenes[i].enabled = false;
                        break;
                    default:
                        lolmBroadcastConfig.scenes[i].enabled = true;
                        break;
                }
                lolmBroadcastConfig.scenes[i].iconRes = SwitchReporter.cheerEvents[i];
            }
            broadcastConfigs.add(lolmBroadcastConfig);
        }

        if (DeviceUtils.OptionFlagsA.isLolmSupported()) {
            AidConfig aidConfig = new AidConfig();
            aidConfig.title = RedmagickyiApplication.getAppContext().getString(R.string.redmagic_support_game_lolm);
            aidConfig.pluginEnableKey = "com.tencent.lolm_help_plugin_enable";
            aidConfig.settingKey = "magic_elves_aid_lolm";
            aidConfig.levelSettingKey = "magic_elves_aid_lolm_level";
            aidConfig.textEffectSettingKey = "magic_elves_aid_lolm_text_effect";
            // Gives video/aid/magic_elves_aid_lolm.mp4.
            aidConfig.videoPath = String.format("video/aid/%s.mp4", aidConfig.settingKey);
            // Same string as the lolm broadcast switchKey.
            aidConfig.switchItemKey = "lol_switch";
            aidConfig.levelItemKey = "lol_level";
            aidConfig.textSwitchItemKey = "lol_text_switch";
            aidConfigs.add(aidConfig);
        }
    }

    private static void initKingConfigs() {
        // Added without a device check, unlike lolm.
        BroadcastConfig kingBroadcastConfig = new BroadcastConfig();
        kingBroadcastConfig.title = RedmagickyiApplication.getAppContext().getString(R.string.redmagic_broadcast_game_king);
        kingBroadcastConfig.pluginEnableKey = "com.tencent.tmgp.sgame_redmagic_broadcast_plugin_enable";
        kingBroadcastConfig.settingKey = "magic_elves_broadcast_king";
        kingBroadcastConfig.switchKey = "wzry_switch";
        kingBroadcastConfig.sceneItemKey = "wzry_sitem";

        String[] kingTitles = RedmagickyiApplication.getAppContext().getResources().getStringArray(R.array.redmagic_broadcast_game_king_scene);
        kingBroadcastConfig.scenes = new BroadcastConfig.BroadcastScene[kingTitles.length];
        for (int i=0; i<kingTitles.length; ++i) {
            kingBroadcastConfig.scenes[i] = new BroadcastConfig.BroadcastScene();
            kingBroadcastConfig.scenes[i].title = kingTitles[i];
            // Scene i takes its key, and so its video name, from kingSettingKeys[i], so the title
            // array's order must follow that four-entry array.
            kingBroadcastConfig.scenes[i].settingKey = SettingsAccess.kingSettingKeys[i];
            kingBroadcastConfig.scenes[i].videoPath = String.format("video/broadcast/king/%s.mp4", kingBroadcastConfig.scenes[i].settingKey);
            // Countdown, dragon and primer start disabled; of the four keys only red_blue starts
            // enabled.
            switch (kingBroadcastConfig.scenes[i].settingKey) {
                case "magic_elves_broadcast_count_down":
                case "magic_elves_broadcast_king_dragon":
                case "magic_elves_broadcast_king_primer":
                    kingBroadcastConfig.scenes[i].enabled = false;
                    break;
                default:
                    kingBroadcastConfig.scenes[i].enabled = true;
                    break;
            }
            // Icons come from broadcastEvents here, from cheerEvents for lolm and from alertEvents
            // for peace.
            kingBroadcastConfig.scenes[i].iconRes = SwitchReporter.broadcastEvents[i];
        }
        broadcastConfigs.add(kingBroadcastConfig);

        AidConfig aidConfig = new AidConfig();
        aidConfig.title = RedmagickyiApplication.getAppContext().getString(R.string.redmagic_support_game_king);
        aidConfig.pluginEnableKey = "com.tencent.tmgp.sgame_help_plugin_enable";
        aidConfig.settingKey = "magic_elves_aid_king";
        aidConfig.levelSettingKey = "magic_elves_aid_king_level";
        aidConfig.textEffectSettingKey = "magic_elves_aid_king_text_effect";
        aidConfig.videoPath = String.format("video/aid/%s.mp4", aidConfig.settingKey);
        // Same string as the king broadcast switchKey.
        aidConfig.switchItemKey = "wzry_switch";
        aidConfig.levelItemKey = "wzry_level";
        aidConfig.textSwitchItemKey = "wzry_text_switch";
        aidConfigs.add(aidConfig);
    }

    private static void initPeaceConfigs() {
        // Also added without a device check.
        BroadcastConfig peaceBroadcastConfig = new BroadcastConfig();
        peaceBroadcastConfig.title = RedmagickyiApplication.getAppContext().getString(R.string.redmagic_broadcast_game_peace);
        peaceBroadcastConfig.pluginEnableKey = "com.tencent.tmgp.pubgmhd_redmagic_broadcast_plugin_enable";
        peaceBroadcastConfig.settingKey = "magic_elves_broadcast_peace";
        peaceBroadcastConfig.switchKey = "hpjy_switch";
        peaceBroadcastConfig.sceneItemKey = "hpjy_sitem";

        String[] peaceTitles = RedmagickyiApplication.getAppContext().getResources().getStringArray(R.array.redmagic_broadcast_game_peace_scene);
        peaceBroadcastConfig.scenes = new BroadcastConfig.BroadcastScene[peaceTitles.length];
        for (int i=0; i<peaceTitles.length; ++i) {
            peaceBroadcastConfig.scenes[i] = new BroadcastConfig.BroadcastScene();
            peaceBroadcastConfig.scenes[i].title = peaceTitles[i];
            // peaceSettingKeys has seven entries; the title array and alertEvents must line up
            // with it by index.
            peaceBroadcastConfig.scenes[i].settingKey = SettingsAccess.peaceSettingKeys[i];
            peaceBroadcastConfig.scenes[i].videoPath = String.format("video/broadcast/peace/%s.mp4", peaceBroadcastConfig.scenes[i].settingKey);
            peaceBroadcastConfig.scenes[i].iconRes = SwitchReporter.alertEvents[i];
        }
        broadcastConfigs.add(peaceBroadcastConfig);

        AidConfig aidConfig = new AidConfig();
        aidConfig.title = RedmagickyiApplication.getAppContext().getString(R.string.redmagic_support_game_peace);
        aidConfig.pluginEnableKey = "com.tencent.tmgp.pubgmhd_help_plugin_enable";
        aidConfig.settingKey = "magic_elves_aid_peace";
        aidConfig.levelSettingKey = "magic_elves_aid_peace_level";
        aidConfig.textEffectSettingKey = "magic_elves_aid_peace_text_effect";
        aidConfig.videoPath = String.format("video/aid/%s.mp4", aidConfig.settingKey);
        aidConfig.switchItemKey = "hpjy_switch";
        aidConfig.levelItemKey = "hpjy_level";
        aidConfig.textSwitchItemKey = "hpjy_text_switch";
        aidConfigs.add(aidConfig);
    }
}
