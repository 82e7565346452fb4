/*
 * Loads the mail list with one signed POST to /email/list_all; a Task builds the request, and load
 * hands it to the OKHttpController base typed to EmailResponse. The retry limit comes from
 * setMaxRetryCount, or from the base default if that was never called.
 */
package cn.dradaria.redmagickyi.network.controller;

import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.model.EmailResponse;
import cn.dradaria.redmagickyi.network.okhttp.Url;
import cn.dradaria.redmagickyi.network.okhttp.controller.OKHttpController;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;
import cn.dradaria.redmagickyi.util.PreferenceHelper;

public abstract class EmailLoadController extends OKHttpController<EmailResponse> {

    private final String TAG = EmailLoadController.class.getSimpleName();
    /**
     * Null until setMaxRetryCount runs; that setter takes a primitive int, so once set this field
     * cannot go back to null.
     */
    private Integer maxRetryCount;

    @Override
    public EmailLoadController load() {
        Task task = new Task();
        task.load(EmailResponse.class);
        return this;
    }

    public EmailLoadController setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
        return this;
    }


    private class Task extends OKHttpController<EmailResponse>.LoadTask {

        @Override
        protected int getMaxRetryTime() {
            return maxRetryCount == null ? super.getMaxRetryTime() : maxRetryCount;
        }

        @Override
        protected Url getUrl() {
            String time = (System.currentTimeMillis() / 1000) + "";
            // Only page 1 with up to 70 entries is requested; the token is read from preferences
            // each time the URL is built, not held in the controller.
            Url url = new Url(NetConfig.getUrlDomain() + "/email/list_all")
                    .addPostParams("time", time).addPostParams("page_no", "1")
                    .addPostParams("token_id", PreferenceHelper.getUserLoginToken(RedmagickyiApplication.getAppContext())).addPostParams("page_size", "70");
            String sign = NetworkUtils.sortParam(url.getMethodPostParams()).toString();
            String md5Sign = NetworkUtils.getSign(sign);

            return url.addPostParams("sign", md5Sign).post();
        }
    }
}
