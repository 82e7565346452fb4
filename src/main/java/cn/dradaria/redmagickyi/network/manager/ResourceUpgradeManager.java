/*
 * Downloads one resource archive described by an OnlineResourceBotItem, unzips it beside itself
 * and reports each stage to an OnUpgradeListener. startDownload must be called first: it sets the
 * listener, registers a network callback and queues the task with DownloadManager. The
 * DownloadTaskListener callbacks turn progress, success and failure into messages for a
 * main-thread Handler. onDownloadSuccess unzips on the calling thread, retries the unzip, and may
 * start one more download. onError and the network callback use the task's status to decide
 * whether to download again, and release or cancel unregisters the callback.
 */
package cn.dradaria.redmagickyi.network.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.model.ResourceResponse;
import cn.dradaria.redmagickyi.network.okhttp.download.DownLoadTask;
import cn.dradaria.redmagickyi.network.okhttp.download.DownloadManager;
import cn.dradaria.redmagickyi.network.okhttp.download.DownloadTaskListener;
import cn.dradaria.redmagickyi.network.okhttp.utils.FileUtils;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResourceUpgradeManager implements DownloadTaskListener {

    private static final int MSG_DOWNLOADING = 0x01;
    private static final int MSG_DOWNLOAD_SUCCESS = 0x02;
    private static final int MSG_DOWNLOAD_FAILED = 0x03;

    private static final int MSG_UNZIP_SUCCESS = 0x04;
    private static final int MSG_UNZIP_FAILED = 0x05;

    /**
     * Single task with id TASK_ID, reused for every start and restart; its download status drives
     * onError and the network callback.
     */
    private DownLoadTask task;
    private ResourceResponse.OnlineResourceBotItem onlineResourceBotItem;
    private static final String TASK_ID = "bundle";

    /**
     * Replaced on each startDownload; the Handler reads it when messages arrive, so startDownload
     * must run before any task callback.
     */
    private OnUpgradeListener listener;
    /**
     * Set by the first unzip failure. The archive passed its checksum, so a download started after
     * that one would fail the same way.
     */
    private boolean unzipRetried;

    public ResourceUpgradeManager(ResourceResponse.OnlineResourceBotItem onlineResourceBotItem) {
        this.onlineResourceBotItem = onlineResourceBotItem;
        // Output goes to NetConfig.cacheSubDirs[3], the item's MD5 sum is handed to the task, and
        // this object receives all task callbacks.
        task = new DownLoadTask.Builder()
                .setId(TASK_ID)
                .setUrl(onlineResourceBotItem.getFile_url())
                .setDownloadDirPath(NetConfig.cacheSubDirs[3])
                .setMd5sum(onlineResourceBotItem.getFile_md5())
                .setFileType("zip")
                .setListener(this)
                .build();
    }

    public interface OnUpgradeListener {
        void onDownloading(int progress);

        void onDownloadSuccess(File file);

        void onDownloadFailed();

        void onUnzipSuccess(File file);

        void onUnzipFailed();
    }

    /**
     * Bound to the main looper, so listener methods run on the UI thread whatever thread the
     * download callbacks use. A successful unzip also releases the network callback, which ends
     * automatic restarts.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWNLOADING: {
                    int progress = msg.arg1;
                    listener.onDownloading(progress);
                    break;
                }
                case MSG_DOWNLOAD_SUCCESS:
                    File path = (File) msg.obj;
                    listener.onDownloadSuccess(path);
                    break;
                case MSG_DOWNLOAD_FAILED:
                    listener.onDownloadFailed();
                    break;
                case MSG_UNZIP_SUCCESS: {
                    File updateDir = (File) msg.obj;
                    listener.onUnzipSuccess(updateDir);
                    release();
                    break;
                }
                case MSG_UNZIP_FAILED:
                    listener.onUnzipFailed();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Keeps registReceiver from registering the same callback twice when startDownload runs again
     * for a restart.
     */
    private boolean isReceiverRegisted;
    private ConnectivityManager connectivityManager;

    private void registReceiver() {
        if (isReceiverRegisted == true) {
            return;
        }
        isReceiverRegisted = true;
        // The manager is fetched only at first registration, and unregistReceiver relies on this
        // field.
        connectivityManager =
                (ConnectivityManager) RedmagickyiApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                .build(), networkReceiver);
    }

    private void unregistReceiver() {
        isReceiverRegisted = false;
        // If registReceiver never ran, connectivityManager is still null; that exception, like the
        // one Android throws for an unregistered callback, is swallowed here.
        try {
            connectivityManager.unregisterNetworkCallback(networkReceiver);
        } catch (Exception e) {
        }
    }

    private ConnectivityManager.NetworkCallback networkReceiver = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // Only statuses 9 and 11 restart on reconnect. onError always reports 11 as a failure,
            // and reports 9 as one when offline, so this is the path that resumes both once a
            // network appears.
            if (task.getDownloadStatus() == 9
                    || task.getDownloadStatus() == 11) {
                startDownload(listener);
            }
        }

        @Override
        public void onLost(Network network) {

        }
    };

    public void release() {
        unregistReceiver();
    }

    public void cancel() {
        release();
        // Pending messages are dropped so the listener hears nothing more, and then the task is
        // cancelled by id in DownloadManager.
        mHandler.removeCallbacksAndMessages(null);
        DownloadManager.getInstance().cancel(TASK_ID, false);
    }

    /**
     * Used by callers and also internally for restarts, where the same task object is queued again
     * with the listener kept from before.
     */
    public void startDownload(OnUpgradeListener listener) {
        this.listener = listener;
        registReceiver();
        DownloadManager.getInstance().addDownloadTask(task);
    }

    @Override
    public void onCancel(DownLoadTask task) {

    }

    @Override
    public void onDownloadSuccess(DownLoadTask task, File file) {
        // Success is posted before unzipping, which then runs on the callback's own thread and
        // blocks it for the whole extraction.
        Message msg = Message.obtain();
        msg.what = MSG_DOWNLOAD_SUCCESS;
        msg.obj = file;
        mHandler.sendMessage(msg);

        String dirName = file.getName();
        // The unzip folder is the archive's name without its last extension, in the same folder:
        // bundle_x.zip unzips into bundle_x.
        final File unzipFile = new File(file.getParent(), dirName.substring(0, dirName.lastIndexOf(".")));
        int n = 0;
        boolean result;
        // n is checked after each failure and then incremented, so attempts run at n = 0 to 4,
        // which gives at most five unzips before giving up.
        while (true) {
            result = unzip(file, unzipFile);
            if (result || (n++) > 3) {
                break;
            }
        }
        if (result) {
            Message unzipMsg = Message.obtain();
            unzipMsg.what = MSG_UNZIP_SUCCESS;
            unzipMsg.obj = unzipFile;
            mHandler.sendMessage(unzipMsg);
            //默认下载的压缩包之前的都是废文件，清空掉
            File[] fileList = file.getParentFile().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Matches every name starting with TASK_ID except the new folder, so older
                    // unzip folders are removed, and so is the archive itself if its name has that
                    // prefix.
                    return !name.equals(unzipFile.getName()) && name.startsWith(TASK_ID);
                }
            });
            for (int i = 0; fileList != null && i < fileList.length; i++) {
                cn.dradaria.redmagickyi.network.okhttp.utils.FileUtils.deleteDir(fileList[i].getPath());
            }
        } else {
            mHandler.sendEmptyMessage(MSG_UNZIP_FAILED);
            // Partial output is deleted and the download starts again once, which leads to one
            // more round of unzip attempts once it succeeds.
            FileUtils.deleteDir(unzipFile.getPath());
            // The flag is never cleared, so one instance downloads again after an unzip failure at
            // most once.
            if (!unzipRetried) {
                unzipRetried = true;
                startDownload(listener);
            }
        }
    }

    /**
     * Extracts every entry of zipFile into targetDir and returns true only when the whole stream
     * is read without an IOException. On failure, files already written stay in place for the
     * caller to delete.
     */
    private boolean unzip(File zipFile, File targetDir) {
        int BUFFER = 1024;
        String strEntry; //保存每个zip的条目名称

        try {
            if (!zipFile.exists()) {
                return false;
            }
            if (!targetDir.exists()) {
                // Only one level is created; the target's parent is the archive's own folder,
                // which already exists.
                targetDir.mkdir();
            }
            String targetPath = targetDir.getPath();
            FileOutputStream dest = null; //输出流
            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry; //每个zip条目的实例
            try {
                // A separator is appended so that a sibling such as bundle_xy does not pass the
                // prefix check for bundle_x.
                String targetCanonicalPath = targetDir.getCanonicalPath() + File.separator;
                while ((entry = zis.getNextEntry()) != null) {
                    int count;
                    byte data[] = new byte[BUFFER];
                    strEntry = entry.getName();

                    // 跳过指向解压目录之外的条目
                    File entryFile = new File(targetPath + File.separator + strEntry);
                    // An entry such as ../evil.txt resolves outside the target and is skipped
                    // instead of written.
                    if (!entryFile.getCanonicalPath().startsWith(targetCanonicalPath)) {
                        continue;
                    }

                    if (entry.isDirectory()) {
                        File entryDir = new File(targetPath + File.separator + strEntry);
                        entryDir.mkdirs();
                        continue;
                    }

                    // Only one output stream is open at a time, because the previous entry's file
                    // is closed before the next one is created.
                    if (dest != null) {
                        dest.close();
                    }
                    // Parent folders are created here, since the archive may have no directory
                    // entries for them.
                    entryFile.getParentFile().mkdirs();
                    dest = new FileOutputStream(targetPath + File.separator + strEntry);
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // archive, so this loop copies exactly one entry.
                    while ((count = zis.read(data)) != -1) {
                        dest.write(data, 0, count);
                    }
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (dest != null) {
                    try {
                        dest.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (zis != null) {
                    try {
                        zis.closeEntry();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        zis.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after any caught IOException, including one raised while opening the archive.
        return false;
    }

    @Override
    public void onError(DownLoadTask task) {
        // The status comes from this manager's own task rather than the parameter. 7 and 8 always
        // restart, 9 restarts only while connected, and 10 and 11 end in a failure message; other
        // values are ignored.
        switch (this.task.getDownloadStatus()) {
            case 7:
            case 8:
                startDownload(listener);
                break;
            case 9:
                if (NetworkUtils.isNetworkConnected(RedmagickyiApplication.getAppContext())) {
                    startDownload(listener);
                } else {
                    mHandler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                }
                break;
            case 10:
            case 11:
                //这种情况下默认直接失败提示
                mHandler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDownloading(DownLoadTask task, long currentOffset, long totalLength, int percentage) {
        Message msg = Message.obtain();
        msg.what = MSG_DOWNLOADING;
        // Only the percentage is passed on; the offsets and the total length are dropped.
        msg.arg1 = percentage;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onPause(DownLoadTask task, long currentOffset, long totalLength, int percentage) {

    }

    public ResourceResponse.OnlineResourceBotItem getBundleData() {
        return onlineResourceBotItem;
    }

    public DownLoadTask getDownloadTask() {
        return task;
    }

    @Override
    public void onPrepare(DownLoadTask task, File file) {
        //准备下载时，删除目录中其他以往下载的文件
        File[] fileList = file.getParentFile().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Directories and the file about to be written are kept, so the previous unzip
                // output survives until a new unzip succeeds and its own cleanup removes it.
                return !new File(dir, name).isDirectory() && !name.equals(file.getName()) && name.startsWith(TASK_ID);
            }
        });
        for (int i = 0; fileList != null && i < fileList.length; i++) {
            cn.dradaria.redmagickyi.network.okhttp.utils.FileUtils.deleteDir(fileList[i].getPath());
        }
    }
}
