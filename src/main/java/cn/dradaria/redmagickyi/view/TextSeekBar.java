/*
 * Draws a progress label rotated 90 degrees that follows the thumb, plus three dots at the start,
 * middle and end of the track that hide while the thumb is near them. Both use thumbWidth,
 * captured from the thumb on the first size change. The same width also bounds the vertical band
 * where a touch may start a drag.
 */
package cn.dradaria.redmagickyi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import cn.dradaria.redmagickyi.R;

public class TextSeekBar extends SeekBar {
    private Paint textPaint, dotPaint;
    private Rect textBounds = new Rect();
    private String progressText = "";
    private int thumbWidth;

    public TextSeekBar(Context context) {
        this(context, null);
    }

    public TextSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public TextSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(R.color.model_operate_zoom_seekbar_text));
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.model_operate_zoom_seekbar_text));

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(getResources().getColor(R.color.model_operate_zoom_seekbar_dot_bg));
    }

    private void drawDots(Canvas canvas, float percent) {
        int radius = getResources().getDimensionPixelSize(R.dimen.model_operate_zoom_seekbar_dot_radius);
        int margin = getResources().getDimensionPixelOffset(R.dimen.model_operate_zoom_seekbar_dot_margin);
        float[] dotPercents = {0, 0.5f, 1};
        for (int index = 0; index < dotPercents.length; index++) {
            // shift the end dots inward by (thumbWidth - margin); the middle dot stays centered.
            float x = (thumbWidth - margin) * (1 - 2 * dotPercents[index]) + getWidth() * dotPercents[index];
            // For thumbWidth 40, margin 10 and width 300, the dots sit at x 30, 150 and 270. A dot
            // is skipped while percent is within 0.05 of it, so progress 52 of 100 hides the
            // middle one.
            if (Math.abs(percent - dotPercents[index]) > 0.05f) {
                canvas.drawCircle(x, getHeight() / 2.0f, radius, dotPaint);
            }
        }
    }

    void drawRotatedText(Canvas canvas, String progressText, float x, float y, Paint textPaint, float angle) {
        if (angle != 0) {
            // Rotates about the anchor and back again afterwards, so the dots drawn next are not
            // rotated.
            canvas.rotate(angle, x, y);
        }
        canvas.drawText(progressText, x, y, textPaint);
        if (angle != 0) {
            canvas.rotate(-angle, x, y);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint.getTextBounds(progressText, 0, progressText.length(), textBounds);
        float percent = (float) getProgress() / getMax();
        // The integer division happens before the float conversion. The text height sets the
        // horizontal offset because the label is turned on its side.
        float widthOffsetByThumb = (thumbWidth - textBounds.height()) / 2;
        float x = widthOffsetByThumb - thumbWidth * percent + getThumbOffset() / 2 - percent * getThumbOffset()
                + getResources().getDimensionPixelSize(R.dimen.model_operate_zoom_seekbar_text_offset_x) * (1 - percent);
        // With thumbWidth 40, text height 20, thumb offset and x offset 0, width 300 and percent
        // 0.5, x = 10 - 20 + 150 = 140.
        x += getWidth() * percent;
        float y = getHeight() / 2.0f + textBounds.height() / 2.0f + getResources().
                getDimensionPixelSize(R.dimen.model_operate_zoom_seekbar_text_offset_y);

        drawRotatedText(canvas, progressText, x, y, textPaint, 90);
        drawDots(canvas, percent);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (thumbWidth == 0) {
            // Set only while still zero, so the first non-empty thumb width is kept for later
            // draws and touch checks.
            thumbWidth = getThumb().getBounds().right - getThumb().getBounds().left;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float y = event.getY();
            int offset = getResources().getDimensionPixelSize(R.dimen.model_operate_zoom_seekbar_touch_offset);
            // The band is thumbWidth tall, centered on the view and widened by offset on each
            // side: height 100, thumb 40 and offset 8 give 22 to 78. Rejecting the down event
            // means the rest of that gesture is not delivered here.
            int minTouchY = (getHeight() - thumbWidth) / 2 - offset;
            int maxTouchY = (getHeight() - thumbWidth) / 2 + thumbWidth + offset;
            if (y < minTouchY || y > maxTouchY) {
                return false;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setProgressText(String progressText) {
        this.progressText = progressText;
        invalidate();
    }
}
