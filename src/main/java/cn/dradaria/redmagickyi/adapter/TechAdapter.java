/*
 * Shows app entries as rows with a label, package name, preview image, enable checkbox and preview
 * button, and reports user actions to an optional TechItemListener. An entry's type and flags
 * decide the row's shape. Type 2 hides the checkbox, types 3 and 4 get a settings icon on the
 * preview button, and pinned entries show a lock. Entries without a valid category are not
 * clickable and hide the preview button. Checkbox changes are written to the entry's selected flag
 * before the listener hears of them.
 */
package cn.dradaria.redmagickyi.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.model.AppEntry;
import cn.dradaria.redmagickyi.viewholder.FunctionViewHolder;

import java.util.List;

public class TechAdapter extends RecyclerView.Adapter {

    Context context;
    /**
     * Held by reference; checkbox changes update these entries directly.
     */
    List<AppEntry> items;
    private TechItemListener listener;

    public TechAdapter(Context context, List<AppEntry> items) {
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
        return createTechViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindTechItem((FunctionViewHolder)holder, position);
    }

    public void setListener(TechItemListener listener) {
        this.listener = listener;
    }

    public void bindTechItem(FunctionViewHolder holder, final int position) {
        // position is captured for the listeners and stays the bound position until the row is
        // rebound.
        final AppEntry item = items.get(position);
        holder.title.setText(item.getLabel());
        holder.title.setSelected(true);
        holder.describe.setText(item.getPackageName());
        // Detaching the change listener first stops setChecked from running the listener left by
        // an earlier bind of this holder. That listener would write the new state into the earlier
        // item and report its position.
        holder.enableCheckBox.setOnCheckedChangeListener(null);
        holder.enableCheckBox.setChecked(item.isSelected());

        holder.enableCheckBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener != null) {
                    // Passes the entry's type along with the position; a true return consumes the
                    // touch so the checkbox isn't toggled by it.
                    return listener.onItemTouch(v, item.getType(), event, position);
                }
                return false;
            }
        });
        holder.enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setSelected(isChecked);
                if (listener != null) {
                    listener.onItemChecked(buttonView, position, isChecked);
                }
            }
        });

        // The row and the preview button fire the same callback, and the listener tells them apart
        // by the view it receives.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });

        holder.previewIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });

        // Visibility is set both ways on each bind, since a reused holder keeps whatever its
        // previous entry set.
        holder.enableCheckBox.setVisibility(item.getType() == 2? View.GONE: View.VISIBLE);
        holder.lockTechIcon.setVisibility(item.isPinned()? View.VISIBLE: View.GONE);

        // Entries without an icon fall back to a default preview, decoded from resources on every
        // bind.
        if (item.getIcon() != null) {
            holder.previewImage.setImageDrawable(item.getIcon());
        } else {
            holder.previewImage.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.mipmap.tec_center_item_preview)));
        }

        if (item.getType() == 3 || item.getType() == 4) {
            holder.previewIcon.setImageDrawable(context.getDrawable(R.mipmap.tec_center_item_zoom_setting_icon));
        } else {
            holder.previewIcon.setImageDrawable(context.getDrawable(R.drawable.tec_center_item_zoom_icon_selector));
        }
        // Clickability is reset on every bind, because a holder last bound to an entry with a
        // category would otherwise stay clickable.
        if (item.hasValidCategory()) {
            holder.itemView.setClickable(true);
            holder.previewIcon.setVisibility(View.VISIBLE);
        } else {
            holder.itemView.setClickable(false);
            holder.previewIcon.setVisibility(View.GONE);
        }
    }

    public FunctionViewHolder createTechViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.technology_center_item, parent, false);
        return new FunctionViewHolder(itemView);
    }

    public interface TechItemListener {
        /**
         * type is the touched row's AppEntry.getType().
         */
        boolean onItemTouch(View v, int type, MotionEvent event, int position);

        void onItemChecked(CompoundButton buttonView, int position, boolean isChecked);

        void onItemClick(View v, int position);
    }
}
