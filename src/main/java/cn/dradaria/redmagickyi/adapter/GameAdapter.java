/*
 * Lists GamePluginState entries, each with a name and a checkbox, and highlights the entry whose
 * visible flag is set. Checkbox touches, checkbox changes and clicks on a row not yet visible are
 * forwarded with the bound position to an optional OnGameItemListener. Checkbox changes are also
 * written back into the entry's checked flag. Clicking a row clears the visible flag on every
 * entry, sets it on the clicked one and redraws the list, so the clicked entry becomes the only
 * visible one.
 */
package cn.dradaria.redmagickyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.model.GamePluginState;
import cn.dradaria.redmagickyi.viewholder.GameItemViewHolder;

import java.util.List;

public class GameAdapter extends RecyclerView.Adapter {
    public interface OnGameItemListener {
        void onItemClick(View view, int position, boolean check);

        void onItemCheckedChanged(View view, int position, boolean checked);

        /**
         * The returned value becomes the checkbox touch listener's result; true consumes the
         * touch, so the checkbox's own handling of it does not run.
         */
        boolean onItemTouch(View v, int position, MotionEvent event);
    }

    private Context context;
    private List<GamePluginState> games;
    private OnGameItemListener listener;

    public GameAdapter(Context context, List<GamePluginState> games) {
        this.context = context;
        this.games = games;

    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((GameItemViewHolder) holder, position);
    }

    public void setListener(OnGameItemListener listener) {
        this.listener = listener;
    }

    public void bindItem(GameItemViewHolder holder, final int position) {
        final GamePluginState state = games.get(position);
        holder.gameName.setText(state.getGame());
        holder.gameCheckBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (null != listener) {
                    return listener.onItemTouch(v, position, event);
                }
                // With no listener the touch is not consumed and the checkbox handles it normally.
                return false;
            }
        });

        // This listener is attached before setChecked below. If the reused checkbox held a
        // different state, binding fires it once with state.isChecked(), which also reaches
        // onItemCheckedChanged.
        holder.gameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                state.setChecked(b);
                if (null != listener) {
                    listener.onItemCheckedChanged(compoundButton, position, b);
                }
            }
        });
        // Activation mirrors whether the plugin is enabled and is kept separate from the checked
        // state shown by the box.
        holder.gameCheckBox.setActivated(state.isPluginEnabled());
        holder.gameCheckBox.setChecked(state.isChecked());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the row that is already visible does nothing and does not call the
                // listener.
                if (!state.isVisible()) {
                    for (GamePluginState item : games) {
                        item.setVisible(false);
                    }
                    state.setVisible(true);
                    // A full redraw is needed because the row that was visible before must lose
                    // its selected state.
                    notifyDataSetChanged();
                    if (null != listener) {
                        // Passes the checkbox's state as it is at click time.
                        listener.
                                onItemClick(view, position,
                                        holder.gameCheckBox.isChecked());
                    }
                }
            }
        });
        holder.itemView.setSelected(state.isVisible());
    }

    public GameItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.redmagic_broadcast_game_item, parent, false);
        return new GameItemViewHolder(view);
    }
}
