/*
 * Fetches the email list and builds a bean for each entry through the shared email manager,
 * leaving out entries with status -1. The list is stored in NetworkUtils.mEmailManager, and also
 * in a supplied list manager if one was set, and then message 3011 is posted. An optional callback
 * receives the raw response, or the error. The setters return this for chaining. The retry count
 * is read when load() builds the controller, while the callback and the manager are read when
 * results arrive. next() is never called, so chained managers only receive cancel().
 */
package cn.dradaria.redmagickyi.network.manager.webresource;

import android.os.Message;
import android.util.Log;

import cn.dradaria.redmagickyi.db.EmailListManager;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.bean.EmailBean;
import cn.dradaria.redmagickyi.network.controller.EmailLoadController;
import cn.dradaria.redmagickyi.network.model.EmailResponse;
import cn.dradaria.redmagickyi.network.okhttp.exception.OKHttpError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EmailLoadManager extends BaseLoadManager {
    private final String TAG = "EmailLoadManager";
    private EmailLoadController emailLoadController;
    /**
     * Boxed so that null means the controller keeps its own retry setting.
     */
    private Integer maxRetryCount;
    private EmailListManager emailManager;
    private Callback callback;

    public interface Callback {
        void onSuccess(EmailResponse response);

        void onError(OKHttpError error);
    }

    public EmailLoadManager(BaseLoadManager... managers) {
        super(managers);
    }

    @Override
    public void cancel() {
        super.cancel();
        if (emailLoadController != null) {
            emailLoadController.cancel();
        }
        (emailManager == null ? NetworkUtils.mEmailManager : emailManager)
                .clearEmails();
    }

    @Override
    public void load() {
        // Clears isCanceled, then replaces the controller. cancel() reaches only the newest
        // request.
        super.load();
        emailLoadController = new EmailLoadController() {

            @Override
            protected void onSuccess(EmailResponse response) {
                // Snapshot of the cancel flag on entry. If a cancel arrives while this runs, the
                // check at the end calls cancel() again, clearing any emails stored during this
                // pass.
                boolean flag = EmailLoadManager.this.isCanceled;
                if (!EmailLoadManager.this.isCanceled && response != null
                        && response.getCode() == 0) {

                    List<EmailBean> emails = new ArrayList<EmailBean>();
                    for (int i = 0; response.getData() != null
                            && i < response.getData().size(); i++) {
                        EmailResponse.Data emailData = response.getData().get(i);

                        int id = emailData.getId();
                        String title = emailData.getTitle();
                        String content = emailData.getContent();
                        // A new formatter is built for each email. The publish time is rendered
                        // with the default locale and time zone.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                                "yyyy年MM月dd日 HH时mm分");
                        String timeString = simpleDateFormat.format(emailData
                                .getPublish_time());

                        int status = emailData.getUser_email_status();
                        Log.i(TAG, "onSuccess: email id =  " + i + " status = " + status +
                                " title = " + title);
                        String fileMD5 = emailData.getAttachment_file_md5();
                        String fileUrl = emailData.getAttachment_url();
                        String author = emailData.getAuthor();
                        emailData.getAttachment_file_md5();
                        long fileSize = emailData.getAttachment_file_size();

                        if (status != -1) { // 状态为 -1 的邮件不加入列表
                            // The bean is always built by the shared manager, even when a separate
                            // list manager was supplied.
                            emails.add(NetworkUtils.mEmailManager.newEmail(id, title,
                                    author, content, timeString, status, "",
                                    fileMD5, fileUrl, fileSize));
                        }
                    }

                    // Checked again because a cancel can arrive during the loop. In that case
                    // nothing is stored and no message is sent.
                    if (!EmailLoadManager.this.isCanceled) {
                        if (emailManager != null) {
                            emailManager.setEmails(emails);
                        }
                        NetworkUtils.mEmailManager.setEmails(emails);
                        Message message = Message.obtain();
                        message.what = 3011;
                        NetworkUtils.sendMessage(message);
                    }
                    // Runs even if a cancel arrived during the loop, as long as the entry check
                    // passed.
                    if (EmailLoadManager.this.callback != null) {
                        EmailLoadManager.this.callback.onSuccess(response);
                    }
                } else {
                    // A null response or a nonzero code is reported as an error with a null
                    // argument, and only when not canceled.
                    if (!EmailLoadManager.this.isCanceled && EmailLoadManager.this.callback != null) {
                        EmailLoadManager.this.callback.onError(null);
                    }
                }
                if (flag != EmailLoadManager.this.isCanceled) {
                    cancel();
                }
            }

            // Forwards transport errors whether or not the load was canceled.
            @Override
            protected void onError(OKHttpError error) {
                if (EmailLoadManager.this.callback != null) {
                    EmailLoadManager.this.callback.onError(error);
                }
            }
        };
        // Applied before load(), so it affects this request only if it was set beforehand.
        if (maxRetryCount != null) {
            emailLoadController.setMaxRetryCount(maxRetryCount);
        }
        emailLoadController.load();
    }

    public EmailLoadManager setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public EmailLoadManager setEmailManager(EmailListManager emailManager) {
        this.emailManager = emailManager;
        return this;
    }

    public EmailLoadManager setMaxRetryCount(int retryCount) {
        this.maxRetryCount = retryCount;
        return this;
    }
}
