/*
 * Starts a version check only on internal builds and reports success at once with no data on all
 * other builds; subclasses supply both callbacks.
 */
package cn.dradaria.redmagickyi.network.controller;

import cn.dradaria.redmagickyi.network.manager.AppUpgradeManager;
import cn.dradaria.redmagickyi.util.DeviceUtils;
import cn.dradaria.upgrade.model.VersionData;

public abstract class AppLoadController implements AppUpgradeManager.OnGetNewVersionListener {

    public AppLoadController load() {

        if (DeviceUtils.isInternalBuild()) {
            AppUpgradeManager appUpgradeManager = new AppUpgradeManager();
            appUpgradeManager.getNewVersion(this);
        } else {
            // Both arguments are null here, so every onSuccess implementation must handle a null
            // manager and null version data.
            onSuccess(null, null);
        }

        return this;
    }

    @Override
    public abstract void onError(int i);

    @Override
    public abstract void onSuccess(AppUpgradeManager appUpgradeManager, VersionData versionData);
}
