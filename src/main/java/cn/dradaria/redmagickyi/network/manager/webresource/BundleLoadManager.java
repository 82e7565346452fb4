/*
 * Checks whether a newer resource bundle exists by comparing the first returned item's version
 * name with the stored bundle version. If it is newer, it stores the upgrade flag and posts
 * message 3009 with that item. Otherwise it clears the flag and, when the user is logged in and
 * online, loads the chained managers. The state machine in load() works like the app check's.
 * Unlike that check, doLoad() makes no network check before requesting.
 */
package cn.dradaria.redmagickyi.network.manager.webresource;

import android.os.Message;
import android.widget.Toast;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.controller.BundleLoadController;
import cn.dradaria.redmagickyi.network.model.ResourceResponse;
import cn.dradaria.redmagickyi.network.okhttp.exception.OKHttpError;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import cn.dradaria.redmagickyi.util.ToastUtils;

import java.util.List;

/**
 * 资源包版本检查管理类
 **/
public class BundleLoadManager extends BaseLoadManager {
    private volatile int state = STATE_LOAD_PREPARE;
    private static final int STATE_LOAD_PREPARE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_LOAD_SUCCESS_NOT_UPGRADE = 2;
    private static final int STATE_LOAD_SUCCESS_HAS_UPGRADE = 3;
    private static final int STATE_LOAD_FAILED = 4;

    public BundleLoadManager(BaseLoadManager... managers) {
        super(managers);
    }

    /**
     * A logged-out user stops here silently, with no toast. The flag is still cleared, and the
     * chained managers are not loaded.
     */
    private void getNoBundleVersionUpgrade() {
        PreferenceHelper.setBundleUpgrade(
                RedmagickyiApplication.getAppContext(), false);
        if (!PreferenceHelper.isLoggedIn(RedmagickyiApplication.getAppContext())) {
            return;
        }
        // 网络状态判断
        if (!NetworkUtils.isNetworkConnected(RedmagickyiApplication
                .getAppContext())) {
            ToastUtils.makeToast(RedmagickyiApplication.getAppContext(),
                    RedmagickyiApplication.getAppContext().getString(
                            R.string.net_work_bad), Toast.LENGTH_LONG).show();
            return;
        }
        next();
    }

    /**
     * Being public, a direct call skips the state switch in load() and starts a request even while
     * one is running.
     */
    public void doLoad() {
        // Clears a stale cancel so this request's result is kept.
        super.load();

        // 更新状态
        state = STATE_LOADING;

        new BundleLoadController() {
            @Override
            protected void onSuccess(ResourceResponse response) {
                // A canceled load drops the result, so a later load asks again.
                if (BundleLoadManager.this.isCanceled) {
                    BundleLoadManager.this.state = STATE_LOAD_PREPARE;
                    return;
                }
                // A null response or a nonzero code fails the step, so a later load asks again.
                if (response == null
                        || response.getCode() != 0) {
                    BundleLoadManager.this.state = STATE_LOAD_FAILED;
                    return;
                }

                List<ResourceResponse.Data> dataList = response.getData();
                // An empty or missing list counts as no upgrade, not as a failure, so the chained
                // managers still run.
                if (dataList == null || dataList.size() <= 0) {
                    BundleLoadManager.this.state = STATE_LOAD_SUCCESS_NOT_UPGRADE;
                    getNoBundleVersionUpgrade();
                    return;
                }

                // Only the first entry of the list is examined; any other entries are ignored.
                ResourceResponse.OnlineResourceBotItem botItem = dataList.get(0)
                        .getRed_magic_bot_item();
                if (botItem == null) {
                    BundleLoadManager.this.state = STATE_LOAD_SUCCESS_NOT_UPGRADE;
                    getNoBundleVersionUpgrade();
                    return;
                }

                String newVersion = botItem.getVersion_name();

                String curVersion = PreferenceHelper
                        .getBundleVersion(RedmagickyiApplication
                                .getAppContext());

                try {
                    // Only a positive result counts as an upgrade; a result of zero or below takes
                    // the no-upgrade path.
                    if (PreferenceHelper.compareVersion(newVersion, curVersion) > 0) {
                        // 更新状态
                        BundleLoadManager.this.state = STATE_LOAD_SUCCESS_HAS_UPGRADE;

                        // 设置存储状态信息
                        PreferenceHelper.setBundleUpgrade(
                                RedmagickyiApplication.getAppContext(), true);

                        // 在线有新版本，发出消息
                        Message message = new Message();
                        // Message 3009 carries the item itself; next() is not called on this path.
                        message.what = 3009;
                        message.obj = botItem;
                        NetworkUtils.sendMessage(message);
                    } else {
                        BundleLoadManager.this.state = STATE_LOAD_SUCCESS_NOT_UPGRADE;
                        getNoBundleVersionUpgrade();
                    }
                } catch (Exception e) {
                    // Any exception thrown inside the try, for example by compareVersion on an
                    // unusable version string, falls back to the no-upgrade path rather than
                    // failing the step.
                    e.printStackTrace();
                    BundleLoadManager.this.state = STATE_LOAD_SUCCESS_NOT_UPGRADE;
                    getNoBundleVersionUpgrade();
                }
            }

            // FAILED makes a later load() request again; the chained managers are not loaded after
            // an error.
            @Override
            protected void onError(OKHttpError error) {
                // 更新状态
                BundleLoadManager.this.state = STATE_LOAD_FAILED;
            }
        }.load();
    }

    @Override
    public void load() {
        // HAS_UPGRADE falls to default and does nothing, so once a newer bundle is found the
        // chained managers are never loaded by this manager.
        switch (state) {
            case STATE_LOAD_PREPARE:
            case STATE_LOAD_FAILED:
                doLoad();
                break;

            case STATE_LOAD_SUCCESS_NOT_UPGRADE:
                getNoBundleVersionUpgrade();
                break;

            case STATE_LOADING:
                // The running request serves this load, also after a cancel.
                super.load();
                break;

            default:
                return;
        }
    }
}
