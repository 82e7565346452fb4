/*
 * Covers EmailListManager's in-memory mail list: setEmails refills the same list object the
 * manager already hands out, syncStatus applies a read action (1) or a delete action (-1) to the
 * given ids, and updateEmail copies a detail bean onto the mail with the same id while keeping
 * that id.
 */
package cn.dradaria.redmagickyi.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.dradaria.redmagickyi.network.bean.EmailBean;

@RunWith(RobolectricTestRunner.class)
public class EmailListManagerTest {

    /**
     * Three mails with ids 1 to 3 built by newEmail, none of them read.
     */
    private static List<EmailBean> inbox(EmailListManager manager) {
        List<EmailBean> list = new ArrayList<>();
        for (int id = 1; id <= 3; id++) {
            list.add(manager.newEmail(id, "Mail " + id, "author", "body", "today", 0, "", "md5", "url", 10L));
        }
        return list;
    }

    @Test
    public void keepsReadAndDeleteStatusChanges() {
        EmailListManager manager = new EmailListManager();
        List<EmailBean> held = manager.getEmails();
        manager.setEmails(inbox(manager));
        // The list reference from before setEmails is still the one returned, so holders of it see
        // the new mails.
        assertSame(held, manager.getEmails());
        assertFalse(manager.isAllRead());

        // Action 1 marks ids 1 and 3 read; id 2 stays unread.
        manager.syncStatus(1, List.of(1, 3));
        assertTrue(manager.getEmails().get(0).isRead());
        assertFalse(manager.getEmails().get(1).isRead());
        assertTrue(manager.getEmails().get(2).isRead());

        // Action -1 removes id 2 and ignores the unknown id 99; the remaining mails 1 and 3 are
        // both read.
        manager.syncStatus(-1, List.of(2, 99));
        assertEquals(2, manager.getEmails().size());
        assertTrue(manager.isAllRead());

        // Any other action leaves the list as it is.
        manager.syncStatus(0, List.of(1));
        assertEquals(2, manager.getEmails().size());
    }

    @Test
    public void updateCopiesEverythingButTheIdOntoMatchingMail() {
        EmailListManager manager = new EmailListManager();
        manager.setEmails(inbox(manager));
        // The detail carries id 42 and a read flag of 1; the update is matched by the id passed to
        // updateEmail, not by this one.
        EmailBean detail = new EmailBean(42, "Full title", "Ann", "Full body", "yesterday", 1, "/a", "sum", "http://x", 99L);
        manager.updateEmail(3, detail);
        EmailBean mail = manager.getEmails().get(2);
        // The mail keeps its own id 3 although the detail's id is 42.
        assertEquals(3, mail.getId());
        assertEquals("Full body", mail.getContent());
        assertEquals("Ann", mail.getAuthor());
        assertEquals(99L, mail.getAttachmentSize());
        // The read state comes from the detail's flag of 1.
        assertTrue(mail.isRead());
        // newEmail passes its values through in the bean's own order.
        assertEquals("author", manager.getEmails().get(0).getAuthor());
        // The getter's spelling is the bean's own.
        assertEquals("md5", manager.getEmails().get(0).getAttatchCheckSum());
    }
}
