/*
 * Requests the first page of bot resources: a Task builds a signed POST to /redmagicbot/list_all,
 * and load hands it to the OKHttpController base typed to ResourceResponse.
 */
package cn.dradaria.redmagickyi.network.controller;

import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.model.ResourceResponse;
import cn.dradaria.redmagickyi.network.okhttp.Url;
import cn.dradaria.redmagickyi.network.okhttp.controller.OKHttpController;
import cn.dradaria.redmagickyi.util.PreferenceHelper;

public abstract class BundleLoadController extends OKHttpController<ResourceResponse> {


    @Override
    public BundleLoadController load() {
        Task task = new Task();
        task.load(ResourceResponse.class);
        return this;
    }


    private class Task extends OKHttpController<ResourceResponse>.LoadTask {

        @Override
        protected Url getUrl() {
            // Client time in whole seconds as decimal text, e.g. 1234567 ms becomes "1234".
            String time = (System.currentTimeMillis() / 1000) + "";
            String timeStamp = PreferenceHelper.getVersionName(true);
            // Only page 1 with 20 entries is requested; app_version_code carries the string
            // PreferenceHelper.getVersionName(true) returns.
            Url url = new Url(NetConfig.getUrlDomain() + "/redmagicbot/list_all").addPostParams("app_version_code", timeStamp).addPostParams("time", time).addPostParams("page_no", "1").addPostParams("page_size", "20");
            String sign = NetworkUtils.sortParam(url.getMethodPostParams()).toString();
            String md5Sign = NetworkUtils.getSign(sign);

            // sign is added last because it is computed over the parameters present just before;
            // any parameter added after it would fall outside the signature.
            return url.addPostParams("sign", md5Sign).post();
        }


    }
}
