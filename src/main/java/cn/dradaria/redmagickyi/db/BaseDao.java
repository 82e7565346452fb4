/*
 * Holds a context and a database handle passed at construction, and has no methods that use either
 * of them.
 */
package cn.dradaria.redmagickyi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class BaseDao {

    private final String tag = getClass().getSimpleName();

    private Context context;

    private SQLiteDatabase db;

    public BaseDao(Context context, SQLiteDatabase db) {
        this.context = context;
        this.db = db;
    }
}
