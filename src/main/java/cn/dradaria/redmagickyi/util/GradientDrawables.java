/*
 * Builds a rectangular PaintDrawable filled with one color whose alpha ramps from transparent up
 * to the color's own alpha, with gravity choosing which edge is opaque. The colors are computed
 * once, and the shader factory turns fixed fractional start and end points into pixel coordinates
 * whenever the drawable is sized.
 */
package cn.dradaria.redmagickyi.util;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;

public class GradientDrawables {
    private static float clamp(float min, float value, float max) {
        return Math.max(min, Math.min(value, max));
    }

    public static Drawable createGradientDrawable(int color, int colorSteps, int gravity) {
        // At least two steps keeps the divisor colorSteps - 1 above zero.
        colorSteps = Math.max(colorSteps, 2);
        PaintDrawable d = new PaintDrawable();
        d.setShape(new RectShape());
        final int[] colors = new int[colorSteps];
        final int r = Color.red(color);
        final int g = Color.green(color);
        final int b = Color.blue(color);
        final int a = Color.alpha(color);
        float factor;
        int stepA;
        // alpha rises cubically from 0 to the color's alpha along the gradient
        for (int i = 0; i < colorSteps; ++i) {
            // With colorSteps 3 and alpha 255, factors 0, 0.5 and 1 cube to 0, 0.125 and 1, giving
            // alphas 0, 31 and 255.
            factor = i * 1.0f / (colorSteps - 1);
            float fa = clamp(0, factor, 1);
            fa = (float) Math.pow(fa, 3);
            stepA = (int) (a * fa);
            colors[i] = Color.argb(stepA, r, g, b);
        }

        final float startX;
        final float startY;
        final float endX;
        final float endY;
        // colors[0], the transparent end, sits at the start point, so LEFT starts at the right
        // edge and puts the opaque end on the left; RIGHT does the reverse.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                startX = 1;
                endX = 0;
                break;
            case Gravity.RIGHT:
                startX = 0;
                endX = 1;
                break;
            default:
                startX = 0;
                endX = 0;
                break;
        }

        // TOP and BOTTOM work the same way vertically; when an axis matches neither side, its
        // start and end coincide and the gradient runs only along the other axis.
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                startY = 1;
                endY = 0;
                break;
            case Gravity.BOTTOM:
                startY = 0;
                endY = 1;
                break;
            default:
                startY = 0;
                endY = 0;
                break;
        }

        d.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Null positions spread the colors evenly; CLAMP repeats the end colors beyond the
                // line's ends.
                return new LinearGradient(width * startX, height * startY, width * endX, height * endY,
                        colors, null, Shader.TileMode.CLAMP);
            }
        });
        return d;
    }
}
