/*
 * Stores server notices in the notice table and reads back those not flagged as expired, latest
 * begin_time first. Changes are staged: updateNotices records insert, update and delete lists, and
 * commit writes them in one transaction and then flags notices whose end_time is before the server
 * time. discard drops the staged lists. Each updateNotices call replaces the batch before it, so
 * only the last one is written. Staging and commit are synchronized on the DAO, but
 * batchUpdateNotices, expireNotices and deleteAllNotices can also be called directly without that
 * lock.
 */
package cn.dradaria.redmagickyi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.dradaria.redmagickyi.network.bean.NoticeBean;
import cn.dradaria.redmagickyi.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class NoticeDao {

    private final String tag = getClass().getSimpleName();

    private Context context;

    private SQLiteDatabase db;

    // The batch staged by updateNotices, as insert, update and delete lists, until commit or discard.
    private List<List<NoticeBean>> staged;

    public NoticeDao(Context context, SQLiteDatabase db) {
        this.context = context;
        this.db = db;
    }

    /**
     * Rows come back by begin_time, highest first. Rows flagged with is_expired = 1 are read but
     * skipped, so a notice flagged by expireNotices disappears from the result while its row
     * remains.
     */
    public List<NoticeBean> getAllNotices() {
        List<NoticeBean> NoticeBeanList = new ArrayList<>();
        Cursor cursor = db.query("notice", null, null, null, null, null, "begin_time desc");

        if (cursor == null) {
            Log.w(tag, "queryAllNotice fail: ");
            return NoticeBeanList;
        }
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("notice_id"));
                int type = cursor.getInt(cursor.getColumnIndex("notice_type"));
                String title = cursor.getString(cursor.getColumnIndex("notice_title"));
                String content = cursor.getString(cursor.getColumnIndex("notice_content"));
                String publishTime = cursor.getString(cursor.getColumnIndex("publish_time"));
                long begin = cursor.getLong(cursor.getColumnIndex("begin_time"));
                long end = cursor.getLong(cursor.getColumnIndex("end_time"));
                int is_expired = cursor.getInt(cursor.getColumnIndex("is_expired"));
                String thumbPath = cursor.getString(cursor.getColumnIndex("thumb_path"));
                String imagePath = cursor.getString(cursor.getColumnIndex("image_path"));

                // Any value other than 1 counts as live, including the 0 that inserts and updates
                // write.
                if (is_expired != 1) {
                    NoticeBean NoticeBean = new NoticeBean(id, type, title, content, publishTime, begin, end, thumbPath, imagePath);
                    NoticeBeanList.add(NoticeBean);
                }
            }
        } finally {
            PreferenceHelper.closeCursor(cursor);
        }
        return NoticeBeanList;
    }

    /**
     * Runs the three lists in one transaction, in the order insert, update, delete. Any exception,
     * including one from a null list at the size log, is printed and swallowed.
     * setTransactionSuccessful is then skipped, so endTransaction rolls back the whole batch and
     * the caller is not told.
     */
    public void batchUpdateNotices(List<NoticeBean> insertList, List<NoticeBean> updateList, List<NoticeBean> deleteList) {
        if (db != null) {
            db.beginTransaction();
            try {
                Log.d(tag, "perform batch update, insert notice size = " + insertList.size() + ", update notice size = " + updateList.size() + ", delete notice size = " + deleteList.size());
                String insertSql = "insert into " + "notice" + "(notice_id,notice_type,notice_title,notice_content,publish_time," +
                        "begin_time,end_time,is_expired,thumb_path,image_path)" + " values(?,?,?,?,?,?,?,?,?,?)";
                for (NoticeBean noticeBean : insertList) {
                    // Inserts always write is_expired as 0. The schema does not make notice_id
                    // unique, so inserting an id already present adds a second row.
                    db.execSQL(insertSql, new Object[]{noticeBean.getId(),
                            noticeBean.getType(), noticeBean.getTitle(), noticeBean.getContent(), noticeBean.getPublishTime(),
                            noticeBean.getBegin(), noticeBean.getEnd(),
                            0, noticeBean.getThumbPath(), noticeBean.getImagePath()});
                }
                String updateSql = "update " + "notice" + " set "
                        + "notice_type = ?, notice_title = ?, notice_content = ?, publish_time = ?, begin_time = ?, "
                        + "end_time = ?, is_expired = ?, thumb_path = ?, image_path = ?"
                        + " where notice_id = ?";
                // Updates match on notice_id and reset is_expired to 0, so a notice updated after
                // expiring shows again until the next expireNotices. An id with no row changes
                // nothing.
                for (NoticeBean noticeBean : updateList) {
                    db.execSQL(updateSql, new Object[]{noticeBean.getType(), noticeBean.getTitle(),
                            noticeBean.getContent(), noticeBean.getPublishTime(), noticeBean.getBegin(),
                            noticeBean.getEnd(), 0,
                            noticeBean.getThumbPath(), noticeBean.getImagePath(), noticeBean.getId()});
                }
                String sqlString = "delete from " + "notice" + " where notice_id = ?";
                for (NoticeBean noticeBean : deleteList) {
                    db.execSQL(sqlString, new Object[]{noticeBean.getId()});
                }
                // Only a run that reaches this point commits; an exception in any earlier
                // statement undoes all of them.
                db.setTransactionSuccessful();
                Log.d(tag, "batch update successes");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    public List<NoticeBean> getNotices() {
        return getAllNotices();
    }

    public synchronized void updateNotices(List<NoticeBean> insertList, List<NoticeBean> updateList, List<NoticeBean> deleteList) {
        // The list order of insert, update, delete matches the indexes 0, 1 and 2 that commit
        // reads. The lists are kept by reference, so changes a caller makes before commit are
        // written.
        staged = java.util.Arrays.asList(insertList, updateList, deleteList);
    }

    /**
     * Writes the staged batch, if any, then flags the notices that have ended.
     */
    public synchronized void commit() {
        // expireNotices runs even when nothing is staged.
        if (staged != null) {
            batchUpdateNotices(staged.get(0), staged.get(1), staged.get(2));
            staged = null;
        }
        expireNotices();
    }

    public synchronized void discard() {
        staged = null;
    }

    public void deleteAllNotices() {
        if (db != null) {
            String sqlString = "delete from " + "notice";
            db.execSQL(sqlString, new String[]{});
        }
    }

    /**
     * Flags every notice whose end_time is strictly below the server time. With a server time of
     * 1000, a notice ending at 999 is flagged and one ending at 1000 is not. Flagged rows stay in
     * the table.
     */
    public void expireNotices() {
        if (db != null) {
            String sqlString = "update " + "notice" + " set " +
                    "is_expired = 1" + " where end_time < ?";
            db.execSQL(sqlString, new String[]{String.valueOf(PreferenceHelper.getServerTime(context))});
        }
    }
}
