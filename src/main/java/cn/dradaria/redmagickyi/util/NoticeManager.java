/*
 * Queues notices read from a NoticeDao and shows them one dialog at a time, giving way to the
 * app-upgrade and resource-update dialogs. loadNotices rebuilds pendingNotices sorted by type,
 * skipping ids already dismissed and, unless forced, notices outside their begin-end window.
 * showNextNotice shows the head; when a notice dialog closes, onDismissed removes that notice, or
 * the whole queue if "don't remind" was chosen, and shows the next one. Closing an upgrade or
 * resource dialog resumes the queue. The "don't remind" choice is saved as a timestamp through
 * PreferenceHelper and blocks loading for the rest of that calendar day.
 */
package cn.dradaria.redmagickyi.util;

import android.content.Context;

import cn.dradaria.redmagickyi.db.NoticeDao;
import cn.dradaria.redmagickyi.network.bean.NoticeBean;
import cn.dradaria.redmagickyi.network.manager.AppUpgradeManager;
import cn.dradaria.redmagickyi.network.manager.ResourceUpgradeManager;
import cn.dradaria.redmagickyi.network.model.ResourceResponse;
import cn.dradaria.redmagickyi.redmagicapp.AppUpgrader;
import cn.dradaria.redmagickyi.redmagicapp.NoticeDialog;
import cn.dradaria.redmagickyi.redmagicapp.ResourceUpdateDialog;
import cn.dradaria.redmagickyi.redmagicapp.ResourceUpgrader;
import cn.dradaria.redmagickyi.redmagicapp.UpgradeDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NoticeManager implements NoticeDialog.OnNoticeDialogListener {

    private Context context;
    private NoticeDao noticeDao;
    private TrackedNoticeDialog noticeDialog;
    private UpgradeDialog upgradeDialog;
    private ResourceUpdateDialog resourceDialog;

    /**
     * The head is the notice being shown or waiting to be shown; entries leave only through
     * onDismissed, a reload or a reset.
     */
    private ConcurrentLinkedQueue<NoticeBean> pendingNotices;
    /**
     * Ids closed in this session, filtered out on every reload and cleared only by resetNotices.
     */
    private Set<Integer> dismissedIds;

    public NoticeManager(Context context, NoticeDao noticeDao) {
        this.context = context;
        this.noticeDao = noticeDao;
        pendingNotices = new ConcurrentLinkedQueue<>();
        dismissedIds = Collections.synchronizedSet(new HashSet<Integer>());
    }

    /**
     * Compares era, year and day of year in the default time zone, so 23:59 and 00:01 of the next
     * day differ. A stored 0 falls in 1970 and never matches the current day.
     */
    private boolean isSameDay(long ts1, long ts2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(ts1);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(ts2);

        boolean isSameYear = calendar1.get(Calendar.ERA) == calendar2.get(Calendar.ERA)
                && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);

        return isSameYear &&
               calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    private void loadNotices(boolean forceShow) {
        long timestamp = currentTime();
        long dontRemindTimestamp = PreferenceHelper.getDontRemindTimestamp(context);

        // Returns before touching the queue, so a "don't remind" day leaves it as it was, even for
        // showAllNotices.
        if (isSameDay(dontRemindTimestamp, timestamp)) {
            return;
        }

        List<NoticeBean> list = noticeDao.getAllNotices();
        // The queue is rebuilt from scratch on each load, dropping anything left from the previous
        // one.
        pendingNotices.clear();

        if (list.size() > 0) {
            if (list.size() > 1) {
                // Ascending by type, so lower types are shown first; Collections.sort is stable,
                // so notices of equal type keep the DAO's order.
                Collections.sort(list, new Comparator<NoticeBean>() {
                    public int compareByType(NoticeBean n1, NoticeBean n2) {
                        return n1.getType() - n2.getType();
                    }
                    @Override
                    public int compare(NoticeBean n1, NoticeBean n2) {
                        return compareByType(n1, n2);
                    }
                });
            }

            for (NoticeBean n : list) {
                if (dismissedIds.contains(n.getId())) {
                    continue;
                }

                // forceShow bypasses the date window but not dismissedIds; the window includes
                // both its begin and end instants.
                if (forceShow
                        || (n.getBegin() <= timestamp
                        && n.getEnd() >= timestamp
                        )) {
                    pendingNotices.add(n);
                }
            }
        }
    }

    private void showNextNotice() {
        // peek, not poll: the notice stays queued until onDismissed removes it, so a notice
        // blocked by another dialog is shown later.
        NoticeBean notice = pendingNotices.peek();
        if (notice != null) {
            showNotice(notice);
        }
    }

    private long currentTime() {
        return System.currentTimeMillis();
    }

    @Override
    public void onDismissed() {
        if (noticeDialog != null) {

            //remove the current notice
            Iterator<NoticeBean> iter = pendingNotices.iterator();
            while (iter.hasNext()) {
                NoticeBean notice = iter.next();
                // With "don't remind" set, every queued notice is removed and marked dismissed, so
                // showNextNotice below finds nothing. Otherwise only the first entry whose id
                // matches the shown notice is removed.
                if (noticeDialog.dontRemind) {
                    iter.remove();
                    dismissedIds.add(notice.getId());
                } else {
                    if (notice.getId() == noticeDialog.notice.getId()) {
                        iter.remove();
                        dismissedIds.add(notice.getId());
                        break;
                    }
                }
            }
        }

        //show next dialog if any
        showNextNotice();
    }

    /**
     * Returns silently while any of the three dialogs is showing; the notice stays queued because
     * showNextNotice only peeks.
     */
    public void showNotice(NoticeBean notice) {

        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            return;
        }

        if (resourceDialog != null && resourceDialog.isShowing()) {
            return;
        }

        if (noticeDialog != null && noticeDialog.isShowing()) {
            return;
        }

        noticeDialog = new TrackedNoticeDialog(context, notice, this);


        long ts1 = PreferenceHelper.getDontRemindTimestamp(context);
        long ts2 = currentTime();
        // The checkbox is preset from the stored timestamp, so a box ticked earlier the same day
        // shows as ticked again.
        boolean dontRemind = isSameDay(ts1, ts2);

        noticeDialog.setDontRemindChecked(dontRemind);
        noticeDialog.show();
    }

    public void showUpgradeDialog(AppUpgradeManager manager, final UpgradeDialog.UpgradeCallback callback) {
        // The dialog is built once and reused until its dismissal callback clears it, so only the
        // callback from the first call in that span is kept.
        if (upgradeDialog == null) {

            upgradeDialog = new UpgradeDialog(context, new UpgradeDialog.UpgradeCallback() {
                @Override
                public void onDismiss(boolean canceled, AppUpgradeManager manager) {

                    upgradeDialog = null;

                    // A resource dialog held back while the upgrade dialog was open is shown
                    // first; notices wait until it closes too.
                    if (resourceDialog != null && !resourceDialog.isShowing()) {
                        resourceDialog.show();
                    } else {
                        if (pendingNotices.size() > 0) {
                            showNextNotice();
                        }
                    }

                    // The caller's callback runs after the next dialog or notice has been started.
                    callback.onDismiss(canceled, manager);
                }
            });
        }

        if (!upgradeDialog.isShowing()) {
            upgradeDialog.showUpdateInfo(manager);
        }
    }

    public void showResourceDialog(final ResourceResponse.OnlineResourceBotItem response,
                                   final ResourceUpdateDialog.OnResourceUpdateDialogListener listener) {

        if (resourceDialog == null) {

            resourceDialog = new ResourceUpdateDialog(context, new ResourceUpdateDialog.OnResourceUpdateDialogListener() {
                @Override
                public void onDismissed(boolean canceled, ResourceUpgradeManager manager) {

                    resourceDialog = null;

                    if (pendingNotices.size() > 0) {
                        showNextNotice();
                    }
                    listener.onDismissed(canceled, manager);
                }
            });
        }

        // The resource dialog is still created while the upgrade dialog shows, so the upgrade
        // dismissal callback can show it afterwards.
        if ((upgradeDialog == null || !upgradeDialog.isShowing()) && !resourceDialog.isShowing()) {
            resourceDialog.showResourceInfo(response);
        }
    }

    @Override
    public void onDontRemindChanged(boolean dontRemind) {
        // Saving 0 on uncheck makes isSameDay false, so notices load again on the next call.
        PreferenceHelper.setDontRemindTimestamp(context, dontRemind ? currentTime() : 0);

        if (noticeDialog != null) {
            noticeDialog.dontRemind = dontRemind;
        }
    }

    public void init() {
        showTodayNotices();
    }

    public void clearNotices() {
        resetNotices();
    }

    /** Offers the bundle; the listener learns whether the user accepted it. */
    public void downloadResource(ResourceResponse.OnlineResourceBotItem item, final ResourceUpgrader.Listener listener) {
        showResourceDialog(item, new ResourceUpdateDialog.OnResourceUpdateDialogListener() {
            @Override
            public void onDismissed(boolean confirm, ResourceUpgradeManager manager) {
                listener.onUpgradeStateChanged(confirm, manager);
            }
        });
    }

    /** Offers the app update; the listener learns whether the user accepted it. */
    public void downloadApp(AppUpgradeManager manager, final AppUpgrader.Listener listener) {
        showUpgradeDialog(manager, new UpgradeDialog.UpgradeCallback() {
            @Override
            public void onDismiss(boolean updated, AppUpgradeManager manager) {
                listener.onUpgradeStateChanged(updated, manager);
            }
        });
    }

    /**
     * Shows notices outside their date window as well, but still nothing on a day marked "don't
     * remind".
     */
    public void showAllNotices() {
        loadNotices(true);
        showNextNotice();
    }

    public void showTodayNotices() {
        loadNotices(false);
        showNextNotice();
    }

    /**
     * Clears the queue, the dismissed ids and the stored timestamp, then closes any open notice
     * dialog, so the next load starts with nothing hidden.
     */
    public void resetNotices() {
        pendingNotices.clear();
        dismissedIds.clear();
        onDontRemindChanged(false);
        if (noticeDialog != null) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }
    }

    // Notice dialog that remembers its notice and the "don't remind" choice
    class TrackedNoticeDialog extends NoticeDialog {

        /**
         * Written only by onDontRemindChanged; onDismissed reads it to choose between dropping one
         * notice and dropping the whole queue.
         */
        private boolean dontRemind = false;
        private NoticeBean notice;

        public TrackedNoticeDialog(Context context, NoticeBean notice, NoticeDialog.OnNoticeDialogListener listener) {
            super(context, notice, listener);
            this.notice = notice;
        }

    }

}
