/*
 * Lists PlayRecord entries and shows playback progress for records whose isFinished flag is set,
 * with the score as elapsed time and the duration as the bar's maximum. While a flagged record's
 * score is below its duration, it shows a play icon, a blinking sound icon and the progress bar.
 * Otherwise it shows a pause icon. A click on a record clears the flag and score on every flagged
 * record, flags the clicked one with score 0, redraws the list and notifies an optional listener.
 * setProgress feeds in elapsed time through a "playing" payload, finishPlayback jumps flagged
 * records to their full duration, and findPlayingPosition finds the first flagged row.
 */
package cn.dradaria.redmagickyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.model.PlayRecord;
import cn.dradaria.redmagickyi.viewholder.AudioViewHolder;

import java.util.List;

public class VoiceAdapter extends RecyclerView.Adapter<AudioViewHolder> {

    public interface OnVoiceItemClickListener {
        void onMotionItemClick(View view, int position);
    }

    Context context;
    List<PlayRecord> items;
    private OnVoiceItemClickListener listener;
    /**
     * One lazily created animation shared by every row's sound icon.
     */
    private AlphaAnimation blinkAnimation;

    public VoiceAdapter(Context c, List<PlayRecord> items) {
        context = c;
        this.items = items;

    }

    /**
     * Fades from full to zero alpha over 500 ms and back, forever; it starts only on a view with
     * no animation, so rebinding does not restart it.
     */
    private void startBlinking(View view) {
        if (blinkAnimation == null) {
            blinkAnimation = new AlphaAnimation(1f, 0f);
            blinkAnimation.setDuration(500);
            blinkAnimation.setFillAfter(true);
            blinkAnimation.setFillBefore(true);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            blinkAnimation.setRepeatCount(Animation.INFINITE);
        }

        if (view.getAnimation() == null) {
            view.startAnimation(blinkAnimation);
        }
    }

    private void stopBlinking(View view) {
        view.clearAnimation();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Only a flagged record accepts time, and the score is overwritten rather than raised: with a
     * duration of 3000, passing 1200 puts the bar at 1200. When transparent is false, the value is
     * stored without a redraw.
     */
    public void setProgress(int position, int timeMills, boolean transparent) {
        PlayRecord record = items.get(position);
        if (record.isFinished()) {
            record.setScore(timeMills);
            if (transparent) {
                notifyItemChanged(position, "playing");
            }
        }
    }

    @Override
    public void onBindViewHolder(AudioViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public void onBindViewHolder(AudioViewHolder holder, int position, List<Object> payloads) {
        bindItemWithPayloads(holder, position, payloads);
    }

    public void setOnItemClickListener(OnVoiceItemClickListener listener) {
        this.listener = listener;
    }

    public void bindItem(AudioViewHolder holder, int position) {
        final PlayRecord record = items.get(position);
        holder.text.setText(record.getTitle());
        // The duration becomes the bar's maximum and is compared against the score when deciding
        // the icon and bar state.
        holder.progressBar.setMax(record.getDurationMillis());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the flagged record while it is short of its duration is ignored; once
                // it has reached its duration, a click restarts it.
                if (record.isFinished()) {
                    if (record.getScore() < holder.progressBar.getMax()) {
                        return;
                    }
                }
                for (PlayRecord item : items) {
                    if (item.isFinished()) {
                        item.setFinished(false);
                        item.setScore(0);
                    }
                }

                record.setFinished(true);
                record.setScore(0);
                // The bar is reset on this holder at once, before the full redraw rebinds it.
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(0);
                notifyDataSetChanged();
                if (null != listener) {
                    listener.onMotionItemClick(view, position);
                }
            }
        });

        if (record.isFinished()) {
            // A score at or beyond the duration shows the pause icon and hides the bar and sound
            // icon.
            if (record.getScore() >= holder.progressBar.getMax()) {
                holder.playIcon.setImageDrawable(context.getResources()
                        .getDrawable(R.mipmap.left_setting_data_voice_item_pause_icon));
                stopBlinking(holder.soundIcon);
                holder.soundIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
            } else {
                holder.playIcon.setImageDrawable(context.getResources()
                        .getDrawable(R.mipmap.left_setting_data_voice_item_play_icon));
                holder.soundIcon.setVisibility(View.VISIBLE);
                // The blink here is never suppressed, unlike in the scene list.
                startBlinking(holder.soundIcon);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(record.getScore());
            }

            holder.itemView.setSelected(true);
        } else {
            holder.playIcon.setImageDrawable(
                    context.getResources().getDrawable(R.mipmap.left_setting_data_voice_item_pause_icon));
            stopBlinking(holder.soundIcon);
            holder.soundIcon.setVisibility(View.GONE);
            holder.itemView.setSelected(false);
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    public void bindItemWithPayloads(AudioViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind.
        if (payloads.isEmpty()) {
            bindItem(holder, position);
            return;
        }
        // Only the first payload is read, and anything other than "playing" changes nothing.
        Object msg = payloads.get(0);
        if ("playing".equals(msg.toString())) {
            int score = items.get(position).getScore();

            if (score >= holder.progressBar.getMax()) {
                holder.playIcon.setImageDrawable(
                        context.getResources().getDrawable(R.mipmap.left_setting_data_voice_item_pause_icon));
                stopBlinking(holder.soundIcon);
                holder.soundIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
            } else {
                holder.playIcon.setImageDrawable(
                        context.getResources().getDrawable(R.mipmap.left_setting_data_voice_item_play_icon));
                holder.soundIcon.setVisibility(View.VISIBLE);
                startBlinking(holder.soundIcon);
                holder.progressBar.setVisibility(View.VISIBLE);
                // Progress updates are animated, unlike the full bind.
                holder.progressBar.setProgress(score, true);
            }
        }
    }

    public AudioViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.action_item, parent, false);
        AudioViewHolder holder = new AudioViewHolder(view);
        // The holder is not returned to the recycled pool, so a row's views and its running
        // animation are never reused for another position.
        holder.setIsRecyclable(false);
        return holder;
    }

    /**
     * Raises the score of every flagged record to its duration but keeps the flag and sends no
     * notification, so the caller must redraw. findPlayingPosition still returns the row
     * afterwards, and a click on it restarts playback.
     */
    public void finishPlayback() {
        for (PlayRecord item : items) {
            if (item.isFinished()) {
                item.setScore(item.getDurationMillis());
            }
        }
    }

    /**
     * Returns the index of the first flagged record, or -1 when none is flagged.
     */
    public int findPlayingPosition() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isFinished()) {
                return i;
            }
        }
        return -1;
    }
}
