/*
 * Gathers the installed app's version code, checksum, unique key, patch value and channel for a
 * version check request. encryptInfo turns this object into the request body through
 * CommonUtils2.buildRequestParams, using the caller's token and id. HttpUtils.postRequest then
 * sends that body as is.
 */
package cn.dradaria.upgrade.model;

import cn.dradaria.upgrade.util.CommonUtils2;
import cn.dradaria.upgrade.util.Logger;
import cn.dradaria.upgrade.util.interceptor.InterceptorClientException;

import java.io.UnsupportedEncodingException;

public class PostApkInfo {

    private int versionCode;
    private String checkSum;
    private String uniqueKey;
    private String patchValue;

    //应用渠道
    private String channel;

    public int getVersionCode() {
        return this.versionCode;
    }

    /**
     * Returns the built parameter string, or an empty string when either caught exception occurs.
     * In that case the request goes out with an empty body.
     */
    public String encryptInfo(String token, String id) {
        // This string is only used for the log line, and it leaves out the channel. The real body
        // comes from buildRequestParams.
        String logInfo = "version_code=" + versionCode
                + "&check_sum=" + checkSum
                + "&unique_key=" + uniqueKey
                + "&patch_value=" + patchValue;


        Logger.info("PostApkInfo", "before Encrypt:" + logInfo);
        String encryptString = "";
        try {
            encryptString = CommonUtils2.getInstance().buildRequestParams(this, token, id);
            Logger.info("PostApkInfo", "after Encrypt:" + encryptString);
            return encryptString;
        } catch (InterceptorClientException e) {
            e.printStackTrace();
            Logger.warn("PostApkInfo", "PostApkInfo InterceptorClientException");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.warn("PostApkInfo", "PostApkInfo UnsupportedEncodingException");
        }
        return encryptString;
    }

    public void setVersionCode(int c) {
        this.versionCode = c;
    }

    public void setCheckSum(String sum) {
        this.checkSum = sum;
    }

    public String getCheckSum() {
        return this.checkSum;
    }

    public void setUniqueKey(String key) {
        this.uniqueKey = key;
    }

    public String getUniqueKey() {
        return this.uniqueKey;
    }

    public void setPatchValue(String value) {
        this.patchValue = value;
    }

    public String getPatchValue() {
        return this.patchValue;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return this.channel;
    }

}
