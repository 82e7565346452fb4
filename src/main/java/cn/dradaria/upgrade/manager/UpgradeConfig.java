/*
 * Holds the settings for one upgrade run, created through the nested Builder and flattened into a
 * Parcel so it can travel with the service Intent. Builder collects values with chainable setters.
 * build() first replaces missing download and install options with EmptyInfo, then copies every
 * builder field into the private constructor. writeToParcel and the Parcel constructor must keep
 * the same field order, and neither handles the two ExtraInfo options, so a config rebuilt from a
 * Parcel has them null. The enabled flag is static, so each build or unparcel overwrites it for
 * the whole process.
 */
package cn.dradaria.upgrade.manager;

import android.os.Parcel;
import android.os.Parcelable;

public class UpgradeConfig implements Parcelable{

    private boolean silentMode = false; // 0：否；1：是，默认为0；
    private boolean autoInstall = false; // 0:否;1:是，默认为0；
    private boolean reportEnabled = false; // 是否开启统计功能，默认不开启
    private String downloadDir; // 下载文件路径,非必填项
    private int priority = -1; // 升级请求优先级，默认为-1
    private boolean deleteOnExit = false; // 退出时，是否删除安装包
    private String channel; // 渠道
    private String title = ""; // 文本窗口标题
    private ExtraInfo downloadOption; // download 参数设定
    private ExtraInfo installOption;
    /**
     * UpgradeManager reads this value as the download directory and uses its default directory
     * when it is null or empty.
     */
    private String checksum;
    /**
     * UpgradeManager copies this value into each task's offset.
     */
    private long retryInterval = -1; // 断点续传间隔
    private long timeoutMillis = 1000; // 建立连接超时时间
    /**
     * Static, so one value is shared by every instance, and each constructor overwrites it for all
     * of them.
     */
    public static boolean enabled = true;

    /**
     * 通过builder构造升级配置文件的实体
     */
    private UpgradeConfig(Builder builder) {
        // Every builder field is copied as is, with no validation or range checks.
        autoInstall = builder.autoInstall;
        silentMode = builder.silentMode;
        reportEnabled = builder.reportEnabled;
        downloadDir = builder.downloadDir;
        priority = builder.priority;
        deleteOnExit = builder.deleteOnExit;
        channel = builder.channel;
        checksum = builder.checksum;
        retryInterval = builder.retryInterval;
        title = builder.title;
        timeoutMillis = builder.timeoutMillis;
        downloadOption = builder.downloadOption;
        installOption = builder.installOption;
        enabled = builder.enabled;
    }

    public String getChecksum() {
        return checksum;
    }

    public long getRetryInterval() {
        return retryInterval;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * 获取下载路径
     */
    public String getDownloadDir() {
        return downloadDir;
    }

    /**
     * 获取静默模式状态
     * 
     * @return True：不显示下载/安装UI， False：显示下载/安装UI
     */
    public boolean getSilentMode() {
        return silentMode;
    }

    /**
     * 获取自动安装的状态
     * 
     * @return True：下载完成后自动安装，默认为false
     */
    public boolean getAutoInstall() {
        return autoInstall;
    }

    /**
     * 获取上报使能状态
     * 
     * @return True：进行上报统计,默认为false
     */
    public boolean getReportEnabled() {
        return reportEnabled;
    }

    public String getChannel() {
        return channel;
    }

    public String getTitle() {
        return title;
    }

    public ExtraInfo getDownloadOption() {
        return downloadOption;
    }

    public ExtraInfo getInstallOption() {
        return installOption;
    }

    /**
     * Reads fields back in exactly the order writeToParcel wrote them; changing either side alone
     * would shift every later value. Any non-zero byte reads back as true.
     */
    protected UpgradeConfig(Parcel in) {
        silentMode = in.readByte() != 0;
        autoInstall = in.readByte() != 0;
        reportEnabled = in.readByte() != 0;
        downloadDir = in.readString();
        priority = in.readInt();
        deleteOnExit = in.readByte() != 0;
        channel = in.readString();
        title = in.readString();
        checksum = in.readString();
        retryInterval = in.readLong();
        timeoutMillis = in.readLong();
        enabled = in.readByte() != 0;
    }

    /**
     * Each boolean goes out as one byte, 1 or 0. downloadOption and installOption are not written,
     * so they do not survive the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (silentMode ? 1 : 0));
        dest.writeByte((byte) (autoInstall ? 1 : 0));
        dest.writeByte((byte) (reportEnabled ? 1 : 0));
        dest.writeString(downloadDir);
        dest.writeInt(priority);
        dest.writeByte((byte) (deleteOnExit ? 1 : 0));
        dest.writeString(channel);
        dest.writeString(title);
        dest.writeString(checksum);
        dest.writeLong(retryInterval);
        dest.writeLong(timeoutMillis);
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Android looks up this static field to rebuild configs from a Parcel.
     */
    public static final Creator<UpgradeConfig> CREATOR = new Creator<UpgradeConfig>() {
        @Override
        public UpgradeConfig createFromParcel(Parcel in) {
            return new UpgradeConfig(in);
        }

        @Override
        public UpgradeConfig[] newArray(int size) {
            return new UpgradeConfig[size];
        }
    };

    /**
     * 升级配置文件的参数信息
     * 
     */
    public static class Builder {
        /**
         * Defaults match the outer fields except channel, which starts as an empty string here, so
         * a config from build() has channel "" rather than null.
         */
        private boolean silentMode = false; // 0：否；1：是，默认为0；
        private boolean autoInstall = false; // 0:否；1：是，默认为0；
        private boolean reportEnabled = false; // 是否开启统计功能，默认不开启
        private String downloadDir; // 下载文件路径,非必填项
        private int priority = -1; // 升级请求优先级，默认为-1
        private boolean deleteOnExit = false; // 退出时，是否删除安装包
        private String channel = ""; // 渠道
        private String title = ""; // 文本窗口标题
        private ExtraInfo downloadOption; // download 参数设定
        private ExtraInfo installOption;
        private String checksum;
        private long retryInterval = -1; // 断点续传间隔
        private long timeoutMillis = 1000; // 建立连接超时时间
        private boolean enabled = true;

        /**
         * Substitutes EmptyInfo for an unset option, so getDownloadOption and getInstallOption do
         * not return null on a built config.
         */
        private void initOptions() {
            if (downloadOption == null) {
                downloadOption = new ExtraInfo.EmptyInfo();
            }

            if (installOption == null) {
                installOption = new ExtraInfo.EmptyInfo();
            }
        }

        /**
         * 设置连接超时时间
         * 
         * @param millis - 软件升级下载连接超时时间，
         */
        @Deprecated
        @SuppressWarnings("deprecation")
        public Builder setTimeoutMillis(long millis) {
            // Stored without a range check; zero or negative values are kept as given.
            this.timeoutMillis = millis;
            return this;
        }

        /**
         * 修改下载文件的路径
         * 
         * @param dir - 软件升级包和镜像下载路径
         */
        public Builder setDownloadDir(String dir) {
            this.downloadDir = dir;
            return this;
        }

        /**
         * 设定自动安装
         * 
         * @param autoInstall - 是否自动安装，True:自动安装 False：用户确认后再安装
         */
        public Builder setAutoInstall(boolean autoInstall) {
            this.autoInstall = autoInstall;
            return this;
        }

        /**
         * 创建升级配置的实体
         */
        public UpgradeConfig build() {
            // Options must be filled before the constructor copies them; otherwise the built
            // config could carry null options.
            initOptions();
            return new UpgradeConfig(this);
        }

        public Builder setRetryInterval(long interval) {
            this.retryInterval = interval;
            return this;
        }

        public Builder setChecksum(String checksum) {
            this.checksum = checksum;
            return this;
        }

        /**
         * 开启上报接口
         * 
         * @param enabled - 开关使能，默认为关闭状态
         */
        @Deprecated
        public Builder setReportEnabled(boolean enabled) {
            this.reportEnabled = enabled;
            return this;
        }

        /**
         * 设定静默升级
         * 
         * @param silent - 是否开启静默升级，默认为关闭状态
         */
        public Builder setSilentMode(boolean silent) {
            this.silentMode = silent;
            return this;
        }

        /**
         * 设定退出是否需要删除文件
         * 
         * @param deleteOnExit - 是否删除升级包/镜像文件，True:删除 False：不删除
         */
        public Builder setDeleteOnExit(boolean deleteOnExit) {
            this.deleteOnExit = deleteOnExit;
            return this;
        }


    }
}
