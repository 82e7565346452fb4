/*
 * Process-wide holder that builds the web resource loaders and starts loading through an
 * AppLoadManager. That AppLoadManager is given a BundleLoadManager wired to the system time,
 * notice list and email loaders, and load and cancel are synchronized on the single instance.
 */
package cn.dradaria.redmagickyi.network.manager;

import cn.dradaria.redmagickyi.network.manager.webresource.AppLoadManager;
import cn.dradaria.redmagickyi.network.manager.webresource.BundleLoadManager;
import cn.dradaria.redmagickyi.network.manager.webresource.EmailLoadManager;
import cn.dradaria.redmagickyi.network.manager.webresource.NoticeListLoadManager;
import cn.dradaria.redmagickyi.network.manager.webresource.SystemTimeLoadManager;

public class WebResourceManager {

    private SystemTimeLoadManager systemTimeLoadManager;
    private NoticeListLoadManager noticeListLoadManager;
    private EmailLoadManager emailLoadManager;
    private BundleLoadManager bundleLoadManager;
    private AppLoadManager appLoadManager;

    private WebResourceManager() { }

    public static WebResourceManager getInstance() {
        return SingleInstance.instance;
    }

    /**
     * The instance is created on the first getInstance call, and class initialisation makes that
     * happen only once.
     */
    private static class SingleInstance {
        static WebResourceManager instance = new WebResourceManager();
    }

    public synchronized void cancel() {
        if (appLoadManager != null) {
            appLoadManager.cancel();
        }
    }

    /**
     * Fresh time, notice and email loaders are made on every call, but the bundle and app loaders
     * only on the first. Later calls therefore store new loaders in the fields while
     * BundleLoadManager keeps the first three.
     */
    public synchronized void load() {
        // 系统时间
        systemTimeLoadManager = new SystemTimeLoadManager();

        // 资讯列表
        noticeListLoadManager = new NoticeListLoadManager();

        // 邮件列表
        emailLoadManager = new EmailLoadManager();

        // 资源包
        if (bundleLoadManager == null) {
            bundleLoadManager = new BundleLoadManager(
                    systemTimeLoadManager,
                    noticeListLoadManager,
                    emailLoadManager);
        }

        // APP
        if (appLoadManager == null) {
            appLoadManager = new AppLoadManager(bundleLoadManager);
        }
        appLoadManager.load();
    }

}
