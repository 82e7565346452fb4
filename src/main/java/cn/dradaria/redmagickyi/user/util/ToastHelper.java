/*
 * Shows a long toast; the "" + say concatenation turns a null message into "null".
 */
package cn.dradaria.redmagickyi.user.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    public static void show(Context context, String say) {
        Toast toast = Toast.makeText(context, "" + say, Toast.LENGTH_LONG);
        toast.show();
    }
}
