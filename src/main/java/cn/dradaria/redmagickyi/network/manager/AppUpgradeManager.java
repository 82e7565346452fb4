/*
 * Checks for a newer app version through UpgradeManager, downloads the package with the shared
 * DownloadManager, and relays progress to callers on the main thread. getNewVersion must succeed
 * first: its listener stores VersionData and builds mTask, which startDownload, the error handling
 * and the network callback all use. Download callbacks are turned into Handler messages and reach
 * OnDownloadListener on the main looper. A network callback registered by startDownload restarts
 * stalled downloads, and release unregisters it after success or on cancel.
 */
package cn.dradaria.redmagickyi.network.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.dradaria.redmagickyi.network.EnvironmentConfig;
import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.okhttp.download.DownLoadTask;
import cn.dradaria.redmagickyi.network.okhttp.download.DownloadManager;
import cn.dradaria.redmagickyi.network.okhttp.download.DownloadTaskListener;
import cn.dradaria.redmagickyi.network.okhttp.utils.FileUtils;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;
import cn.dradaria.upgrade.download.UpgradeListener;
import cn.dradaria.upgrade.manager.UpgradeConfig;
import cn.dradaria.upgrade.manager.UpgradeManager;
import cn.dradaria.upgrade.model.VersionData;

import java.io.File;
import java.io.FilenameFilter;

public class AppUpgradeManager implements DownloadTaskListener{

    private final static int MSG_DOWNLOADING = 1;
    private static final int MSG_DOWNLOAD_SUCCESS = 2;
    private static final int MSG_DOWNLOAD_FAILED = 3;
    /**
     * Fixed id shared by every app download, so each cancel call targets the same task.
     */
    private static final String TASK_ID = "app";

    private OnGetNewVersionListener mOnGetNewVersionListener;
    private OnDownloadListener mOnDownloadListener;
    private UpgradeManager mUpgradeManager;
    private GetVersionListener mGetVersionListener;
    private VersionData mVersionData;
    private DownLoadTask mTask;
    private UpgradeConfig mUpgradeConfiguration;
    private ConnectivityManager mConnectivityManager;
    /**
     * Prevents networkReceiver from being registered twice; unregistReceiver resets it.
     */
    private boolean mIsReceiverRegisted;
    /**
     * Set only by the success message on the main thread and never reset to false.
     */
    private boolean mIsDownloadFinished = false;
    private ConnectivityManager.NetworkCallback networkReceiver = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // resume a download that stopped with status 9 or 11 once the network is back
            if(mTask.getDownloadStatus() == 9 || mTask.getDownloadStatus() == 11){
                startDownload(mOnDownloadListener);
            }
        }

        @Override
        public void onLost(Network network) {

        }
    };

    public AppUpgradeManager() {
        // The shared UpgradeManager is bound to the application context with the id and key from
        // NetConfig.
        this.mUpgradeManager = UpgradeManager.getInstance(RedmagickyiApplication.getAppContext(),
                NetConfig.getAppUpgradeID(), NetConfig.getAppUpgradeKey());
        this.mGetVersionListener = new GetVersionListener();
        // Only non-release environments call setLogEnabled(true).
        if (NetConfig.environment != EnvironmentConfig.Environment.RELEASE) {
            mUpgradeManager.setLogEnabled(true);
        }
        initUpgradeConfiguration();
    }

    /**
     * Runs after a new version arrives. It keeps the old task when both the file path and the URL
     * are unchanged, so a repeat check does not replace a download already under way.
     */
    private void initDownloadTask() {
        DownloadManager downloadManager = DownloadManager.getInstance();
        DownLoadTask newTask = new DownLoadTask.Builder().setId(TASK_ID)
                .setUrl(mVersionData.getDownloadUrl()).setDownloadDirPath(NetConfig.cacheSubDirs[4])
                .setMd5sum(mVersionData.getSignature())
                .setAppendId(false)
                .setListener(this).build();

        if (mTask != null) {
            if (mTask.getDownLoadFilePath().equals(newTask.getDownLoadFilePath())
                    && mTask.getUrl().equals(newTask.getUrl())) {
            } else {
                // A different file or URL means the old task is dropped. It is cancelled here with
                // true, unlike the false used in cancel(), before it is replaced.
                downloadManager.cancel(TASK_ID, true);
                mTask = newTask;
            }

        } else {
            mTask = newTask;
        }
    }

    private void initUpgradeConfiguration() {
        if (mUpgradeConfiguration == null) {
            // Built once and reused on later calls. The checksum setting receives the same
            // directory path that the package downloads into.
            mUpgradeConfiguration = new UpgradeConfig.Builder().setDeleteOnExit(true).setRetryInterval(200L).
                    setChecksum(NetConfig.cacheSubDirs[4]).build();
        }
        mUpgradeManager.setConfig(mUpgradeConfiguration);
    }

    private void registReceiver() {
        if (!mIsReceiverRegisted) {
            mIsReceiverRegisted = true;
            mConnectivityManager = (ConnectivityManager) RedmagickyiApplication.getAppContext().
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            mConnectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(),
                    networkReceiver);
        }
    }

    private void unregistReceiver() {
        mIsReceiverRegisted = false;
        // Unregistering a callback that was never registered throws, and mConnectivityManager is
        // null before the first registReceiver. The catch absorbs both, so release() can be called
        // at any point.
        try {
            mConnectivityManager.unregisterNetworkCallback(networkReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Stops listening and discards queued messages before cancelling the task, so progress already
     * posted is not delivered.
     */
    public void cancel() {
        release();
        mHandler.removeCallbacksAndMessages(null);
        DownloadManager.getInstance().cancel(TASK_ID, false);
    }

    public DownLoadTask getDownloadTask() {
        return mTask;
    }

    /**
     * The listener is stored first because GetVersionListener reports through it, including after
     * retries.
     */
    public void getNewVersion(OnGetNewVersionListener onGetNewVersionListener) {
        mOnGetNewVersionListener = onGetNewVersionListener;
        mUpgradeManager.checkUpdate(RedmagickyiApplication.getAppContext(), mGetVersionListener);
    }

    public VersionData getVersionData() {
        return mVersionData;
    }

    public boolean isDownloadFinished(){
        return mIsDownloadFinished;
    }

    @Override
    public void onCancel(DownLoadTask task) {

    }

    @Override
    public void onDownloadSuccess(DownLoadTask task, File file) {
        // Download callbacks are forwarded through mHandler so that listener methods run on the
        // main looper.
        Message msg = Message.obtain();
        msg.what = MSG_DOWNLOAD_SUCCESS;
        msg.obj = file;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onDownloading(DownLoadTask task, long totalSize, long downloadedSize, int progress) {
        Message msg = Message.obtain();
        msg.what = MSG_DOWNLOADING;
        msg.arg1 = progress;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onError(DownLoadTask task) {
        // Reads the status from mTask, not the task argument. Statuses 7 and 8 restart at once.
        // Status 9 restarts only when connected; otherwise it falls through to the failure report,
        // like 10 and 11. Any other status is ignored.
        switch (mTask.getDownloadStatus()) {
            case 7:
            case 8:
                startDownload(mOnDownloadListener);
                break;
            case 9:
                if (NetworkUtils.isNetworkConnected(RedmagickyiApplication.getAppContext())){
                    startDownload(mOnDownloadListener);
                    break;
                }
                // no network: report the failure
            case 10:
            case 11:
                mHandler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause(DownLoadTask task, long totalSize, long downloadedSize, int progress) {

    }

    @Override
    public void onPrepare(DownLoadTask task, final File downloadFile) {
        // Removes every sibling of the file about to be downloaded. For example, a directory
        // holding old.apk and new.apk keeps only new.apk when new.apk is being prepared.
        File parentDir = downloadFile.getParentFile();
        File[] childs = parentDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                    if (!name.equals(downloadFile.getName())){
                        return true;
                    }
                return false;
            }
        });

        // listFiles returns null if the directory cannot be listed, and the null check then ends
        // the loop at once.
        for (int i =0 ; childs != null && i<childs.length;i++){
            FileUtils.deleteDir(childs[i].getPath());
        }
    }

    /**
     * Also called from the success message, since the network callback is not needed once the
     * download has finished.
     */
    public void release() {
        unregistReceiver();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Needs mTask from a successful getNewVersion. onError and the network callback call it again
     * with the stored listener.
     */
    public void startDownload(OnDownloadListener onDownloadListener) {
        mOnDownloadListener = onDownloadListener;
        registReceiver();
        DownloadManager.getInstance().addDownloadTask(mTask);
    }

    public void startInstall() {
        mUpgradeManager.install(RedmagickyiApplication.getAppContext(), mVersionData);
    }

    public interface OnGetNewVersionListener {
        void onError(int errorCode);

        void onSuccess(AppUpgradeManager appUpgradeManager, VersionData versionData);
    }

    public interface OnDownloadListener {
        void onDownloading(int progress);

        void onDownloadSuccess(File file);

        void onDownloadFailed();
    }

    private class GetVersionListener implements UpgradeListener {

        /**
         * Shared by every check this manager makes and never reset. Errors one to three each
         * trigger another check, and the fourth is reported through onError.
         */
        int retryCount = 0;

        @Override
        public void onError(int errorCode) {
            if ((retryCount++) < 3) {
                getNewVersion(mOnGetNewVersionListener);
                return;
            }
            mOnGetNewVersionListener.onError(errorCode);
        }

        @Override
        public void onGetNewVersion(VersionData versionData) {
            // VersionData must be stored before initDownloadTask, which reads its URL and
            // signature.
            mVersionData = versionData;
            initDownloadTask();
            mOnGetNewVersionListener.onSuccess(AppUpgradeManager.this, mVersionData);
        }

        @Override
        public void onGetNoVersion() {
            // A null versionData passed to onSuccess means there is no newer version.
            mOnGetNewVersionListener.onSuccess(AppUpgradeManager.this, null);
        }
    }

    /**
     * Bound to the main looper, so every listener call below runs on the main thread, whatever
     * thread sent the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWNLOADING:
                    int progress = msg.arg1;
                    mOnDownloadListener.onDownloading(progress);
                    break;
                case MSG_DOWNLOAD_SUCCESS:
                    File file = (File) msg.obj;
                    mIsDownloadFinished = true;
                    mOnDownloadListener.onDownloadSuccess(file);
                    // After success the receiver is unregistered and pending messages are dropped.
                    release();
                    break;
                case MSG_DOWNLOAD_FAILED:
                    mOnDownloadListener.onDownloadFailed();
                    break;
                default:
                    break;
            }
        }
    };

}
