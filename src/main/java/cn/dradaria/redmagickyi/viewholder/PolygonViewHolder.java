/*
 * Holds a row's text view and its PolygonContainer layout, looked up once at creation.
 */
package cn.dradaria.redmagickyi.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.view.PolygonContainer;

public class PolygonViewHolder extends RecyclerView.ViewHolder {

    public TextView text;
    public PolygonContainer itemLayout;

    public PolygonViewHolder(View itemView) {
        super(itemView);
        this.text = (TextView) itemView.findViewById(R.id.text);
        // The view under item_layout must be a PolygonContainer, or the cast throws
        // ClassCastException.
        this.itemLayout = (PolygonContainer) itemView.findViewById(R.id.item_layout);
    }
}
