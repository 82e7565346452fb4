/*
 * Loads view animations from anim resources and chains a scale-out into a scale-in for page
 * switches. Each load method inflates a new Animation through AnimationUtils, stores it in a
 * static field and returns it, so the next call replaces the stored one. loadSwitchAnimation
 * halves the scale-out's duration and gives it a fast-out-slow-in curve. When the scale-out ends,
 * a scale-in prepared the same way is passed to the first listener's onAnimationEnd for the caller
 * to run, and the second listener is attached to that scale-in.
 */
package cn.dradaria.redmagickyi.util;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.dradaria.redmagickyi.R;

public class AnimationFactory {

    /**
     * Static slots hold the most recent animation each loader returned; every new load overwrites
     * the matching slot.
     */
    private static Animation fadeIn;

    private static Animation fadeOut;

    private static Animation slideIn;
    private static Animation slideOut;

    private static Animation scaleIn;
    private static Animation scaleOut;

    public static Animation loadFadeIn(Context context) {
        fadeIn = AnimationUtils.loadAnimation(context, R.anim.in_alpha);
        return fadeIn;
    }

    /**
     * Both listeners are optional, but the second is reached only through the first: with a null
     * firstListener no listener is set at all and secondListener is ignored.
     */
    public static Animation loadSwitchAnimation(Context context, Animation.AnimationListener firstListener, Animation.AnimationListener secondListener){
        Animation animation = loadScaleOut(context);
        animation.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
        // Integer halving of the resource duration: a 300 ms scale-out plays in 150 ms, and 301 ms
        // rounds down to 150.
        animation.setDuration(animation.getDuration() / 2);
        if (firstListener != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation) {
                    firstListener.onAnimationRepeat(animation);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // A new scale-in is loaded each time the scale-out ends, so every switch gets
                    // its own object, and the static scaleIn slot is replaced.
                    Animation in = AnimationFactory.loadScaleIn(context);

                    in.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                    // Same halving and curve as the scale-out, so both halves of the switch run at
                    // matching speed.
                    in.setDuration(in.getDuration() / 2);

                    // The first listener receives the scale-in, not the scale-out that just
                    // finished; starting it is left to that listener.
                    firstListener.onAnimationEnd(in);

                    // Attached after firstListener.onAnimationEnd returns, so it forwards start,
                    // repeat and end events of the scale-in only.
                    if (secondListener != null) {
                        in.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                secondListener.onAnimationEnd(animation);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                                secondListener.onAnimationRepeat(animation);
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                                secondListener.onAnimationStart(animation);
                            }
                        });
                    }

                }

                @Override
                public void onAnimationStart(Animation animation) {
                    firstListener.onAnimationStart(animation);
                }
            });
        }
        return animation;
    }

    public static Animation loadFadeOut(Context context) {
        fadeOut = AnimationUtils.loadAnimation(context, R.anim.out_alpha);
        return fadeOut;
    }

    public static Animation loadSlideIn(Context context) {
        slideIn = AnimationUtils.loadAnimation(context, R.anim.in_of_bottom);
        return slideIn;
    }

    public static Animation loadSlideOut(Context context) {
        slideOut = AnimationUtils.loadAnimation(context, R.anim.out_of_bottom);
        return slideOut;
    }

    public static Animation loadScaleIn(Context context) {
        scaleIn = AnimationUtils.loadAnimation(context, R.anim.in_scale);
        return scaleIn;
    }

    public static Animation loadScaleOut(Context context) {
        scaleOut = AnimationUtils.loadAnimation(context, R.anim.out_scale);
        return scaleOut;
    }

}
