/*
 * Holds a game row's checkbox and name, looked up once at creation, and applies the application's
 * title typeface to the name.
 */
package cn.dradaria.redmagickyi.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;

public class GameItemViewHolder extends RecyclerView.ViewHolder {

    public CheckBox gameCheckBox;
    public TextView gameName;

    public GameItemViewHolder(View itemView) {
        super(itemView);
        this.gameCheckBox = (CheckBox) itemView.findViewById(R.id.cb_game);
        this.gameName = (TextView) itemView.findViewById(R.id.tv_game);
        // The layout must contain tv_game, or this call throws.
        this.gameName.setTypeface(RedmagickyiApplication.getTitleTypeface());
    }
}
