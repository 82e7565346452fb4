/*
 * Adds nothing but a distinct type for the centred layout; every constructor passes straight to
 * DialogLinearLayout, so its height capping applies unchanged.
 */
package cn.dradaria.redmagickyi.commonui.app;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Root of the centred alert layout; measures like DialogLinearLayout.
 */
public class DialogCenterLinearLayout extends DialogLinearLayout {

    public DialogCenterLinearLayout(Context context) {
        super(context);
    }

    public DialogCenterLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogCenterLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
