/*
 * Checks what the Application sets up in onCreate under Robolectric. It registers itself as the
 * app context, creates the database tables, loads two typefaces, builds the shared OkHttp client
 * and the download manager, and leaves SDK logging off for RELEASE and on for DEV. The logging
 * part reruns onCreate with the environment switched and then restores release.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import cn.dradaria.log.Logger;
import cn.dradaria.redmagickyi.db.DatabaseManager;
import cn.dradaria.redmagickyi.network.EnvironmentConfig;
import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.okhttp.OKHttpManager;
import cn.dradaria.redmagickyi.network.okhttp.download.DownloadManager;
import okhttp3.OkHttpClient;

/** The program's start: the Application the manifest names sets up the app's shared parts. */
@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {

    @Test
    public void applicationSetsUpDatabaseFontsHttpAndDownloads() {
        RedmagickyiApplication app = (RedmagickyiApplication) RuntimeEnvironment.getApplication();
        assertSame(app, RedmagickyiApplication.getAppContext());

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Set<String> tables = new HashSet<>();
        try (Cursor c = db.rawQuery("select name from sqlite_master where type='table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        // containsAll, so other tables may also exist; the set is printed if one is missing.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("background", "motions", "notice")));

        assertNotNull(RedmagickyiApplication.getTitleTypeface());
        assertNotNull(RedmagickyiApplication.getIconTypeface());

        OkHttpClient client = OKHttpManager.getOkHttpClient();
        assertEquals(10_000, client.connectTimeoutMillis());
        assertEquals(10_000, client.readTimeoutMillis());
        assertEquals(10_000, client.writeTimeoutMillis());
        // 100 MiB, that is 104,857,600 bytes.
        assertEquals(100L * 1024 * 1024, client.cache().maxSize());
        assertTrue(client.cache().directory().getPath().endsWith("http_cache"));

        // Only checks that the download manager was built and answers with a list, not what the
        // list holds.
        assertNotNull(DownloadManager.getInstance().getAllDownloadTasks());

        // Release logs nothing from the SDKs; a development build logs.
        assertFalse(Logger.enabled);
        NetConfig.environment = EnvironmentConfig.Environment.DEV;
        try {
            // onCreate reads NetConfig.environment each time it runs, so calling it again applies
            // DEV.
            app.onCreate();
            assertTrue(Logger.enabled);
        } finally {
            // Restoring RELEASE and running onCreate again leaves Logger disabled for later tests
            // in the same sandbox.
            NetConfig.environment = EnvironmentConfig.Environment.RELEASE;
            app.onCreate();
        }
    }
}
