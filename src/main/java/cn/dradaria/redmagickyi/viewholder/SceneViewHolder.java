/*
 * Holds a scene row's name, checkbox, sound icon and progress bar, looked up once so that binding
 * code can set them without searching the view tree again.
 */
package cn.dradaria.redmagickyi.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;

public class SceneViewHolder extends RecyclerView.ViewHolder {

    public TextView sceneName;
    public CheckBox sceneCheckBox;
    public ImageView soundIcon;

    public ProgressBar progressBar;

    public SceneViewHolder(View itemView) {
        super(itemView);
        this.sceneName = (TextView) itemView.findViewById(R.id.tv_scene);
        this.sceneCheckBox = (CheckBox) itemView.findViewById(R.id.cb_scene);
        this.soundIcon = (ImageView) itemView.findViewById(R.id.iv_sound_icon);
        // The row layout must contain these four ids; a missing id leaves its field null.
        this.progressBar = (ProgressBar) itemView.findViewById(R.id.progress_play);
    }
}
