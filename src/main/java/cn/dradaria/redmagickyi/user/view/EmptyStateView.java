/*
 * View contract adding one callback that switches the screen to its empty display.
 */
package cn.dradaria.redmagickyi.user.view;

import cn.dradaria.redmagickyi.user.base.BaseView;

public interface EmptyStateView extends BaseView {
    void showEmpty();
}
