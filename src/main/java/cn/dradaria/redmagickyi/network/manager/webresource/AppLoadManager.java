/*
 * Checks whether a newer app version exists and only hands control to the chained managers when
 * none is found. When an upgrade is found, it stores the upgrade flag and posts message 3010
 * carrying the upgrade manager. Otherwise it clears that flag and calls next(). The state field
 * records the outcome across calls, so each later load() either requests again, replays the
 * hand-off, joins the running request or does nothing. The network is checked before the request
 * and again before the hand-off. When offline, either check shows a long toast and stops.
 */
package cn.dradaria.redmagickyi.network.manager.webresource;

import android.os.Message;
import android.widget.Toast;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.controller.AppLoadController;
import cn.dradaria.redmagickyi.network.manager.AppUpgradeManager;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import cn.dradaria.redmagickyi.util.ToastUtils;
import cn.dradaria.upgrade.model.VersionData;

public class AppLoadManager extends BaseLoadManager {
    /**
     * Written from the controller callbacks and read by load(). Volatile makes a write on one
     * thread visible to a load() on another.
     */
    private volatile int state = STATE_LOAD_PREPARE;
    private static final int STATE_LOAD_PREPARE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_LOAD_SUCCESS_NOT_UPGRADE = 2;
    private static final int STATE_LOAD_SUCCESS_HAS_UPGRADE = 3;
    private static final int STATE_LOAD_FAILED = 4;

    public AppLoadManager(BaseLoadManager... managers) {
        super(managers);
    }

    /**
     * When offline this returns before super.load() and before the state changes. The state
     * therefore stays PREPARE or FAILED, and a later load() tries again.
     */
    private void doLoad() {
        // 网络状态判断
        if (!NetworkUtils.isNetworkConnected(RedmagickyiApplication
                .getAppContext())) {
            ToastUtils.makeToast(RedmagickyiApplication.getAppContext(),
                    RedmagickyiApplication.getAppContext().getString(
                            R.string.net_work_bad), Toast.LENGTH_LONG).show();
            return;
        }

        // Clears isCanceled before the request starts, so a cancel from an earlier run does not
        // make onSuccess drop this result.
        super.load();

        // 更新状态
        state = STATE_LOADING;

        new AppLoadController() {
            @Override
            public void onSuccess(AppUpgradeManager appUpgradeManager,
                                  VersionData versionData) {
                if (isCanceled) {
                    // Back to prepare so that a later load() requests again.
                    AppLoadManager.this.state = STATE_LOAD_PREPARE;
                    return;
                }
                // A null versionData is the no-upgrade answer. Only this branch leads on to next()
                // and the chained managers.
                if (versionData == null) {
                    AppLoadManager.this.state = STATE_LOAD_SUCCESS_NOT_UPGRADE;
                    getNoAppVersionUpgrade();
                } else {
                    // 更新状态
                    AppLoadManager.this.state = STATE_LOAD_SUCCESS_HAS_UPGRADE;

                    // 设置存储状态信息
                    PreferenceHelper.setVersionUpgrade(
                            RedmagickyiApplication.getAppContext(), true);
                    // 应用有新版本，发出消息
                    Message message = new Message();
                    // The chained managers are not loaded on this path; only the message with the
                    // upgrade manager goes out.
                    message.what = 3010;
                    message.obj = appUpgradeManager;
                    NetworkUtils.sendMessage(message);
                }
            }

            // FAILED sends the next load() back through doLoad(). The chained managers are not
            // loaded after an error.
            @Override
            public void onError(int msgId) {
                // 更新状态
                AppLoadManager.this.state = STATE_LOAD_FAILED;
            }
        }.load();
    }

    /**
     * The false flag is stored before the network check, so it is written even when being offline
     * stops the hand-off.
     */
    private void getNoAppVersionUpgrade() {
        PreferenceHelper.setVersionUpgrade(
                RedmagickyiApplication.getAppContext(), false);
        // 网络状态判断
        if (!NetworkUtils.isNetworkConnected(RedmagickyiApplication
                .getAppContext())) {
            ToastUtils.makeToast(RedmagickyiApplication.getAppContext(),
                    RedmagickyiApplication.getAppContext().getString(
                            R.string.net_work_bad), Toast.LENGTH_LONG).show();
            return;
        }
        // Calls load() on every chained manager in order.
        next();
    }

    @Override
    public void load() {
        // Only PREPARE and FAILED start a request. NOT_UPGRADE skips the request and only re-runs
        // the hand-off to the chained managers. LOADING lets the running request serve this load,
        // also after a cancel. HAS_UPGRADE does nothing, so once an upgrade is found, this manager
        // never loads the chained managers.
        switch (state) {
            case STATE_LOAD_PREPARE:
            case STATE_LOAD_FAILED:
                doLoad();
                break;

            case STATE_LOAD_SUCCESS_NOT_UPGRADE:
                getNoAppVersionUpgrade();
                break;

            case STATE_LOADING:
                super.load();
                break;

            default:
                return;
        }
    }
}
