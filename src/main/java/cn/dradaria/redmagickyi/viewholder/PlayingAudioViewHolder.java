/*
 * Holds a playing audio row's text, play icon, sound icon and progress bar, looked up once so that
 * binding code can update them directly.
 */
package cn.dradaria.redmagickyi.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;

public class PlayingAudioViewHolder extends RecyclerView.ViewHolder {

    public TextView text;
    public ImageView playIcon;
    public ImageView soundIcon;
    public ProgressBar progressBar;

    public PlayingAudioViewHolder(View itemView) {
        super(itemView);
        this.text = (TextView) itemView.findViewById(R.id.tv_text);
        this.playIcon = (ImageView) itemView.findViewById(R.id.iv_play_icon);
        this.soundIcon = (ImageView) itemView.findViewById(R.id.iv_sound_icon);
        // The row layout must contain these four ids; a missing id leaves its field null.
        this.progressBar = (ProgressBar) itemView.findViewById(R.id.progress_play);
    }
}
