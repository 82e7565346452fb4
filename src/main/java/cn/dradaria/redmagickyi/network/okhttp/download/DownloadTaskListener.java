package cn.dradaria.redmagickyi.network.okhttp.download;

import java.io.File;

/**
 * Lifecycle callbacks for one download task. onDownloading and onPause both report the byte
 * offset, the buffered size and an int progress value.
 */
public interface DownloadTaskListener {

	/**
	 * 下载准备工作
	 * 
	 * @param task
	 *            任务
	 * @param file
	 *            下载文件
	 */
	void onPrepare(DownLoadTask task, File file);

	/**
	 * 下载进度返回
	 * 
	 * @param task
	 * @param readOffset
	 * @param bufferedSize
	 * @param progress
	 */
	void onDownloading(DownLoadTask task, long readOffset, long bufferedSize, int progress);

	/**
	 * 下载出错
	 * 
	 * @param task
	 */
	void onError(DownLoadTask task);

	/**
	 * 下载完成
	 * 
	 * @param task
	 * @param file
	 */
	void onDownloadSuccess(DownLoadTask task, File file);

	/**
	 * 下载暂停
	 * 
	 * @param task
	 * @param offset
	 * @param bufferedSize
	 * @param progress
	 */
	void onPause(DownLoadTask task, long offset, long bufferedSize, int progress);

	/**
	 * 下载取消完成
	 * 
	 * @param task
	 */
	void onCancel(DownLoadTask task);
}
