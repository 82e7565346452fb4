package cn.dradaria.redmagickyi.user.view;

import cn.dradaria.redmagickyi.user.base.BaseView;

/**
 * View contract whose only addition is hearing, with a text message, that the verification code was sent.
 */
public interface MessageView extends BaseView {
    void onCodeSent(String msg);
}
