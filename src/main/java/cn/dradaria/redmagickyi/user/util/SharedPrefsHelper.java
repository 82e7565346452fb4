/*
 * Saves and reads single values in the private preference file "redmagic_sp", choosing the typed
 * setter or getter from the runtime type of the value or of the default.
 */
package cn.dradaria.redmagickyi.user.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsHelper {

    public static void put(Context context, String key, Object object) {
        SharedPreferences sp = context.getSharedPreferences("redmagic_sp",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, ((Boolean) object));
        } else if (object instanceof Float) {
            editor.putFloat(key, ((Float) object));
        } else if (object instanceof Long) {
            editor.putLong(key, ((Long) object));
        } else {
            // Other types are stored as their toString text, so a Double 1.5 becomes the String
            // "1.5"; a null object throws NullPointerException here.
            editor.putString(key, object.toString());
        }
        // apply updates the in-memory values at once and writes them to disk in the background.
        editor.apply();
    }

    /**
     * A default of any other type, or a null default, returns null. A stored value of a different
     * type makes the getter throw ClassCastException, so a Double saved by put needs a String
     * default.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences("redmagic_sp",
                Context.MODE_PRIVATE);
        Object result = null;
        if (defaultObject instanceof String) {
            result = sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            result = sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            result = sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            result = sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            result = sp.getLong(key, (Long) defaultObject);
        }
        return result;
    }
}
