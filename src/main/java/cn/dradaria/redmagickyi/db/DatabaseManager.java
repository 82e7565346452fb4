/*
 * A process-wide singleton that shares one writable database from a DatabaseHelper.
 * initializeInstance must run before getInstance, and later calls to initializeInstance keep the
 * first helper. openDatabase counts each request but opens the database only on the first, so
 * every caller gets the same handle.
 */
package cn.dradaria.redmagickyi.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {

    private AtomicInteger openCount;

    private static DatabaseManager instance;

    private static DatabaseHelper helper;

    private SQLiteDatabase database;

    private DatabaseManager() {
        openCount = new AtomicInteger();
    }

    /**
     * Throws IllegalStateException until initializeInstance has run.
     */
    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public static synchronized void initializeInstance(DatabaseHelper dbHelper) {
        if (instance == null) {
            instance = new DatabaseManager();
            helper = dbHelper;
        }
    }

    // Opens the writable database on the first request and counts every request.
    public synchronized SQLiteDatabase openDatabase() {
        // The first call moves the count from 0 to 1 and opens the database. Calls that make it 2,
        // 3 and so on return the cached handle.
        if (openCount.incrementAndGet() == 1) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    /**
     * Delegates to openDatabase, so each call also raises the open count.
     */
    public SQLiteDatabase getDatabase() {
        return openDatabase();
    }

    public DatabaseHelper getHelper() {
        return helper;
    }
}
