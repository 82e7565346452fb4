package cn.dradaria.redmagickyi.user.view;

import cn.dradaria.redmagickyi.user.base.BaseView;

/**
 * View contract for a user action: result code and message, the new avatar, and logout.
 */
public interface UserActionView extends BaseView {

    void onResult(int code, String msg);

    void showAvatar();

    void onLoggedOut();

}
