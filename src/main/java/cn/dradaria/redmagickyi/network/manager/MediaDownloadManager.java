/*
 * Downloads one media file by URL into a given directory through the shared DownloadManager, and
 * reports progress, success and failure to an OnUpgradeListener on the main thread. The
 * constructor builds the task; startDownload registers a network callback and queues the task.
 * Error statuses decide between restarting and reporting failure, and the network callback
 * restarts stalled downloads when connectivity returns. release unregisters the callback, and a
 * successful download calls it automatically.
 */
package cn.dradaria.redmagickyi.network.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.okhttp.download.DownLoadTask;
import cn.dradaria.redmagickyi.network.okhttp.download.DownloadManager;
import cn.dradaria.redmagickyi.network.okhttp.download.DownloadTaskListener;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;

import java.io.File;

public class MediaDownloadManager implements DownloadTaskListener{

    private final static int MSG_DOWNLOADING = 1;
    private static final int MSG_DOWNLOAD_SUCCESS = 2;
    private static final int MSG_DOWNLOAD_FAILED = 3;

    private OnUpgradeListener listener;
    private DownLoadTask task;
    /**
     * Becomes media_ plus the last URL path segment; a URL ending in /a/clip.mp4 gives
     * "media_clip.mp4". So two URLs that end in the same name share an id.
     */
    private String TASK_ID = "media_";
    private ConnectivityManager connectivityManager;
    private boolean isReceiverRegisted;
    private ConnectivityManager.NetworkCallback networkReceiver = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // resume a download that stopped with status 9 or 11 once the network is back
            if(task.getDownloadStatus() == 9 || task.getDownloadStatus() == 11){
                startDownload(listener);
            }
        }

        @Override
        public void onLost(Network network) {

        }
    };

    public MediaDownloadManager(String url,String dirPath) {
        // lastIndexOf returns -1 when there is no slash, so substring(0) uses the whole URL.
        TASK_ID = TASK_ID + url.substring(url.lastIndexOf("/") + 1);
        // No checksum is set for this task.
        task = new DownLoadTask.Builder().setId(TASK_ID)
                .setUrl(url).setDownloadDirPath(dirPath)
                .setListener(this).build();
    }

    private void registReceiver() {
        if (!isReceiverRegisted) {
            isReceiverRegisted = true;
            connectivityManager = (ConnectivityManager) RedmagickyiApplication.getAppContext().
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(),
                    networkReceiver);
        }
    }

    /**
     * Exceptions from unregistering are absorbed, including the one from a null
     * connectivityManager when no callback was ever registered.
     */
    private void unregistReceiver() {
        isReceiverRegisted = false;
        try {
            connectivityManager.unregisterNetworkCallback(networkReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Drops queued messages, then cancels by TASK_ID with false.
     */
    public void cancel() {
        release();
        mHandler.removeCallbacksAndMessages(null);
        DownloadManager.getInstance().cancel(TASK_ID, false);
    }

    public DownLoadTask getDownloadTask() {
        return task;
    }

    @Override
    public void onCancel(DownLoadTask task) {

    }

    @Override
    public void onDownloadSuccess(DownLoadTask task, File file) {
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
        // Uses the field, not the parameter that shadows it. Statuses 7 and 8 restart. Status 9
        // restarts when connected; otherwise it falls through to the failure report, like 10 and
        // 11. Other statuses are ignored.
        switch (MediaDownloadManager.this.task.getDownloadStatus()) {
            case 7:
            case 8:
                startDownload(listener);
                break;
            case 9:
                if (NetworkUtils.isNetworkConnected(RedmagickyiApplication.getAppContext())){
                    startDownload(listener);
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

    }

    /**
     * Unlike cancel, this does not clear queued messages.
     */
    public void release() {
        unregistReceiver();
    }

    /**
     * The listener is stored before queuing, since download messages and restarts read it. onError
     * and the network callback call this again with the same listener.
     */
    public void startDownload(OnUpgradeListener listener) {
        this.listener = listener;
        registReceiver();
        DownloadManager.getInstance().addDownloadTask(task);
    }

    public interface OnUpgradeListener {
        void onDownloading(int progress);

        void onDownloadSuccess(File file);

        void onDownloadFailed();
    }

    /**
     * Main-looper handler. startDownload must have set listener before any message arrives.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWNLOADING:
                    int progress = msg.arg1;
                    listener.onDownloading(progress);
                    break;
                case MSG_DOWNLOAD_SUCCESS:
                    File file = (File) msg.obj;
                    listener.onDownloadSuccess(file);
                    release();
                    break;
                case MSG_DOWNLOAD_FAILED:
                    listener.onDownloadFailed();
                    break;
                default:
                    break;
            }
        }
    };

}
