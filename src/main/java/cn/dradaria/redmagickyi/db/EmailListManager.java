/*
 * Keeps an in-memory list of EmailBean objects that callers replace, update, mark as read or
 * remove by id; none of this touches the database. setEmails copies entries into the list this
 * class owns, while getEmails hands out that same live list. Matching is by getId, and every entry
 * with a matching id is affected, so all duplicates are changed or removed together.
 */
package cn.dradaria.redmagickyi.db;

import android.util.Log;

import cn.dradaria.redmagickyi.network.bean.EmailBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EmailListManager {

    private final String tag = getClass().getSimpleName();

    /**
     * This list object is never replaced, only cleared and refilled, so a reference taken from
     * getEmails stays valid after setEmails.
     */
    private List<EmailBean> emails = new ArrayList<>();

    public EmailListManager() {
    }

    public EmailBean newEmail(int id, String title, String content, String attatchPath, String publishTime, int status, String attatchCheckSum, String attachmentAuthor, String attachmentUrl, long attachmentSize) {
        return new EmailBean(id, title, content, attatchPath, publishTime, status, attatchCheckSum, attachmentAuthor, attachmentUrl, attachmentSize);
    }

    public List<EmailBean> getEmails() {
        return emails;
    }

    /**
     * Copies every field from emailBean onto each stored email with this id, then logs the whole
     * list. An unknown id changes nothing but still logs.
     */
    public void updateEmail(int id, EmailBean emailBean) {
        for (EmailBean email : emails) {
            if (email.getId() == id) {
                email.setTitle(emailBean.getTitle());
                email.setContent(emailBean.getContent());
                email.setAttatchPath(emailBean.getAttatchPath());
                email.setPublishTime(emailBean.getPublishTime());
                email.setStatus(emailBean.getStatus());
                email.setAttatchCheckSum(emailBean.getAttatchCheckSum());
                email.setAuthor(emailBean.getAuthor());
                email.setAttachmentUrl(emailBean.getAttachmentUrl());
                email.setAttachmentSize(emailBean.getAttachmentSize());
            }
        }
        dumpEmails();
    }

    // action 1 marks the given ids as read, -1 removes them
    public void syncStatus(int action, List<Integer> idList) {
        // Any action other than 1 or -1 does nothing. Each id scans the full list, so the work
        // grows as ids times emails.
        if (action == 1) {
            Log.i(tag, "syncStatus: batch read before size = " + emails.size());
            for (Integer id : idList) {
                for (EmailBean email : emails) {
                    if (email.getId() == id) {
                        email.setRead();
                    }
                }
            }
            Log.i(tag, "syncStatus: batch read after size = " + emails.size());
        } else if (action == -1) {
            Log.i(tag, "syncStatus: batch delete before size = " + emails.size());
            for (Integer id : idList) {
                // Removal goes through the iterator so the list can shrink during the walk;
                // removing through the list itself here would throw
                // ConcurrentModificationException.
                for (Iterator<EmailBean> iterator = emails.iterator(); iterator.hasNext(); ) {
                    EmailBean email = iterator.next();
                    if (email.getId() == id) {
                        iterator.remove();
                    }
                }
            }
            Log.i(tag, "syncStatus: batch delete after size = " + emails.size());
        }
    }

    /**
     * Clears before copying, so passing the list returned by getEmails leaves it empty.
     */
    public void setEmails(List<EmailBean> emails) {
        this.emails.clear();
        this.emails.addAll(emails);
    }

    public void dumpEmails() {
        for (int i = 0; i < emails.size(); i++) {
            EmailBean email = emails.get(i);
            // Entries without content get a short line with only id, title and status.
            if (email.getContent() == null) {
                Log.i(tag, "dump : id = " + email.getId() + "; title = " + email.getTitle() + "; status = " + email.getStatus());
            } else {
                Log.i(tag, "dump : id = " + email.getId() + "; title = " + email.getTitle() + "; status = " + email.getStatus() + "; content = " + email.getContent() + "; attatchPath = " + email.getAttatchPath() + "; publishTime = " + email.getPublishTime() + "; attatchSize = " + email.getAttachmentSize() + "; attatchCheckSum = " + email.getAttatchCheckSum() + "; attatchUrl = " + email.getAttachmentUrl());
            }
        }

    }

    /**
     * An empty list returns true, because no entry can fail the check.
     */
    public boolean isAllRead() {
        if (emails != null) {
            for (EmailBean email : emails) {
                if (!email.isRead()) {
                    return false;
                }
            }
        }
        return true;
    }

    public void clearEmails() {
        if (emails != null) {
            emails.clear();
        }
    }

}
