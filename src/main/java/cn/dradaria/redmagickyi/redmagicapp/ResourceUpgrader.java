package cn.dradaria.redmagickyi.redmagicapp;

import cn.dradaria.redmagickyi.network.manager.ResourceUpgradeManager;

/** Hands a resource bundle update on to the screen that shows its progress. */
public interface ResourceUpgrader {

    interface Listener {
        /** downloading: the user accepted the update and its download is to start. */
        void onUpgradeStateChanged(boolean downloading, ResourceUpgradeManager manager);
    }
}
