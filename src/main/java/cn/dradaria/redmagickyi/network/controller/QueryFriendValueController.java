/*
 * Sends a signed POST to the friendliness query endpoint for the user behind a login token, and
 * delivers a QueryFriendValueResponse through the abstract OKHttpController callbacks. load()
 * starts an inner Task whose getUrl() builds the token, timestamp and sign parameters.
 */
package cn.dradaria.redmagickyi.network.controller;

import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.model.QueryFriendValueResponse;
import cn.dradaria.redmagickyi.network.okhttp.Url;
import cn.dradaria.redmagickyi.network.okhttp.controller.OKHttpController;

public abstract class QueryFriendValueController extends OKHttpController<QueryFriendValueResponse> {
    /**
     * Passed unchanged as token_id; the constructor does not check it for null.
     */
    private String mLoginToken;
    public QueryFriendValueController(String loginToken) {
        this.mLoginToken = loginToken;
    }

    @Override
    public QueryFriendValueController load() {
        Task task = new Task();
        task.load(QueryFriendValueResponse.class);
        return this;
    }

    private class Task extends LoadTask {

        @Override
        protected Url getUrl() {
            String time = System.currentTimeMillis() / 1000 + "";
            // time is in whole seconds. sign is appended after token_id and time, so both are
            // covered by it.
            Url url = new Url(NetConfig.getUrlDomain() + "/user/query_friendliness").addPostParams("token_id", mLoginToken).addPostParams("time", time);
            // sign is computed over the sorted post params collected so far
            return url.addPostParams("sign", NetworkUtils.getSign(NetworkUtils.sortParam(url.getMethodPostParams()).toString())).post();
        }
    }
}
