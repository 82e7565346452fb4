/*
 * Carries the server's answer to a version check, such as whether a newer build exists, where to
 * download it, its signature and size, and the upgrade flags. Setters fill it and listeners read
 * it. It implements Parcelable so it can pass between Android components. writeToParcel and the
 * Parcel constructor must use the same field order, and packageName is not part of that stream.
 */
package cn.dradaria.upgrade.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VersionData implements Parcelable {

    private boolean hasNewVersion;
    private String packageName;
    private String versionName;
    private String versionCode;
    private String releaseTime;
    private String description;
    private String downloadUrl;
    private String signature;
    private boolean forceUpgrade;
    /**
     * Stays 0 until setApkSize is called.
     */
    private long apkSize = 0;
    /**
     * The shown code only stores, prints and parcels this value; it has no getter.
     */
    private int silentFlag;

    public String getUpdateTip() {
        // updateTip is declared below these methods but is an ordinary field, parceled right after
        // signature.
        return updateTip;
    }

    public void setUpdateTip(String updateTip) {
        this.updateTip = updateTip;
    }

    private String updateTip;
    private String extraInfo;

    public VersionData() {
    }

    public void setSilentFlag(int silentFlag) {
        this.silentFlag = silentFlag;
    }

    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }

    public void setReleaseTime(String date) {
        this.releaseTime = date;
    }

    public void setHasNewVersion(boolean value) {
        this.hasNewVersion = value;
    }

    public boolean getHasNewVersion() {
        return this.hasNewVersion;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public void setVersionName(String name) {
        this.versionName = name;
    }

    public void setForceUpgrade(boolean value) {
        this.forceUpgrade = value;
    }

    public String getSignature() {
        return this.signature;
    }

    public void setDescription(String desMsg) {
        this.description = desMsg;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public long getApkSize() {
        return apkSize;
    }

    public void setVersionCode(String code) {
        this.versionCode = code;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setExtraInfo(String info) {
        this.extraInfo = info;
    }

    public void setPackageName(String name) {
        this.packageName = name;
    }

    public void setDownloadUrl(String url) {
        this.downloadUrl = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "VersionData{" +
                "has_new_version:" + hasNewVersion +
                ", package_name:" + packageName +
                ", version_name:" + versionName +
                ", version_code:" + versionCode +
                ", release_time:" + releaseTime +
                ", apk_size(Byte):" + apkSize +
                ", download_url:" + downloadUrl +
                ", is_force_upgrade:" + forceUpgrade +
                ", silent_flag:" + silentFlag +
                ", decription_content:" + description +
                "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Booleans are written as 1 or 0 because the reader below treats any non-zero int as true.
        if (hasNewVersion) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
        out.writeString(releaseTime);
        out.writeString(versionName);
        out.writeString(description);
        out.writeString(downloadUrl);
        out.writeString(signature);
        out.writeString(updateTip);
        // versionCode is a String here, unlike PostApkInfo's int, so it goes through writeString.
        out.writeString(versionCode);

        if (forceUpgrade) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }

        // After forceUpgrade come extraInfo, apkSize and silentFlag, matching the last three reads
        // in the constructor.
        out.writeString(extraInfo);
        out.writeLong(apkSize);
        out.writeInt(silentFlag);
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to allocate arrays of them.
     */
    public static final Creator<VersionData> CREATOR = new Creator<VersionData>() {
        @Override
        public VersionData createFromParcel(Parcel in) {
            return new VersionData(in);
        }

        @Override
        public VersionData[] newArray(int size) {
            return new VersionData[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them; reordering either side shifts
     * every later field. packageName is not in the stream, so it is null after a round trip.
     */
    public VersionData(Parcel in) {
        if (in.readInt() != 0) {
            hasNewVersion = true;
        } else {
            hasNewVersion = false;
        }

        releaseTime = in.readString();
        versionName = in.readString();
        description = in.readString();
        downloadUrl = in.readString();
        signature = in.readString();
        updateTip = in.readString();
        versionCode = in.readString();

        if (in.readInt() != 0) {
            forceUpgrade = true;
        } else {
            forceUpgrade = false;
        }

        extraInfo = in.readString();
        apkSize = in.readLong();
        silentFlag = in.readInt();
    }

}
