/*
 * A RecyclerView drawn as a polygon with two cut corners, plus a gradient border, a gradient shade
 * over the content area, page indicators and a pressed overlay. Colors come from resources, and
 * sizes come from two styleable sets when the view is built from XML. onSizeChanged discards and
 * rebuilds the size-dependent paints and the border path. onDraw clips to that path, and
 * dispatchDraw paints the decorations over the children only once the path exists. Indicator
 * shapes are built lazily from itemCount, and the highlighted one follows the first visible
 * position, so the layout manager must be a LinearLayoutManager.
 */
package cn.dradaria.redmagickyi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;

public class NoticeBannerRecyclerView extends RecyclerView {

    private Paint borderPaint;
    private Paint shadowPaint;
    private Paint selectedIndicatorPaint;
    private Paint unselectedIndicatorPaint;
    private Paint pressedPaint;

    private Path borderPath;
    private Path[] indicatorPaths;
    private Rect shadowRect;
    private Rect touchRect;

    private int strokeWidth;
    /**
     * The slants cut two corners: the top-left cut runs from (0, slantLeftY) to (slantTopX, 0),
     * and the bottom-right cut runs from (width, height - slantRightY) to (width - slantBottomX,
     * height).
     */
    private int slantTopX;
    private int slantLeftY;
    private int slantBottomX;
    private int slantRightY;

    private int indicatorWidth;
    private int indicatorHeight;
    private int indicatorSlant;
    private int indicatorBottomMargin;
    private int indicatorSpacing;
    /**
     * Starts at 0, so no indicators appear until setItemCount supplies 2 or more.
     */
    private int itemCount;

    private int pressedColor;
    private int indicatorSelectedColor;
    private int indicatorUnselectedColor;
    private int[] shadowColors;
    private int[] borderColors;

    private float[] borderPositions;
    private int touchAction;
    /**
     * The last touch point, -1 before any touch; dispatchDraw tests it against touchRect.
     */
    private float touchX = -1, touchY = -1;

    public NoticeBannerRecyclerView(Context context) {
        this(context, null);
    }

    public NoticeBannerRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoticeBannerRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * Each paint is built only while null; onSizeChanged clears them so gradients and rects follow
     * the current size.
     */
    private void initPaints() {
        if (null == borderPaint) {
            borderPaint = new Paint();

            borderPaint.setStrokeWidth(strokeWidth);
            // 线框
            borderPaint.setStyle(Paint.Style.STROKE);

            borderPaint.setColor(0xFFFFFFFF);

            // 渐变
            borderPaint.setShader(new LinearGradient(0, 0, getMeasuredWidth(), getMeasuredHeight(), borderColors, borderPositions, Shader.TileMode.REPEAT));
        }

        if (null == shadowPaint) {
            int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            // 下方的阴影高度
            int shadowHeight = Math.min(getHeight() * 1, contentHeight);

            int left = getPaddingLeft();
            int top = getPaddingTop() + contentHeight - shadowHeight;
            int right = getWidth() - getPaddingRight();
            int bottom = top + shadowHeight;

            // 阴影区域
            shadowRect = new Rect();
            shadowRect.set(left, top, right, bottom);

            shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Both ends share the same x, so the gradient runs vertically from the rect's top to
            // its bottom and is clamped outside it.
            LinearGradient shader = new LinearGradient(left, top, left, bottom, shadowColors, null, Shader.TileMode.CLAMP);
            shadowPaint.setShader(shader);
        }

        if (null == selectedIndicatorPaint) {
            selectedIndicatorPaint = new Paint();
            selectedIndicatorPaint.setStyle(Paint.Style.FILL);
            selectedIndicatorPaint.setColor(indicatorSelectedColor);
        }

        if (null == unselectedIndicatorPaint) {
            unselectedIndicatorPaint = new Paint();
            unselectedIndicatorPaint.setStyle(Paint.Style.FILL);
            unselectedIndicatorPaint.setColor(indicatorUnselectedColor);
        }

        if (null == pressedPaint) {
            touchRect = new Rect();
            // The rect covers the whole view, so the pressed overlay shows for any touch point
            // inside the view's bounds.
            touchRect.set(0, 0, getWidth(), getHeight());

            pressedPaint = new Paint();
            pressedPaint.setColor(pressedColor);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // 需要自行绘制，关闭 willNotDraw
        setWillNotDraw(false);

        pressedColor = context.getColor(R.color.view_pressed_bg);
        borderColors = new int[]{context.getColor(R.color.noticeBanner_recyclerview_border_gradient_begin), context.getColor(R.color.noticeBanner_recyclerview_border_gradient_end)};
        borderPositions = new float[]{0, 1};
        shadowColors = new int[]{context.getColor(R.color.noticeBanner_recyclerview_shadow_gradient_begin), context.getColor(R.color.noticeBanner_recyclerview_shadow_gradient_end)};

        indicatorSelectedColor = context.getColor(R.color.noticeBanner_recyclerview_indicator_selected_bg);
        indicatorUnselectedColor = context.getColor(R.color.noticeBanner_recyclerview_indicator_unselected_bg);

        // A view built without attrs keeps every slant, stroke and indicator size at 0, which
        // gives a plain rectangle and empty indicators.
        if (null != attrs) {
            // The indices are positions in the R.styleable arrays and must follow their
            // order.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PolygonContainer);
            slantTopX = a.getDimensionPixelSize(4, 0);
            slantLeftY = a.getDimensionPixelSize(8, 0);
            slantBottomX = a.getDimensionPixelSize(6, 0);
            slantRightY = a.getDimensionPixelSize(1, 0);
            strokeWidth = a.getDimensionPixelSize(0, 0);
            a.recycle();

            a = context.obtainStyledAttributes(attrs, R.styleable.PolygonContainer_NoticeBannerRecyclerView);
            indicatorWidth = a.getDimensionPixelSize(3, 0);
            indicatorHeight = a.getDimensionPixelSize(2, 0);
            indicatorSlant = a.getDimensionPixelSize(1, 0);
            indicatorBottomMargin = a.getDimensionPixelSize(4, 0);
            indicatorSpacing = a.getDimensionPixelSize(0, 0);
            a.recycle();
        }
    }

    private void initBorderPath() {
        if (null == borderPath) {
            borderPath = new Path();

            // The outline goes clockwise: the left edge at slantLeftY, the top edge at slantTopX,
            // the top-right corner, down to the bottom-right cut, then the bottom-left corner, and
            // close returns to the start.
            borderPath.moveTo(0, slantLeftY);
            borderPath.lineTo(slantTopX, 0);
            borderPath.lineTo(getMeasuredWidth(), 0);
            borderPath.lineTo(getMeasuredWidth(), getMeasuredHeight() - slantRightY);
            borderPath.lineTo(getMeasuredWidth() - slantBottomX, getMeasuredHeight());
            borderPath.lineTo(0, getMeasuredHeight());

            borderPath.close();
        }
    }

    private void initIndicatorPaths() {
        // Indicators appear only for more than one item and are built once until setItemCount
        // or a size change clears them.
        if (null == indicatorPaths && itemCount > 1) {
            // Example: 3 items, width 20, spacing 10 give a total of 80; in a 400 px view the left
            // edges are 160, 190 and 220, which centers the row.
            final int totalWidth = itemCount * indicatorWidth + (itemCount - 1) * indicatorSpacing;

            indicatorPaths = new Path[itemCount];

            for (int i = 0; i < indicatorPaths.length; i++) {
                Path path = new Path();

                int left = (getMeasuredWidth() - totalWidth) / 2 + (indicatorWidth + indicatorSpacing) * i;
                final int slant = indicatorSlant;
                int right = left + indicatorWidth;

                // Each indicator is a parallelogram whose bottom sits indicatorBottomMargin above
                // the view's bottom and whose top edge is shifted right by the slant.
                path.moveTo(left, getMeasuredHeight() - indicatorBottomMargin);
                path.lineTo(left + slant, getMeasuredHeight() - indicatorBottomMargin - indicatorHeight);
                path.lineTo(right, getMeasuredHeight() - indicatorBottomMargin - indicatorHeight);
                path.lineTo(right - slant, getMeasuredHeight() - indicatorBottomMargin);
                path.close();

                indicatorPaths[i] = path;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // The border and the shade are drawn into an offscreen layer, which restore then
        // composites over the children.
        canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);

        if (null != borderPath) {
            // 边框
            canvas.drawPath(borderPath, borderPaint);

            // 下方阴影
            canvas.drawRect(shadowRect, shadowPaint);

            canvas.restore();

            // index 指示器
            initIndicatorPaths();

            if (null != indicatorPaths) {
                // The modulo maps any position beyond itemCount back into range; for example,
                // position 7 with 3 items highlights index 1. When no item is visible the position
                // is -1, the result stays -1, and nothing is highlighted.
                int focusIndex = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition() % itemCount;

                for (int i = 0; i < indicatorPaths.length; i++) {
                    canvas.drawPath(indicatorPaths[i], i == focusIndex ? selectedIndicatorPaint : unselectedIndicatorPaint);
                }
            }

            // 按压效果
            if (MotionEvent.ACTION_UP != touchAction && MotionEvent.ACTION_CANCEL != touchAction && touchRect.contains((int) touchX, (int) touchY)) {
                canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), pressedPaint);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event is recorded and the view redrawn, so the pressed overlay follows the finger
        // and clears on ACTION_UP or ACTION_CANCEL.
        touchAction = ev.getAction();
        touchX = ev.getX();
        touchY = ev.getY();

        invalidate();

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (null != borderPath) {
            // The clip applies to everything super.onDraw draws; before the first size change
            // borderPath is null and nothing is clipped.
            canvas.clipPath(borderPath);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only the size-dependent objects are cleared; the two indicator paints depend only on
        // colors and are kept.
        borderPaint = null;
        shadowPaint = null;
        pressedPaint = null;
        borderPath = null;
        indicatorPaths = null;

        initPaints();
        initBorderPath();
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;

        // Clearing the paths makes the next draw rebuild them for the new count.
        indicatorPaths = null;
        invalidate();
    }
}
