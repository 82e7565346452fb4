/*
 * Fetches one mail's detail with a signed POST to /email/get_detail. fetchEmail stores the login
 * token and mail id, then starts an EmailFetchTask whose getUrl reads them; load starts the same
 * task with the values stored last. The retry cap comes from setMaxRteyTime, or falls back to the
 * base default while it is null.
 */
package cn.dradaria.redmagickyi.network.controller;

import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.bean.EmailBean;
import cn.dradaria.redmagickyi.network.model.EmailFetchResponse;
import cn.dradaria.redmagickyi.network.okhttp.Url;
import cn.dradaria.redmagickyi.network.okhttp.controller.OKHttpController;

public abstract class EmailFetchController extends OKHttpController<EmailFetchResponse> {
    private final String TAG = EmailFetchController.class.getSimpleName();

    private String loginToken;
    private int emailId;
    private Integer maxRteyTime;

    public EmailFetchController fetchEmail(String loginToken, int emailId) {
        this.loginToken = loginToken;
        this.emailId = emailId;
        new EmailFetchTask().load(EmailFetchResponse.class);
        return this;
    }

    @Override
    public EmailFetchController load() {
        // Before any fetchEmail call, emailId is 0 and loginToken is null, and those are the
        // values the task reads.
        new EmailFetchTask().load(EmailFetchResponse.class);
        return this;
    }

    public EmailFetchController setMaxRteyTime(Integer maxRteyTime) {
        this.maxRteyTime = maxRteyTime;
        return this;
    }

    private class EmailFetchTask extends OKHttpController<EmailFetchResponse>.LoadTask {
        @Override
        protected int getMaxRetryTime() {
            return maxRteyTime == null ? super.getMaxRetryTime() : maxRteyTime;
        }

        @Override
        protected Url getUrl() {
            String time = (System.currentTimeMillis() / 1000) + "";
            Url url = new Url(NetConfig.getUrlDomain() + "/email/get_detail")
                    .addPostParams("time", time).addPostParams("email_id", String.valueOf(emailId)).addPostParams("token_id", loginToken);
            String sign = NetworkUtils.sortParam(url.getMethodPostParams()).toString();
            String md5Sign = NetworkUtils.getSign(sign);
            return url.addPostParams("sign", md5Sign).post();
        }
    }

    public interface EmailFetchCallback {
        /**
         * Callback shape taking a cached-mail count, a total mail count and the fetched EmailBean.
         */
        void emailFetchCallback(int emailCacheNumber, int total_email_number, EmailBean emailInfo);
    }
}
