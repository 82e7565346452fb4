package cn.dradaria.redmagickyi.commonui.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of the alert layouts. With a ratio between 0 and 1 set, its height is capped at that share
 * of the display height; otherwise it measures as a plain LinearLayout.
 */
public class DialogLinearLayout extends LinearLayout {

    private float maxHeightRatio = -1f;

    public DialogLinearLayout(Context context) {
        super(context);
    }

    public DialogLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxHeightRatio(float maxHeightRatio) {
        this.maxHeightRatio = maxHeightRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeightRatio >= 0f && maxHeightRatio <= 1f) {
            int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * maxHeightRatio);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                    || MeasureSpec.getSize(heightMeasureSpec) > maxHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
