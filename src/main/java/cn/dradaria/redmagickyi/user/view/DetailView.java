/*
 * View contract for a screen showing a title and subtitle, with refresh and an empty state.
 */
package cn.dradaria.redmagickyi.user.view;

import cn.dradaria.redmagickyi.user.base.BaseView;

public interface DetailView extends BaseView {
    void showTitle(String s);

    void showSubtitle(String s);

    void refresh();

    void showEmptyState();
}
