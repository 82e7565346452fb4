/*
 * Defines the app's SQLite file and its background, motions and notice tables through
 * SQLiteOpenHelper. That class runs onCreate when the file is first made and onUpgrade when the
 * stored version is below DB_VERSION. Each table has its own autoincrement id key, separate from
 * the id column that the DAOs match on.
 */
package cn.dradaria.redmagickyi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static final int DB_VERSION = 21;

    private final String tag = getClass().getSimpleName();

    private final String createBackgroundTable = "create table if not exists "
            + "background"
            + "(id integer primary key autoincrement,bg_id int," +
            "bg_name varchar(20))";

    private final String createMotionTable = "create table if not exists "
            + "motions"
            + "(id integer primary key autoincrement ,motion_id int, motion_type int," +
            "motion_name varchar(20),time_len real)";

    private final String createNoticeTable = "create table if not exists "
            + "notice"
            + "(id integer primary key autoincrement ,notice_id integer,notice_type integer," +
            "notice_title varchar(50),notice_content varchar(2048),publish_time varchar(50), " +
            "begin_time integer,end_time integer,is_expired int,thumb_path varchar(256),image_path varchar(256))";

    public DatabaseHelper(Context context) {
        super(context, "redmagickyi.db", null, DB_VERSION);
    }

    /**
     * Drops motions and background but leaves notice. The create statements run only from
     * onCreate, so the dropped tables stay absent until the file is created again.
     */
    public void resetData() {
        getWritableDatabase().execSQL("drop table if exists "
                + "motions");
        getWritableDatabase().execSQL("drop table if exists "
                + "background");
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(tag, "onCreate: ");
        db.execSQL(createBackgroundTable);
        db.execSQL(createMotionTable);
        db.execSQL(createNoticeTable);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a direct step from 20 to 21 drops the email table. Any other pair changes nothing;
        // for example, 19 to 21 leaves the schema as it is.
        if (oldVersion == 20 && newVersion == 21) {
            db.execSQL("drop table if exists " + "email");
        }
    }
}
