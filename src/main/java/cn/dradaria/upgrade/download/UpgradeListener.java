package cn.dradaria.upgrade.download;

import cn.dradaria.upgrade.model.VersionData;

/**
 * 升级监听器
 */
public interface UpgradeListener {

    // 无版本更新
    void onGetNoVersion();

    // 有版本更新，需要更新
    void onGetNewVersion(VersionData data);

    // 请求版本更新错误
    void onError(int error);
}
