/*
 * Installs an APK without user interaction through a PackageInstaller session. It creates the
 * session, streams the file into it as "base.apk", then commits with a broadcast PendingIntent.
 * The calling thread then blocks for up to 180 seconds on a SynchronousQueue until
 * InstallResultReceiver hands over the result intent. installSilently returns 1 for success and 2
 * for any failure. The wait can only end early if the receiver is registered for the action and
 * runs on a thread other than the caller's.
 */
package cn.dradaria.upgrade.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class InstallUtil {
  private static String TAG = "InstallUtil";
  /**
   * A SynchronousQueue holds nothing: the receiver's offer succeeds only while commitSession is
   * polling. A result that arrives with no waiter is dropped after the receiver's 5-second wait.
   */
  private static SynchronousQueue<Intent> resultQueue = new SynchronousQueue();

  public static int installSilently(Context context, String apkPath) {
    Logger.info(TAG, "installAPI28 " + apkPath);

    try {
      File file = new File(apkPath);
      PackageManager pm = context.getPackageManager();
      PackageInstaller packageInstaller = pm.getPackageInstaller();
      PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      long length = file.length();
      // A missing or empty file has length 0 and fails before any session is created.
      if(length <= 0L) {
        Logger.error(TAG, "silent installation failed, because apk file size <= 0.");
        return 2;
      } else {
        sessionParams.setSize(length);
        int sessionId = createSession(packageInstaller, sessionParams);
        // Short-circuit order matters: the copy runs only if a session exists, and the commit only
        // after a successful copy.
        if(sessionId != -1 && copyApkToSession(packageInstaller, sessionId, apkPath) && commitSession(context, packageInstaller, sessionId)) {
          Logger.debug(TAG, "silent installation succeeded.");
          return 1;
        } else {
          return 2;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return 2;
    }
  }

  private static int createSession(PackageInstaller packageInstaller, PackageInstaller.SessionParams sessionParams) {
    int sessionId = -1;

    try {
      sessionId = packageInstaller.createSession(sessionParams);
    } catch (IOException e) {
      e.printStackTrace();
    }

    return sessionId;
  }

  private static boolean copyApkToSession(PackageInstaller packageInstaller, int sessionId, String apkPath) {
    boolean flag = false;
    PackageInstaller.Session session = null;
    OutputStream out = null;
    InputStream in = null;

    try {
      session = packageInstaller.openSession(sessionId);
      File file = new File(apkPath);
      // Passing the file length lets the installer know the expected size of the single "base.apk"
      // entry.
      out = session.openWrite("base.apk", 0L, file.length());
      in = new FileInputStream(file);
      byte[] buffer = new byte[65536];
      int total = 0;

      int n;
      while((n = in.read(buffer)) != -1) {
        total += n;
        out.write(buffer, 0, n);
      }

      // Flushes the written bytes to disk before the stream and session are closed and the commit
      // reopens the session.
      session.fsync(out);
      Logger.info(TAG, "copyInstallFile streamed " + total + " bytes");
      flag = true;
    } catch (Exception e) {
      e.printStackTrace();
      // Abandons the session on a copy failure so a half-written session is not left open.
      packageInstaller.abandonSession(sessionId);
    } finally {
      closeInputStream((InputStream)in);
      closeOutputStream(out);
      if(session != null) {
        session.close();
      }

    }

    return flag;
  }

  private static boolean commitSession(Context context, PackageInstaller packageInstaller, int sessionId) {
    boolean flag = false;
    PackageInstaller.Session session = null;
    boolean committed = false;

    try {
     session = packageInstaller.openSession(sessionId);
      Intent broadCastIntent = new Intent();
      broadCastIntent.setAction("cn.dradaria.upgrade.action.InstallResultReceiver");
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;

      // Request code 1 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every install,
      // with its extras refreshed.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, broadCastIntent, flags);
      session.commit(pendingIntent.getIntentSender());
      committed = true;
      Logger.info(TAG, "execInstallCommand... blocked until received result");
      // Returns null after 180 seconds. That counts as failure, although the install may still
      // complete later.
      Intent result = (Intent) resultQueue.poll(180L, TimeUnit.SECONDS);
      if(result != null) {
        // A missing status extra defaults to 1. Only 0, PackageInstaller's success status, sets
        // the flag.
        int status = result.getIntExtra("android.content.pm.extra.STATUS", 1);
        Logger.debug(TAG, "status of silent install: " + status);
        if(status == -1) {
          Logger.error(TAG, "silent install fail, may be app not having enough permissions.");
        }

        if(status == 0) {
          Logger.info(TAG, "execInstallCommand success");
          flag = true;
        } else {
          Logger.info(TAG, "execInstallCommand Failure [" + result.getStringExtra("android.content.pm.extra.STATUS_MESSAGE") + "]");
        }
      } else {
        Logger.info(TAG, "execInstallCommand wait timeout.");
      }
    } catch (Exception e) {
      e.printStackTrace();
      // After commit the session is in the installer's hands, so only a failure before commit
      // abandons it.
      if(!committed) {
        packageInstaller.abandonSession(sessionId);
      }
    } finally {
      if(session != null) {
        session.close();
      }
    }

    return flag;
  }

  private static void closeInputStream(InputStream is) {
    if(is != null) {
      try {
        is.close();
      } catch (IOException e) {
        ;
      }
    }

  }

  private static void closeOutputStream(OutputStream os) {
    if(os != null) {
      try {
        os.close();
      } catch (IOException e) {
        ;
      }
    }
  }

  public static class InstallResultReceiver extends BroadcastReceiver {
    public InstallResultReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      Logger.info(InstallUtil.TAG, "InstallResultReceiver.onReceive " + intent.toString());
      // Other actions delivered to this receiver are ignored.
      if("cn.dradaria.upgrade.action.InstallResultReceiver".equals(intent.getAction())) {
        try {
          InstallUtil.resultQueue.offer(intent, 5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

    }
  }
}
