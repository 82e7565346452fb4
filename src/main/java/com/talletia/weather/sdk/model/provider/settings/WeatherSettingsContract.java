/*
 * Stores and reads string settings as key/value rows through a content provider at CONTENT_URI,
 * matching rows on the key column with WHERE_CLAUSE. writeParameter is the write path: it tries an
 * update and falls back to insertParameter when no row matched. setWeatherNoticeAccepted stores
 * one flag through writeParameter. readParameter returns the value of the first matching row.
 */
package com.talletia.weather.sdk.model.provider.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * WeatherSettingsContract
 */
public class WeatherSettingsContract {

    /**
     * Key under which setWeatherNoticeAccepted stores its flag as the string "1" or "0".
     */
    private static final String PRE_KEY_ACCEPT = "hasAccept";
    public static final String KEY_KEY = "key";
    public static final String KEY_VALUE = "value";

    public static final String AUTHORITY = "cn.dradaria.weather.settings";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/setting");
    /**
     * Selection used by every read and update, with the key passed as the single selection
     * argument.
     */
    public static final String WHERE_CLAUSE = "key=?";

    /**
     * Plain insert with no check for an existing row of the same key. A null key or value is
     * ignored, and the Uri the provider returns is discarded.
     */
    public static void insertParameter(ContentResolver resolver, String key, String value) {
        if (key == null || value == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_KEY, key);
        values.put(KEY_VALUE, value);
        resolver.insert(CONTENT_URI, values);
    }

    /**
     * Returns null for a null key, a null cursor or no matching row. If several rows share the
     * key, only the first row the cursor yields is read.
     */
    public static String readParameter(ContentResolver resolver, String key) {
        if (key == null) {
            return null;
        }

        Cursor cursor = null;
        try {
            String[] selectionArgs = {key};
            cursor = resolver.query(CONTENT_URI, null, WHERE_CLAUSE, selectionArgs, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when the provider's result
                // has no value column.
                return cursor.getString(cursor.getColumnIndexOrThrow(KEY_VALUE));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static void setWeatherNoticeAccepted(ContentResolver resolver, boolean accepted) {
        writeParameter(resolver, PRE_KEY_ACCEPT, accepted ? "1" : "0");
    }

    /**
     * Returns 0 for null input without calling the provider. Otherwise it returns the update's row
     * count, or 1 after an insert. Example: writing "1" for a key with no row makes the update
     * return 0, so the row is inserted and the method returns 1.
     */
    public static int writeParameter(ContentResolver resolver, String key, String value) {
        if (key == null || value == null) {
            return 0;
        }
        ContentValues values = new ContentValues();
        // Only the value column is set, so matching rows keep their key.
        values.put(KEY_VALUE, value);
        String[] selectionArgs = new String[1];
        selectionArgs[0] = key;
        int result = resolver.update(CONTENT_URI, values, WHERE_CLAUSE, selectionArgs);
        if (result == 0) {
            insertParameter(resolver, key, value);
            result = 1;
        }

        return result;
    }
}
