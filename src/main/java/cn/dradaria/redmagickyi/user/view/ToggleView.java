/*
 * View contract for a control showing a text label and a checked state.
 */
package cn.dradaria.redmagickyi.user.view;

import cn.dradaria.redmagickyi.user.base.BaseView;

public interface ToggleView extends BaseView {
    void showText(String text);

    void setChecked(boolean checked);
}
