/*
 * Types the base presenter to a SimpleView and adds no members.
 */
package cn.dradaria.redmagickyi.user.presenter;

import cn.dradaria.redmagickyi.user.base.BasePresenter;
import cn.dradaria.redmagickyi.user.view.SimpleView;

public class UserInfoPresenter extends BasePresenter<SimpleView> {
}
