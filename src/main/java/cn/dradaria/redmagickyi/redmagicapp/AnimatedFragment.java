/*
 * An abstract fragment base that builds its enter and exit view animations and property animators
 * once, at construction, and hands them to the fragment framework for open and close transitions.
 * Start and end callbacks from those animations, and back presses passed to handleBackPressed, are
 * relayed to registered FragmentListener objects. In onAnimationEvent, enterEvent is true for the
 * enter animation and pronounceCompleteEvent is true on the end callback. Subclasses supply the
 * content through createView, and onCreateView puts a clickable full-size overlay beneath that
 * content.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.dradaria.redmagickyi.util.AnimationFactory;

import java.util.ArrayList;
import java.util.List;

public abstract class AnimatedFragment extends Fragment
        implements Animator.AnimatorListener, Animation.AnimationListener {


    /**
     * Simple name of the runtime subclass, not of this class, so log lines identify the concrete
     * fragment.
     */
    protected final String tag = this.getClass().getSimpleName();

    public interface FragmentListener {
        void onBackPressed();

        void onAnimationEvent(boolean enterEvent, boolean pronounceCompleteEvent);
    }

    private Bundle savedArgs;
    private Activity activity;

    private Animation enterAnimation;
    private Animation exitAnimation;

    private Animator enterAnimator;
    private Animator exitAnimator;

    /**
     * The listener list is created before initAnimations runs. The create methods are called from
     * this constructor, so a subclass override runs before the subclass's own field initializers.
     */
    public AnimatedFragment(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        this.savedArgs = savedInstanceState;

        listeners = new ArrayList<FragmentListener>();
        initAnimations();
    }

    /**
     * Each non-null animation or animator gets this fragment as its listener, so its callbacks
     * reach the relay methods below. A create method returning null means that transition has no
     * animation of that kind.
     */
    private void initAnimations() {
        this.enterAnimation = createEnterAnimation();
        if (this.enterAnimation != null) {
            this.enterAnimation.setAnimationListener(this);
        }

        this.exitAnimation = createExitAnimation();
        if (this.exitAnimation != null) {
            this.exitAnimation.setAnimationListener(this);
        }

        this.enterAnimator = createEnterAnimator();
        if (this.enterAnimator != null) {
            this.enterAnimator.addListener(this);
        }

        this.exitAnimator = createExitAnimator();
        if (this.exitAnimator != null) {
            this.exitAnimator.addListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.i(tag, "onStart");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.i(tag, "onActivityCreated");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(tag, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i(tag, "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(tag, "onDestroy");
    }

    public Activity getHostActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        return getHostActivity();
    }

    /**
     * Final, so every subclass gets the overlay wrapping. A RelativeLayout or FrameLayout root
     * receives the overlay at child index 0, which draws it beneath the content. Any other root is
     * detached from its parent if it has one, then wrapped in a new match-parent RelativeLayout
     * with the overlay added first. The clickable overlay takes touches the content does not
     * handle, so they do not fall through to views behind the fragment.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater, container, savedInstanceState);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        View overlay = createOverlayView(layoutParams);

        if (overlay != null) {
            overlay.setClickable(true);

            if (view instanceof RelativeLayout || view instanceof FrameLayout) {
                ((ViewGroup) view).addView(overlay, 0);
            } else {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }

                RelativeLayout layout = new RelativeLayout(activity);
                layout.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                layout.addView(overlay);
                layout.addView(view);
                view = layout;
            }
        }
        return view;
    }

    /**
     * The default overlay is a blank view with the match-parent params passed in. An override may
     * return null to skip the wrapping entirely.
     */
    protected View createOverlayView(RelativeLayout.LayoutParams layoutParams) {
        View overlay = new View(activity);
        overlay.setLayoutParams(layoutParams);
        return overlay;
    }

    /**
     * Open and close transitions map the same way, so on a close the fragment being shown again
     * also plays enterAnimation. Any other transit value returns null, leaving the framework's
     * default behaviour.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            return enter ? this.enterAnimation : this.exitAnimation;
        } else if (FragmentTransaction.TRANSIT_FRAGMENT_CLOSE == transit) {
            return enter ? this.enterAnimation : this.exitAnimation;
        }
        return null;
    }

    /**
     * Works like onCreateAnimation, but both animators are null unless a subclass overrides
     * createEnterAnimator or createExitAnimator.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            return enter ? enterAnimator : exitAnimator;
        } else if (FragmentTransaction.TRANSIT_FRAGMENT_CLOSE == transit) {
            return enter ? enterAnimator : exitAnimator;
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
       Must be overridden by subclasses
     */
    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public String getFragmentName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Null listeners are rejected in addListener and skipped again during each relay loop.
     */
    protected List<FragmentListener> listeners;

    public void addListener(FragmentListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    /**
     * The default enter animation is the shared slide-in, loaded with the application context so
     * it can be built in the constructor.
     */
    public Animation createEnterAnimation() {
        return AnimationFactory.loadSlideIn(RedmagickyiApplication.getAppContext());
    }

    public Animation createExitAnimation() {
        return AnimationFactory.loadSlideOut(RedmagickyiApplication.getAppContext());
    }

    public Animation getEnterAnimation() {
        return enterAnimation;
    }

    public Animation getExitAnimation() {
        return exitAnimation;
    }

    /**
     * No property animator by default, so transitions use the view Animation objects.
     */
    public Animator createEnterAnimator() {
        return null;
    }

    public Animator createExitAnimator() {
        return null;
    }

    /**
     * Always reports the back press as consumed after notifying the listeners.
     */
    public boolean handleBackPressed() {
        notifyListeners();

        return true;
    }

    public void notifyListeners() {
        for (FragmentListener listener : listeners) {
            if (listener != null) {
                listener.onBackPressed();
            }
        }
    }

    /**
     * Matches by identity against the two stored animators, so any other animator reported here
     * produces no event.
     */
    @Override
    public void onAnimationStart(Animator animation) {
        for (FragmentListener listener : listeners) {
            if (listener != null) {
                if (animation == enterAnimator) {
                    listener.onAnimationEvent(true, false);
                } else if (animation == exitAnimator) {
                    listener.onAnimationEvent(false, false);
                }
            }
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        for (FragmentListener listener : listeners) {
            if (listener != null) {
                if (animation == enterAnimator) {
                    listener.onAnimationEvent(true, true);
                } else if (animation == exitAnimator) {
                    listener.onAnimationEvent(false, true);
                }
            }
        }
    }

    /**
     * Cancel and repeat raise no event. A cancelled animator still reports onAnimationEnd, which
     * sends the completion event.
     */
    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * The view Animation counterpart of the animator relay, matched by identity against
     * enterAnimation and exitAnimation.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        for (FragmentListener listener : listeners) {
            if (listener != null) {
                if (animation == enterAnimation) {
                    listener.onAnimationEvent(true, false);
                } else if (animation == exitAnimation) {
                    listener.onAnimationEvent(false, false);
                }
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        for (FragmentListener listener : listeners) {
            if (listener != null) {
                if (animation == enterAnimation) {
                    listener.onAnimationEvent(true, true);
                } else if (animation == exitAnimation) {
                    listener.onAnimationEvent(false, true);
                }
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
