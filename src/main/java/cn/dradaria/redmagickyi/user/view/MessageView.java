package cn.dradaria.redmagickyi.user.view;

import cn.dradaria.redmagickyi.user.base.BaseView;

/**
 * View contract whose only addition is displaying a text message.
 */
public interface MessageView extends BaseView {
    void showMessage2(String msg);
}
