/*
 * Callbacks a presenter uses to drive its screen: messages, loading state, session expiry and
 * network errors.
 */
package cn.dradaria.redmagickyi.user.base;

public interface BaseView {
    public void showMessage(String message);

    public void showLoading();
    public void hideLoading();

    public void onSessionExpired();

    public void showNetworkError();
}
