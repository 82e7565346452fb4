/*
 * Shows a list of voice clips in which an entry is marked active through its finished flag. Its
 * score holds playback progress on the same scale as its duration. A row click makes that row the
 * active one, resets its progress and tells an optional VoiceItemListener. setProgress then feeds
 * progress into the active entry and asks for a partial rebind with the "playing" payload, which
 * updates only the play icon, blinking sound icon and progress bar. Once progress reaches the
 * duration the row shows as stopped.
 */
package cn.dradaria.redmagickyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.model.PlayRecord;
import cn.dradaria.redmagickyi.viewholder.PlayingAudioViewHolder;

import java.util.List;

public class VoiceAdapter2 extends RecyclerView.Adapter {

    Context context;
    /**
     * Held by reference; clicks, setProgress and resetPlayback change these records in place.
     */
    List<PlayRecord> items;
    private VoiceItemListener listener;
    /**
     * Created once and shared by every row's sound icon: it fades from opaque to clear in 500 ms,
     * then reverses, repeating forever.
     */
    private AlphaAnimation blinkAnimation;

    public VoiceAdapter2(Context context, List<PlayRecord> items) {
        this.context = context;
        this.items = items;
    }

    private void startBlink(View target) {
        if (blinkAnimation == null) {
            blinkAnimation = new AlphaAnimation(1.0f, 0.0f) ;
            blinkAnimation.setDuration(500);
            blinkAnimation.setFillAfter(true);
            blinkAnimation.setFillBefore(true);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            blinkAnimation.setRepeatCount(Animation.INFINITE);
        }
        // Skipped when an animation is already attached, so repeated progress rebinds don't
        // restart the blink from full opacity.
        if (target.getAnimation() == null) {
            target.startAnimation(blinkAnimation);
        }
    }
    private void stopBlink(View target) {
        target.clearAnimation();
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createVoiceViewHolder(parent, viewType);
    }

    /**
     * Ignored unless the entry is active; with animation false the score is stored, but the row
     * isn't redrawn until its next bind.
     */
    public void setProgress(int position, int progress, boolean animation) {
        PlayRecord item = items.get(position);
        if (item.isFinished()) {
            item.setScore(progress);
            if (animation) {
                // This payload reaches bindVoiceItemWithPayloads, which redraws only the playback
                // parts of the row.
                notifyItemChanged(position, "playing");
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindVoiceItem((PlayingAudioViewHolder)holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        // Because this variant is overridden, RecyclerView calls it for every bind, and the
        // two-argument version runs only through its empty-payload branch.
        bindVoiceItemWithPayloads((PlayingAudioViewHolder)holder, position, payloads);
    }

    public void setListener(VoiceItemListener listener) {
        this.listener = listener;
    }

    public void bindVoiceItem(PlayingAudioViewHolder holder, final int position) {
        final PlayRecord item = items.get(position);
        holder.text.setText(item.getTitle());
        holder.progressBar.setMax(item.getDurationMillis());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts on an inactive row, or on the active one once its progress has reached the
                // duration. Example: with duration 3000, a score of 1200 ignores the tap, while a
                // score of 3000 restarts playback from 0.
                if (!item.isFinished() || item.getScore() >= holder.progressBar.getMax()) {
                    // Every active record is cleared to inactive with score 0 before this one is
                    // activated, and the full redraw then updates all rows.
                    for (PlayRecord record : items) {
                        if (record.isFinished()) {
                            record.setFinished(false);
                            record.setScore(0);
                        }
                    }
                    item.setFinished(true);
                    item.setScore(0);
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            }
        });
        // An active, complete row shows the pause icon and no progress, and an active row still
        // playing shows the play icon, blink and progress. Inactive rows look like complete ones
        // but are not selected.
        if (item.isFinished()) {
            if (item.getScore() >= holder.progressBar.getMax()) {
                holder.playIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.left_setting_data_voice_item_pause_icon));
                stopBlink(holder.soundIcon);
                holder.soundIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
            } else {
                holder.playIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.left_setting_data_voice_item_play_icon));
                holder.soundIcon.setVisibility(View.VISIBLE);
                startBlink(holder.soundIcon);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(item.getScore(), false);
            }
            holder.itemView.setSelected(true);
        } else {
            holder.playIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.left_setting_data_voice_item_pause_icon));
            stopBlink(holder.soundIcon);
            holder.soundIcon.setVisibility(View.GONE);
            holder.itemView.setSelected(false);
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    public void bindVoiceItemWithPayloads(PlayingAudioViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            bindVoiceItem(holder, position);
        } else if ("playing".equals(payloads.get(0).toString())) {
            int progress = items.get(position).getScore();
            if (progress >= holder.progressBar.getMax()) {
                holder.playIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.left_setting_data_voice_item_pause_icon));
                stopBlink(holder.soundIcon);
                holder.soundIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
            } else {
                holder.playIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.left_setting_data_voice_item_play_icon));
                holder.soundIcon.setVisibility(View.VISIBLE);
                startBlink(holder.soundIcon);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(progress, true);
            }
        }
    }

    public PlayingAudioViewHolder createVoiceViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.voice_item, parent, false);
        PlayingAudioViewHolder mViewHolder = new PlayingAudioViewHolder(itemView);
        // Marked non-recyclable, so RecyclerView won't reuse the holder from its pool for other
        // positions.
        mViewHolder.setIsRecyclable(false);
        return mViewHolder;
    }



    /**
     * Sets each active record's score to its duration, which the bind code treats as complete;
     * nothing is redrawn here, so rows change only on their next bind.
     */
    public void resetPlayback() {
        for (PlayRecord record : items) {
            if (record.isFinished()) {
                record.setScore(record.getDurationMillis());
            }
        }
    }


    /**
     * Returns the index of the first active record, or -1 when none is active.
     */
    public int findPlayingPosition() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isFinished()) {
                return i;
            }
        }
        return -1;
    }

    public interface VoiceItemListener {
        void onItemClick(View v, int position);
    }
}
