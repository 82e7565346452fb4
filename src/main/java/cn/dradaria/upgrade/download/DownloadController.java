package cn.dradaria.upgrade.download;

/**
 * 下载控制器
 */
public interface DownloadController {
    //开始
    void start();

    //设置进度
    void setProgress(int progress);

    //设置文件保存路径
    void setSavePath(String path);

    //暂停
    void pause();

    //尝试下载次数
    void setRetryCount(int retry_count);

    //取消
    void cancel();

}
