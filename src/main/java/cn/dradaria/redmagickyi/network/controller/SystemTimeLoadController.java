/*
 * Requests the server time with a POST that carries only a seconds timestamp and its sign, and
 * parses the reply as SystemTimeResponse. load() runs an inner Task and returns this, so calls can
 * be chained.
 */
package cn.dradaria.redmagickyi.network.controller;

import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.model.SystemTimeResponse;
import cn.dradaria.redmagickyi.network.okhttp.Url;
import cn.dradaria.redmagickyi.network.okhttp.controller.OKHttpController;

public abstract class SystemTimeLoadController extends OKHttpController<SystemTimeResponse> {

    @Override
    public SystemTimeLoadController load() {
        Task task = new Task();
        task.load(SystemTimeResponse.class);
        return this;
    }

    private class Task extends LoadTask {

        @Override
        protected Url getUrl() {
            String time = System.currentTimeMillis() / 1000 + "";
            // Only time goes into the sign here, since there are no other parameters.
            Url url = new Url(NetConfig.getUrlDomain() + "/system/get_time").addPostParams("time", time);
            // sign is computed over the sorted post params collected so far
            return url.addPostParams("sign", NetworkUtils.getSign(NetworkUtils.sortParam(url.getMethodPostParams()).toString())).post();
        }
    }
}
