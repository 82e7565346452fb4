/*
 * Builds toasts with a custom TextView layout, anchored at the bottom with a dimension-based
 * offset. A static reference keeps the last toast, and building a new one cancels it first, so at
 * most one of these toasts shows at a time. The caller must call show() on the result.
 */
package cn.dradaria.redmagickyi.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.redmagickyi.R;

public class ToastUtils {

    private static Toast toast;

    /**
     * Resolves the string resource and delegates, so both overloads share the cancel-and-replace
     * behaviour.
     */
    public static Toast makeToast(Context context, int resId, int duration) {
        CharSequence text = context.getResources().getText(resId);
        return makeToast(context, text, duration);
    }

    public static Toast makeToast(Context context, CharSequence text, int duration) {

        // Cancelling the previous toast keeps rapid calls from stacking messages.
        if (toast != null) {
            toast.cancel();
        }

        toast = new Toast(context);
        TextView textView = (TextView) LayoutInflater.from(context)
                .inflate(R.layout.layout_toast, null, false);
        textView.setText(text);
        toast.setView(textView);
        toast.setDuration(duration);
        toast.setGravity(Gravity.BOTTOM, 0, context.getResources().getDimensionPixelOffset(R.dimen.toast_marigin_bottom));

        return toast;
    }
}
