/*
 * Keeps one shared instance that runs download tasks on a fixed pool of ten threads, all using one
 * OkHttp client with 10-second timeouts. Tasks are tracked by id in two maps, one holding the task
 * and one holding its future. Adding a task gives it the shared client, resets its status to init
 * and submits it. Pause is passed to the task, resume submits the same task again, and cancel
 * removes it from both maps before cancelling it.
 */
package cn.dradaria.redmagickyi.network.okhttp.download;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 下载管理类
 * 可添加下载任务、取消、暂停或获取当前下载列表；设置线程池，当下载任务大于线程池大小时，会等待..
 *
 */
public class DownloadManager {

	/**
	 * Set only by init(Context); the constructor does not read it, so getInstance works without
	 * it.
	 */
	private static Context mContext;
	/**
	 * Volatile so that the unlocked null check in getInstance sees an instance that the
	 * synchronized init has fully built.
	 */
	private static volatile DownloadManager manager;
	// 最大下载数
	private static final int M_POOL_SIZE = 10;
	/**
	 * Fixed size, so an eleventh running task waits in the executor queue until one of the ten
	 * threads is free.
	 */
	private ExecutorService mExecutor;
	private OkHttpClient mClient;
	/**
	 * Holds the Future from each submit, keyed by task id; it is replaced on each add and dropped
	 * on cancel.
	 */
	private Map<String, Future> mFutureMap;
	/**
	 * Task registry read by getDownloadTask: add puts a task, cancel removes it, and
	 * updateDownloadTask only replaces an id already present.
	 */
	private Map<String, DownLoadTask> mCurrentTaskList;

	private DownloadManager() {
		initOkhttpClient();
		mExecutor = Executors.newFixedThreadPool(M_POOL_SIZE);
		mFutureMap = new HashMap<>();
		mCurrentTaskList = new HashMap<>();
	}

	public static final DownloadManager getInstance() {
		if (manager == null) {
			init();
		}
		return manager;
	}

	/**
	 * Checks for null again under the class lock, so two callers racing past the null check in
	 * getInstance still build only one instance.
	 */
	private static synchronized void init() {
		if (manager == null) {
			manager = new DownloadManager();
		}
	}

	public static void init(Context context) {
		mContext = context;
		getInstance();
	}

	private void initOkhttpClient() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(10, TimeUnit.SECONDS);
		builder.readTimeout(10, TimeUnit.SECONDS);
		builder.writeTimeout(10, TimeUnit.SECONDS);
		mClient = builder.build();
	}

	private boolean isDownloadComplete(DownLoadTask task) {
		return task != null && task.getDownloadStatus() == DownloadStatus.DOWNLOAD_STATUS_COMPLETED;
	}

	private boolean isDownloading(DownLoadTask task) {
		return task != null && task.getDownloadStatus() == DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING;
	}

    /**
	 * 添加下载任务
	 *
	 * @param task 任务
	 */
	public void addDownloadTask(DownLoadTask task) {
		if (task == null) {
			return;
		}
		// 若同ID的任务正在下载，先取消它；参数表示保存路径是否不一致
		DownLoadTask downloadTask = getDownloadTask(task.getId());
		// Only a task in DOWNLOADING status is cancelled; a paused or completed task with the same
		// id is simply replaced. The flag is true when the save paths differ, e.g. old "/a.apk"
		// and new "/b.apk" give cancel(true).
		if (downloadTask != null && isDownloading(downloadTask)) {
			boolean notMatchedPath = !downloadTask.getDownLoadFilePath().equals(task.getDownLoadFilePath());
			downloadTask.cancel(notMatchedPath);
		}
		
		task.setClient(mClient);
		// Status is reset so a task resubmitted through resume starts again from init.
		task.setDownloadStatus(DownloadStatus.DOWNLOAD_STATUS_INIT);
		String id = task.getId();
		// Overwrites any earlier entry for this id, and the future put below replaces its old
		// future too.
		mCurrentTaskList.put(id, task);

		Future future = mExecutor.submit(task);
		mFutureMap.put(id, future);
	}

	/**
	 * 取消当前正在下载
	 *
	 * @param id               taskId
	 * @param showTempFileName 传给任务的取消标志
	 */
	public void cancel(String id, boolean showTempFileName) {
		// Unknown ids are ignored; the task is removed before cancel, so getDownloadTask returns
		// null from then on.
		DownLoadTask downloadTask = getDownloadTask(id);
		if (downloadTask == null) {
			return;
		}
		mCurrentTaskList.remove(id);
		mFutureMap.remove(id);
		downloadTask.cancel(showTempFileName);
	}

	/**
	 * 获取当前下载队列
	 *
	 * @return 下载队列
	 */
	public Map<String, DownLoadTask> getAllDownloadTasks() {
		// Returns the live map, not a copy, so changes by callers change the manager's registry.
		return mCurrentTaskList;
	}

	/**
	 * 获取当前下载任务
	 *
	 * @param id id
	 * @return 当前下载任务
	 */
	public DownLoadTask getDownloadTask(String id) {
		return mCurrentTaskList.get(id);
	}

	/**
	 * 暂停下载
	 *
	 * @param id 暂停任务ID
	 */
	public void pause(String id) {

		DownLoadTask downloadTask = getDownloadTask(id);
		if (downloadTask == null) {
			return;
		}
		// Only signals the task; it stays in both maps so resume can find it by id.
		downloadTask.pause();
	}

	/**
	 * 继续下载（重新提交到线程池）
	 *
	 * @param id 下载任务ID
	 */
	public void resume(String id) {

		DownLoadTask downloadTask = getDownloadTask(id);
		if (downloadTask == null) {
			return;
		}
		// Sends the same object through addDownloadTask, which resets its status to init and
		// replaces its future.
		addDownloadTask(downloadTask);
	}

	/**
	 * 更新下载任务
	 *
	 * @param task 任务
	 */
	public void updateDownloadTask(DownLoadTask task) {
		// Only an id already registered is replaced, and nothing is submitted to the pool.
		if (task == null || getDownloadTask(task.getId()) == null) {
			return;
		}
		mCurrentTaskList.put(task.getId(), task);
	}

}
