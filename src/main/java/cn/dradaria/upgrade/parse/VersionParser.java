/*
 * Turns the update-check server's JSON reply into a VersionData, or returns null. The root "code"
 * picks the path: 0 reads the "data" object field by field, 2004 gives a VersionData marked as
 * having no new version, and any other code logs the root "message" and returns null. Inside
 * "data", a false or missing "update" stops parsing early, so the other fields are only filled
 * when an update is offered. Any JSONException is logged, and whatever data held at that moment is
 * returned, which may be a partly filled object.
 */
package cn.dradaria.upgrade.parse;

import android.text.TextUtils;

import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionParser {
    public static VersionData parse(String jsonStr){
        VersionData data = null;
        // Null or empty input returns null before any JSON work, so callers must treat null as "no
        // usable answer".
        if (jsonStr == null || TextUtils.isEmpty(jsonStr)){
            Logger.warn("VersionDataParser","Json Null or Empty!!!");
            return null;
        }
        try {
            JSONObject jsonRoot = new JSONObject(jsonStr);
            int code = jsonRoot.getInt("code");
            if(code == 0){
                JSONObject jsonData = jsonRoot.getJSONObject("data");
                data = new VersionData();
                {
                    // A missing "update" counts as false, so {"code":0,"data":{}} yields a
                    // VersionData with hasNewVersion false and nothing else set.
                    boolean hasNew = false;
                    if(jsonData.has("update")){
                        hasNew = jsonData.getBoolean("update");
                    }
                    data.setHasNewVersion(hasNew);
                    if(!hasNew)
                        return data;
                }

                if(jsonData.has("upgrade_time")){
                    data.setReleaseTime(jsonData.getString("upgrade_time"));
                }

                if(jsonData.has("upgrade_content")){
                    data.setDescription(jsonData.getString("upgrade_content"));
                }

                // A missing or empty apk_url is only logged and parsing goes on, so a returned
                // object can still carry a null or empty download URL.
                if(jsonData.has("apk_url")){
                    String download_url = jsonData.getString("apk_url");
                    data.setDownloadUrl(download_url);
                    if(download_url ==null || TextUtils.isEmpty(download_url)){
                        Logger.warn("VersionDataParser","versionData no "+ "apk_url" + " empty");
                    }
                }else{
                    Logger.warn("VersionDataParser","versionData no "+ "apk_url" + " error!");
                }

                if(jsonData.has("version")){
                    data.setVersionName(jsonData.getString("version"));
                }

                // Keys are stored under setters that do not share their names: check_sum_new
                // becomes the signature, from_version_code the update tip, to_version_code the
                // version code and check_sum_patch the extra info.
                if(jsonData.has("check_sum_new")){
                    data.setSignature(jsonData.getString("check_sum_new"));
                }

                if(jsonData.has("from_version_code")){
                    data.setUpdateTip(jsonData.getString("from_version_code"));
                }

                if(jsonData.has("to_version_code")){
                    data.setVersionCode(jsonData.getString("to_version_code"));
                }

                if(jsonData.has("is_force")){
                    data.setForceUpgrade(jsonData.getBoolean("is_force"));
                }

                if(jsonData.has("check_sum_patch")){
                    data.setExtraInfo(jsonData.getString("check_sum_patch"));
                }

                if(jsonData.has("file_size")){
                    data.setApkSize(jsonData.getLong("file_size"));
                }

                if(jsonData.has("package_name")) {
                    data.setPackageName(jsonData.getString("package_name"));
                }

                if(jsonData.has("silent_flag")){
                    data.setSilentFlag(jsonData.getInt("silent_flag"));
                }
            }else if(code == 2004){
                data = new VersionData();
                data.setHasNewVersion(false);
            }else{
                // getString throws if "message" is absent, and that lands in the catch below;
                // either way data stays null for these codes.
                String msg = jsonRoot.getString("message");
                Logger.warn("VersionDataParser","code is "+code+","+msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.warn("VersionDataParser" ,"ParseJson Error!!!");
        }
        return data;
    }
}
