/*
 * Marker contract that adds no methods of its own to BaseView.
 */
package cn.dradaria.redmagickyi.user.view;

import cn.dradaria.redmagickyi.user.base.BaseView;

public interface SimpleView extends BaseView {
}
