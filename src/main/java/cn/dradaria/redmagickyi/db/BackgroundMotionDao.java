/*
 * Reads and writes rows of the background and motions tables through a database handle given at
 * construction. Each query walks a cursor into new model objects and closes the cursor through
 * PreferenceHelper in a finally block. A null cursor gives an empty list. Each insert method first
 * calls the matching existence check, so a bg_id or motion_id already present is skipped; the
 * check is on these columns, not on the autoincrement key. The insert and check methods do nothing
 * when the handle is null, but the two query methods need a non-null handle.
 */
package cn.dradaria.redmagickyi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.dradaria.redmagickyi.model.GameStatus;
import cn.dradaria.redmagickyi.model.PlayRecord;
import cn.dradaria.redmagickyi.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class BackgroundMotionDao {

    private final String tag = getClass().getSimpleName();

    private Context context;

    private SQLiteDatabase db;

    public BackgroundMotionDao(Context context, SQLiteDatabase db) {
        this.context = context;
        this.db = db;
    }

    /**
     * Maps each background row to a GameStatus, putting bg_id into the progress field and bg_name
     * into the game name. No ordering is requested.
     */
    public List<GameStatus> getAllBackgrounds() {
        List<GameStatus> bgLists = new ArrayList<>();
        Cursor cursor = db.query("background", null,
                null, null, null, null, null);
        if (cursor == null) {
            Log.w(tag, "queryAllBackgrounds fail: ");
            return bgLists;
        }
        try {
            while (cursor.moveToNext()) {
                GameStatus gameStatus = new GameStatus();
                gameStatus.setProgress(cursor.getInt(cursor.getColumnIndex("bg_id")));
                gameStatus.setGameName(cursor.getString(cursor.getColumnIndex("bg_name")));
                bgLists.add(gameStatus);
            }
        } finally {
            PreferenceHelper.closeCursor(cursor);
        }
        return bgLists;
    }

    /**
     * Selects every motion whose motion_type equals type; for example, type 2 is bound as the text
     * argument "2". Each row becomes a PlayRecord of id, type, name and time length.
     */
    public List<PlayRecord> getMotionsByType(int type) {
        List<PlayRecord> motionList = new ArrayList<>();
        String sqlStr = "select * from motions where motion_type=? ";

        Cursor cursor = db.rawQuery(sqlStr, new String[]{String.valueOf(type)});
        if (cursor == null) {
            Log.w(tag, "queryAllMotions fail: ");
            return motionList;
        }
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("motion_id"));
                int motionType = cursor.getInt(cursor.getColumnIndex("motion_type"));
                String name = cursor.getString(cursor.getColumnIndex("motion_name"));
                float timeLen = cursor.getFloat(cursor.getColumnIndex("time_len"));
                PlayRecord motion = new PlayRecord(id, motionType, name, timeLen);
                motionList.add(motion);
            }
        } finally {
            PreferenceHelper.closeCursor(cursor);
        }
        return motionList;
    }

    /**
     * A second call with a motionId already stored is ignored, so the stored type, name and length
     * are not changed.
     */
    public void insertMotion(int motionId, int motionType, String motionName, double timeLen) {
        if (db != null) {
            if (!hasMotion(motionId)) {
                String sqlStr = "insert into motions(motion_id,motion_type,motion_name,time_len) values(?,?,?,?)";
                db.execSQL(sqlStr, new Object[]{motionId, motionType, motionName, timeLen});
            }

        }
    }

    /**
     * Inserts only when hasBackground finds no row with this bgId, so a repeated id keeps its
     * first name.
     */
    public void insertBackground(int bgId, String bgName) {
        if (db != null) {
            if (!hasBackground(bgId)) {
                String sqlStr = "insert into background(bg_id,bg_name) values(?,?)";
                db.execSQL(sqlStr, new Object[]{bgId, bgName});
            }
        }
    }

    /**
     * Returns true as soon as one row matches. The finally block still closes the cursor after
     * that return value is set. It returns false when the handle is null, the cursor is null or no
     * row matches.
     */
    public boolean hasMotion(int id) {
        if (db != null) {
            Cursor cursor = db.rawQuery("select * from motions where motion_id="+"? ", new String[]{String.valueOf(id)});
            if (cursor == null) {
                return false;
            }

            try {
                if (cursor.moveToNext()) {
                    return true;
                }
            } finally {
                PreferenceHelper.closeCursor(cursor);
            }
        }
        return false;
    }

    /**
     * Same lookup as hasMotion, but on bg_id in the background table.
     */
    public boolean hasBackground(int id) {
        if (db != null) {
            Cursor cursor = db.rawQuery("select * from background where bg_id="+"? ", new String[]{String.valueOf(id)});
            if (cursor == null) {
                return false;
            }

            try {
                if (cursor.moveToNext()) {
                    return true;
                }
            } finally {
                PreferenceHelper.closeCursor(cursor);
            }
        }
        return false;
    }

}
