/*
 * Holds a row's description text view, looked up once at creation; the locked variant extends it.
 */
package cn.dradaria.redmagickyi.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;

public class DescribeViewHolder extends RecyclerView.ViewHolder {

    public TextView describeText;

    public DescribeViewHolder(View itemView) {
        super(itemView);
        describeText = (TextView) itemView.findViewById(R.id.describe);
    }
}
