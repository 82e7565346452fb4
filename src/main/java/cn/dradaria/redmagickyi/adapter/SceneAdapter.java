/*
 * Lists DisplayState scenes, each with a name, a checkbox, a progress bar and a blinking sound
 * icon, and highlights the scene whose visible flag is set. The visible scene's width is its
 * progress and its height is the bar's maximum. updateProgress raises the width and sends a
 * "playing" payload, and that payload redraws only the progress parts of the row. Clicking a scene
 * that is not visible makes it the only visible one with its progress reset to 0. Clicking the
 * visible scene repeats that reset only when the listener's onItemSelectRequest returns true.
 * Checkbox changes are written into the scene's enabled flag.
 */
package cn.dradaria.redmagickyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.model.DisplayState;
import cn.dradaria.redmagickyi.viewholder.SceneViewHolder;

import java.util.List;

public class SceneAdapter extends RecyclerView.Adapter<SceneViewHolder> {

    Context context;
    List<DisplayState> scenes;
    private OnSceneItemListener listener;
    /**
     * One animation instance, created on first use and shared by every row's sound icon.
     */
    private AlphaAnimation blinkAnimation;
    /**
     * Applied to every row's enabled state at the end of bindItem.
     */
    private boolean enabled = true;

    public interface OnSceneItemListener {
        /**
         * Checked on each bind of the visible scene; true keeps the sound icon still instead of
         * blinking.
         */
        boolean isBlinkSuppressed();
        /**
         * Asked only when the clicked scene is already visible; true restarts it from zero
         * progress.
         */
        boolean onItemSelectRequest(View view, List<DisplayState> scenes, int position,
                boolean checked);
        void onItemClick(View view, List<DisplayState> scenes, int position, boolean checked);
        boolean onItemTouch(View v, List<DisplayState> scenes, int position, MotionEvent event);
        void onItemCheckedChanged(View view, List<DisplayState> scenes, int position,
                boolean checked);
    }

    public SceneAdapter(Context c, List<DisplayState> scenes) {
        context = c;
        this.scenes = scenes;
    }

    /**
     * Fades the view from full to zero alpha over 500 ms and back, repeating forever. It is
     * started only when the view has no animation, so repeated binds do not restart a running
     * blink.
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
        return scenes.size();
    }

    @Override
    public SceneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Only the visible scene accepts progress, and its width never decreases: with a stored width
     * of 40, a call with 30 leaves 40. When transparent is false, the value is stored without a
     * redraw.
     */
    public void updateProgress(int position, int width, boolean transparent) {
        DisplayState state = scenes.get(position);
        if (state.isVisible()) {
            state.setWidth(Math.max(width, state.getWidth()));
            if (transparent) {
                notifyItemChanged(position, "playing");
            }
        }
    }

    @Override
    public void onBindViewHolder(SceneViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public void onBindViewHolder(SceneViewHolder holder, int position, List<Object> payloads) {
        bindItemWithPayloads(holder, position, payloads);
    }

    public void setListener(OnSceneItemListener listener) {
        this.listener = listener;
    }

    public void bindItem(SceneViewHolder holder, final int position) {
        final DisplayState scene = scenes.get(position);
        holder.sceneName.setText(scene.getKey());
        // The scene's height is the bar's maximum, the point at which progress counts as complete.
        holder.progressBar.setMax(scene.getHeight());
        holder.sceneCheckBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (null != listener) {
                    return listener.onItemTouch(v, scenes, position, event);
                }
                return false;
            }
        });
        holder.sceneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                scene.setEnabled(b);
                if (null != listener) {
                    listener.onItemCheckedChanged(compoundButton, scenes, position, b);
                }
            }
        });

        // The change listener is attached first, so if the box held a different state, this call
        // fires it and reports the change to the listener.
        holder.sceneCheckBox.setChecked(scene.isEnabled());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean result = false;
                if(scene.isVisible() && null != listener) {
                    // Passes the checkbox's state as it is at click time.
                    result = listener.onItemSelectRequest(view, scenes, position, holder.sceneCheckBox.isChecked());
                }
                // A click on a scene that is not visible always selects it. A click on the visible
                // scene goes through only when the listener approved it.
                if(!scene.isVisible() || result ){
                    for (DisplayState item : scenes) {
                        if (item.isVisible()) {
                            item.setVisible(false);
                            // Widths are reset together with the visible flag, so a scene selected
                            // again starts at zero progress.
                            item.setWidth(0);
                        }
                    }
                    scene.setVisible(true);
                    scene.setWidth(0);
                    notifyDataSetChanged();
                    if (null != listener) {
                        listener
                                .onItemClick(view, scenes, position, holder.sceneCheckBox.isChecked());
                    }
                }
            }
        });
        if (scene.isVisible()) {
            // Progress at or beyond the maximum counts as complete: the icon stops and hides, and
            // the bar is hidden.
            if (scene.getWidth() >= holder.progressBar.getMax()) {
                stopBlinking(holder.soundIcon);
                holder.soundIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
            } else {
                // The icon is shown only for locked scenes, but the blink runs on it either way
                // unless suppressed.
                holder.soundIcon.setVisibility(scene.isLocked() ? View.VISIBLE : View.GONE);
                if (listener != null && listener.isBlinkSuppressed()) {
                    stopBlinking(holder.soundIcon);
                } else {
                    startBlinking(holder.soundIcon);
                }
                holder.progressBar.setVisibility(View.VISIBLE);
                // false sets the value without the progress animation, since a full bind may
                // happen at any time.
                holder.progressBar.setProgress(scene.getWidth(),false);
            }

            holder.itemView.setSelected(true);
        } else {
            stopBlinking(holder.soundIcon);
            holder.soundIcon.setVisibility(View.GONE);
            holder.itemView.setSelected(false);
            holder.progressBar.setVisibility(View.GONE);
        }
        holder.itemView.setEnabled(enabled);
    }

    public void bindItemWithPayloads(SceneViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind.
        if (payloads.isEmpty()) {
            bindItem(holder, position);
            return;
        }
        // Only the first payload is read, and any payload other than "playing" leaves the row as
        // it is.
        Object msg = payloads.get(0);
        if ("playing".equals(msg.toString())) {
            int width = scenes.get(position).getWidth();
            int maxWidth = holder.progressBar.getMax();
            if (width >= maxWidth) {
                stopBlinking(holder.soundIcon);
                holder.soundIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
            } else {
                holder.soundIcon.setVisibility(scenes.get(position).isLocked() ? View.VISIBLE : View.GONE);
                if(listener != null && listener.isBlinkSuppressed()){
                    stopBlinking(holder.soundIcon);
                }else {
                    startBlinking(holder.soundIcon);
                }
                holder.progressBar.setVisibility(View.VISIBLE);
                // Progress updates are animated, unlike the full bind.
                holder.progressBar.setProgress(width, true);
            }
        }
    }

    public SceneViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.redmagic_broadcast_scene_item, parent, false);
        SceneViewHolder holder = new SceneViewHolder(view);
        // The holder is not returned to the recycled pool, so its views and any animation running
        // on them are never reused for another position.
        holder.setIsRecyclable(false);
        return holder;
    }
}
