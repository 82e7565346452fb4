/*
 * Runs BackgroundMotionDao, NoticeDao and DatabaseHelper against a real SQLite database under
 * Robolectric. DatabaseManager is a static singleton, so each test clears its instance field by
 * reflection, initializes it with a new helper, and clears it again afterwards. The tests show
 * that NoticeDao stages its changes until commit, that discard drops the staged batch, that a
 * commit does not keep notices whose end time has passed, and that resetData drops the background
 * and motion tables but keeps the notice table.
 */
package cn.dradaria.redmagickyi.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.dradaria.redmagickyi.model.GameStatus;
import cn.dradaria.redmagickyi.model.PlayRecord;
import cn.dradaria.redmagickyi.network.bean.NoticeBean;

@RunWith(RobolectricTestRunner.class)
public class LocalDaoTest {

    private Application app;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // The manager is a process-wide singleton: start each test from a fresh one.
        clearManager();
        app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app));
        // The tests pass this one database handle to DAOs built with it.
        db = DatabaseManager.getInstance().getDatabase();
    }

    @After
    public void tearDown() throws Exception {
        // Leave no manager bound to this test's database for later tests.
        clearManager();
    }

    /**
     * Sets the private static instance field to null, so initializeInstance starts over with a new
     * helper.
     */
    private static void clearManager() throws Exception {
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The seventh argument is the end time that a commit checks for expiry.
     */
    private static NoticeBean notice(int id, String title, long end) {
        return new NoticeBean(id, 1, title, "content", "today", 0L, end, "/thumb" + id, "");
    }

    private static List<Integer> ids(List<NoticeBean> notices) {
        List<Integer> ids = new ArrayList<>();
        for (NoticeBean notice : notices) {
            ids.add(notice.getId());
        }
        return ids;
    }

    @Test
    public void daosWriteAndReadBackThroughTheManager() {
        BackgroundMotionDao motions = new BackgroundMotionDao(app, DatabaseManager.getInstance().openDatabase());
        motions.insertBackground(3, "Beach");
        // A second background with the same id 3 does not replace the first: only "Beach" is read
        // back.
        motions.insertBackground(3, "Again");
        // A length of 2.5 s is read back as 2500 ms.
        motions.insertMotion(11, 2, "Wave", 2.5);
        motions.insertMotion(12, 1, "Nod", 1.0);
        List<GameStatus> backgrounds = motions.getAllBackgrounds();
        assertEquals(1, backgrounds.size());
        assertEquals("Beach", backgrounds.get(0).getGameName());
        assertEquals(3, backgrounds.get(0).getProgress());
        List<PlayRecord> type2 = motions.getMotionsByType(2);
        assertEquals(1, type2.size());
        assertEquals("Wave", type2.get(0).getTitle());
        assertEquals(2500, type2.get(0).getDurationMillis());

        // One hour ahead of now, so these notices have not ended when they are committed.
        long future = System.currentTimeMillis() + 3_600_000L;
        NoticeDao notices = new NoticeDao(app, db);
        // The three lists hold notices to insert, to update and to delete, as the next batch
        // shows.
        notices.updateNotices(List.of(notice(1, "One", future), notice(2, "Two", future)), List.of(), List.of());
        assertTrue("staged until commit", notices.getNotices().isEmpty());
        notices.commit();
        assertEquals(List.of(1, 2), ids(notices.getNotices()));

        // Inserts 3, updates 1 to "One v2" and deletes 2, which leaves ids 1 and 3.
        notices.updateNotices(List.of(notice(3, "Three", future)), List.of(notice(1, "One v2", future)),
                List.of(notice(2, "Two", future)));
        notices.commit();
        List<NoticeBean> stored = notices.getNotices();
        assertEquals(List.of(1, 3), ids(stored));
        assertEquals("One v2", stored.get(0).getTitle());
    }

    @Test
    public void discardDropsTheStagedBatchAndCommitExpiresEndedNotices() {
        NoticeDao notices = new NoticeDao(app, db);
        // An end time of 1000 ms after the epoch has long passed; Long.MAX_VALUE / 2 lies far
        // ahead.
        notices.updateNotices(List.of(notice(5, "Old", 1000L), notice(6, "Live", Long.MAX_VALUE / 2)), List.of(), List.of());
        notices.discard();
        // Nothing is staged after discard, so this commit writes nothing.
        notices.commit();
        assertTrue(notices.getNotices().isEmpty());

        notices.updateNotices(List.of(notice(5, "Old", 1000L), notice(6, "Live", Long.MAX_VALUE / 2)), List.of(), List.of());
        notices.commit();
        // Notice 5 had already ended, so the commit keeps only 6.
        assertEquals(List.of(6), ids(notices.getNotices()));
        // Unlike updateNotices, deleteAllNotices takes effect without a commit.
        notices.deleteAllNotices();
        assertTrue(notices.getNotices().isEmpty());
    }

    @Test
    public void resetDataDropsMotionsAndBackgroundsButKeepsNotices() {
        new BackgroundMotionDao(app, db).insertBackground(1, "Beach");
        NoticeDao notices = new NoticeDao(app, db);
        notices.updateNotices(List.of(notice(1, "One", Long.MAX_VALUE / 2)), List.of(), List.of());
        notices.commit();

        DatabaseHelper helper = DatabaseManager.getInstance().getHelper();
        helper.resetData();
        // The background table no longer exists, so querying it must throw SQLiteException.
        try {
            new BackgroundMotionDao(app, db).getAllBackgrounds();
            throw new AssertionError("the background table should be gone");
        } catch (SQLiteException expected) {
            // dropped
        }
        assertEquals(1, notices.getNotices().size());
        // Recreating the tables, as the activity does after a reset, leaves them empty.
        helper.onCreate(db);
        BackgroundMotionDao motions = new BackgroundMotionDao(app, db);
        assertTrue(motions.getAllBackgrounds().isEmpty());
        // The recreated motion table is empty, so motion 1 is not found.
        assertFalse(motions.hasMotion(1));
    }
}
