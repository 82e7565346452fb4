package cn.dradaria.redmagickyi.network.okhttp.download;

/**
 * 下载状态类
 *
 */
public class DownloadStatus {

	/* 初始化 */
	public static final int DOWNLOAD_STATUS_INIT = 1;
	/* 准备中 */
	public static final int DOWNLOAD_STATUS_PREPARE = 2;
	/* 下载中 */
	public static final int DOWNLOAD_STATUS_DOWNLOADING = 3;
	/* 用户取消下载 */
	public static final int DOWNLOAD_STATUS_CANCEL = 4;
	/* 下载完成 */
	public static final int DOWNLOAD_STATUS_COMPLETED = 5;
	/* 用户暂停下载 */
	public static final int DOWNLOAD_STATUS_PAUSE = 6;

	/**
	 * 下载文件失败
	 */
	public static final int DOWNLOAD_ERROR_FILE_NOT_FOUND = 7;

	/**
	 * 下载 I/O异常
	 */
	public static final int DOWNLOAD_ERROR_IO_ERROR = 8;

	/**
	 * 下载 网络连接失败
	 */
	public static final int DOWNLOAD_ERROR_NETWORK_DISCONNECT = 9;

	/**
	 * 下载地址不可到达
	 */
	public static final int DOWNLOAD_ERROR_URL_UNREACHABLE = 10;

	/**
	 * 下载请求失败
	 */
	public static final int DOWNLOAD_ERROR_URL_REQUEST_FAILED = 11;
}
