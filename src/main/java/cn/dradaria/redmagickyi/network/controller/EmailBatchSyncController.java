/*
 * Reports one status for a batch of mail ids in a single signed POST to
 * /email/batch_report_user_operate. syncStatus stores the status, token and id list in the
 * controller and starts a StatusBatchSyncTask, whose getUrl reads those fields when it builds the
 * request; load starts the same task with whatever was stored earlier. The retry cap comes from
 * setMaxRetryTime, or from the base task's default when it is null.
 */
package cn.dradaria.redmagickyi.network.controller;

import android.util.Log;

import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.bean.EmailListBean;
import cn.dradaria.redmagickyi.network.model.EmailBatchSyncResponse;
import cn.dradaria.redmagickyi.network.okhttp.Url;
import cn.dradaria.redmagickyi.network.okhttp.controller.OKHttpController;

import java.util.List;

public abstract class EmailBatchSyncController extends OKHttpController<EmailBatchSyncResponse> {
    private final String TAG = EmailBatchSyncController.class.getSimpleName();
    private String loginToken;
    private int emailStatus;
    private List<Integer> emailList;
    /**
     * Boxed so that null can mean not set, in which case the task falls back to the base class
     * retry limit.
     */
    private Integer maxRetryTime;

    @Override
    public EmailBatchSyncController load() {
        new StatusBatchSyncTask().load(EmailBatchSyncResponse.class);
        return this;
    }

    /**
     * Returns this for chaining; passing null restores the base class default.
     */
    public EmailBatchSyncController setMaxRetryTime(Integer maxRetryTime) {
        this.maxRetryTime = maxRetryTime;
        return this;
    }

    public EmailBatchSyncController syncStatus(int status, String loginToken, List<Integer> emailList) {
        this.loginToken = loginToken;
        this.emailStatus = status;
        this.emailList = emailList;
        new StatusBatchSyncTask().load(EmailBatchSyncResponse.class);
        return this;
    }

    private class StatusBatchSyncTask extends OKHttpController<EmailBatchSyncResponse>.LoadTask {
        @Override
        protected int getMaxRetryTime() {
            return maxRetryTime == null ? super.getMaxRetryTime() : maxRetryTime;
        }

        @Override
        protected Url getUrl() {
            String time = (System.currentTimeMillis() / 1000) + "";
            // The bean's status is not used by listToString; the bean only joins the ids, e.g. [5,
            // 9] becomes "5,9".
            EmailListBean emailListBean = new EmailListBean(emailStatus, emailList);
            String idStr = emailListBean.listToString();
            Log.i(TAG, "getUrl: email list idStr = " + idStr + " list size = " + emailList.size() + "emailListBean.str " + emailListBean.listToString());
            Url url = new Url(NetConfig.getUrlDomain() + "/email/batch_report_user_operate")
                    .addPostParams("time", time)
                    .addPostParams("status", String.valueOf(emailStatus))
                    .addPostParams("email_id_list", idStr)
                    .addPostParams("token_id", loginToken);
            // The signature covers time, status, email_id_list and token_id, sorted by
            // NetworkUtils.sortParam before NetworkUtils.getSign runs.
            String sign = NetworkUtils.sortParam(url.getMethodPostParams()).toString();
            String md5Sign = NetworkUtils.getSign(sign);
            return url.addPostParams("sign", md5Sign).post();
        }

    }

    public interface EmailSyncCallback {
        void statusSyncCallback(int stauts);
    }
}
