/*
 * Loads two notice lists, types 1 and 2, and starts downloads for their thumbnails and images.
 * Once every request and download has finished, it merges the result into the shared notice
 * manager, commits it, hands the stored notices' file paths to the cache cleanup, and posts
 * message 3000. The counter sum tracks outstanding work: each list request and each download adds
 * one, and each completion subtracts one in onNoticeListUpdate. The merge runs at zero. load()
 * resets all per-run state. cancel() cancels every request and download, discards the manager's
 * pending changes and removes queued 3000 messages. next() is never called.
 */
package cn.dradaria.redmagickyi.network.manager.webresource;

import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.bean.NoticeBean;
import cn.dradaria.redmagickyi.network.controller.NoticeListLoadController;
import cn.dradaria.redmagickyi.network.manager.MediaDownloadManager;
import cn.dradaria.redmagickyi.network.model.NoticeListResponse;
import cn.dradaria.redmagickyi.network.okhttp.exception.OKHttpError;
import cn.dradaria.redmagickyi.network.okhttp.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NoticeListLoadManager extends BaseLoadManager implements MediaDownloadManager.OnUpgradeListener {
    private List<NoticeListLoadController> noticeListLoadControllers;
    /**
     * Accumulates the notices from both list responses for the current run.
     */
    private List<NoticeBean> noticeList = new ArrayList<>();
    /**
     * Atomic so that increments and decrements from separate callbacks do not lose counts.
     */
    private AtomicInteger sum = new AtomicInteger();
    private static final String TAG = NoticeListLoadManager.class.getSimpleName();
    private List<MediaDownloadManager> mediaDownloadManagers;
    private static final String THUMB_DIR_PATH = NetConfig.cacheSubDirs[0];
    private static final String IMAGE_DIR_PATH = NetConfig.cacheSubDirs[1];

    public NoticeListLoadManager(BaseLoadManager... managers) {
        super(managers);
    }

    @Override
    public void onDownloadSuccess(File file) {
        onNoticeListUpdate();
    }

    @Override
    public void onDownloadFailed() {
        onNoticeListUpdate();
    }

    @Override
    public void onDownloading(int progress) {
    }

    /**
     * The count goes up before the download starts, so its completion cannot bring the total to
     * zero too early.
     */
    private MediaDownloadManager createDownloader(String url, String dirPath) {
        sum.incrementAndGet();
        return new MediaDownloadManager(url, dirPath);
    }

    private void onNoticeListUpdate() {
        boolean flag = isCanceled;
        // While canceled, nothing is decremented and no merge happens. The merge itself runs only
        // for the call that takes the count to zero or below.
        if (!isCanceled && sum.decrementAndGet() <= 0) {
            List<NoticeBean> oldNoticeList = NetworkUtils.mNoticeManager
                    .getNotices();
            List<NoticeBean> delNoticeList = new ArrayList<>();

            // Pairs stored notices with fetched ones by id. For old {1,2} and new {2,3},
            // noticeList ends as {3}, delNoticeList as {the fetched 2} and oldNoticeList as {1}.
            // The break right after noticeList.remove stops the inner for-each before it can touch
            // the changed list.
            Iterator<NoticeBean> iterator = oldNoticeList.iterator();
            while (iterator.hasNext()) {
                NoticeBean newNoticeBean = iterator.next();
                for (NoticeBean bean : noticeList) {
                    if (bean.getId() == newNoticeBean.getId()) {
                        delNoticeList.add(bean);
                        noticeList.remove(bean);
                        iterator.remove();
                        break;
                    }
                }
            }

            NetworkUtils.mNoticeManager.updateNotices(noticeList, delNoticeList,
                    oldNoticeList);
            NetworkUtils.mNoticeManager.commit();

            // Rereads the committed list. The thumbnail and image paths of the notices now stored
            // are then handed to deleteDir together with their cache directory.
            noticeList = NetworkUtils.mNoticeManager
                    .getNotices();
            String[] thumbPaths = new String[noticeList.size()];
            String[] imagePaths = new String[noticeList.size()];
            NoticeBean noticeBean;
            for (int i = 0; i < noticeList.size(); i++) {
                noticeBean = noticeList.get(i);
                thumbPaths[i] = noticeBean.getThumbPath();
                imagePaths[i] = noticeBean.getImagePath();
            }

            FileUtils.deleteDir(THUMB_DIR_PATH, thumbPaths);
            FileUtils.deleteDir(IMAGE_DIR_PATH, imagePaths);

            Message message = Message.obtain();
            message.what = 3000;
            NetworkUtils.sendMessage(message);
        }
        // If a cancel arrived while this ran, cancel() runs again so the requests, downloads and
        // pending changes of this pass are stopped and discarded.
        if (flag != isCanceled) {
            cancel();
        }
    }

    private void updateNoticeList(final int type) {
        // Counts the list request itself. The count is released only through onSuccess, by the
        // call below.
        sum.incrementAndGet();
        noticeListLoadControllers.add(new NoticeListLoadController(type) {

            @Override
            protected void onError(OKHttpError error) {
            }

            @Override
            protected void onSuccess(NoticeListResponse response) {
                if (!NoticeListLoadManager.this.isCanceled && response != null) {
                    // A nonzero code adds no notices, but the manager is still committed and the
                    // request still counts as done.
                    if (response.getCode() == 0) {
                        for (int i = 0; response.getData() != null
                                && i < response.getData().size(); i++) {
                            NoticeListResponse.Data noticeData = response.getData().get(i);

                            int id = noticeData.getId();
                            String title = noticeData.getTitle();
                            String content = noticeData.getContent();
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                                    "yyyy年MM月dd日HH时mm分");
                            String timeString = simpleDateFormat.format(noticeData
                                    .getPublish_time());
                            long startTime = noticeData.getBegin_time();
                            long endTime = noticeData.getEnd_time();
                            String thumbUrl = noticeData.getThumbnail_url();
                            String imageUrl = noticeData.getImage_url();

                            MediaDownloadManager thumbDownloader;
                            MediaDownloadManager imageDownloader;
                            // Type 1 notices use only a thumbnail; their image path is always
                            // empty.
                            if (type == 1) {
                                if (TextUtils.isEmpty(thumbUrl)) { // 图片的URL有可能为空
                                    String thumbPath = "";
                                    noticeList.add(new NoticeBean(id,
                                            type, title, content,
                                            timeString, startTime, endTime, thumbPath, ""));
                                } else {
                                    thumbDownloader = createDownloader(
                                            thumbUrl, THUMB_DIR_PATH);
                                    mediaDownloadManagers.add(thumbDownloader);
                                    // The path comes from the download task before the download
                                    // starts, so the bean records the destination even if the
                                    // download later fails.
                                    String thumbPath = thumbDownloader.getDownloadTask().getDownLoadFilePath();
                                    noticeList.add(new NoticeBean(id,
                                            type, title, content,
                                            timeString, startTime, endTime, thumbPath, ""));
                                    thumbDownloader.startDownload(NoticeListLoadManager.this);
                                }
                            }
                            // Type 2 notices may start two downloads, each counted separately.
                            // Both paths are filled in before the bean is built.
                            if (type == 2) {
                                String thumbPath = "";
                                String imagePath = "";
                                if (TextUtils.isEmpty(thumbUrl)) { // 图片的URL有可能为空
                                    thumbPath = "";
                                } else {
                                    thumbDownloader = createDownloader(
                                            thumbUrl, THUMB_DIR_PATH);
                                    mediaDownloadManagers.add(thumbDownloader);
                                    thumbPath = thumbDownloader.getDownloadTask().getDownLoadFilePath();
                                    thumbDownloader.startDownload(NoticeListLoadManager.this);
                                }

                                if (TextUtils.isEmpty(imageUrl)) {
                                    imagePath = "";
                                    noticeList.add(new NoticeBean(id,
                                            type, title,
                                            content, timeString, startTime, endTime, thumbPath, imagePath));
                                } else {
                                    imageDownloader = createDownloader(
                                            imageUrl, IMAGE_DIR_PATH);
                                    mediaDownloadManagers.add(imageDownloader);
                                    imagePath = imageDownloader.getDownloadTask().getDownLoadFilePath();
                                    noticeList.add(new NoticeBean(id,
                                            type, title,
                                            content, timeString, startTime, endTime, thumbPath, imagePath));
                                    imageDownloader.startDownload(NoticeListLoadManager.this);
                                }
                            }
                        }
                    }
                    NetworkUtils.mNoticeManager.commit();
                }
                // Releases the count for this list request. This may run the merge when no
                // downloads were started.
                if (!NoticeListLoadManager.this.isCanceled) {
                    onNoticeListUpdate();
                }
            }
        }.load());
    }

    @Override
    public void cancel() {
        super.cancel();
        if (noticeListLoadControllers != null) {
            for (NoticeListLoadController controller : noticeListLoadControllers) {
                controller.cancel();
            }
        }
        if (mediaDownloadManagers != null) {
            for (MediaDownloadManager controller : mediaDownloadManagers) {
                controller.cancel();
            }
        }
        NetworkUtils.mNoticeManager.discard();
        NetworkUtils.removeMessages(3000);
    }

    @Override
    public void load() {
        super.load();
        // Fresh lists and a new counter per run keep counts and notices from an earlier run out of
        // this one.
        noticeList = new ArrayList<>();
        sum = new AtomicInteger();
        noticeListLoadControllers = new ArrayList<>();
        mediaDownloadManagers = new ArrayList<>();
        // Both requests are counted and issued one after the other. Their results come together in
        // the shared noticeList.
        updateNoticeList(1);
        updateNoticeList(2);
    }
}
