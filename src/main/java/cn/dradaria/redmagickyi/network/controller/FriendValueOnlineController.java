/*
 * Sends friendliness data in two kinds of signed POST: sync uploads a total to
 * /user/friendliness_first_sync, and update reports one action to /user/report_friendliness. Each
 * public method stores its arguments in controller fields and then starts its own task, whose
 * getUrl reads them; both methods write the shared loginToken field.
 */
package cn.dradaria.redmagickyi.network.controller;

import android.util.Log;

import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.model.FriendValueOnlineResponse;
import cn.dradaria.redmagickyi.network.okhttp.Url;
import cn.dradaria.redmagickyi.network.okhttp.controller.OKHttpController;

public abstract class FriendValueOnlineController extends OKHttpController<FriendValueOnlineResponse> {

    private final String TAG = FriendValueOnlineController.class.getSimpleName();
    private String loginToken;
    private String partsName;
    private int friendlinessSum;


    @Override
    public FriendValueOnlineController load() {
        // Returns without starting a task; requests begin only through sync or update.
        return this;
    }

    public FriendValueOnlineController sync(String loginToken, int friendlinessSum) {
        this.loginToken = loginToken;
        this.friendlinessSum = friendlinessSum;
        SyncTask syncTask = new SyncTask();
        syncTask.load(FriendValueOnlineResponse.class);
        return this;
    }

    public FriendValueOnlineController update(String loginToken, String partsName) {
        this.loginToken = loginToken;
        this.partsName = partsName;
        UpdateTask updateTask = new UpdateTask();
        updateTask.load(FriendValueOnlineResponse.class);
        return this;
    }

    private class SyncTask extends OKHttpController<FriendValueOnlineResponse>.LoadTask {
        @Override
        protected Url getUrl() {
            String time = (System.currentTimeMillis() / 1000) + "";
            // The total is sent as decimal text, e.g. 42 becomes "42", alongside time and
            // token_id.
            Url url = new Url(NetConfig.getUrlDomain() + "/user/friendliness_first_sync").addPostParams("time", time).addPostParams("friendliness_value", String.valueOf(friendlinessSum)).addPostParams("token_id", loginToken);
            String sign = NetworkUtils.sortParam(url.getMethodPostParams()).toString();
            String md5Sign = NetworkUtils.getSign(sign);
            Log.i(TAG, "getUrl: SyncTask friendliness_value=" + friendlinessSum);
            return url.addPostParams("sign", md5Sign).post();
        }
    }

    private class UpdateTask extends OKHttpController<FriendValueOnlineResponse>.LoadTask {
        @Override
        protected Url getUrl() {
            String time = (System.currentTimeMillis() / 1000) + "";
            // part_num is the text before the first underscore and action_num is the whole name,
            // e.g. "3_12_a" gives part_num "3"; a name with no underscore makes substring(0, -1)
            // throw StringIndexOutOfBoundsException, and a null name throws NullPointerException.
            Url url = new Url(NetConfig.getUrlDomain() + "/user/report_friendliness").addPostParams("time", time).addPostParams("part_num", partsName.substring(0, partsName.indexOf("_"))).addPostParams("action_num", partsName).addPostParams("token_id", loginToken);
            String sign = NetworkUtils.sortParam(url.getMethodPostParams()).toString();
            String md5Sign = NetworkUtils.getSign(sign);
            Log.i(TAG, "getUrl: UpdateTask action_num=" + partsName);
            return url.addPostParams("sign", md5Sign).post();
        }
    }
}
