package cn.dradaria.redmagickyi.redmagicapp;

import cn.dradaria.redmagickyi.network.manager.AppUpgradeManager;

/** Hands an app update on to the screen that shows its progress. */
public interface AppUpgrader {

    interface Listener {
        /** downloading: the user accepted the update and its download is to start. */
        void onUpgradeStateChanged(boolean downloading, AppUpgradeManager manager);
    }
}
