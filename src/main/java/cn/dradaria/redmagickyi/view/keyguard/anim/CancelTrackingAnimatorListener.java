package cn.dradaria.redmagickyi.view.keyguard.anim;

import android.animation.Animator;

/**
 * 动画状态监听器类
 */
public abstract class CancelTrackingAnimatorListener
        implements Animator.AnimatorListener {

    /**
     * 表示动画是否被取消
     */
    protected boolean cancelled = false;

    /**
     * 动画取消触发事件
     * @param animator 动画对象
     */
    @Override
    public void onAnimationCancel(Animator animator) {
        // Cancel is also followed by onAnimationEnd; subclasses check this flag there to tell the
        // two apart.
        cancelled = true;
    }

    /**
     * 动画重复触发事件
     * @param animator 动画对象
     */
    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    /**
     * 动画开始触发事件
     * @param animator 动画对象
     */
    @Override
    public void onAnimationStart(Animator animator) {
        // Reset on each start so a reused listener reflects only the latest run.
        cancelled = false;
    }
}
