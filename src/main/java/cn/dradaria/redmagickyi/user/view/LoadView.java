/*
 * View contract that adds a single reload callback to BaseView.
 */
package cn.dradaria.redmagickyi.user.view;

import cn.dradaria.redmagickyi.user.base.BaseView;

public interface LoadView extends BaseView {

    void reload();
}
