/*
 * Lets a new upgrade task start on one shared Downloader only when no task is recorded, or when
 * the recorded task is neither RUNNING nor PREPARE. Otherwise the listener only receives a code.
 * cancel, stop and destroy pass straight through to the downloader.
 */
package cn.dradaria.upgrade.download;

import android.content.Context;

import cn.dradaria.upgrade.download.UpgradeTask.TaskState;

public class DownloadController2 {
	private UpgradeTask currentInfo;
	private Downloader downloader = null;


	public DownloadController2(Context context) {
		downloader = new Downloader(context);
	}

	public void cancel() {
		if (downloader != null) {
			downloader.cancel();
		}
	}

	public synchronized void start(Context context, UpgradeTask info, DownloadController listener,
			String productId, String versionTag) {
		if (info == null)
			return;
		// A first task starts exactly as handed in. Only a replacement for a task in some other
		// state is forced to PREPARE before it starts.
		if (currentInfo == null) {
			currentInfo = info;
			downloader.start(info, listener, productId, versionTag);
		} else if (currentInfo.getState() == TaskState.RUNNING) {
			if (listener != null) {
				listener.setRetryCount(1002);
			}
		} else if (currentInfo.getState() == TaskState.PREPARE) {
			if (listener != null) {
				listener.setRetryCount(1006);
			}
		} else {
			currentInfo = info;
			currentInfo.state = TaskState.PREPARE;
			downloader.start(info, listener, productId, versionTag);
		}
	}

	public void destroy() {
		cancel();
	}

	public void stop() {
		if (downloader != null) {
			downloader.stop();
		}
	}

}
