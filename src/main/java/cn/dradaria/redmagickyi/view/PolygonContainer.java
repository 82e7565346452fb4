/*
 * Lays out children like a RelativeLayout but clips itself and them to a polygon with two
 * diagonally cut corners. It paints its background inside that shape and marks selection with a
 * gradient outline. Sizes and flags come from XML attributes in the constructor. The first
 * onSizeChanged builds the paints and the clip path from the measured size, and dispatchDraw then
 * draws the background, border or mask, and pressed overlay before the children. Paints and path
 * are created only while null, so corner setters or size changes after the first one leave the
 * drawn shape as it was.
 */
package cn.dradaria.redmagickyi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import cn.dradaria.redmagickyi.R;

public class PolygonContainer extends RelativeLayout {
    private int bottomCorner;
    private Drawable backgroundDrawable;
    private Bitmap backgroundBitmap;
    private Paint strokePaint;
    private int[] gradientColors;
    private float[] gradientStops;
    private Paint maskPaint;
    private int maskUnselectedColor;
    private boolean inverted;
    private int leftCorner;
    private int topCorner;
    private int rightCorner;
    private int leftInset;
    private int rightInset;
    private int borderWidth;
    private Path clipPath;
    private Paint pressedPaint;
    private int pressedColor;

    public PolygonContainer(Context context) {
        this(context, null);
    }

    public PolygonContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PolygonContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * Scales the bitmap by the factor that makes it cover a scaledWidth by scaledHeight area, and
     * skips the overhang measured in source pixels. For a 400x200 bitmap and a 100x100 area, the
     * wider ratio picks the height branch: scale is 0.5 and offsetX is (200 - 100) / 2 / 0.5 =
     * 100. Source columns 100 to 399 are taken and scaled to 150x100. Returns null when a
     * remaining side is not positive, and the unscaled input if createBitmap throws.
     */
    private Bitmap cropBitmap(Bitmap bitmap, float scaledWidth, float scaledHeight) {
        Bitmap ret = null;
        float originWidth = bitmap.getWidth();
        float originHeight = bitmap.getHeight();

        float offsetX = 0;
        float offsetY = 0;
        Matrix mScaleMatrix = new Matrix();
        float scale;
        if (originWidth / originHeight <= scaledWidth / scaledHeight) {
            //缩放原图到需要的宽度
            scale = scaledWidth / originWidth;
            offsetY = (scale * originHeight - scaledHeight) / 2 / scale;
        } else {
            //缩放原图到需要的高度
            scale = scaledHeight / originHeight;
            offsetX = (scale * originWidth - scaledWidth) / 2 / scale;
        }
        float ratio = scale / 1;
        mScaleMatrix.postScale(ratio, ratio);

        float scaledOriginWidth = originWidth - offsetX;
        float scaledOriginHeight = originHeight - offsetY;
        if (scaledOriginWidth > 0 && scaledOriginHeight > 0) {
            ret = bitmap;
            try {
                if (ret != null) {
                    ret = Bitmap.createBitmap(ret, (int)(Math.abs(offsetX)), (int)(Math.abs(offsetY)), (int)(Math.abs(scaledOriginWidth)),
                            (int)(Math.abs(scaledOriginHeight)), mScaleMatrix, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    private void initPaints() {
        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setStrokeWidth(borderWidth);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.WHITE);
            // Diagonal gradient over the measured box. The colors begin, begin, end at stops 0,
            // 0.5, 1 keep the first half solid and blend only over the second. The stroke
            // straddles the path, and dispatchDraw clips to that same path, so only the inner half
            // of borderWidth shows.
            strokePaint.setShader(new LinearGradient(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight(), gradientColors, gradientStops,
                    Shader.TileMode.REPEAT));
        }

        if (maskPaint == null) {
            maskPaint = new Paint();
            maskPaint.setStrokeWidth(borderWidth);
            maskPaint.setStyle(Paint.Style.FILL);
            // Filled over the whole polygon when borderWidth is positive and the container is not
            // selected, tinting it with the unselected color.
            maskPaint.setColor(maskUnselectedColor);
            maskPaint.setShader(null);
        }

        if (pressedPaint == null) {
            pressedPaint = new Paint();
            pressedPaint.setColor(pressedColor);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        setWillNotDraw(false);
        maskUnselectedColor = context.getColor(R.color.polygoncontainner_unselected_mask_bg);
        pressedColor = context.getColor(R.color.view_pressed_bg);
        gradientColors = new int[]{context.getColor(R.color.polygoncontainner_border_gradient_begin),
                context.getColor(R.color.polygoncontainner_border_gradient_begin),
                context.getColor(R.color.polygoncontainner_border_gradient_end)};
        gradientStops = new float[]{0, 0.5f, 1};
        if (attrs != null) {
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.PolygonContainer);
            leftCorner = styledAttributes.getDimensionPixelSize(4, 0);
            topCorner = styledAttributes.getDimensionPixelSize(8, 0);
            rightCorner = styledAttributes.getDimensionPixelSize(6, 0);
            bottomCorner = styledAttributes.getDimensionPixelSize(1, 0);
            leftInset = styledAttributes.getDimensionPixelSize(2, 0);
            rightInset = styledAttributes.getDimensionPixelSize(3, 0);
            borderWidth = styledAttributes.getDimensionPixelSize(0, 0);
            inverted = styledAttributes.getBoolean(5, false);
            backgroundDrawable = getBackground();
            setSelected(styledAttributes.getBoolean(7, false));
            styledAttributes.recycle();
        }
    }

    /**
     * With no insets, the normal shape runs (0, topCorner), (leftCorner, 0), (W, 0), (W, H -
     * bottomCorner), (W - rightCorner, H), (0, H), cutting the top-left and bottom-right corners.
     * For W=200, H=100, leftCorner=20 and topCorner=10, the first cut goes from (0, 10) to (20,
     * 0). The inverted shape mirrors it top to bottom, cutting bottom-left by bottomCorner and
     * top-right by topCorner. A positive inset adds a full-height strip at that side to the
     * outline.
     */
    private void buildClipPath() {
        if (clipPath == null) {
            clipPath = new Path();
            if (inverted) {
                clipPath.moveTo(leftInset, getMeasuredHeight() - bottomCorner);
                clipPath.lineTo(leftCorner + leftInset, getMeasuredHeight());
                clipPath.lineTo(getMeasuredWidth(), getMeasuredHeight());
                if (rightInset > 0) {
                    clipPath.lineTo(getMeasuredWidth(), 0);
                    clipPath.lineTo(getMeasuredWidth() - rightInset, 0);
                }
                clipPath.lineTo(getMeasuredWidth() - rightInset, topCorner);
                clipPath.lineTo(getMeasuredWidth() - rightCorner - rightInset, 0);
                clipPath.lineTo(0, 0);
                if (leftInset > 0) {
                    clipPath.lineTo(0, getMeasuredHeight());
                    clipPath.lineTo(leftInset, getMeasuredHeight());
                }
            } else {
                clipPath.moveTo(leftInset, topCorner);
                clipPath.lineTo(leftCorner + leftInset, 0);
                clipPath.lineTo(getMeasuredWidth(), 0);
                if (rightInset > 0) {
                    clipPath.lineTo(getMeasuredWidth(), getMeasuredHeight());
                    clipPath.lineTo(getMeasuredWidth() - rightInset, getMeasuredHeight());
                }
                clipPath.lineTo(getMeasuredWidth() - rightInset, getMeasuredHeight() - bottomCorner);
                clipPath.lineTo(getMeasuredWidth() - rightCorner - rightInset, getMeasuredHeight());
                clipPath.lineTo(0, getMeasuredHeight());
                if (leftInset > 0) {
                    clipPath.lineTo(0, 0);
                    clipPath.lineTo(leftInset, 0);
                }
            }
            clipPath.close();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Nothing custom is drawn, and children are not clipped, until onSizeChanged has built the
        // path.
        if (clipPath != null) {
            // The clip is set before saveLayer, so restoreToCount below keeps it, and the children
            // drawn by super.dispatchDraw are clipped too.
            canvas.clipPath(clipPath);
            int count = canvas.saveLayer(0f, 0f, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
            if (backgroundDrawable != null) {
                if (backgroundBitmap == null) {
                    if (backgroundDrawable instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable)backgroundDrawable).getBitmap();
                        // The bitmap is sized to the width between the insets and drawn at x =
                        // leftInset. Drawables other than bitmaps and plain colors are not drawn.
                        backgroundBitmap = cropBitmap(bitmap, getMeasuredWidth() - leftInset - rightInset, getMeasuredHeight());
                    } else if (backgroundDrawable instanceof ColorDrawable) {
                        backgroundBitmap = Bitmap.createBitmap(getMeasuredWidth() - leftInset - rightInset, getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                        backgroundBitmap.eraseColor(((ColorDrawable)backgroundDrawable).getColor());
                    }
                }
                if (backgroundBitmap != null) {
                    canvas.drawBitmap(backgroundBitmap, leftInset, 0, null);
                }
            }
            if (borderWidth > 0) {
                // Selected draws the gradient outline; unselected fills the shape with the mask
                // color.
                canvas.drawPath(clipPath, isSelected() ? strokePaint : maskPaint);
            }
            if (isPressed()) {
                // Full-rect overlay, trimmed to the polygon by the active clip.
                canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), pressedPaint);
            }
            canvas.restoreToCount(count);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Does not call super, so the pressed state is not passed on to the children. It only redraws
     * to show or hide the pressed overlay.
     */
    @Override protected void dispatchSetPressed(boolean pressed) {
        invalidate();
    }

    /**
     * Returns the field kept by setBackground, not the base view's own background.
     */
    @Override
    public Drawable getBackground() {
        return backgroundDrawable;
    }

    public int getBottomCorner() {
        return bottomCorner;
    }

    public int getLeftCorner() {
        return leftCorner;
    }

    public int getRightCorner() {
        return rightCorner;
    }

    public int getTopCorner() {
        return topCorner;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initPaints();
        buildClipPath();
    }

    /**
     * Keeps the drawable without passing it to the superclass, so the base view never paints it
     * and it appears only inside the clip path. Clearing the cached bitmap makes the next draw
     * rebuild it.
     */
    @Override
    public void setBackground(Drawable background) {
        backgroundDrawable = background;
        backgroundBitmap = null;
        invalidate();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setBottomCorner(int bottomCorner) {
        this.bottomCorner = bottomCorner;
    }

    public void setLeftCorner(int leftCorner) {
        this.leftCorner = leftCorner;
    }

    public void setRightCorner(int rightCorner) {
        this.rightCorner = rightCorner;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    public void setTopCorner(int topCorner) {
        this.topCorner = topCorner;
    }
}
