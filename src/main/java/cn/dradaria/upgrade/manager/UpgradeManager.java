/*
 * Entry point an app uses to check for, download and install an upgrade through one shared
 * instance. checkUpdate asks VersionChecker for version data, keeps it in newVersion and, in
 * silent mode on Wi-Fi, starts the download itself. startDownload and install turn version data
 * plus the current config into an UpgradeTask. startDownloadTask marshals config and task into an
 * Intent, together with the downloadCallback binder and the auth values, and hands it to
 * ServiceStarter. Events come back through downloadCallback, which moves currentTask through its
 * states and forwards them to the registered DownloadController listeners.
 */
package cn.dradaria.upgrade.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.dradaria.upgrade.download.DownloadController;
import cn.dradaria.upgrade.download.UpgradeListener;
import cn.dradaria.upgrade.download.UpgradeTask;
import cn.dradaria.upgrade.download.UpgradeTask.TaskState;
import cn.dradaria.upgrade.download.VersionChecker;
import cn.dradaria.upgrade.log.LogSwitch;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.service.DownloadService.DownloadCallback;
import cn.dradaria.upgrade.service.ServiceStarter;
import cn.dradaria.upgrade.util.CommonUtils2;
import cn.dradaria.upgrade.util.FileDigest;
import cn.dradaria.upgrade.util.Logger;
import cn.dradaria.upgrade.util.UpgradeReporter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 客户端调用接口
 * 
 */
public class UpgradeManager {

    private static final String TAG = "NubiaUpgradeManager";

    /**
     * Copy-on-write: addDownloadListener swaps in a fresh copy under the lock, and the volatile
     * field lets callbacks iterate whichever list they read without locking, because that list is
     * never changed afterwards.
     */
    private volatile ArrayList<DownloadController> listeners = new ArrayList<DownloadController>();
    private UpgradeConfig config;
    /**
     * Set in the constructor; used whenever the config's checksum or a task's directory is empty.
     */
    private String defaultDir = "";
    private Context appContext;
    private VersionChecker versionChecker;
    private static UpgradeManager instance;
    /**
     * Last version data from checkUpdate; silent-mode install falls back to it, and the callbacks
     * read it to report.
     */
    private VersionData newVersion;
    /**
     * Assigned only while it is still null, so later tasks do not replace it, and callback state
     * changes land on the first task.
     */
    private UpgradeTask currentTask;
    private String authId;
    private String authKey;

    /**
     * Passed to the service as a binder. Start, pause, resume, error and complete update
     * currentTask's state before listeners hear of the event.
     */
    private DownloadCallback downloadCallback = new DownloadCallback() {

        @Override
        public void onStart() {
            Logger.info(TAG, "download start.");
            if (null != currentTask) {
                currentTask.state = TaskState.RUNNING;
            }
            // Silent mode stops here, after the state change, so listeners hear nothing; onPause,
            // onProgress and onResume do the same, while onError and onComplete notify regardless.
            if (config.getSilentMode()) {
                return;
            }
            if (null != listeners && listeners.size() > 0) {
                for (DownloadController listener : listeners) {
                    listener.start();
                }
            }
        }

        @Override
        public void onPause() {
            Logger.info(TAG, "download pause.");
            if (null != currentTask) {
                currentTask.state = TaskState.PAUSE;
            }
            if (config.getSilentMode()) {
                return;
            }
            if (null != listeners && listeners.size() > 0 && !config.getSilentMode()) {
                for (DownloadController listener : listeners) {
                    listener.pause();
                }
            }
        }

        @Override
        public void onError(int errorCode) {
            // 上报错误信息
            boolean needReport;
            // Codes 1002 and 1006 are neither reported nor allowed to mark the task ERROR; any
            // other code sets ERROR and is reported when version data and a context exist.
            if (errorCode == 1002 || errorCode == 1006) {
                needReport = false;
            } else {
                needReport = true;
            }
            Logger.error(TAG, "download error. (error code)" + errorCode + " report:" + needReport);
            if (null != currentTask) {
                if (errorCode != 1002 && errorCode != 1006)
                    currentTask.state = TaskState.ERROR;
            }
            // Integer.parseInt on the version fields throws for non-numeric text; the catch keeps
            // a failed report from skipping the listener loop below.
            try {
                if ((null != newVersion) && (null != appContext) && needReport) {
                    UpgradeReporter.report(appContext, authId, authKey, Integer.parseInt(newVersion.getUpdateTip()),
                            Integer.parseInt(newVersion.getVersionCode()), 1);
                }
            } catch (Exception e) {
                Logger.error(TAG, "catch an exception:" + e.getMessage());
            }

            if (null != listeners && listeners.size() > 0) {
                for (DownloadController listener : listeners) {
                    // The error code itself is what setRetryCount receives.
                    listener.setRetryCount(errorCode);
                }
            }
        }

        @Override
        public void onProgress(int progress) {
            Logger.info(TAG, "onDownloadProgress:" + progress);
            if (config.getSilentMode()) {
                return;
            }
            if (null != listeners && listeners.size() > 0) {
                for (DownloadController listener : listeners) {
                    listener.setProgress(progress);
                }
            }
        }

        @Override
        public int getState() {
            // Returns this process's id, not any task state.
            int callingPid = android.os.Process.myPid();
            Logger.info(TAG, "onDownloadCallingPid:" + callingPid);
            return callingPid;
        }

        @Override
        public void onResume() {
            Logger.info(TAG, "download resume.");
            if (null != currentTask) {
                currentTask.state = TaskState.RUNNING;
            }
            if (config.getSilentMode()) {
                return;
            }
            if (null != listeners && listeners.size() > 0 && !config.getSilentMode()) {
                for (DownloadController listener : listeners) {
                    listener.cancel();
                }
            }
        }

        @Override
        public void onComplete(String filePath, boolean isExists) {
            Logger.debug(TAG, "download complete. (path)" + filePath);
            // isExists is true when startDownload found the file already verified, so only a fresh
            // download is reported.
            if (!isExists) {
                try {
                    if ((null != newVersion) && (null != appContext)) {
                        UpgradeReporter.report(appContext, authId, authKey, Integer.parseInt(newVersion.getUpdateTip()),
                                Integer.parseInt(newVersion.getVersionCode()), 2);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "catch an exception:" + e.getMessage());
                }
            }
            if (null != currentTask) {
                currentTask.state = TaskState.COMPLETE;
            }

            if (null != listeners && listeners.size() > 0) {
                for (DownloadController listener : listeners) {
                    listener.setSavePath(filePath);
                }
            }
        }
    };

    /**
     * Builds a default config. getApplicationContext keeps the singleton from holding on to the
     * caller's Activity or Service.
     */
    private UpgradeManager(Context context, String id, String key) {
        authId=id;
        authKey=key;
        versionChecker = new VersionChecker();
        appContext = context.getApplicationContext();
        this.defaultDir = CommonUtils2.getInstance().getUpgradeDirectory(context);

        UpgradeConfig.Builder builder = new UpgradeConfig.Builder();

        builder.setDeleteOnExit(false);
        builder.setDownloadDir("Upgrade");

        builder.setReportEnabled(false);

        builder.setSilentMode(false);

        builder.setAutoInstall(false);

        builder.setTimeoutMillis(1000);

        config = builder.build();
    }

    /**
     * 单例模式
     */
    public static UpgradeManager getInstance(Context context, String id, String key) {

        // Locking on the class makes concurrent first calls create a single instance; later calls
        // return it and ignore their own context, id and key.
        synchronized (UpgradeManager.class) {

            if (null == instance) {
                instance = new UpgradeManager(context, id, key);
            }
        }
        return instance;
    }

    private void startDownloadTask(Context context, UpgradeTask task, DownloadCallback callback, int type) {

        // A missing task or URL goes to downloadCallback as error 1003, not to the callback
        // argument, and nothing is sent.
        if ((null == task) || TextUtils.isEmpty(task.getUrl())) {
            try {
                Logger.warn(TAG, "cancel download, because download url is empty.");
                downloadCallback.onError(1003);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }
        // An empty or null directory falls back to defaultDir.
        if ((task.getDirectory() == null) || TextUtils.isEmpty(task.getDirectory())){
            task.setDirectory(defaultDir);
        }

        if (null == currentTask) {
            currentTask = task;
            currentTask.state = TaskState.PREPARE;
        }

        // Config and task travel as raw Parcel bytes, so the receiver must unmarshall them with
        // the same field layout. recycle() returns each Parcel to the pool once marshall() has
        // produced its byte array.
        Parcel p = Parcel.obtain();
        p.setDataPosition(0);
        config.writeToParcel(p, 0);
        byte[] byteBandleCon = p.marshall();
        p.recycle();

        Parcel p1 = Parcel.obtain();
        task.writeToParcel(p1, 0);
        byte[] byteBandleDowld = p1.marshall();
        p1.recycle();

        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        bundle.putByteArray("ConfigurationData", byteBandleCon);
        bundle.putByteArray("downloadRequest", byteBandleDowld);
        // putBinder is available from API 18; older releases go through putIBinder looked up by
        // reflection. A failure there is only printed, and the Intent is still sent without the
        // callback.
        if (Build.VERSION.SDK_INT >= 18) {
            bundle.putBinder("downLoadBinderProxy", callback);
        } else {
            Logger.info(TAG, "android build sdk version < 18.");
            try {
                Class<?> classType = Class.forName("android.os.Bundle");
                Method method = classType.getMethod("putIBinder", String.class, IBinder.class);
                method.invoke(bundle, "downLoadBinderProxy", callback);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }
        bundle.putString("authid", authId);
        bundle.putString("authkey", authKey);
        // startDownload passes 1 and install passes 2.
        bundle.putInt("cmd", type);
        intent.putExtras(bundle);

        ServiceStarter.start(context, intent, config);
    }

    public String getVersion() {
        return "versionName:V1.5.8, versionCode:1133";
    }

    public void checkUpdate(final Context context, final UpgradeListener listener) {
        Logger.debug(TAG, getVersion());

        // Called before the version check starts, whatever its result.
        UpgradeReporter.report(context, authId, authKey);

        versionChecker.checkVersion(context, authId, authKey, new UpgradeListener() {

            @Override
            public void onError(int errorCode) {
                Logger.warn(TAG, "error occurred when try to get new version. error_code:" + errorCode);
                if (null != listener) {
                    listener.onError(errorCode);
                }
            }

            @Override
            public void onGetNewVersion(VersionData versionData) {
                Logger.debug(TAG, "got a new version.");
                Logger.info(TAG, "(new version data) " + versionData.toString());
                // Stored first, so silent-mode install with a null argument and the callback
                // reports can use it.
                newVersion = versionData;
                if (null != listener) {
                    listener.onGetNewVersion(versionData);
                }
                // Automatic download needs silent mode, a new version and an active Wi-Fi
                // connection; otherwise the caller must call startDownload.
                if (config.getSilentMode() && versionData.getHasNewVersion()) {
                    if (CommonUtils2.getInstance().isWifiConnected(context)) {
                        Logger.debug(TAG, "in silent download mode, so start downloading.");
                        startDownload(context, versionData);
                    }
                }
            }

            @Override
            public void onGetNoVersion() {
                Logger.debug(TAG, "no new version to upgrade.");
                if (null != listener) {
                    listener.onGetNoVersion();
                }
            }

        });

    }

    /**
     * 开始下载服务
     * 
     * @param versionData
     */
    public void startDownload(Context context, VersionData versionData) {

        if (null == versionData) {
            Logger.warn(TAG, "cancel download, because versionData is null.");
            return;
        }

        // Fields map as follows: package name becomes the version name, version code the file
        // name, update tip the MD5, signature the APK file name, and extra info the patch URL.
        UpgradeTask task = new UpgradeTask();

        task.setUrl(versionData.getDownloadUrl());
        task.setVersionName(versionData.getPackageName());
        task.setTotalSize(versionData.getApkSize());
        
        // The config's checksum value is used as the directory, with defaultDir when it is null or
        // empty.
        String dir = config.getChecksum();
        if (null == dir || TextUtils.isEmpty(dir)) {
            dir = defaultDir;
        }

        task.setDirectory(dir);
        task.setFileName(versionData.getVersionCode());
        task.setMd5(versionData.getUpdateTip());
        task.setApkName(versionData.getSignature());
        // Rejects an APK name that resolves outside the directory, such as one starting with
        // "../".
        if (!isWithinDirectory(task.getDirectory(), versionData.getSignature())) {
            Logger.warn(TAG, "cancel download, because apk name is invalid.");
            return;
        }
        task.setPatchUrl(versionData.getExtraInfo());
        // A non-empty extra info marks the task as incremental.
        if (versionData.getExtraInfo() != null && !TextUtils.isEmpty(versionData.getExtraInfo()))
            task.setIncremental(true);
        else 
            task.setIncremental(false);
            

        task.setOffset(config.getRetryInterval());

        // An already verified file goes straight to onComplete with isExists true, which marks the
        // task COMPLETE and skips the report; the service is not started.
        if (isDownloaded(versionData)) {
            // 与isDownloaded()检查的文件路径保持一致
            String directory = task.getDirectory();
            if (!directory.endsWith(File.separator)) {
                directory = directory + File.separator;
            }
            try {
                downloadCallback.onComplete(directory + versionData.getSignature(), true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else
            startDownloadTask(context, task, downloadCallback, 1);
    }

    /**
     * 用户自定义construction设置
     * 
     * @param config
     */
    public void setConfig(UpgradeConfig config) {

        // A null argument is ignored, and the previous config stays in effect.
        if (null != config) {
            this.config = config;
        } else {
            Logger.warn(TAG, "configuration is null, cancel setup.");
        }
    }

    /**
     * Adds a listener for the SDK's own downloads: start, progress, pause, resume (cancel), error
     * (setRetryCount) and complete (setSavePath).
     */
    public synchronized void addDownloadListener(DownloadController listener) {
        // Builds a new list instead of editing the shared one, so a callback loop already running
        // keeps its own unchanged list.
        ArrayList<DownloadController> copy = new ArrayList<DownloadController>(listeners);
        copy.add(listener);
        listeners = copy;
    }

    /**
     * 设置日志打印开关
     * 
     * @param enable
     */
    public void setLogEnabled(boolean enable) {

        LogSwitch.setEnabled(enable);
        Logger.setEnabled(enable);
    }

    /**
     * Checks the file dir plus signature. The result is true only if that file exists and its
     * digest equals the signature text, ignoring case. A null digest or a name outside the
     * directory gives false.
     */
    public boolean isDownloaded(VersionData versionData) {

        boolean isDownloaded = false;
        String dir = config.getChecksum();
        if (null == dir || TextUtils.isEmpty(dir)) {
            dir = defaultDir;
        }
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        if (!isWithinDirectory(dir, versionData.getSignature())) {
            return false;
        }
        dir = dir + versionData.getSignature();

        File file = new File(dir);
        if (file.exists()) {
            isDownloaded = true;
            String md5 = FileDigest.digest(dir);
            if (null == md5) {
                isDownloaded = false;
            } else {
                isDownloaded = md5.equalsIgnoreCase(versionData.getSignature());
            }
        }
        return isDownloaded;
    }

    /**
     * 提供给用户的安装接口
     * 
     * @param versionData - 软件升级版本信息
     */
    public void install(Context context, VersionData versionData) {
        // Only silent mode substitutes the stored newVersion for a null argument; otherwise a null
        // argument just logs and returns.
        if (config.getSilentMode() && (versionData == null)) {
            versionData = newVersion;
        }
        if (null == versionData) {
            Logger.warn(TAG, "fail to install!!! because versionData is null. ");
            return;
        }

        UpgradeTask task = new UpgradeTask();

        task.setUrl(versionData.getDownloadUrl());
        task.setTotalSize(versionData.getApkSize());
        task.setVersionName(versionData.getPackageName());
        String dir = config.getChecksum();
        if (null == dir || TextUtils.isEmpty(dir)) {
            dir = defaultDir;
        }

        task.setDirectory(dir);
        task.setFileName(versionData.getVersionCode());
        task.setMd5(versionData.getUpdateTip());
        task.setApkName(versionData.getSignature());
        if (!isWithinDirectory(dir, versionData.getSignature())) {
            Logger.warn(TAG, "fail to install!!! because apk name is invalid. ");
            return;
        }

        task.setPatchUrl(versionData.getExtraInfo());
        task.setOffset(config.getRetryInterval());
        if (versionData.getExtraInfo() != null && !TextUtils.isEmpty(versionData.getExtraInfo()))
            task.setIncremental(true);
        else 
            task.setIncremental(false);

        // Sends the same kind of task as startDownload but with command 2 and without the
        // isDownloaded check.
        startDownloadTask(context, task, downloadCallback, 2);
    }

    /**
     * Compares canonical paths. With dir "/data/up" and name "../x.apk", the target becomes
     * "/data/x.apk", which lacks the prefix "/data/up/" and fails, while "a.apk" gives
     * "/data/up/a.apk" and passes. The separator appended to base keeps "/data/up2/x" from
     * matching "/data/up". An IOException during canonicalization rejects the name.
     */
    private static boolean isWithinDirectory(String dir, String name) {
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir + name).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
