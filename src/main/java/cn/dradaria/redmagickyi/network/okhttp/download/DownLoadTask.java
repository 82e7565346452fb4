/*
 * Downloads one URL into a local file and resumes from the bytes already on disk with an HTTP
 * Range request. A Builder holds the id, URL, folder, optional MD5 and file type, from which
 * getDownLoadFilePath builds the target path. setClient must supply the OkHttp client before
 * run(). run() opens the file and reports status 2, then OkHttp's callback writes the body through
 * readAndSave2File, which reports progress in tenths of a percent. Every status change goes
 * through onCallBack, which calls the listener method chosen by handleMessage and then hands the
 * task to DownloadManager. pause() and cancel() only change downloadStatus, which the read loop
 * and failure callback check so they can stop without an error.
 */
package cn.dradaria.redmagickyi.network.okhttp.download;

import android.util.Log;

import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.okhttp.utils.FileUtils;
import cn.dradaria.redmagickyi.network.okhttp.utils.MD5Utils;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * [okhttp框架]
 * [网络下载task]
 */
public class DownLoadTask implements Runnable {

    private static final String TAG = "DownLoadTask";

    /**
     * In "rwd" mode every update to the file's content is written to storage synchronously.
     */
    private static String FILE_MODE = "rwd";

    private Builder mBuilder;

    private String id;

    private boolean appendId;

    /**
     * Full size of the file in bytes; 0 or less means unknown, and readAndSave2File fills it from
     * the response length or from the bytes read.
     */
    private long totalSize;

    /**
     * Bytes in the file so far, counting those from earlier runs; run() uses it as the Range
     * start.
     */
    private long completedSize;

    /**
     * Progress counts only bytes beyond this length. Example: total 10000 and preDownloadSize 4000
     * with 5000 bytes on disk give (5000-4000)*1000/10000 = 100.
     */
    private long preDownloadSize;

    private String url;

    private String md5sum;

    private String downloadDirPath;

    private String fileType;

    /**
     * volatile so that a status set by pause() or cancel() on another thread is seen by the read
     * loop and the OkHttp callbacks.
     */
    private volatile int downloadStatus;

    private RandomAccessFile mDownLoadFile;

    private DownloadTaskListener mListener;

    private OkHttpClient mClient;

    private Call call;

    /**
     * Progress in tenths of a percent, 0 to 1000, as passed to onDownloading and onPause.
     */
    private int percent;

    private DownLoadTask(Builder builder) {
        mBuilder = builder;
        id = mBuilder.id;
        url = mBuilder.url;
        downloadDirPath = mBuilder.downloadDirPath;
        md5sum = mBuilder.md5sum;
        fileType = mBuilder.fileType;
        downloadStatus = mBuilder.downloadStatus;
        appendId = mBuilder.appendId;
        mListener = mBuilder.listener;

        String downloadFile = getDownLoadFilePath();
        File file = new File(downloadFile);
        if (file.exists()) {
            // Only an existing file counts here; otherwise preDownloadSize stays 0.
            preDownloadSize = file.length();
        }
    }

    public static class Builder {
        private String fileType;

        private String id;

        private boolean appendId = true;

        private String url;

        private String md5sum;

        private String downloadDirPath;

        /**
         * Status 1 has no case in handleMessage, so a callback in this state reaches no listener
         * method.
         */
        private int downloadStatus = 1;

        private DownloadTaskListener listener;

        public Builder() {
        }

        public DownLoadTask build() {
            return new DownLoadTask(this);
        }

        public Builder setAppendId(boolean append) {
            this.appendId = append;
            return this;
        }

        public Builder setDownloadDirPath(String downloadPath) {
            this.downloadDirPath = downloadPath;
            return this;
        }

        public Builder setDownloadStatus(int state) {
            this.downloadStatus = state;
            return this;
        }

        public Builder setFileType(String type) {
            this.fileType = type;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setListener(DownloadTaskListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setMd5sum(String md5sum) {
            this.md5sum = md5sum;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }
    }

    private void cancelRequest() {
        if (call != null && call.isCanceled() == false) {
            call.cancel();
        }
    }

    private void closeDownLoadFile() {
        if (mDownLoadFile != null) {
            try {
                // A close failure is ignored so the error or status report that follows still
                // runs.
                mDownLoadFile.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * [用户取消下载，并删除下载的文件]
     */
    private void doCancelClear() {
        String downLoadFilePath = getDownLoadFilePath();
        // Uses the same path that run() writes to, so it removes the file of this task.
        FileUtils.deleteDir(downLoadFilePath);
    }

    /**
     * [出错信息反馈]
     * @param result 出错状态
     */
    private void error(int result) {
        if (!NetworkUtils.isNetworkConnected(RedmagickyiApplication.getAppContext())) {
            // With no connection, the given code is replaced by 9 whatever the cause.
            result = 9;
        }
        downloadStatus = result;
        File file = new File(getDownLoadFilePath());
        // Only an empty file is removed; partial data stays for a later resume.
        if (file.exists() && file.length() <= 0) {
            FileUtils.deleteDir(file.getPath());
        }
        onCallBack();
    }

    /**
     * [检查是否下载完毕]
     */
    private boolean isDownloadFinish() {
        // Both sizes must be above 0. With an MD5, the file's digest decides. Without one, total
        // 10000 and completed 10000 finish, while 9999 does not.
        if (totalSize > 0 && completedSize > 0) {
            boolean finished;
            if (md5sum != null) {
                finished = MD5Utils.checkMd5(md5sum, getDownLoadFilePath());
            } else {
                finished = totalSize == completedSize;
            }
            if (finished) {
                // The status is set as a side effect, so the caller's next onCallBack reports
                // success.
                downloadStatus = 5;
                return true;
            }
        }
        return false;
    }

    /**
     * [获取下载文件的路径]
     */
    public String getDownLoadFilePath() {
        // The parts are concatenated directly, so a folder without a trailing separator is joined
        // to the file name. Example: "/d/", id "a", md5 "m" and type "apk" give "/d/a_m.apk"; with
        // appendId false the result is "/d/m.apk", and without an MD5 it is "/d/a.apk".
        String filePath = downloadDirPath;
        if (appendId) {
            filePath = filePath + id;
        }
        if (md5sum != null) {
            if (appendId) {
                filePath = filePath + "_";
            }
            filePath = filePath + md5sum;
        }
        if (fileType != null) {
            filePath = filePath + "." + fileType;
        }
        return filePath;
    }

    /**
     * [分发任务状态，并通知下载管理器更新任务]
     */
    private void onCallBack() {
        // The listener runs directly on whichever thread changed the status, such as OkHttp's
        // worker thread during a download.
        handleMessage();
        DownloadManager.getInstance().updateDownloadTask(DownLoadTask.this);
    }

    /**
     * [将输入流写入下载文件，并回调进度]
     */
    private void readAndSave2File(InputStream input, long size) {
        // The stream is read in 2048-byte chunks, and the local percent holds the last per-mille
        // value reported.
        byte[] b = new byte[2048];
        int len;
        float percent = 0f;
        try {
            long tmpCompletedSize = completedSize;
            // A total set earlier through setTotalSize wins over the response length, which
            // counts only the bytes after the Range start.
            if (totalSize <= 0) {
                // OkHttp gives -1 when the length is unknown, and totalSize then stays negative
                // until the stream ends. Example: 4000 bytes on disk and a 206 body of 6000 bytes
                // give a totalSize of 10000.
                totalSize = size < 0 ? size : completedSize + size;
            }
            while ((len = input.read(b)) != -1) {
                // Because this check comes before each write, pause() or cancel() stops the loop
                // after at most one more chunk is read. The stream and file are then closed in
                // finally with no error callback.
                if (downloadStatus != 3) {
                    return;
                }
                tmpCompletedSize += len;
                mDownLoadFile.write(b, 0, len);
                completedSize = tmpCompletedSize;
                float newPer = (tmpCompletedSize - preDownloadSize) * 1000L / totalSize;
                // A callback fires only when progress rises by at least a tenth of a percent. With
                // an unknown size, totalSize is negative, newPer stays negative and no progress is
                // reported during the read.
                if (newPer - percent >= 1) {
                    percent = newPer;
                    this.percent = Math.min(1000, (int) newPer);
                    onCallBack();
                }
            }
            // Without a content length the total is known only once the stream ends.
            if (totalSize <= 0) {
                totalSize = completedSize;
            }
            if (isDownloadFinish() == true) {
                onCallBack();
            } else {
                // A stream that ended short, or a file whose MD5 does not match, is deleted before
                // status 7 is reported.
                FileUtils.deleteDir(getDownLoadFilePath());
                error(7);
            }
        } catch (FileNotFoundException e) {
            error(7);
        } catch (IOException e) {
            // As in the loop: once pause() or cancel() changed the status, the read ends without an error.
            if (downloadStatus == 3) {
                error(8);
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            closeDownLoadFile();
        }
    }

    /**
     * [取消下载，可选择删除已下载的文件]
     */
    public void cancel(boolean deleteFile) {
        // The status is set before the call is cancelled, so the onFailure that OkHttp raises for
        // the cancel sees 4 and returns without an error.
        downloadStatus = 4;
        if (deleteFile) {
            doCancelClear();
        }
        cancelRequest();
        onCallBack();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DownLoadTask) {
            DownLoadTask downLoadTask = (DownLoadTask) o;
            // Tasks with the same id are equal even when their URLs or folders differ.
            return downLoadTask.getId().equals(getId());
        } else {
            return super.equals(o);
        }
    }

    public Builder getBuilder() {
        return mBuilder;
    }

    public int getDownloadPercent() {
        return percent;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public String getId() {
        return id;
    }

    public DownloadTaskListener getListener() {
        return mListener;
    }

    public Long getPreDownloadSize() {
        return preDownloadSize;
    }

    public String getUrl() {
        return url;
    }

    /**
     * [根据下载状态回调监听器]
     */
    public void handleMessage() {
        // Statuses 7 to 11 all reach onError; the listener can read the exact code through
        // getDownloadStatus.
        switch (downloadStatus) {
            case 3:
                mListener.onDownloading(DownLoadTask.this, completedSize, totalSize, percent);
                break;
            case 2:
                Log.i(TAG, "[" + id + "] download prepare");
                mListener.onPrepare(DownLoadTask.this, new File(getDownLoadFilePath()));
                break;
            case 6:
                Log.i(TAG, "[" + id + "] download pause");
                mListener.onPause(DownLoadTask.this, completedSize, totalSize, percent);
                break;
            case 4:
                Log.i(TAG, "[" + id + "] download cancel");
                mListener.onCancel(DownLoadTask.this);
                break;
            case 5:
                Log.i(TAG, "[" + id + "] download completed");
                mListener.onDownloadSuccess(DownLoadTask.this, new File(getDownLoadFilePath()));
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                Log.e(TAG, "[" + id + "] download failed, reason = " + downloadStatus);
                mListener.onError(DownLoadTask.this);
                break;
        }
    }

    /**
     * [暂停下载]
     */
    public void pause() {
        // Only the status changes here; the running read loop sees it and stops after its current
        // chunk.
        downloadStatus = 6;
        onCallBack();
    }

    /**
     * [下载的过程：线程跑...]
     */
    @Override
    public void run() {
        try {
            String downLoadFilePath = getDownLoadFilePath();
            // Opening creates the file when it is missing, and its folder too: a notice refresh
            // that keeps no media deletes the media folders. mClient must be set through
            // setClient before run().
            new File(downLoadFilePath).getParentFile().mkdirs();
            mDownLoadFile = new RandomAccessFile(downLoadFilePath, FILE_MODE);
            // Status 2 makes the listener receive onPrepare with the target file before any
            // request is sent.
            downloadStatus = 2;
            onCallBack();
            // The length of the file as opened, 0 for a new one, becomes the Range start: 4096
            // bytes on disk send "bytes=4096-".
            completedSize = mDownLoadFile.length();
            // A file that already matches its MD5 is reported done at once with percent 1000, and
            // no request is made.
            if (completedSize > 0 && md5sum != null && MD5Utils.checkMd5(md5sum, downLoadFilePath)) {
                downloadStatus = 5;
                totalSize = completedSize;
                percent = 1000;
                closeDownLoadFile();
                onCallBack();
                return;
            }
            // 断点续传：从已下载的大小处请求剩余数据
            Request okRequest = new Request.Builder().url(url)
                         .header("RANGE", "bytes=" + completedSize + "-").build();
            // Writes continue after the existing bytes, so a 206 answer appends the rest.
            mDownLoadFile.seek(completedSize);
            call = mClient.newCall(okRequest);
            call.enqueue(new Callback() {
                /**
                 * [处理下载失败的情况]
                 */
                @Override
                public void onFailure(Call call, IOException e) {
                    closeDownLoadFile();
                    // A request that pause() or cancel() stopped ends without an error.
                    if (downloadStatus == 4 || downloadStatus == 6) {
                        return;
                    }
                    // 域名解析失败或ssl握手失败
                    if (e instanceof UnknownHostException || e instanceof SSLHandshakeException) {
                        DownLoadTask.this.error(10);
                    } else {
                        DownLoadTask.this.error(8);
                    }
                }

                /**
                 * [处理服务器响应]
                 */
                @Override
                public void onResponse(Call call, Response response) {
                    if (response != null) {
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null){
                                // A full answer to a range request restarts the file from its start.
                                if (response.code() != 206 && completedSize > 0) {
                                    try {
                                        mDownLoadFile.setLength(0);
                                        mDownLoadFile.seek(0);
                                    } catch (IOException e) {
                                        response.close();
                                        closeDownLoadFile();
                                        DownLoadTask.this.error(8);
                                        return;
                                    }
                                    completedSize = 0;
                                    preDownloadSize = 0;
                                }
                                downloadStatus = 3;
                                DownLoadTask.this.onCallBack();
                                // The body is read on this OkHttp worker thread; contentLength is
                                // the number of remaining bytes for a 206 answer and the whole
                                // size otherwise.
                                readAndSave2File(body.byteStream(), body.contentLength());
                                return;
                            }
                        } else {
                            response.close();
                            closeDownLoadFile();
                            // A 404 is reported as 10, the same code as a failed name lookup or
                            // TLS handshake.
                            if (response.code() == 404) {
                                DownLoadTask.this.error(10);
                                return;
                            }
                            // 416 is HTTP's range-not-satisfiable code: the Range start is at or
                            // past the end of the server's file, as when the file on disk is
                            // already whole.
                            if (response.code() == 416) {
                                // && binds tighter than ||, so the download counts as complete
                                // when isDownloadFinish passes, or when there is no MD5, no known
                                // total and some bytes on disk. Otherwise the file is deleted and
                                // 7 is reported.
                                if (isDownloadFinish() == true || md5sum == null && totalSize <= 0 && completedSize > 0) {
                                    downloadStatus = 5;
                                    totalSize = completedSize;
                                    percent = 1000;
                                    onCallBack();
                                } else {
                                    FileUtils.deleteDir(getDownLoadFilePath());
                                    DownLoadTask.this.error(7);
                                }
                                return;
                            }
                        }
                    }
                    // Reached for a null response, a successful response with no body, or any
                    // non-2xx code other than 404 and 416.
                    DownLoadTask.this.error(11);
                }
            });
        } catch (FileNotFoundException e) {
            // RandomAccessFile throws this when the file cannot be opened or created.
            DownLoadTask.this.error(7);
        } catch (IOException e) {
            DownLoadTask.this.error(8);
        }
    }

    public void setBuilder(Builder builder) {
        mBuilder = builder;
    }

    public void setClient(OkHttpClient client) {
        // The constructor never sets mClient, so this must be called before run().
        mClient = client;
    }

    public void setCompletedSize(long finishedSize) {
        completedSize = finishedSize;
    }

    public void setDownloadStatus(int state) {
        downloadStatus = state;
    }

    public void setTotalSize(long totalSize) {
        // A positive value set here is kept by readAndSave2File instead of the response length.
        this.totalSize = totalSize;
    }
}
