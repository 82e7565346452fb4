/*
 * Asks the upgrade server whether a newer build exists and reports the answer as a CheckResult.
 * checkVersion starts a background AsyncTask that collects app data with InfoCollect, posts it
 * through HttpUtils.postRequest and parses the reply with VersionParser. It then calls the
 * UpgradeListener on the main thread. requestVersionSync does the same post and parse on the
 * caller's thread. Error codes are 0 for success, 1000 for a network failure, 1001 for an
 * unparsable reply, and 2004 for a busy server on the async path.
 */
package cn.dradaria.upgrade.download;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import cn.dradaria.upgrade.api.UpgradeUrls;
import cn.dradaria.upgrade.model.PostApkInfo;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.parse.VersionParser;
import cn.dradaria.upgrade.util.InfoCollect;
import cn.dradaria.upgrade.util.Logger;

public class VersionChecker {

    /**
     * Holds the last started check. It is replaced under the instance lock so that a new request
     * can cancel the previous one.
     */
    private AsyncTask<Object, Object, CheckResult> currentTask;

    /**
     * errorCode 0 with a non-null versionData means success; the other codes leave versionData
     * null.
     */
    public class CheckResult {
        public int errorCode = 0;
        public VersionData versionData = null;
    }

    /**
     * Runs under the same lock as checkVersion, so the cancel-and-replace of currentTask cannot
     * interleave between threads.
     */
    private synchronized void startVersionCheck(final Context context, final String token,
            final String id, final UpgradeListener listener, final boolean withConfig) {
        if (currentTask != null) {
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the old
            // task's answer never reaches its listener.
            currentTask.cancel(true);
        }
        currentTask = new AsyncTask<Object, Object, CheckResult>() {

            protected void onPostExecute(CheckResult result) {
                super.onPostExecute(result);
                handleResult(result);
            }

            // A null result comes from a cancelled task or a failed PostApkInfo build, and it is
            // only logged. A non-null result triggers exactly one listener method.
            private void handleResult(CheckResult result) {
                if (result != null && listener != null) {
                    // errorCode is tested first because versionData is only set when the code is
                    // 0. Without that test, getHasNewVersion would be called on null.
                    if (result.errorCode == 0 && result.versionData.getHasNewVersion()) {
                        listener.onGetNewVersion(result.versionData);
                    } else if (result.errorCode == 0) {
                        listener.onGetNoVersion();
                    } else {
                        listener.onError(result.errorCode);
                    }
                } else {
                    Logger.warn("HttpRequestManager", "getVersion result null.");
                }
            }

            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected CheckResult doInBackground(Object... params) {
                CheckResult result = new CheckResult();
                PostApkInfo postInfo = InfoCollect.getPostApkInfo(context);
                String jsonData = "";
                if (postInfo != null) {
                    // Checked before the network call, so a check cancelled while collecting info
                    // never posts.
                    if (isCancelled()) {
                        return null;
                    }
                    try {
                        // withConfig chooses the config-aware endpoint; checkVersion passes false.
                        jsonData = HttpUtils.postRequest(
                                withConfig ? UpgradeUrls.getVersionWithConfigUrl() : UpgradeUrls.getVersionUrl(),
                                postInfo.encryptInfo(token, id),
                                token,
                                id
                        );
                        Logger.info("HttpRequestManager", "(respone)" + jsonData);
                        // The marker has to be caught here, before parsing, because it is not a
                        // server JSON reply.
                        if (jsonData != null && jsonData.equals("server_busy")) {
                            // server busy
                            result.errorCode = 2004;
                            Logger.error("HttpRequestManager", "(error) server_busy");
                            return result;
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        Logger.error("HttpRequestManager", "(error) net error");
                        // network error
                        result.errorCode = 1000;
                        return result;
                    }
                } else {
                    Logger.warn("HttpRequestManager", "create PostApkInfo instance fail.");
                    return null;
                }
                // jsonData is null here when the server answered with a status postRequest does
                // not handle. How VersionParser treats null decides between codes 0 and 1001.
                VersionData data = VersionParser.parse(jsonData);
                if (data == null) {
                    // parse error
                    result.errorCode = 1001;
                    Logger.error("HttpRequestManager", "parse VersionData error");
                } else {
                    result.versionData = data;
                    result.errorCode = 0;
                }
                return result;
            }
        };
        // THREAD_POOL_EXECUTOR runs this check alongside other AsyncTasks rather than queueing it
        // on the serial executor. doInBackground ignores the Object argument.
        currentTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new Object());
    }

    /**
     * Blocks on the network, so it has to be called off the main thread. It always uses the plain
     * version URL, and any exception, not only an IOException, maps to 1000.
     */
    protected CheckResult requestVersionSync(final PostApkInfo postInfo,
                                                             final String token, final String id) {
        if (postInfo == null) {
            return null;
        }
        CheckResult result = new CheckResult();
        String vString;
        try {
            vString = HttpUtils.postRequest(
            		UpgradeUrls.getVersionUrl(), postInfo.encryptInfo(token, id), token, id);
            Logger.info("HttpRequestManager", "JsonResult:" + vString);
        } catch (Exception e) {
            e.printStackTrace();
            // network error
            result.errorCode = 1000;
            return result;
        }
        // On this path the server_busy marker is not singled out; it reaches the parser as is.
        VersionData vData = VersionParser.parse(vString);
        if (vData == null) {
            // parse error
            result.errorCode = 1001;
        } else {
            // errorCode keeps its default of 0, which marks success.
            result.versionData = vData;
        }
        return result;
    }

    public synchronized void checkVersion(Context context, String token, String id,
            final UpgradeListener listener) {
        startVersionCheck(context, token, id, listener, false);
    }


}
