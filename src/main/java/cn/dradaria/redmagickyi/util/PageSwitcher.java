/*
 * Shows one AnimatedFragment page at a time in a container and handles two page classes,
 * SettingDialog and TechnologyCenterDialog. switchTo first notifies the current page's listeners,
 * then builds the requested page and adds it in a fragment transaction together with an internal
 * listener. That listener hides the optional container view when an animation event reports its
 * end, and on back press it hides the view and removes the page, clearing currentFragment.
 */
package cn.dradaria.redmagickyi.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.dradaria.redmagickyi.redmagicapp.AnimatedFragment;
import cn.dradaria.redmagickyi.redmagicapp.SettingDialog;
import cn.dradaria.redmagickyi.redmagicapp.TechnologyCenterDialog;

public class PageSwitcher {

    private AnimatedFragment currentFragment;
    private androidx.fragment.app.FragmentManager fragmentManager;
    private Activity activity;
    private int containerId;
    private View containerView;

    public PageSwitcher(Activity activity, androidx.fragment.app.FragmentManager manager, int containerId) {
        this.activity = activity;
        fragmentManager = manager;
        this.containerId = containerId;
    }

    public AnimatedFragment getCurrentPage() {
        return currentFragment;
    }

    public void setContainerView(View view) {
        containerView = view;
    }

    /**
     * A null or unsupported class leaves currentFragment unchanged, so nothing is committed, but
     * the container is still made visible.
     */
    public void switchTo(Class<? extends AnimatedFragment> fragment, Bundle arguments, AnimatedFragment.FragmentListener listener) {
        // Only notifies listeners; the previous fragment isn't removed in this transaction.
        detachCurrent();
        AnimatedFragment previous = currentFragment;
        androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
        if (containerView != null) {
            containerView.setVisibility(View.VISIBLE);
        }
        if (fragment != null) {
            if (fragment == SettingDialog.class) {
                currentFragment = new SettingDialog(activity, arguments);
                if (containerView != null) {
                    // The settings page hides the container view that was just made visible.
                    containerView.setVisibility(View.GONE);
                }
            } else if (fragment == TechnologyCenterDialog.class) {
                currentFragment = new TechnologyCenterDialog(activity, arguments);
            }
        }

        // Committing only when a new instance was created avoids adding the same fragment twice;
        // the internal listener is added before the caller's.
        if (null != currentFragment && currentFragment != previous) {
            currentFragment.addListener(fragmentListener);
            currentFragment.addListener(listener);
            ft.setTransition(4097);
            ft.add(containerId, currentFragment, currentFragment.getFragmentName());
            ft.commit();
        }
    }

    /**
     * Calls notifyListeners on the current page, if any, without removing it or clearing
     * currentFragment.
     */
    public void detachCurrent() {

        if (null != currentFragment) {
            currentFragment.notifyListeners();
        }
    }

    private AnimatedFragment.FragmentListener fragmentListener = new AnimatedFragment.FragmentListener() {
        @Override
        public void onAnimationEvent(boolean show, boolean isEnd) {
            // Only end events hide the view; start events leave it visible.
            if (isEnd && containerView != null) {
                containerView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onBackPressed() {
            if (containerView != null) {
                containerView.setVisibility(View.GONE);
            }
            androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setTransition(8194);
            if (null != fragmentManager && null != currentFragment) {
                ft.remove(currentFragment);
                // Cleared so the next switchTo treats any newly created page as different from the
                // previous one.
                currentFragment = null;
            }
            ft.commit();
        }
    };
}
