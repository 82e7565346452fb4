/*
 * Holds one upgrade download: its URL, optional patch URL, target directory and names, checksum,
 * version, resume offset and total size. It is a Parcelable, so a task can be passed between
 * Android components. writeToParcel and the Parcel constructor handle the fields in one fixed
 * order, so they must be changed together. The public state field is not parcelled.
 */
package cn.dradaria.upgrade.download;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * 升级下载任务
 */
public class UpgradeTask implements Parcelable {

    private String url;
    private String fileName;
    private String md5; // 文件的md5
    private String versionName; // 版本名称
    private String directory; // 保存文件夹
    private String apkName; // app包名称

    /**
     * Needed by the Parcelable contract; it rebuilds each task through the Parcel constructor.
     */
    public static final Parcelable.Creator<UpgradeTask> CREATOR = new Creator() {
        @Override
        public UpgradeTask createFromParcel(Parcel source) {
            return new UpgradeTask(source);
        }

        @Override
        public UpgradeTask[] newArray(int size) {
            return new UpgradeTask[size];
        }
    };
    private boolean incremental = false; // 是否是增量升级
    private String patchUrl; // 增量升级包地址
    /**
     * Starts at -1 until setOffset is called, and this value survives parcelling.
     */
    private long offset = -1; // 偏移
    private long totalSize; // 总大小

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setPatchUrl(String patchUrl) {
        this.patchUrl = patchUrl;
    }

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    /**
     * 任务状态
     */
    public enum TaskState {
        PREPARE,
        RUNNING,
        PAUSE,
        COMPLETE,
        ERROR
    }

    /**
     * Public and mutable, and left out of the parcel, so a task rebuilt from a parcel always
     * starts in PREPARE.
     */
    public TaskState state = TaskState.PREPARE;

    /**
     * Reads in the exact order writeToParcel writes: six strings, the patch URL, the incremental
     * flag as an int, then the offset and the total size.
     */
    public UpgradeTask(Parcel in) {

        this.url = in.readString();
        this.fileName = in.readString();
        this.md5 = in.readString();
        this.versionName = in.readString();
        this.directory = in.readString();
        this.apkName = in.readString();
        this.patchUrl = in.readString();
        this.incremental = (in.readInt() != 0);
        this.offset = in.readLong();
        this.totalSize = in.readLong();
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public String getApkName() {
        return apkName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean getIncremental() {
        return incremental;
    }

    public UpgradeTask() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public TaskState getState() {
        return state;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.fileName);
        dest.writeString(this.md5);
        dest.writeString(this.versionName);
        dest.writeString(this.directory);
        dest.writeString(this.apkName);
        // A task that is not incremental writes "" in place of patchUrl. After a round trip,
        // getPatchUrl returns "" even if a patch URL was set.
        if (incremental) {
            dest.writeString(patchUrl);
        }else{
            dest.writeString("");
        }
        // The flag is stored as 1 or 0, and the constructor reads it back as true for any value
        // other than 0.
        dest.writeInt((incremental ? 1 : 0));
        dest.writeLong(this.offset);
        dest.writeLong(this.totalSize);
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getUrl() {
        return url;
    }


    public String getDirectory() {
        // Adds a separator only when one is missing: /sdcard/upgrade becomes /sdcard/upgrade/,
        // while /sdcard/upgrade/ and null are returned unchanged.
        if (directory != null && !directory.endsWith(File.separator)) {
            return directory + File.separator;
        } else {
            return directory;
        }
    }

    /**
     * Returns the same field as getApkName.
     */
    public String getApkFile() {
        return apkName;
    }
}
