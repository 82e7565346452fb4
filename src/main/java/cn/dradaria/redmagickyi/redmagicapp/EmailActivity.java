/*
 * Runs a two-pane mail screen: a list of emails on the left and the selected email's HTML content
 * on the right. onCreate binds the views and creates EmailUiHelper, then startLoading creates
 * EmailController, which checks network and login, fetches a token when none is stored, and loads
 * the list into an EmailListManager store. Controller code never touches views directly; it calls
 * EmailUiHelper, which queues numbered messages to a main-looper Handler that does the actual UI
 * work in call order. The shared emails field is null until a list arrives and after release, and
 * the list refresh chooses its layout from that. Mark-read and delete requests go to the server
 * first, and the local store changes only when the server reports success.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.adapter.EmailAdapter;
import cn.dradaria.redmagickyi.db.EmailListManager;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.bean.EmailBean;
import cn.dradaria.redmagickyi.network.controller.EmailBatchSyncController;
import cn.dradaria.redmagickyi.network.controller.EmailFetchController;
import cn.dradaria.redmagickyi.network.manager.LoginManager;
import cn.dradaria.redmagickyi.network.manager.webresource.EmailLoadManager;
import cn.dradaria.redmagickyi.network.model.EmailResponse;
import cn.dradaria.redmagickyi.network.model.LoginResponse;
import cn.dradaria.redmagickyi.network.okhttp.exception.OKHttpError;
import cn.dradaria.redmagickyi.util.AnimationFactory;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import cn.dradaria.redmagickyi.util.WebViewHelper;
import cn.dradaria.redmagickyi.view.BaseFullScreenDialog;
import cn.dradaria.redmagickyi.view.RecyclerViewEmptySupport;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles its own button clicks as View.OnClickListener and row clicks from the list adapter as
 * EmailAdapter.OnEmailClickListener.
 */
public class EmailActivity extends BaseActivity implements
        View.OnClickListener, EmailAdapter.OnEmailClickListener {
    /**
     * Created at the end of initViews, so it is null before onCreate binds the views; several
     * callers null-check it for that reason.
     */
    private EmailUiHelper uiHelper;
    private final String logTag = "EmailActivity";
    private ImageView backButton;
    private ViewGroup buttonLayout;
    private ViewGroup leftPanel, rightPanel;
    private LinearLayoutManager layoutManager;
    private EmailAdapter adapter;
    private RecyclerViewEmptySupport recyclerView;
    /**
     * noNetworkButton retries the whole list load; contentRetryButton only asks for a list
     * refresh, which re-clicks the selected row and so retries its content.
     */
    private Button deleteThisButton, deleteReadButton, allReadButton, noNetworkButton,contentRetryButton;
    /**
     * Null means no list has been loaded; refreshList uses that to show the no-network
     * placeholder. Otherwise it is replaced by the store's list on every refresh, and adapter
     * positions index into it.
     */
    private List<EmailBean> emails;
    private TextView modelNameText, contentDateText, tipsText, notMailText, contentTitleText, toastText, contentNoNetworkText;
    private WebView mailWebView;
    private WebViewHelper contentLoader;
    private ImageView notMailImage;
    /**
     * Created once by startLoading; click and finish handlers null-check it because they can run
     * before it exists.
     */
    private EmailController controller;

    /**
     * noNetworkButton is passed as the control to dim while the loading dialog is up during the
     * first load.
     */
    private void startLoading() {
        controller = new EmailController();
        controller.loadData(noNetworkButton);
    }

    /**
     * Owns every network request of the screen. Each request handle is kept in a field so that
     * starting a new one can cancel the previous one, and release or finish can cancel whatever is
     * still pending.
     */
    private class EmailController implements LoginManager.Callback,
            EmailLoadManager.Callback {

        private LoginManager loginManager;
        private EmailListManager emailStore;
        private EmailBatchSyncController syncController;
        private EmailFetchController fetchController;
        private EmailLoadManager loadManager;
        /**
         * The email most recently requested by loadContent; fetch callbacks compare their id with
         * it so a late reply for an earlier click does not overwrite the current view.
         */
        private EmailBean currentEmail;

        /**
         * Checks run in a fixed order: network, then login, then token. With no network,
         * onError(null) shows the toast and refreshes the list, and because emails is still null
         * the no-network layout appears. Without a login the activity simply finishes.
         */
        private void loadData(View view) {
            if (!isNetworkAvailable()) {
                Log.d(logTag, "load data failed, reason: no network");
                onError(null);
                return;
            }

            if (!PreferenceHelper.isLoggedIn(EmailActivity.this)) {
                Log.d(logTag, "load data failed, reason: no login");
                finish();
                return;
            }

            if (!TextUtils.isEmpty(PreferenceHelper.getUserLoginToken(EmailActivity.this))) {
                Log.d(logTag, "load data begin, token exist");
                uiHelper.showOpDialog(4, view);
                // With a stored token the login step is skipped by calling the token callback
                // directly; the cast selects the LoginResponse overload, whose parameter is never
                // read.
                onSuccess((LoginResponse) null);
                return;
            }

            Log.d(logTag, "load data begin, get token first");
            uiHelper.showOpDialog(4, view);
            // No stored token, so a token update runs first with this controller as its callback;
            // the handle is kept so release can cancel it.
            loginManager = NetworkUtils.updateLoginToken(this);
        }

        @Override
        public void onSuccess(LoginResponse result) {
            Log.d(logTag, "load token complete");

            if (emailStore == null) {
                emailStore = new EmailListManager();
            }

            if (loadManager != null) {
                loadManager.cancel();
                loadManager = null;
            }

            loadManager = new EmailLoadManager();
            loadManager
                .setMaxRetryCount(1)
                .setEmailManager(emailStore)
                .setCallback(EmailController.this)
                .load();
        }

        @Override
        public void onSuccess(EmailResponse response) {
            Log.d(logTag, "load data complete");
            emails = emailStore.getEmails();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (emails.size() <= 0) {
                        uiHelper.dismissOpDialog();
                    }
                    showEmailList();
                }
            });
        }

        /**
         * Cancels any pending batch operation and content fetch before anything else, so at most
         * one content request is ever in flight.
         */
        private void loadContent(View view, final EmailBean email) {
            currentEmail = email;
            // 取消上一次请求
            cancelSyncRequest();
            cancelContentRequest();

            // A null email or a lost connection ends in the no-network content state plus the
            // toast, with the dialog closed.
            if (email == null || !isNetworkAvailable()) {
                uiHelper.dismissOpDialog();
                uiHelper.updateContentState(1, null);
                uiHelper.showToast();
                return;
            }
            Log.i(logTag, "loadContent: content is null? " + (email.getContent() == null));
            // Null content means the details were never fetched. State 0 hides the content panel
            // and clears the web view while the loading dialog dims the view passed in.
            if (email.getContent() == null) {
                Log.i(logTag, "loadContent: content null " + email.getId());
                if (fetchController != null) {
                    fetchController.cancel();
                }
                uiHelper.updateContentState(0, email);
                uiHelper.showOpDialog(4, view);
                // The callback acts only when its id still matches currentEmail. On errorCode 0
                // the fetched bean is written into the store and the content and list are redrawn;
                // on -1 the no-network state and toast are shown; any other code only closes the
                // dialog.
                fetchController = NetworkUtils.fetchEmail(new EmailFetchController.EmailFetchCallback() {
                    @Override
                    public void emailFetchCallback(int errorCode, int id, EmailBean email1) {
                        if (currentEmail != null && currentEmail.getId() == id) {
                            uiHelper.dismissOpDialog();
                            if (errorCode == 0) {
                                emailStore.updateEmail(id, email1);
                                uiHelper.updateContentState(2, email);
                                uiHelper.updateMailList();
                            } else if (errorCode == -1) {
                                uiHelper.updateContentState(1, null);
                                uiHelper.showToast();
                            }
                        }
                    }
                }, PreferenceHelper.getUserLoginToken(EmailActivity.this), email.getId());
            } else {
                Log.i(logTag, "onEmailItemClick: content not null");
                uiHelper.dismissOpDialog();
                uiHelper.updateContentState(2, email);
            }
        }

        /**
         * Shared by the login and list-load callbacks and by loadData's no-network path.
         * refreshList then shows the no-network layout if no list was ever loaded, or redraws the
         * existing one.
         */
        @Override
        public void onError(OKHttpError error) {
            uiHelper.dismissOpDialog();
            uiHelper.showToast();
            uiHelper.updateMailList();
        }

        private boolean isNetworkAvailable() {
            return NetworkUtils.isNetworkConnected(EmailActivity.this);
        }

        private void cancelContentRequest() {
            Log.d(logTag, "cancelContentRequest");
            if (fetchController != null) {
                fetchController.cancel();
                fetchController = null;
            }
        }

        /**
         * Collects the ids of unread emails and asks the server to set status 1 for them. Example:
         * ids 5, 6 and 7 with read flags true, false, false give [6, 7]. An empty id list returns
         * before any dialog shows. Without network only the toast appears.
         */
        private void markAllRead(View view) {
            Log.d(logTag, "allRead");
            cancelSyncRequest();
            if (isNetworkAvailable()) {
                final List<Integer> ids = new ArrayList<>();
                for (EmailBean email : emails) {
                    if (!email.isRead()) {
                        ids.add(email.getId());
                    }
                }
                if (ids.size() < 1) {
                    Log.d(logTag, "no need to set allRead");
                    return;
                }

                uiHelper.showOpDialog(4, view);
                // status 1 marks the emails as read
                syncController = NetworkUtils.emailSyncStatus(
                    new EmailBatchSyncController.EmailSyncCallback() {
                        @Override
                        public void statusSyncCallback(int ret) {
                            uiHelper.dismissOpDialog();
                            // The local store is updated with the same ids only after the server
                            // returns 0, so a failure leaves the list unchanged; -1 shows the
                            // toast and any other code just closes the dialog.
                            if (ret == 0) {
                                controller.emailStore
                                    .syncStatus(1, ids);
                                uiHelper.updateMailList();
                            } else if (ret == -1) {
                                uiHelper.showToast();
                            }
                        }
                    }, 1,
                    PreferenceHelper.getUserLoginToken(EmailActivity.this),
                    ids);
            } else {
                uiHelper.showToast();
            }
        }

        /**
         * Mark-read and both delete paths share this single handle, so starting one batch
         * operation cancels whichever one was still pending.
         */
        private void cancelSyncRequest() {
            Log.d(logTag, "cancelOpRequest");
            if (syncController != null) {
                syncController.cancel();
                syncController = null;
            }
        }

        /**
         * Same flow as markAllRead but for emails already read, sent with status -1; the store
         * drops those ids only after a 0 reply.
         */
        private void deleteRead(View view) {
            Log.d(logTag, "deleteRead");
            cancelSyncRequest();
            if (controller.isNetworkAvailable()) {
                final List<Integer> ids = new ArrayList<>();
                for (EmailBean email : emails) {
                    if (email.isRead()) {
                        ids.add(email.getId());
                    }
                }
                if (ids.size() < 1) {
                    Log.d(logTag, "no need to delete read");
                    return;
                }
                uiHelper.showOpDialog(4, view);
                // status -1 deletes the emails
                syncController = NetworkUtils.emailSyncStatus(
                    new EmailBatchSyncController.EmailSyncCallback() {
                        @Override
                        public void statusSyncCallback(int ret) {
                            uiHelper.dismissOpDialog();
                            if (ret == 0) {
                                controller.emailStore
                                    .syncStatus(-1, ids);
                                uiHelper.updateMailList();
                            } else if (ret == -1) {
                                uiHelper.showToast();
                            }
                        }
                    }, -1,
                    PreferenceHelper.getUserLoginToken(EmailActivity.this),
                    ids);
            } else {
                uiHelper.showToast();
            }
        }

        /**
         * Deletes one email through the same status -1 batch call. A null email does nothing at
         * all (no dialog and no toast), while a missing network shows the toast.
         */
        private void deleteCurrent(View view, EmailBean email) {
            Log.d(logTag, "deleteCurrent");
            cancelSyncRequest();
            if (isNetworkAvailable()) {
                if (email != null) {
                    final List<Integer> ids = new ArrayList<>();
                    ids.add(email.getId());
                    if (ids.size() < 1) {
                        Log.d(logTag, "no need to delete current");
                        return;
                    }
                    uiHelper.showOpDialog(4, view);
                    syncController = NetworkUtils.emailSyncStatus(
                        new EmailBatchSyncController.EmailSyncCallback() {
                            @Override
                            public void statusSyncCallback(int ret) {
                                uiHelper.dismissOpDialog();
                                if (ret == 0) {
                                    controller.emailStore
                                        .syncStatus(-1, ids);
                                    uiHelper.updateMailList();
                                } else if (ret == -1) {
                                    uiHelper.showToast();
                                }
                            }
                        }, -1,
                        PreferenceHelper.getUserLoginToken(EmailActivity.this),
                        ids);
                }
            } else {
                uiHelper.showToast();
            }
        }

        /**
         * When a list was loaded, the store's current list is handed to NetworkUtils.mEmailManager
         * before emails is cleared; pending login and list loads are then cancelled.
         */
        private void release() {
            Log.d(logTag, "exit email");
            if (emails != null) {
                NetworkUtils.mEmailManager.setEmails(emailStore.getEmails());
                emails = null;
            }
            if (loginManager != null) {
                loginManager.cancel();
            }
            if (loadManager != null) {
                loadManager.cancel();
                loadManager = null;
            }
        }
    }

    /**
     * Each method only enqueues a message, so any thread can call it, and the effects run on the
     * main thread in call order. The message what codes are: 0 show dialog (arg1 type, obj views
     * to dim), 1 dismiss, 2 toast, 3 refresh list, 4 content state (arg1 state, obj email).
     */
    private class EmailUiHelper {

        private UiHandler handler;

        public EmailUiHelper() {
            // Bound to the main looper so handleMessage always runs on the UI thread, whatever
            // thread queued the message.
            handler = new UiHandler(Looper.getMainLooper());
        }

        /**
         * States handled by applyContentState: 0 loading, 1 no network, 2 content ready.
         */
        private void updateContentState(int state,
                                        EmailBean email) {
            Log.d(logTag, "perform updateEmailContentState, state is " + state);
            Message msg = Message.obtain();
            msg.what = 4;
            msg.arg1 = state;
            msg.obj = email;
            handler.sendMessage(msg);
        }

        /**
         * Types: 0 confirm deleting read emails, 1 confirm deleting the current one, 2 and 3 their
         * attachment variants, 4 the loading dialog. Only type 4 dims the given views, and
         * dismissing the dialog restores them.
         */
        private void showOpDialog(int type, View... views) {
            Log.d(logTag, "perform showOpDialog, op is " + type);
            Message msg = Message.obtain();
            msg.what = 0;
            msg.arg1 = type;
            msg.obj = views;
            handler.sendMessage(msg);
        }

        /**
         * Reads the handler's state directly rather than queueing, so a show request still waiting
         * in the queue reads as not showing.
         */
        private boolean isOpDialogShowing() {
            return handler.isDialogShowing();
        }

        private void dismissOpDialog() {
            Log.d(logTag, "perform dismissOpDialog");
            handler.sendEmptyMessage(1);
        }

        private void showToast() {
            Log.d(logTag, "perform toast");
            handler.sendEmptyMessage(2);
        }

        private void updateMailList() {
            Log.d(logTag, "perform updateMailListState");
            handler.sendEmptyMessage(3);
        }

        /**
         * Drops every pending message and posted runnable of this handler; onStop calls it when
         * the activity is finishing.
         */
        private void clearMessages() {
            handler.removeCallbacksAndMessages(null);
        }

        /**
         * Holds at most one operation dialog at a time; windowManager supplies the display height
         * used to size and place the loading dialog.
         */
        private class UiHandler extends Handler {
            private BaseFullScreenDialog opDialog;
            private WindowManager windowManager = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
            /**
             * The pending hide for the toast, kept so that a newer toast can cancel it and restart
             * the timer.
             */
            private Runnable hideToastTask;

            public UiHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                // Messages still queued once the activity is finishing are dropped, except a
                // dialog dismissal.
                if (isFinishing() && msg.what != 1) {
                    return;
                }
                // A what code outside 0 to 4 falls through and is ignored.
                switch (msg.what) {
                    // show operation dialog
                    case 0:
                        showDialog(msg.arg1, (msg.obj != null ? (View[]) msg.obj : null));
                        break;

                    // dismiss operation dialog
                    case 1:
                        dismissDialog();
                        break;

                    // show toast
                    case 2:
                        showToastMessage();
                        break;

                    // update mail list
                    case 3:
                        refreshList();
                        break;

                    // update email content
                    case 4:
                        applyContentState(msg.arg1,
                            (msg.obj != null ? (EmailBean) msg.obj : null));
                        break;
                }

            }

            /**
             * rightPanel's tag remembers which email id last entered the loading state. Both sides
             * are compared as strings because the tag may be "" or the id; for id 12 and tag 12
             * the test is "12".equals("12"), and the placeholders are left as they are. After that
             * the tag is always updated, the web view cleared and the panel hidden.
             */
            private void applyContentState(int state, EmailBean email) {
                Log.d(logTag, "updateEmailContentState, state is " + state);
                switch (state) {
                    // loading
                    case 0:
                        if (email != null && ("" + email.getId()).equals("" + rightPanel.getTag())) {
                            // 当前正在加载的邮件为上一次已经显示内容的，不需要影响UI, 什么都不做
                        } else {
                            // 正常加载
                            notMailImage.setVisibility(View.GONE);
                            contentNoNetworkText.setVisibility(View.GONE);
                            contentRetryButton.setVisibility(View.GONE);
                        }

                        rightPanel.setTag(email == null ? "" : email.getId());
                        contentLoader.loadHtml("");
                        rightPanel.setVisibility(View.GONE);
                        break;

                    // no network
                    case 1:
                        // Replaces the content area with the no-network image, text and retry
                        // button, and clears any HTML still loaded.
                        rightPanel.setVisibility(View.GONE);
                        notMailImage.setVisibility(View.VISIBLE);
                        notMailImage.setImageResource(R.mipmap.mail_no_network_bg);
                        contentNoNetworkText.setVisibility(View.VISIBLE);
                        contentRetryButton.setVisibility(View.VISIBLE);
                        contentLoader.loadHtml("");
                        break;

                    // 只有邮件详情加载完成才会进入此状态
                    case 2:
                        rightPanel.setVisibility(View.VISIBLE);
                        notMailImage.setVisibility(View.GONE);
                        contentNoNetworkText.setVisibility(View.GONE);
                        contentRetryButton.setVisibility(View.GONE);

                        // A null email still shows the panel, but leaves its previous title, date
                        // and HTML in place.
                        if (email != null) {
                            contentLoader.loadHtml(email.getContent());
                            contentTitleText.setText(email.getTitle());
                            contentDateText.setText(email.getPublishTime());
                        }
                        break;

                    default:
                        break;
                }
            }

            private boolean isDialogShowing() {
                if (opDialog == null || !opDialog.isShowing()) {
                    return false;
                }
                return true;
            }

            /**
             * opDialog is not cleared here; showDialog relies on isShowing instead, so a dismissed
             * dialog never blocks a new one.
             */
            private void dismissDialog() {
                Log.d(logTag, "dismissOpDialog");
                if (opDialog != null) {
                    opDialog.dismiss();
                }
            }

            /**
             * Always shows the no-network text. Removing the previous hide task makes the 2000 ms
             * count from the latest call: toasts at 0 ms and 1500 ms hide at about 3500 ms.
             */
            private void showToastMessage() {
                Log.d(logTag, "toast");
                toastText.setVisibility(View.VISIBLE);
                toastText.setText(R.string.mail_toast_no_network);
                if (hideToastTask != null) {
                    toastText.removeCallbacks(hideToastTask);
                }
                toastText.postDelayed(hideToastTask = new Runnable() {
                    @Override
                    public void run() {
                        // The fade-out is attached before the view is set to GONE so the hide is
                        // animated rather than instant.
                        toastText.setAnimation(AnimationFactory.loadFadeOut(EmailActivity.this));
                        toastText.setVisibility(View.GONE);
                    }
                }, 2000);
            }

            /**
             * Picks one of three layouts: no list loaded (no-network placeholder with retry), an
             * empty list (no-mail placeholder with the content panel hidden), or the list with
             * counts. The list is re-read from the store because sync and fetch callbacks change
             * the store, not this field.
             */
            private void refreshList() {
                Log.d(logTag, "updateMailListState");
                if (emails == null) {
                    leftPanel.setVisibility(View.VISIBLE);
                    notMailText.setVisibility(View.VISIBLE);
                    notMailText.setText(R.string.mail_no_network);
                    noNetworkButton.setVisibility(View.VISIBLE);
                    notMailImage.setVisibility(View.VISIBLE);
                    notMailImage.setImageResource(R.mipmap.mail_no_network_bg);
                } else {
                    emails = controller.emailStore.getEmails();
                    adapter.setEmails(emails);
                    adapter.notifyDataSetChanged();

                    if (emails.size() <= 0) {
                        leftPanel.setVisibility(View.VISIBLE);
                        tipsText.setVisibility(View.GONE);
                        buttonLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        notMailText.setVisibility(View.VISIBLE);
                        notMailText.setText(R.string.mail_no_mail);
                        noNetworkButton.setVisibility(View.GONE);
                        rightPanel.setVisibility(View.GONE);
                        notMailImage.setVisibility(View.VISIBLE);
                        notMailImage.setImageResource(R.mipmap.mail_no_content_bg);
                    } else {
                        int unread = 0;
                        for (EmailBean email : emails) {
                            if (!email.isRead()) {
                                unread++;
                            }
                        }
                        leftPanel.setVisibility(View.VISIBLE);
                        // Built by concatenation: 10 emails with 3 unread give "10" + the
                        // total-count string + two spaces + "3" + the unread-count string.
                        tipsText.setText(emails.size()
                            + getString(R.string.mail_notification_total_count)
                            + "  " + unread
                            + getString(R.string.mail_notification_unread_count));
                        tipsText.setVisibility(View.VISIBLE);
                        buttonLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        notMailText.setVisibility(View.GONE);
                        noNetworkButton.setVisibility(View.GONE);
                        // Clamps the selection to the last index after deletions; with position 4
                        // selected and 3 emails left it becomes 2.
                        final int position = Math
                                .min(emails.size() - 1, adapter.getSelectedPosition());
                        recyclerView.scrollToPosition(position);
                        // re-select the current item once the list has been laid out
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                int position2 = position - ((LinearLayoutManager) recyclerView.getLayoutManager())
                                    .findFirstVisibleItemPosition();
                                View itemView = recyclerView.getLayoutManager().getChildAt(position2);
                                if (itemView != null) {
                                    itemView.performClick();
                                }
                            }
                        });
                    }
                }
            }

            /**
             * A request that arrives while any operation dialog is showing is dropped, for example
             * a delete confirmation while the loading dialog is up. Type 4 gets the non-focused
             * style; every other type gets the regular dialog style.
             */
            private void showDialog(final int type, final View... views) {
                Log.d(logTag, "showOpDialog, op is " + type);

                if (isDialogShowing()) {
                    return;
                }
                // type 4 is the loading dialog, the others are delete confirmations
                opDialog = new BaseFullScreenDialog(
                    EmailActivity.this, type == 4
                    ? R.style.NonFocusedCustomDialog
                    : R.style.CustomDialog2) {

                    // Restores full opacity on the views that the loading case dimmed, whichever
                    // path closes the dialog.
                    @Override
                    public void dismiss() {
                        super.dismiss();
                        if (views != null) {
                            for (View view : views) {
                                if (view != null) {
                                    view.setAlpha(1.0f);
                                }
                            }
                        }
                    }

                    @Override
                    public void onBackPressed() {
                        super.onBackPressed();
                        if (emails == null) {
                            EmailActivity.this.onBackPressed();
                        } else {
                            super.onBackPressed();
                            controller.cancelSyncRequest();
                        }
                    }

                    @Override
                    public void onContentReady(Window window) {
                        switch (type) {
                            // delete read emails
                            case 0:
                                final TextView title = (TextView) window.findViewById(
                                    R.id.tv_title);
                                Button cancelButton = (Button) window.findViewById(
                                    R.id.btn_cancel);
                                cancelButton
                                    .setTypeface(RedmagickyiApplication.getTitleTypeface());
                                cancelButton.setSelected(true);
                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismiss();
                                    }
                                });

                                Button deleteButton = (Button) window.findViewById(
                                    R.id.btn_ok);
                                deleteButton
                                    .setTypeface(RedmagickyiApplication.getTitleTypeface());
                                deleteButton.setSelected(true);
                                deleteButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Closing the confirmation first means that, when the
                                        // loading dialog queued by the delete is handled,
                                        // isDialogShowing is false and the request is not dropped.
                                        dismiss();
                                        deleteReadEmails();

                                    }
                                });

                                title.setText(R.string.email_op_delete_dialog_title_delete_read);
                                break;

                            // read emails with attachments
                            case 2:
                                final TextView readTitle = (TextView) window.findViewById(
                                    R.id.tv_title);
                                Button readCancelButton = (Button) window.findViewById(
                                    R.id.btn_cancel);
                                readCancelButton
                                    .setTypeface(RedmagickyiApplication.getTitleTypeface());
                                readCancelButton.setSelected(true);
                                readCancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismiss();
                                    }
                                });

                                Button readDeleteButton = (Button) window.findViewById(
                                    R.id.btn_ok);
                                readDeleteButton
                                    .setTypeface(RedmagickyiApplication.getTitleTypeface());
                                readDeleteButton.setSelected(true);
                                readDeleteButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismiss();
                                    }
                                });

                                readTitle.setText(
                                    R.string.email_op_delete_dialog_title_delete_read_with_attachments);
                                readCancelButton.setVisibility(View.GONE);
                                break;

                            // delete the current email
                            case 1:
                                final TextView singleTitle = (TextView) window.findViewById(
                                    R.id.tv_title);
                                Button noDeleteButton = (Button) window.findViewById(
                                    R.id.btn_cancel);
                                noDeleteButton
                                    .setTypeface(RedmagickyiApplication.getTitleTypeface());
                                noDeleteButton.setSelected(true);
                                noDeleteButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismiss();
                                    }
                                });

                                Button yesDeleteButton = (Button) window.findViewById(
                                    R.id.btn_ok);
                                yesDeleteButton
                                    .setTypeface(RedmagickyiApplication.getTitleTypeface());
                                yesDeleteButton.setSelected(true);
                                yesDeleteButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismiss();
                                        deleteCurrentEmail();
                                    }
                                });

                                singleTitle.setText(R.string.email_op_delete_dialog_title_delete_single);
                                break;

                            // current email with attachments
                            case 3:
                                final TextView singleTitle2 = (TextView) window.findViewById(
                                    R.id.tv_title);
                                Button deleteButton2 = (Button) window
                                    .findViewById(R.id.btn_cancel);
                                deleteButton2
                                    .setTypeface(RedmagickyiApplication.getTitleTypeface());
                                deleteButton2.setSelected(true);
                                deleteButton2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismiss();
                                    }
                                });

                                Button noDeleteButton2 = (Button) window.findViewById(
                                    R.id.btn_ok);
                                noDeleteButton2
                                    .setTypeface(RedmagickyiApplication.getTitleTypeface());
                                noDeleteButton2.setSelected(true);
                                noDeleteButton2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismiss();
                                    }
                                });

                                singleTitle2.setText(
                                    R.string.email_op_delete_dialog_title_delete_single_with_attachments);
                                deleteButton2.setVisibility(View.GONE);
                                break;

                            // loading
                            case 4:
                                View loadingLayout = window.findViewById(R.id.loading_layout);
                                ViewGroup.LayoutParams params = loadingLayout.getLayoutParams();
                                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) params;
                                // Centres the loading graphic within the window below the header.
                                // For example, a display height of 1080, a graphic height of 200
                                // and a header height of 120 give (1080 - 200) / 2 - 120 = 320.
                                lp.topMargin = (getScreenHeight() - getResources()
                                        .getDimensionPixelSize(R.dimen.loading_bg_height)) / 2
                                        - getResources().getDimensionPixelSize(R.dimen.header_height);
                                loadingLayout.setLayoutParams(lp);

                                ImageView imageView = (ImageView) window
                                        .findViewById(R.id.loading_rotate);
                                Animation anim = AnimationUtils
                                        .loadAnimation(EmailActivity.this, R.anim.loading_anim);
                                imageView.setAnimation(anim);

                                ((TextView) findViewById(R.id.loading_text))
                                        .setText(R.string.mail_loading_content);
                                // Dims the controls that started the load to 0.4 opacity; the
                                // dismiss override sets them back to 1.0.
                                if (views != null) {
                                    for (View view : views) {
                                        if (view != null) {
                                            view.setAlpha(0.4f);
                                        }
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                    }

                    @Override
                    public int getContentLayoutId() {
                        if (type == 4) {
                            return R.layout.layout_loading;
                        } else {
                            return R.layout.dialog_email_op_delete;
                        }
                    }

                    @Override
                    public void onWindowConfigured(Window window) {
                        if (type == 4) {
                            WindowManager.LayoutParams lp = window.getAttributes();
                            lp.dimAmount = 0;
                            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            int height = getScreenHeight();
                            height -= getResources()
                                    .getDimensionPixelSize(R.dimen.header_height);
                            height = height <= 0 ? WindowManager.LayoutParams.WRAP_CONTENT
                                    : height;
                            lp.height = height;
                            lp.gravity = Gravity.BOTTOM;
                            window.setAttributes(lp);
                        }
                    }

                    private int getScreenHeight() {
                        return windowManager.getDefaultDisplay().getHeight();
                    }
                };
                opDialog.show();
            }
        }
    }

    /**
     * Deletes the email at the adapter's selected position and passes deleteThisButton as the
     * control to dim; the confirmation dialog of type 1 calls this from its OK button.
     */
    private void deleteCurrentEmail() {
        if (controller != null) {
            controller.deleteCurrent(deleteThisButton, emails.get(adapter.getSelectedPosition()));
        }
    }

    /**
     * Called from the OK button of the type 0 confirmation; deleteReadButton is the control dimmed
     * during the request.
     */
    private void deleteReadEmails() {
        if (controller != null) {
            controller.deleteRead(deleteReadButton);
        }
    }

    /**
     * Runs without a confirmation dialog, straight from the all-read button.
     */
    private void markAllReadEmails() {
        if (controller != null) {
            controller.markAllRead(allReadButton);
        }
    }

    /**
     * Must run before startLoading, because controller callbacks use these views and uiHelper;
     * uiHelper is created last, once every view it touches is bound.
     */
    public void initViews() {
        modelNameText = (TextView) findViewById(R.id.model_name);
        modelNameText.setTypeface(RedmagickyiApplication.getTitleTypeface());
        leftPanel = (ViewGroup) findViewById(R.id.left_panel);
        tipsText = (TextView) findViewById(R.id.tv_tips);
        tipsText.setTypeface(RedmagickyiApplication.getTitleTypeface());
        tipsText.setSelected(true);
        notMailText = (TextView) findViewById(R.id.tv_not_mail);
        notMailText.setTypeface(RedmagickyiApplication.getTitleTypeface());
        contentNoNetworkText = (TextView)findViewById(R.id.tv_content_not_network);
        contentNoNetworkText.setTypeface(RedmagickyiApplication.getTitleTypeface());
        noNetworkButton = (Button) findViewById(R.id.btn_not_network);
        noNetworkButton
            .setTypeface(RedmagickyiApplication.getTitleTypeface());
        noNetworkButton.setSelected(true);
        noNetworkButton.setOnClickListener(this);

        contentRetryButton = (Button)findViewById(R.id.btn_content_not_network);
        contentRetryButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
        contentRetryButton.setSelected(true);
        contentRetryButton.setOnClickListener(this);

        contentTitleText = (TextView) findViewById(R.id.tv_content_header_title);
        contentTitleText.setTypeface(RedmagickyiApplication.getTitleTypeface());
        contentTitleText.setSelected(true);
        buttonLayout = (ViewGroup) findViewById(R.id.layout_btn);
        allReadButton = (Button) findViewById(R.id.btn_all_read);
        allReadButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
        allReadButton.setSelected(true);
        allReadButton.setOnClickListener(this);
        deleteReadButton = (Button) findViewById(R.id.btn_delete_read);
        deleteReadButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
        deleteReadButton.setSelected(true);
        deleteReadButton.setOnClickListener(this);
        deleteThisButton = (Button) findViewById(R.id.btn_delete_this_read);
        deleteThisButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
        deleteThisButton.setSelected(true);
        deleteThisButton.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.back);
        final ImageView backBG = (ImageView) findViewById(R.id.back_bg);
        // Copies the back button's pressed state onto its background image; returning false lets
        // the normal click still reach onClick.
        backButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                backBG.setPressed(backButton.isPressed());
                return false;
            }
        });
        backButton.setOnClickListener(this);
        mailWebView = (WebView) findViewById(R.id.webView_mail_content);
        contentDateText = (TextView) findViewById(R.id.tv_content_header_date);
        rightPanel = (ViewGroup) findViewById(R.id.right_panel);
        notMailImage = (ImageView) findViewById(R.id.img_not_mail);
        recyclerView = (RecyclerViewEmptySupport) findViewById(R.id.recycle_view);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The decoration sets no offsets, so rows keep their default spacing.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view,
                                       RecyclerView parent, RecyclerView.State state) {
            }

        });
        // Wraps the content web view; it is destroyed in onStop when the activity is finishing.
        contentLoader = new WebViewHelper(mailWebView, null);
        toastText = (TextView) findViewById(R.id.tv_toast);
        uiHelper = new EmailUiHelper();
    }

    /**
     * The two delete buttons only open a confirmation dialog whose OK button performs the
     * deletion, while the all-read button acts at once. The content retry button refreshes the
     * list, which re-clicks the selected row and reloads its content.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;

            case R.id.btn_not_network:
                if (controller != null) {
                    controller.loadData(view);
                }
                break;

            case R.id.btn_content_not_network:
                if(uiHelper!=null){
                    uiHelper.updateMailList();
                }
                break;
            case R.id.btn_all_read:
                markAllReadEmails();
                break;

            case R.id.btn_delete_read:
                uiHelper.showOpDialog(0);
                break;

            case R.id.btn_delete_this_read:
                uiHelper.showOpDialog(1);
                break;
        }
    }

    /**
     * contentRetryButton is passed as the control to dim while the content loads; the email is
     * taken from emails by the adapter position.
     */
    @Override
    public void onItemClick(View view, int position) {
        Log.d(logTag, "onEmailItemClick position = " + position);
        if (controller != null) {
            controller.loadContent(contentRetryButton, emails.get(position));
        }
    }

    /**
     * The view binding in initViews has to happen before startLoading, which may post UI messages
     * straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);
        initViews();
        startLoading();
    }

    /**
     * The adapter is built only once, from the first list, with the first row preselected; later
     * lists reach it through refreshList's setEmails. refreshList then handles counts,
     * placeholders and re-selection.
     */
    public void showEmailList() {
        Log.d(logTag, "draw adapter begin");
        if (adapter == null) {
            adapter = new EmailAdapter(this, emails);
            adapter.setSelectFirst(true);
            adapter.setListener(this);
        }
        recyclerView.setAdapter(adapter);
        if (uiHelper != null) {
            uiHelper.updateMailList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(logTag, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");
    }

    /**
     * Cleanup happens only when the activity is finishing, so a stop caused by leaving for another
     * screen keeps the web view and any queued UI messages.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(logTag, "onStop");
        if (isFinishing()) {
            contentLoader.destroy();
            if (uiHelper != null) {
                uiHelper.clearMessages();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (controller != null) {
            controller.cancelSyncRequest();
            controller.cancelContentRequest();
            controller.release();
        }
        if (uiHelper != null) {
            uiHelper.dismissOpDialog();
        }
    }

    /**
     * When a list is loaded and an operation dialog is showing, back closes the dialog and cancels
     * any pending batch operation instead of leaving. Because the loading dialog is not focusable,
     * its back presses arrive here rather than at the dialog.
     */
    @Override
    public void onBackPressed() {
        Log.d(logTag, "onBackPressed");

        if (emails != null && uiHelper != null && uiHelper.isOpDialogShowing()) {
            uiHelper.dismissOpDialog();
            controller.cancelSyncRequest();
        } else {
            super.onBackPressed();
        }
    }
}
