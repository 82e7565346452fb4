/*
 * Runs an app upgrade in the background: handleIntent unpacks an UpgradeConfig, an UpgradeTask and
 * a remote callback binder from an Intent and posts work to a dedicated HandlerThread. There,
 * WorkHandler either installs an APK that is already valid or starts DownloadController2. Download
 * events come back through ProgressCallback, which forwards them to the remote callback and to
 * ProgressHandler for notification updates. A saved file is routed back to the worker thread for
 * digest checking and, for incremental tasks, for patching onto the installed APK. Finishing paths
 * call notifyFinished, which runs the listener on the thread that called init, and init must run
 * before handleIntent or destroy.
 */
package cn.dradaria.upgrade.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.zupgrade.sdk.util.Bsdiff;

import cn.dradaria.upgrade.download.DownloadController;
import cn.dradaria.upgrade.download.DownloadController2;
import cn.dradaria.upgrade.download.UpgradeTask;
import cn.dradaria.upgrade.manager.UpgradeConfig;
import cn.dradaria.upgrade.util.CommonUtils2;
import cn.dradaria.upgrade.util.FileDigest;
import cn.dradaria.upgrade.util.InstallUtil;
import cn.dradaria.upgrade.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

class UpgradeWorker {

    /**
     * Receives the end of a run; it is invoked only through notifyFinished, on the uiHandler
     * thread.
     */
    public interface OnFinishListener {
        public void onFinish();
    }

    private Context context;

    private DownloadController2 downloader;
    /**
     * Notification channel id; ProgressHandler sets the literal "1" directly, so the two must stay
     * equal.
     */
    private String channelId = "1";
    private String channelName = "channel_name";//Default name

    private OnFinishListener finishListener;

    private PackageManager packageManager;

    /**
     * Package-private so ProgressCallback and ProgressHandler can read the reporting flags, silent
     * mode, auto-install flag, icon id and title from it.
     */
    UpgradeConfig info;
    /**
     * Parsed only on the first handleIntent and kept afterwards, while info, remoteCallback and
     * the auth strings are replaced by every call.
     */
    private UpgradeTask downloadRequest;
    /**
     * Set by message 100 as directory plus file name; handleDownloadResult writes the patched APK
     * here, so it relies on message 100 having run first.
     */
    private String apkPath;
    private String contentText;
    /**
     * Created only by showNotification; it stays null when the icon id check fails, and message
     * 103 then skips every progress update.
     */
    private Notification.Builder builder;
    private Notification notification;

    private NotificationManager notificationManager;
    /**
     * Passed unchanged to downloader.start together with authKey.
     */
    private String authId = null;
    private String authKey = null;
    /**
     * Assigned in init and read from download callback threads, hence volatile.
     */
    private volatile Looper looper;
    private volatile Handler workHandler;
    private ProgressCallback callback;
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * calls init, and that thread must have one.
     */
    private ProgressHandler uiHandler;
    private String TAG = "UpgradeWork";

    /**
     * Set to null whenever a call on it throws RemoteException, so a dead remote end is not called
     * again until the next handleIntent supplies a new binder.
     */
    private RemoteCallback remoteCallback;

    private BroadcastReceiver installResultReceiver = new InstallUtil.InstallResultReceiver();

    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A "command_pause" broadcast tears down the running download through destroy(); the
            // downloader then reports back through ProgressCallback.
            if (intent.getAction()!=null && intent.getAction().equals("command_pause")){
                if (downloader != null) {
                    downloader.destroy();
                }
            }
        }
    };

    /**
     * Android throws IllegalArgumentException for a receiver that was never registered, so destroy
     * needs init to have run.
     */
    private void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }
    private void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // From API 33 receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts from
        // other apps do not reach them; older versions lack that flag.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
    }
    /**
     * Verifies the downloaded file and reports the result; for incremental upgrades the patch is applied first.
     */
    private void handleDownloadResult(String jsonPath) {

        // The downloaded file's digest is compared case-insensitively with a value carried by the
        // task: getPatchUrl() for incremental tasks, getApkName() for full ones. A null digest
        // skips all reporting and only schedules the finish.
        String destFileDgst ="";
        String tempfilePath="";
        if (downloadRequest.getIncremental()) {//Incremental upgrade
            destFileDgst = FileDigest.getFileDigest(jsonPath);
            if (destFileDgst != null) {
                //Verify that the difference file is successfully correct
                if (destFileDgst.equalsIgnoreCase(downloadRequest.getPatchUrl())) {

                    try {
                        // Patch flow: read the installed APK's path, write old APK plus patch into
                        // apkPath, delete the patch file, then digest the result and compare it
                        // with getApkName().
                        tempfilePath=jsonPath;
                        String packageName = context.getPackageName();
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                        String oldApkpath = applicationInfo.sourceDir;
                        new Bsdiff().applyPatchToOldApk(oldApkpath, apkPath, tempfilePath);
                        File deleteTemp = new File(tempfilePath);
                        if (deleteTemp.exists()) {
                            deleteTemp.delete();
                        }
                        String incrementEndCheck = FileDigest.getFileDigest(apkPath);
                        //Post procedure security verification
                        if (incrementEndCheck == null) {
                            // Returning here keeps the finish message at the end of the method
                            // from being scheduled a second time.
                            workHandler.sendEmptyMessageDelayed(101, 2000);
                            return;
                        } else if (incrementEndCheck.equalsIgnoreCase(downloadRequest.getApkName())) {
                            if (remoteCallback!=null) {
                                remoteCallback.onComplete(apkPath,false);
                            }

                        } else {//Post procedure security verification failed, delete file, report callback
                            // A patched APK whose digest does not match is deleted before error
                            // 1005 is reported.
                            File apk = new File(apkPath);
                            if (apk.exists()) {
                                apk.delete();
                            }
                            if (remoteCallback!=null) {
                                try {
                                    remoteCallback.onError(1005);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    remoteCallback = null;

                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the patch flow ends up here and is reported as error
                        // 1005, including a missing package, a patch failure, or a RemoteException
                        // thrown by onComplete above.
                        e.printStackTrace();
                        if (remoteCallback!=null) {
                            try {
                                remoteCallback.onError(1005);
                            } catch (RemoteException re) {
                                re.printStackTrace();
                                remoteCallback = null;
                            }
                        }
                    }
                } else {
                    // The patch digest did not match, so the patch is deleted and nothing is
                    // applied.
                    File destF = new File(jsonPath);
                    if (destF.exists()) {
                        destF.delete();
                    }
                    if (remoteCallback!=null) {
                        try {
                            remoteCallback.onError(1005);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            remoteCallback = null;

                        }
                    }
                }
            }
        } else {
            //jsonPath is the full upgrade
            destFileDgst = FileDigest.getFileDigest(jsonPath);
            if (destFileDgst != null) {
                if (destFileDgst.equalsIgnoreCase(downloadRequest.getApkName())) {
                    try {
                        if (remoteCallback!=null) {
                            remoteCallback.onComplete(jsonPath,false);
                        }

                    } catch (RemoteException e) {
                        e.printStackTrace();
                        remoteCallback = null;

                    }
                } else {
                    // A full APK with the wrong digest is deleted so that message 100 will not
                    // find it valid next time.
                    File destF = new File(jsonPath);
                    if (destF.exists()) {
                        destF.delete();
                    }
                    try {
                        if (remoteCallback!=null) {
                            remoteCallback.onError(1005);
                        }

                    } catch (RemoteException e) {
                        e.printStackTrace();
                        remoteCallback = null;

                    }
                }
            }
        }
        // All paths that reach here schedule message 101 2000 ms later, which calls notifyFinished
        // on the worker thread.
        workHandler.sendEmptyMessageDelayed(101, 2000);
    }

    /**
     * Reads the binder stored under "downLoadBinderProxy" and wraps it as a RemoteCallback proxy.
     */
    private RemoteCallback getRemoteCallback(Bundle bundle) {
        RemoteCallback remoteCallback = null;
       if (Build.VERSION.SDK_INT >= 18){
           remoteCallback = RemoteCallback.Stub.asInterface(bundle.getBinder("downLoadBinderProxy"));
       } else {
           //Below API 18, fetch the binder through getIBinder by reflection
           Logger.verbose(TAG, "Build.VERSION.SDK_INT < 18");
           try {
               Class bundleClass = Class.forName("android.os.Bundle");
               Method methodOfBundle = bundleClass.getMethod("getIBinder", String.class);
               // Bundle.getBinder is public only from API 18, so older versions call the
               // getIBinder method by reflection; any reflection failure is printed and null is
               // returned.
               IBinder binder = (IBinder) methodOfBundle.invoke(bundle, "downLoadBinderProxy");
               return RemoteCallback.Stub.asInterface(binder);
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
        // The AIDL asInterface returns null for a null binder, so a bundle without the key yields
        // no callback and every report is skipped.
        return remoteCallback;
    }

    /**
     * Notice Activity to install
     */
    private void installApk(Context context, String apkFilePath) {
        // Does nothing when the file is missing.
        File apkFile = new File(apkFilePath);
        if (apkFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the stored context is the application context, not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Uri fileUri=null;
            if (Build.VERSION.SDK_INT >= 24) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                fileUri = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".FileProvider", apkFile);
            } else {
                fileUri = Uri.fromFile(apkFile);
            }
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            Logger.info(TAG, "fileUri=" + fileUri.toString());
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            context.startActivity(intent);
        }
    }

    /**
     * Set up notification
     */
    private void showNotification() {
        //If the notification icon is invalid, the settings fail and return directly
        if (info.getPriority() <= 0) {
            // getPriority() is passed to setSmallIcon below, so a value of zero or less aborts
            // here and leaves builder null.
            Logger.error(TAG, "start notification fail, iconId invalid!");
            return;
        }
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel uses IMPORTANCE_MIN and the same id that message 103 later sets on the
            // builder.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(channel);
        }
        builder = new Notification.Builder(context);
        builder.setSmallIcon(info.getPriority());
        builder.setAutoCancel(true);
        // The title comes from getChannel(), falling back to getDownloadDir() when that is empty.
        String title = info.getChannel();
        if (TextUtils.isEmpty(title)){
            title = info.getDownloadDir();
        }
        builder.setContentTitle(title);
        if (!TextUtils.isEmpty(contentText)) {
            builder.setContentText(contentText);
        }
        builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }

        // build() exists from API 16; older versions use getNotification().
        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN){
            notification = builder.build();
        }else {
            notification = builder.getNotification();
        }

        Logger.verbose(TAG, "startNotification title:" + title
                + " contentText:"+contentText);
        // Id 3 is shared with the progress updates in ProgressHandler and with the cancel in
        // destroy, so all of them act on one notification.
        notificationManager.notify(3, notification);
    }

    /**
     * Indicates an attempt to install application silently.
     */
    private boolean silentInstall(Context context, String apkFilepath) {

        if (Build.VERSION.SDK_INT >= 28) {
            // From API 28, success means InstallUtil.installSilently returned exactly 1.
            return 1 == InstallUtil.installSilently(context, apkFilepath);
        } else {
            // Below API 28 the APK is made world-readable and installed with "pm install -r" for
            // user 0, naming this app as installer.
            CommonUtils2.execCommand(new String[] { "chmod", "644", apkFilepath});
            String result = CommonUtils2.execCommand(new String[] {"pm", "install", "--user", "0", "-r", "-i", this.context.getApplicationContext().getPackageName(), apkFilepath});
            // Success is judged only by the command output containing "Success"; empty or other
            // output counts as failure.
            if (TextUtils.isEmpty(result) || !result.contains("Success")) {
                Logger.error(TAG, "(silent install FAIL)" + result);
                return false;
            }
            Logger.debug(TAG, "(silent install SUCCESS)" + result);
            return true;
        }

    }

    /**
     * Returns the remote side's getState(), or -1 when the bundle is null, no binder is present,
     * or the call throws.
     */
    public int queryRemoteState(Bundle bundle) {
        if (bundle != null) {
            RemoteCallback remoteCallback = getRemoteCallback(bundle);
            if (remoteCallback != null) {
                try {
                    return remoteCallback.getState();
                } catch (Exception e) {
                  e.printStackTrace();
                }
            }
        }
        return -1;
    }


    /**
     * Requires a prior init: both receivers are unregistered, the download is stopped, the worker
     * looper is quit and the notification is removed.
     */
    public void destroy() {
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(installResultReceiver);
        if (downloader != null) {
            downloader.stop();
        }
        // Quitting drops messages still queued, so a pending delayed finish message is not
        // delivered after this.
        looper.quit();

        // The manager is null if showNotification never got past its icon check.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.cancel(3);

        Logger.debug(TAG, ":UpgradeWork onDestroy.");
    }


    public void init(Context context, String processName) {
        this.context = context.getApplicationContext();
        // The process name is appended to the log tag and to the worker thread name, telling
        // processes apart in logs.
        TAG = TAG + "-" + processName;
        //Registration Broadcast
        IntentFilter pf = new IntentFilter();
        pf.addAction("command_pause");
        registerReceiver(pauseReceiver, pf);
        //Register the install result receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.dradaria.upgrade.action.InstallResultReceiver");
        registerReceiver(installResultReceiver, intentFilter);

        packageManager = this.context.getPackageManager();
        callback = new ProgressCallback(this);
        downloader = new DownloadController2(this.context);
        uiHandler = new ProgressHandler(this);
        // Messages 100, 101 and 102 all run on this thread, so verification, patching and
        // installing stay off the caller's thread.
        HandlerThread thread = new HandlerThread(processName + "-DownloadAndInstall");
        thread.start();
        looper = thread.getLooper();
        workHandler = new WorkHandler(looper);
    }


    /**
     * A null intent skips parsing and sends message 101, ending the run at once; a non-null intent
     * without extras does nothing.
     */
    public void handleIntent(Intent intent) {
        int messageTag;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            // Both "ConfigurationData" and "downloadRequest" byte arrays must be present, since
            // data.length is read without a null check.
            Parcel parcel = Parcel.obtain();
            byte[] data = bundle.getByteArray("ConfigurationData");
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so it is reset before the
            // CREATOR reads it.
            parcel.setDataPosition(0);
            info = UpgradeConfig.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            contentText = info.getTitle();

            remoteCallback = getRemoteCallback(bundle);

            // Only the first intent's task is kept; later intents cannot change which file is
            // downloaded.
            if (downloadRequest == null) {
                parcel = Parcel.obtain();
                data = bundle.getByteArray("downloadRequest");
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                downloadRequest = UpgradeTask.CREATOR.createFromParcel(parcel);
                parcel.recycle();
            }

            authId = bundle.getString("authid");
            authKey = bundle.getString("authkey");

            messageTag = 100;
        } else {
            Logger.warn(TAG, ":UpgradeWork Restart!!!");
            messageTag = 101;
        }
        workHandler.sendEmptyMessage(messageTag);
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.finishListener = listener;
    }

    /**
     * Posts to uiHandler, so the listener runs on the thread that called init; with no listener
     * set nothing happens.
     */
    public void notifyFinished() {
        if (finishListener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishListener.onFinish();
                }
            });
        }
    }

    private class WorkHandler extends Handler {

        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    //Check the download package
                    boolean isDown = CommonUtils2.getInstance().isFileValid(downloadRequest);
                    // Plain string concatenation with no separator added, so getDirectory() must
                    // end with one.
                    apkPath = downloadRequest.getDirectory() + downloadRequest.getApkFile();
                    // The incremental and full branches act the same here; only the log text
                    // differs.
                    if (downloadRequest.getIncremental()) {//Increment
                        if (isDown) {
                            // With auto-install the silent path is tried first, and the system
                            // installer screen is opened only if it fails.
                            if (info.getAutoInstall()) {
                                boolean silentResult = silentInstall(context, apkPath);
                                if (!silentResult) {
                                    Logger.warn(TAG, "SilentInstall PACH ERROR!!!");
                                    installApk(context, apkPath);
                                }
                            }else {
                                installApk(context, apkPath);
                            }
                            workHandler.sendEmptyMessageDelayed(101, 2000);
                            return;
                        }
                    } else {//Completely
                        if (isDown) {
                            Logger.verbose(TAG, "(apk file to be install)" + apkPath);
                            if (info.getAutoInstall()) {
                                boolean silentResult = silentInstall(context, apkPath);
                                if (!silentResult) {
                                    Logger.warn(TAG, "silent install fail. try normal install.");
                                    installApk(context, apkPath);
                                }
                            } else {
                                installApk(context, apkPath);
                            }
                            workHandler.sendEmptyMessageDelayed(101, 2000);
                            return;
                        }
                    }

                    // The download runs asynchronously; its result returns as message 102 through
                    // ProgressCallback.setSavePath.
                    downloader.start(context, downloadRequest, callback, authId, authKey);
                    break;
                case 102:
                    // msg.obj carries the saved file path set by setSavePath.
                    String jsonPath = (String) msg.obj;
                    handleDownloadResult(jsonPath);
                    break;
                case 101:
                    notifyFinished();
                    break;
            }
        }
    }

    /**
     * Holds the worker only weakly so a download that outlives it does not keep it alive; every
     * callback returns early once the worker is gone.
     */
    private static class ProgressCallback implements DownloadController {

        private long lastProgressTime;
        private WeakReference<UpgradeWorker> workerRef;

        public ProgressCallback(UpgradeWorker worker) {
            // The throttle clock starts at construction, so the first notification update waits a
            // full interval unless progress reaches 100.
            lastProgressTime = SystemClock.elapsedRealtime();
            workerRef = new WeakReference<>(worker);
        }

        @Override
        public void start() {
            if (workerRef == null || workerRef.get() == null) {
                return;
            }
            // Message 10000 makes ProgressHandler create the notification on the init thread.
            workerRef.get().uiHandler.sendEmptyMessage(10000);
            if (workerRef.get().remoteCallback != null) {
                try {
                    workerRef.get().remoteCallback.onStart();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    workerRef.get().remoteCallback = null;
                }
            }
        }

        @Override
        public void setProgress(int progress) {
            if (workerRef == null || workerRef.get() == null) {
                return;
            }
            long currTime = SystemClock.elapsedRealtime();
            //Notification Bar Progress Change
            if (workerRef.get().info != null) {
                if (workerRef.get().info.getReportEnabled()) {
                    if (!workerRef.get().info.getSilentMode()){
                        // With getTimeoutMillis() of 500 and calls at 200, 400 and 600 ms after
                        // construction, only the 600 ms call posts an update and resets the clock;
                        // a call with progress 100 always posts, so the bar ends full.
                        if ((currTime - lastProgressTime >= workerRef.get().info.getTimeoutMillis()) || progress >= 100) {
                            lastProgressTime = currTime;
                            Message msg = workerRef.get().uiHandler.obtainMessage(103, progress);
                            workerRef.get().uiHandler.sendMessage(msg);
                        }
                    }
                }
            }
            // The remote side gets every progress value, unthrottled and regardless of the
            // reporting flags.
            if (workerRef.get().remoteCallback != null) {
                try {
                    workerRef.get().remoteCallback.onProgress(progress);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    workerRef.get().remoteCallback = null;
                }
            }
        }

        @Override
        public void setSavePath(String filePath) {
            if (workerRef == null || workerRef.get() == null) {
                return;
            }
            Message msg = new Message();
            msg.what = 102;
            msg.obj = filePath;
            // The path is handed to the worker thread so digest checking and patching do not run
            // on the downloader's thread.
            workerRef.get().workHandler.sendMessage(msg);
        }
        @Override
        public void pause() {
            if (workerRef == null || workerRef.get() == null) {
                return;
            }
            if (workerRef.get().remoteCallback != null) {
                try {
                    workerRef.get().remoteCallback.onPause();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    workerRef.get().remoteCallback = null;
                }
            }
            // A pause ends the run; a later handleIntent is needed to resume.
            workerRef.get().notifyFinished();
        }
        @Override
        public void setRetryCount(int errorCode) {
            if (workerRef == null || workerRef.get() == null) {
                return;
            }
            if (workerRef.get().remoteCallback != null) {
                try {
                    workerRef.get().remoteCallback.onError(errorCode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    workerRef.get().remoteCallback = null;
                }
            }
            // Only these error codes end the run; any other code is reported but leaves the worker
            // running.
            if (errorCode == 1005 || errorCode == 1000 || errorCode == 1004 ||
                    errorCode == 2005 || errorCode == 1007 || errorCode == 1008 ||
                    errorCode == 2004) {
                workerRef.get().notifyFinished();
            }
        }
        @Override
        public void cancel() {
            if (workerRef == null || workerRef.get() == null) {
                return;
            }
            // Cancel is only reported; unlike pause it does not call notifyFinished.
            if (workerRef.get().remoteCallback != null) {
                try {
                    workerRef.get().remoteCallback.onCancel();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    workerRef.get().remoteCallback = null;
                }
            }
        }
    }

    /**
     * Runs on the looper of the thread that called init and owns every change to the notification.
     */
    private static class ProgressHandler extends Handler {

        private WeakReference<UpgradeWorker> workerRef;

        public ProgressHandler(UpgradeWorker worker) {
            workerRef = new WeakReference<UpgradeWorker>(worker);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10000:
                    // The notification is shown only when reporting is enabled and silent mode is
                    // off, matching the conditions for the progress updates in setProgress.
                    if (workerRef.get().info.getReportEnabled()) {
                        if (!workerRef.get().info.getSilentMode()) {
                            workerRef.get().showNotification();

                        }
                    }

                    break;
                case 103:
                    if (workerRef == null || workerRef.get() == null) {
                        return;
                    }
                    if (workerRef.get().info.getReportEnabled() == false) {//If only silent download, do not report progress
                        return;
                    }
                    // Without a builder, because showNotification failed or has not run yet, the
                    // update is dropped.
                    if (workerRef.get().builder != null) {
                        int progress = (Integer) msg.obj;

                        long databytesize  = workerRef.get().downloadRequest.getTotalSize();
                        String maxKB = new DecimalFormat("0.00").format(workerRef.get().downloadRequest.getTotalSize()/ (1024f*1024f));
                        // For a 20,971,520-byte task at progress 25, maxKB is "20.00" and currKB
                        // is 25 × 20971520 / 104857600 = "5.00", giving contentText +
                        // "(5.00/20.00M)"; despite the names both values are in megabytes.
                        String currKB = new DecimalFormat("0.00").format(progress*databytesize/ (100f*1024f* 1024f));
                        workerRef.get().builder.setContentText(workerRef.get().contentText + "(" + currKB + "/" + maxKB + "M)");
                        workerRef.get().builder.setProgress(100, progress, false);
                        workerRef.get().builder.setContentInfo(String.valueOf(progress) + "%");
                        workerRef.get().builder.setWhen(System.currentTimeMillis());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            workerRef.get().builder.setChannelId("1");
                        }
                        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN){
                            workerRef.get().notification = workerRef.get().builder.build();
                        }else {
                            workerRef.get().notification = workerRef.get().builder.getNotification();
                        }
                        // Re-posting with id 3 replaces the notification created by
                        // showNotification instead of adding a new one.
                        workerRef.get().notificationManager.notify(3, workerRef.get().notification);
                    }
                    break;
            }
        }
    }

}
