/*
 * Downloads an upgrade package on a background AsyncTask. It resumes from a partial .temp file
 * when one exists, and renames the file to the final name or a .patch name when the transfer ends
 * without being cancelled. Downloader holds one task reference at a time, and start cancels the
 * previous task before launching a new one. Inside the task, doInBackground records the network
 * type and downloadWithRetry repeats downloadOnce while it reports a broken connection. A result
 * of 3 leads to checkSignKeyUseless, which asks the server for a fresh address and downloads
 * again. Progress, outcome codes and the save path go to the DownloadController listener, while
 * the shared UpgradeTask's state is set to RUNNING, COMPLETE, ERROR or PAUSE.
 */
package cn.dradaria.upgrade.download;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import cn.dradaria.upgrade.download.UpgradeTask.TaskState;
import cn.dradaria.upgrade.model.PostApkInfo;
import cn.dradaria.upgrade.util.CommonUtils2;
import cn.dradaria.upgrade.util.InfoCollect;
import cn.dradaria.upgrade.util.Logger;

public class Downloader {
	private Context context;
	private DownloadTask task;
	/**
	 * Used only by checkSignKeyUseless, which re-requests version data synchronously on the
	 * background thread.
	 */
	VersionChecker api = new VersionChecker();

	public Downloader(Context context) {
		this.context = context;
	}

	/**
	 * Cancels with interruption, the same effect as stop. A task sleeping in downloadWithRetry
	 * wakes and returns 7.
	 */
	public void cancel() {
		if (task != null)
			task.cancel(true);
	}

	/**
	 * start a async task to download.
	 * 
	 * @param info
	 *            the UpgradeTask which is download right now.
	 */
	public void start(UpgradeTask info, DownloadController listener,
			String productId, String versionTag) {
		// The old task is cancelled before the field is overwritten, because afterwards it could
		// no longer be reached through cancel or stop.
		if (task != null) {
			task.cancelDownload();
		}
		task = new DownloadTask(info, listener, productId, versionTag);
		// THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queueing it on
		// the serial executor. doInBackground ignores the Object argument.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object());
	}

	public void stop() {
		if (task != null) {
			task.cancelDownload();
		}
	}

	private class DownloadTask extends AsyncTask<Object, Object, Object> {
		private UpgradeTask info;
		private DownloadController listener;

		/**
		 * Kept across reconnect rounds. When only mobile is up and the task started with no
		 * network, neither branch below changes it, so the previous round's decision stands.
		 */
		private boolean retryAllowed = true;
		/**
		 * Never reset, so it counts reconnects for the whole task, including the second download
		 * started by checkSignKeyUseless.
		 */
		private int reconnectCount = 0;
		/**
		 * Holds the network type recorded once in doInBackground (-1, 0 or 1). It is never
		 * updated, so every retry compares against the starting network.
		 */
		private int lastNetworkType = -1;
		private String productId;
		private String versionTag;

		public DownloadTask(UpgradeTask info, DownloadController listener,
				String productId, String versionTag) {
			super();
			this.info = info;
			this.listener = listener;
			this.productId = productId;
			this.versionTag = versionTag;
		}

		/**
		 * 下载入口，支持重连。
		 */
		private int downloadWithRetry(String url) {
			// Cancellation maps to 7, both before the first attempt and between attempts.
			if (isCancelled()) {
				return 7;
			}
			while (true) {
				// Only 6 loops. Every other code from downloadOnce, including 0, is returned
				// unchanged.
				int result = downloadOnce(url, false);
				if (result != 6) {// 重连的标志
					return result;
				}
				if (isCancelled()) {
					return 7;
				}
				try {
					Logger.d("HttpDownLoader", "wait network change!!!");
					// Gives the network time to settle before connectivity is checked.
					// cancel(true) interrupts this sleep.
					Thread.sleep(3500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					if (isCancelled()) {
						return 7;
					}
				}
				boolean isMobile = CommonUtils2.getInstance().isMobileConnected(
						context);
				boolean isWifi = CommonUtils2.getInstance().isWifiConnected(context);
				Logger.d("HttpDownLoader", "handle IoException:isWifi:" + isWifi
						+ ":isMobile" + isMobile);
				// Decision against the starting network: no network now stops; mobile now after
				// starting on Wi-Fi stops; Wi-Fi now, or mobile now after starting on mobile,
				// allows a retry.
				if (!isWifi && !isMobile) { // 断网
					retryAllowed = false;
				} else if (!isWifi && lastNetworkType == 1) { // wifi切移动
					retryAllowed = false;
				} else if (isWifi
						|| (!isWifi && lastNetworkType == 0 && isMobile)) {
					retryAllowed = true;
				}
				if (retryAllowed == false) {
					info.state = TaskState.ERROR;
					if (listener != null && !isCancelled()) {
						listener.setRetryCount(1000);
					}
					return 4;
				}
				// Allows two reconnects. After a first 6 the count goes 0 to 1, after a second 6
				// it goes 1 to 2, and a third 6 returns 4. So downloadOnce runs at most three
				// times while the counter starts at 0.
				if (reconnectCount < 2) {
					reconnectCount++;
					Logger.d("HttpDownLoader", "ReconnectTime---" + reconnectCount);
					if (isCancelled()) {
						return 7;
					}
					// Retries use the task's current URL, not the argument. This matters after
					// checkSignKeyUseless has replaced the URL.
					url = info.getUrl();
					continue;
				} else {
					info.state = TaskState.ERROR;
					if (listener != null && !isCancelled()) {
						listener.setRetryCount(1000);
					}
					return 4;
				}
			}
		}

		/**
		 * 进行实际下载。
		 * 
		 * @param url
		 *            下载地址。
		 * @param reConnect
		 *            是否为重连。
		 * @return 0 完成，1 空间不足，2 响应无法解析，3 签名失效，4 出错，5 HTTP 响应码错误，
		 *         6 网络中断需重连，7 已取消，8 文件异常。
		 */
		private int downloadOnce(String url, boolean reConnect) {
			HttpURLConnection conn = null;
			// Stays 0 unless a branch below sets a code or returns early. A 200 JSON reply whose
			// code is not 2005 also leaves it at 0.
			int result = 0;
			File tempfile = null;
			Logger.i("HttpDownLoader", "wifiConnected:"
					+ CommonUtils2.getInstance().isWifiConnected(context));
			Logger.i("HttpDownLoader", "mobileConnected:"
					+ CommonUtils2.getInstance().isMobileConnected(context));
			if (CommonUtils2.getInstance().isMobileConnected(context)
					|| CommonUtils2.getInstance().isWifiConnected(context)) {
				try {
					// Directory and name are joined without a separator, so the directory string
					// must end with its own separator.
					tempfile = new File(info.getDirectory() + info.getApkFile()
							+ ".temp");
					boolean breakConDown = false;// 是否断点续传
					// An existing .temp file means a resume, and its length becomes the Range
					// start. Otherwise the parent directories are created first.
					if (tempfile.exists()) {
						breakConDown = true;
					} else {
						Logger.w("HttpDownLoader",
								"path:" + info.getDirectory() + info.getApkFile() + ".temp");
						File path = tempfile.getParentFile();
						if (!path.exists()) {
							path.mkdirs();
						}
					}
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setDoOutput(false);
					conn.setDoInput(true);
					conn.setRequestMethod("GET");
					conn.setUseCaches(false); // 不使用缓存
					conn.setConnectTimeout(15000);
					// A read stalled longer than 5 seconds throws an IOException. Unless
					// cancelled, that becomes 6 and triggers a reconnect.
					conn.setReadTimeout(5000);
					long completelength = 0;
					if (breakConDown) {
						completelength = tempfile.length();
						// Asks for the remainder; with 1000 bytes on disk the header reads
						// bytes=1000-.
						conn.setRequestProperty("RANGE", "bytes="
								+ completelength + "-"); // 续传
					}
					if (breakConDown) {
						// A resume counts only with 206 Partial Content and the expected
						// Content-Type. Any other reply falls to the body handling further down.
						if (conn.getResponseCode() == 206
								&& "application/ausp".equals(conn
										.getHeaderField("Content-Type"))) {
							// Content-Length covers only the remaining bytes, so the stored length
							// is added below to get the full size.
							long loadSize = conn.getContentLength();
							long needSpace = 0;
							// Space needed is the task's offset when it is positive, otherwise
							// zero. The response size is not used for this check.
							if (info.getOffset() > 0) {
								needSpace = info.getOffset();
							}
							if (!CommonUtils2.getInstance().isStorageEnough(needSpace)) {
								Logger.d("HttpDownLoader", "break continue down space not enough");
								conn.disconnect();
								info.state = TaskState.ERROR;
								if (listener != null && !isCancelled()) {
									listener.setRetryCount(1007);
								}
								return 1;

							}

							loadSize += completelength;
							float total = 0;
							int percent = 0;
							int tempPercent = 0;

							// Listener start fires only when the task was not already RUNNING and
							// this is not a reconnect. On a reconnect, cancel is called instead.
							if (listener != null && info.state != TaskState.RUNNING && !reConnect) {
								listener.start();
							}
							if (listener != null && info.state != TaskState.RUNNING && reConnect) {
								listener.cancel();
							}
							info.state = TaskState.RUNNING;
							RandomAccessFile randomFile = new RandomAccessFile(
									tempfile, "rw");
							InputStream stream = null;
							try {
								// Writing continues right after the bytes already on disk, so the
								// file grows in place.
								randomFile.seek(completelength);
								stream = conn.getInputStream();
								byte[] buffer = new byte[4096];
								int len = -1;
								while ((len = stream.read(buffer))!= -1 && !isCancelled()) {
									randomFile.write(buffer, 0, len);
									total += len;
									if (listener != null) {
										// Example: 1000 bytes on disk and a Content-Length of 3000
										// give a loadSize of 4000. After 1000 new bytes, percent
										// is (1000 + 1000) / 4000 * 100 = 50. Only changes of the
										// integer percent reach setProgress.
										percent = (int) ((total + completelength) / loadSize * 100);
										if (tempPercent != percent) {
											tempPercent = percent;
											listener.setProgress(percent);
										}
									}
								}
							} finally {
								// Closing in finally releases the file handle when a read throws;
								// the IOException still reaches the catch below.
								randomFile.close();
								if (stream != null) {
									stream.close();
								}
							}
							// A cancelled transfer keeps its .temp file, so a later start resumes
							// from its length.
							if (!isCancelled()) {
								info.state = TaskState.COMPLETE;
								// An incremental download is renamed to .patch and a full one to
								// the apk name. The listener receives the same path.
								if (info.getIncremental()) {
									File temp = new File(info.getDirectory()
											+ info.getApkFile() + ".patch");
									tempfile.renameTo(temp);
									if (listener != null) {
										listener.setSavePath(info.getDirectory()
												+ info.getApkFile() + ".patch");
									}
								} else {
									File temp = new File(info.getDirectory()
											+ info.getApkFile());
									tempfile.renameTo(temp);
									if (listener != null) {
										listener.setSavePath(info.getDirectory()
												+ info.getApkFile());
									}
								}

							}
						} else {
							// Without a 206 of the expected type, a 200 body is read in full as a
							// JSON status message.
							if (conn.getResponseCode() == 200) {
								InputStream inputStream = conn.getInputStream();
								BufferedInputStream bis = new BufferedInputStream(
										inputStream);
								StringBuilder sb = new StringBuilder();
								String line = "";
								BufferedReader reader = new BufferedReader(
										new InputStreamReader(bis));
								while ((line = reader.readLine()) != null && !isCancelled()) {
									sb.append(line).append("\n");
								}
								String msgStr = sb.toString();
								inputStream.close();
								try {
									JSONObject jsonObject = new JSONObject(msgStr);
									int bodyCode = jsonObject.getInt("code");
									// Code 2005 yields 3, which makes doInBackground call
									// checkSignKeyUseless.
									if (bodyCode == 2005) {
										result = 3;
										Logger.d("HttpDownLoader", "patch down sign key usless");
									}
								} catch (JSONException e) {
									e.printStackTrace();
									info.state = TaskState.ERROR;
									Logger.d("HttpDownLoader", "download JSONException ERROR_DNS_HIJACK_DOUBT");
									if (listener != null && !isCancelled()) {
										listener.setRetryCount(1000);// 这种异常有可能是域名劫持导致的
									}
									// A body that is not valid JSON gives 2 and marks the task
									// ERROR.
									result = 2;
								}
							} else {
								Logger.d("HttpDownLoader", "HTTP_RESPONSE_CODE_ERROR:"
										+ conn.getResponseCode());
								// Any status other than 200 in this branch gives 5.
								result = 5;
								info.state = TaskState.ERROR;
								if (listener != null && !isCancelled()) {
									listener.setRetryCount(1004);
								}
							}

						}

					} else {
						// Fresh download: it needs 200 with the expected Content-Type.
						// completelength is 0 here, so loadSize equals Content-Length.
						if (conn.getResponseCode() == 200
								&& "application/ausp".equals(conn
										.getHeaderField("Content-Type"))) {
							long loadSize = conn.getContentLength();
							long needSpace = 0;
							// Here an offset of zero also counts, whereas the resume branch needs
							// a positive offset.
							if (info.getOffset() >= 0) {
								needSpace = info.getOffset();
							}
							if (!CommonUtils2.getInstance().isStorageEnough(needSpace)) {
								Logger.d("HttpDownLoader", "down complete apk space not enough");
								conn.disconnect();
								info.state = TaskState.ERROR;
								if (listener != null) {  
									listener.setRetryCount(1007);
								}

								return 1;
							}
							loadSize += completelength;
							float total = 0;
							int percent = 0;
							int tempPercent = 0;

							if (listener != null && info.state != TaskState.RUNNING && !reConnect) {
								listener.start();
							}

							if (listener != null && info.state != TaskState.RUNNING && reConnect) {
								listener.cancel();
							}
							info.state = TaskState.RUNNING;
							// The .temp file does not exist yet on this path, so writing starts at
							// position 0 without a seek.
							RandomAccessFile randomFile = new RandomAccessFile(
									tempfile, "rw");
							InputStream stream = null;
							try {
								stream = conn.getInputStream();
								byte[] buffer = new byte[1024 * 40];
								int len = -1;
								while ((len = stream.read(buffer))!= -1 && !isCancelled()) {
									randomFile.write(buffer, 0, len);
									total += len;
									if (listener != null && !isCancelled()) {
										percent = (int) ((total + completelength) / loadSize * 100);
										if (percent != tempPercent) {
											tempPercent = percent;
											listener.setProgress(percent);
										}
									}
								}
							} finally {
								randomFile.close();
								if (stream != null) {
									stream.close();
								}
							}
							if (!isCancelled()) {
								info.state = TaskState.COMPLETE;
								File temp = null;
								if (info.getIncremental()) {
									temp = new File(info.getDirectory() + info.getApkFile()
											+ ".patch");
									tempfile.renameTo(temp);
									if (listener != null) {
										listener.setSavePath(info.getDirectory()
												+ info.getApkFile() + ".patch");
									}
								} else {
									temp = new File(info.getDirectory() + info.getApkFile());
									tempfile.renameTo(temp);
									if (listener != null) {
										listener.setSavePath(info.getDirectory() + info.getApkFile());
									}
								}
							}
						} else {
							if (conn.getResponseCode() == 200) {
								InputStream inputStream = conn.getInputStream();
								BufferedInputStream bis = new BufferedInputStream(
										inputStream);
								StringBuilder sb = new StringBuilder();
								String line = "";
								BufferedReader reader = new BufferedReader(
										new InputStreamReader(bis));
								while ((line = reader.readLine()) != null) {
									sb.append(line).append("\n");
								}
								String msgStr = sb.toString();
								inputStream.close();
								try {
									JSONObject jsonObject = new JSONObject(msgStr);
									int bodyCode = jsonObject.getInt("code");
									if (bodyCode == 2005) {
										Logger.d("HttpDownLoader", "sign key usless");
										result = 3;
									}
								} catch (JSONException e) {
									e.printStackTrace();
									info.state = TaskState.ERROR;
									Logger.d("HttpDownLoader", "ERROR_DNSHIJACK_DOUBT"
											+ e.getMessage());
									if (listener != null && !isCancelled()) {
										listener.setRetryCount(1000);// 这种异常有可能是域名劫持导致的
									}
									result = 2;
								}
							} else {
								Logger.d("HttpDownLoader", "Complete Down HTTP_RESPONSE_CODE_ERROR:"
										+ conn.getResponseCode());
								info.state = TaskState.ERROR;
								if (listener != null && !isCancelled()) {
									listener.setRetryCount(1004);
								}
								result = 5;
							}
						}
					}
				} catch (MalformedURLException e) {
					Logger.w("HttpDownLoader", "MalformedURLException");
					e.printStackTrace();
					info.state = TaskState.ERROR;
					if (listener != null && !isCancelled()) {
						listener.setRetryCount(1000);
					}
					result = 4;
				} catch (FileNotFoundException e) {
					Logger.w("HttpDownLoader", "FileNotFoundException");
					info.state = TaskState.ERROR;
					if (listener != null && !isCancelled()) {
						listener.setRetryCount(1008);
					}
					result = 8;
				} catch (IOException e) {
					e.printStackTrace();
					Logger.d("HttpDownLoader", "download apk io exception");
					// An IOException while not cancelled becomes 6, the only code
					// downloadWithRetry loops on. If the task was cancelled during I/O, the result
					// is 7.
					if (isCancelled()) {
						result = 7;
					} else {
						result = 6;
					}
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				// Cancellation overrides any code computed above, so the caller always sees 7 in
				// that case.
				if (isCancelled()) {
					result = 7;
				}
				Logger.i("HttpDownLoader", "doapkDownLoad return:" + result);
			} else {
				// With no network at all the method fails at once with 4, not 6, so
				// downloadWithRetry does not wait for a reconnect.
				info.state = TaskState.ERROR;
				result = 4;
				Logger.d("HttpDownLoader", "no available network, download cancel.");
				if (listener != null) {
					listener.setRetryCount(1000);
				}

			}
			return result;
		}

		/**
		 * 可信签名失效后，调用升级接口重新获取地址，再次下载
		 */
		private void checkSignKeyUseless() {
			Logger.i("HttpDownLoader", " TryDown SignKey Useless---");
			// A blocking server request, allowed here because this method runs on the AsyncTask's
			// background thread.
			PostApkInfo postInfo = InfoCollect.getPostApkInfo(context);
			VersionChecker.CheckResult result = api.requestVersionSync(
					postInfo, productId, versionTag);
			if (isCancelled()) {
				return;
			}
			if (result == null) {
				Logger.d("HttpDownLoader", " SignKey Useless PostApkInfo NULL");
				info.state = TaskState.ERROR;
				if (listener != null && !isCancelled()) {
					listener.setRetryCount(2005);
				}
				return;
			}

			// A reply saying there is no new version ends with 2004.
			if (result.versionData != null && !result.versionData.getHasNewVersion()) {
				info.state = TaskState.ERROR;
				if (listener != null && !isCancelled()) {
					listener.setRetryCount(2004);
				}
				return; // 没有新版本直接返回
			}

			// A new UpgradeTask is built only to compare its apk file name. On a match, its URLs
			// and incremental flag are copied into the current task, so the same file paths and
			// listener stay in use.
			if (result.errorCode == 0 && result.versionData != null) {
				// 信息获取成功
				UpgradeTask infoNew = new UpgradeTask();
				infoNew.setUrl(result.versionData.getDownloadUrl());
				boolean incremental = false;
				if (result.versionData.getExtraInfo() != null
						&& !TextUtils.isEmpty(result.versionData.getExtraInfo())) {
					incremental = true;
					infoNew.setPatchUrl(result.versionData.getExtraInfo());
				}
				infoNew.setIncremental(incremental);
				infoNew.setApkName(result.versionData.getSignature());
				infoNew.setFileName(result.versionData.getVersionCode());
				infoNew.setMd5(result.versionData.getUpdateTip());
				infoNew.setVersionName(info.getVersionName());
				String newApkFile = infoNew.getApkFile();
				if (newApkFile.equalsIgnoreCase(info.getApkFile())) { // 文件名一致，才启动下载
					info.setIncremental(infoNew.getIncremental());
					info.setPatchUrl(infoNew.getPatchUrl());
					info.setUrl(infoNew.getUrl());
					if (isCancelled()) {
						return;
					}
					// Second download with the refreshed URL; any result but 3 ends here. This
					// method is not called again, so only one refresh is attempted.
					int res = downloadWithRetry(info.getUrl());
					if (res != 3) {
						return; // 签名仍失效时进入错误分支
					}
					info.state = TaskState.ERROR;
					if (listener == null || isCancelled()) {
						return;
					}
				} else { // 文件名不一致，直接返回失败
					info.state = TaskState.ERROR;
					if (listener == null || isCancelled()) {
						return;
					}
				}
			} else {
				Logger.d("HttpDownLoader", "info errorCode!=0");
				info.state = TaskState.ERROR;
				if (listener == null || isCancelled()) {
					return;
				}
			}
			// Reached after a repeated 3, a name mismatch or an error reply, and only when a
			// listener exists and the task is not cancelled.
			listener.setRetryCount(2005);

		}

		// 中断下载，cancle。
		public void cancelDownload() {
			// cancel(true) also interrupts the worker thread, which ends the sleep in
			// downloadWithRetry early.
			this.cancel(true);
		}

		@Override
		protected Object doInBackground(Object... params) {
			String url = info.getUrl();
			int networkStatus = -1; // -1 无网络，0 移动网络，1 Wifi
			// Mobile is checked first, so when both networks are connected the task counts as
			// mobile.
			if (CommonUtils2.getInstance().isMobileConnected(context)) {
				networkStatus = 0;
			} else if (CommonUtils2.getInstance().isWifiConnected(context)) {
				networkStatus = 1;
			}
			lastNetworkType = networkStatus;
			int res = downloadWithRetry(url);
			Logger.d("HttpDownLoader", "downloader res:" + res);
			// Only code 3 leads to the address refresh, and never after cancellation.
			if (!isCancelled() && res == 3) {  //下载过程中如果可信签名失效，应尝试重新请求升级
				checkSignKeyUseless();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			info.state = UpgradeTask.TaskState.PAUSE;
			if (listener != null) {
				listener.pause();
			}
		}
	}
}
