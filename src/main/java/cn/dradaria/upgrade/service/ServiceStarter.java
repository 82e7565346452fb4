package cn.dradaria.upgrade.service;

import android.content.Context;
import android.content.Intent;

import cn.dradaria.upgrade.manager.UpgradeConfig;
import cn.dradaria.upgrade.util.Logger;

/**
 * Hands a download or install request to DownloadService.
 */
public class ServiceStarter {

    public static void start(Context context, Intent intent, UpgradeConfig config) {
        intent.setClass(context, DownloadService.class);
        try {
            context.startService(intent);
        } catch (IllegalStateException | SecurityException e) {
            // From API 26 a background app may not start services.
            Logger.error("ServiceStarter", "cannot start download service: " + e.getMessage());
        }
    }
}
