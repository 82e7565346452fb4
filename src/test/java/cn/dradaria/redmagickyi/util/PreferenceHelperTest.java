/*
 * Checks PreferenceHelper on Robolectric's application context. Each setter's value must come back
 * from its getter, the first-run and first-use-of-the-day checks must succeed only once, and the
 * offline account id must persist until cleared. The static level and version comparisons must
 * follow fixed cases. Robolectric gives each test empty preferences, and the once-only assertions
 * rely on that.
 */
package cn.dradaria.redmagickyi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored values the app's jobs share, and the rules PreferenceHelper applies to them. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesReadBackUnderTheNamesTheyAreWrittenUnder() {
        // Every value is written before any is read, so two setters sharing a key would show up as
        // a wrong value on read.
        PreferenceHelper.setBundleVersion(context, "1.2.3");
        PreferenceHelper.setBundlePath(context, "/bundles/a");
        PreferenceHelper.setBundleUpgrade(context, true);
        PreferenceHelper.setVersionUpgrade(context, true);
        PreferenceHelper.setUserLoginToken(context, "token-1");
        PreferenceHelper.setNubiaAcctUserName(context, "kyi");
        PreferenceHelper.setMuteMode(context, true);
        PreferenceHelper.setSceneFocusLen(context, "5X");
        PreferenceHelper.setSceneBgIndex(context, 3);
        PreferenceHelper.setServerTime(context, 1700000000000L);
        PreferenceHelper.setDontRemindTimestamp(context, 42L);
        // Three ints go in and come back as one array in the same order.
        PreferenceHelper.setFriendness(context, 7, 30, 2);

        assertEquals("1.2.3", PreferenceHelper.getBundleVersion(context));
        assertEquals("/bundles/a", PreferenceHelper.getBundlePath(context));
        assertTrue(PreferenceHelper.isBundleUpgrade(context));
        assertTrue(PreferenceHelper.isVersionUpgrade(context));
        assertEquals("token-1", PreferenceHelper.getUserLoginToken(context));
        assertEquals("kyi", PreferenceHelper.getNubiaAcctUserName(context));
        assertTrue(PreferenceHelper.isMuteMode(context));
        assertEquals("5X", PreferenceHelper.getSceneFocusLen(context));
        assertEquals(3, PreferenceHelper.getSceneBgIndex(context));
        assertEquals(1700000000000L, PreferenceHelper.getServerTime(context));
        assertEquals(42L, PreferenceHelper.getDontRemindTimestamp(context));
        assertArrayEquals(new int[]{7, 30, 2}, PreferenceHelper.getFriendnessValues(context));
    }

    @Test
    public void firstRunAndFirstUseOfTheDayAreSeenOnce() {
        // True on the first call and false after it; storing a different app version makes it true
        // again, so a version change counts as a new first run.
        assertTrue(PreferenceHelper.initApplicationData(context));
        assertFalse(PreferenceHelper.initApplicationData(context));
        PreferenceHelper.setAppVersion(context, 1011);
        assertTrue(PreferenceHelper.initApplicationData(context));

        // True on the first call of the day and false on the next.
        assertTrue(PreferenceHelper.checkTodayFirstUse(context));
        assertFalse(PreferenceHelper.checkTodayFirstUse(context));
    }

    @Test
    public void offlineAccountIdIsKeptUntilCleared() {
        // The id has five characters and is the same on every read.
        String id = PreferenceHelper.getAccountId(context);
        assertEquals(5, id.length());
        assertEquals(id, PreferenceHelper.getAccountId(context));
        // clearLocalId is true only when there was an id to clear; the next read makes a
        // five-character id again.
        assertTrue(PreferenceHelper.clearLocalId(context));
        assertFalse(PreferenceHelper.clearLocalId(context));
        assertEquals(5, PreferenceHelper.getAccountId(context).length());
    }

    @Test
    public void levelsAndVersionsCompareAsTheRulesSay() throws Exception {
        // 20 is the top of level 1 and 21 starts level 2; 906 reaches level 9.
        assertEquals(0, PreferenceHelper.getLevelIndex(0));
        assertEquals(1, PreferenceHelper.getLevelIndex(20));
        assertEquals(2, PreferenceHelper.getLevelIndex(21));
        assertEquals(9, PreferenceHelper.getLevelIndex(906));

        // 1.10 ranks above 1.9, unlike plain string order; 1.2 ranks below 1.2.0; and 01 is not
        // equal to 1.
        assertTrue(PreferenceHelper.compareVersion("1.10", "1.9") > 0);
        assertTrue(PreferenceHelper.compareVersion("1.2", "1.2.0") < 0);
        assertEquals(0, PreferenceHelper.compareVersion("2.0.1", "2.0.1"));
        assertNotEquals(0, PreferenceHelper.compareVersion("01", "1"));
    }
}
