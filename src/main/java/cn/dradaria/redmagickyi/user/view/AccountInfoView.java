package cn.dradaria.redmagickyi.user.view;

/**
 * The account centre's view contract: the same callbacks as UserActionView, which
 * AccountInfoPresenter drives.
 */
public interface AccountInfoView extends UserActionView {
}
