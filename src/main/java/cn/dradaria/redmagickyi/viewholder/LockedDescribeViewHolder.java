/*
 * Adds a label and a lock icon to the description row holder; the parent constructor looks up
 * describeText first.
 */
package cn.dradaria.redmagickyi.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.redmagickyi.R;

public class LockedDescribeViewHolder extends DescribeViewHolder {

    public TextView describeLabel;
    public ImageView lockIcon;

    public LockedDescribeViewHolder(View itemView) {
        super(itemView);
        describeLabel = (TextView) itemView.findViewById(R.id.describe);
        lockIcon = (ImageView) itemView.findViewById(R.id.iv_lock_icon);
    }
}
