/*
 * View contract for a form that toggles a busy state and shows hints or errors.
 */
package cn.dradaria.redmagickyi.user.view;

import cn.dradaria.redmagickyi.user.base.BaseView;

public interface FormView extends BaseView {
    void setBusy(boolean busy);

    void showHint(String msg);

    void showError(String msg);
}
