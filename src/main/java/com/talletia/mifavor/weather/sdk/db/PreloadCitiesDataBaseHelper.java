package com.talletia.mifavor.weather.sdk.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a prebuilt SQLite file copied from assets instead of building a schema. This is why
 * onCreate and onUpgrade are empty.
 */
public class PreloadCitiesDataBaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "PreloadCitiesDataBaseHelper";

    private static final String DB_NAME = "preload_cities.db";
    /**
     * Database version
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * the key of pref to save database version
     */
    private static final String PREF_PRELOAD_CITIES_DATABASE_VERSION =
        "preload_cities_database_version";

    private SQLiteDatabase myDataBase;
    private final Context myContext;
    private SharedPreferences sharedPreferences;

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application
     * assets and resources.
     * @param context The context used to access to the application assets and resources.
     */
    public PreloadCitiesDataBaseHelper(Context context) {

        super(context, DB_NAME, null, DATABASE_VERSION);
        this.myContext = context;
        // The version marker is stored in the preferences file named after the app package. Other
        // settings of the app may share that file.
        sharedPreferences = myContext.getSharedPreferences(myContext.getPackageName(),
            Context.MODE_PRIVATE);
    }

    /**
     * Copies the database from the local assets folder to the databases folder of the app,
     * from where it can be accessed and handled.
     * This is done by transferring bytestream.
     */
    private void copyDataBase() throws IOException {
        // Path to the db file
        String outFileName = getDbPath();
        // Creates the databases directory if it does not exist yet.
        new File(outFileName).getParentFile().mkdirs();

        // Open your local db as the input stream. Overwrites any existing file.
        try (InputStream myInput = myContext.getAssets().open(DB_NAME);
             OutputStream myOutput = new FileOutputStream(outFileName)) {

            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            //Flush; the streams are closed when the block exits
            myOutput.flush();
        }
    }

    private String getDbPath() {
        // Must resolve to the same file SQLiteOpenHelper opens for DB_NAME. Context.getDataDir
        // needs API level 24 or higher.
        return myContext.getDataDir().getPath()
            + File.separator
            + "databases"
            + File.separator
            + DB_NAME;
    }

    /**
     * copy the db from the assets
     */
    private void installDatabaseFromAsset() {
        try {
            copyDataBase();
        } catch (IOException e) {
            // The copy failure surfaces as an Error to whoever opened the database. The version is
            // not saved, so the next open tries the copy again.
            throw new Error("Error copying database", e);
        }
    }

    /**
     * delete the old db exits, copy a new db and save the new db version
     */
    private void installDatabaseIfNeccessary() {
        // Order matters. Deleting first removes the stale file and its journal. The version is
        // saved only after the copy returns, so an interrupted copy is retried.
        if (isDatabaseOutdated()) {
            myContext.deleteDatabase(DB_NAME);
            installDatabaseFromAsset();
            saveDatabaseVersion();
        }
    }

    /**
     * whether the version of db is outdated
     */
    private boolean isDatabaseOutdated() {
        // A missing preference reads as 0, so the first open always copies. Raising
        // DATABASE_VERSION forces a fresh copy on the next open.
        return sharedPreferences.getInt(PREF_PRELOAD_CITIES_DATABASE_VERSION, 0) < DATABASE_VERSION;
    }

    /**
     * save the version of new db
     */
    private void saveDatabaseVersion() {
        sharedPreferences
            .edit()
            .putInt(PREF_PRELOAD_CITIES_DATABASE_VERSION, DATABASE_VERSION).apply();
    }

    @Override
    public synchronized void close() {

        if (myDataBase != null) {
            myDataBase.close();
        }

        super.close();

    }

    /**
     * The schema and rows come from the copied asset, so nothing is created here.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Installation runs before super opens the file, so the connection opened here is to the
     * copied database.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        // delete the old db exits, copy a new db and save the new db version
        installDatabaseIfNeccessary();
        return super.getReadableDatabase();
    }
}
