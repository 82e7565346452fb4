/*
 * Shows a list of notification settings as rows with a name and a checkbox, and keeps a pin on the
 * item last picked. Binding copies each item's state into its row. It attaches listeners that
 * write checkbox changes back into the shared items list and pass touches, checks, clicks and
 * selections to an optional GameItemListener. A row click clears the pin from every item, pins the
 * clicked one and redraws the list, so after such a click exactly one item is pinned.
 */
package cn.dradaria.redmagickyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.model.NotificationSettings;
import cn.dradaria.redmagickyi.viewholder.GameListViewHolder;

import java.util.List;

public class GameAdapter2 extends RecyclerView.Adapter {

    /**
     * Held by reference, so the pin and vibrate changes made here show up in the list the caller
     * passed in.
     */
    private List<NotificationSettings> items;
    private Context context;
    /**
     * Optional; every callback checks it for null, so rows still work without one.
     */
    private GameItemListener listener;

    public GameAdapter2(Context context, List<NotificationSettings> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createGameViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindGameItem((GameListViewHolder)holder, position);
    }

    public void setListener(GameItemListener listener) {
        this.listener = listener;
    }

    public void bindGameItem(GameListViewHolder holder, final int position) {
        // position and item are captured at bind time, and the listeners below use them until the
        // row is bound again.
        final NotificationSettings item = items.get(position);
        holder.gameName.setText(item.getName());

        // A true return from the listener consumes the touch before the checkbox sees it; with no
        // listener the checkbox handles the touch as usual.
        holder.gameCheckBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener != null) {
                    return listener.onItemTouch(v, position, event);
                }
                return false;
            }
        });
        holder.gameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setVibrate(isChecked);
                if (listener != null) {
                    listener.onItemChecked(buttonView, position, isChecked);
                }
            }
        });
        holder.gameCheckBox.setActivated(item.isMuted());
        // The change listener is already attached, so if the box's current state differs from
        // isVibrate() this call also runs it and reports onItemChecked for this position.
        holder.gameCheckBox.setChecked(item.isVibrate());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean consumed = false;
                // Tapping the row that is already pinned first asks the listener, and only a true
                // return lets the pin and selection steps below run again; without a listener such
                // a tap does nothing.
                if (item.isPinned() && listener != null) {
                    consumed = listener.onItemClick(v, position
                            , holder.gameCheckBox.isChecked());
                }
                if (!item.isPinned() || consumed) {

                    // Clearing every pin before setting this one keeps the pin unique, and
                    // notifyDataSetChanged then rebinds all rows so each row's selected state
                    // follows its item.
                    for (NotificationSettings game : items) {
                        if (game.isPinned()) {
                            game.setPinned(false);
                        }
                    }
                    item.setPinned(true);
                    notifyDataSetChanged();

                    if (listener != null) {
                        listener.onItemSelected(v, position
                                , holder.gameCheckBox.isChecked());
                    }
                }
            }
        });
        holder.itemView.setSelected(item.isPinned());
    }

    public GameListViewHolder createGameViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.redmagic_support_game_item, parent, false);
        GameListViewHolder mViewHolder = new GameListViewHolder(itemView);
        // Marked non-recyclable, so RecyclerView won't reuse the holder from its pool for other
        // positions.
        mViewHolder.setIsRecyclable(false);
        return mViewHolder;
    }

    /**
     * onItemTouch and onItemClick return whether the event was consumed; the void callbacks only
     * notify.
     */
    public interface GameItemListener {

        void onItemSelected(View v, int position, boolean isChecked);

        void onItemChecked(View v, int position, boolean isChecked);

        boolean onItemTouch(View v, int position, MotionEvent event);

        boolean onItemClick(View v, int position, boolean isChecked);
    }
}
