/*
 * Holds a function row's title, description, enable checkbox, preview image, preview icon and lock
 * icon, looked up once so that binding can set them directly. The title's typeface is applied here
 * rather than on each bind.
 */
package cn.dradaria.redmagickyi.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;

public class FunctionViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public TextView describe;
    public CheckBox enableCheckBox;
    public ImageView previewImage;
    public ImageView previewIcon;
    public ImageView lockTechIcon;

    public FunctionViewHolder(View itemView) {
        super(itemView);
        this.title = (TextView) itemView.findViewById(R.id.title);
        // The typeface is set once per holder, so recycled rows keep it; the layout must contain
        // R.id.title, or this call throws.
        this.title.setTypeface(RedmagickyiApplication.getTitleTypeface());
        this.describe = (TextView) itemView.findViewById(R.id.describe);
        this.enableCheckBox = (CheckBox) itemView.findViewById(R.id.cb_function_enable);
        this.previewImage = (ImageView) itemView.findViewById(R.id.img_preview);
        this.previewIcon = (ImageView) itemView.findViewById(R.id.img_preview_icon);
        this.lockTechIcon = (ImageView) itemView.findViewById(R.id.lock_tech);
    }
}
