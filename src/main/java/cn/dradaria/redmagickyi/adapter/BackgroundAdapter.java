/*
 * Binds GameStatus entries to RecyclerView items. Each item shows either an in-use label or the
 * game's name, and uses a preview image as its background. The image is read from the app assets
 * when PreferenceHelper gives an empty bundle path, otherwise from the bg_preview folder under
 * that path. Item clicks are forwarded by position to an optional listener, and findInUsePosition
 * finds the running entry.
 */
package cn.dradaria.redmagickyi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.model.GameStatus;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import cn.dradaria.redmagickyi.viewholder.PolygonViewHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class BackgroundAdapter extends RecyclerView.Adapter<PolygonViewHolder> {

    Context context;
    List<GameStatus> items;
    /**
     * Stays null until setOnItemClickListener is called; until then clicks are ignored.
     */
    private OnBackgroundClickListener listener;

    public BackgroundAdapter(Context c, List<GameStatus> items) {
        context = c;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public PolygonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(PolygonViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void setOnItemClickListener(OnBackgroundClickListener listener) {
        this.listener = listener;
    }

    public void bindItem(PolygonViewHolder holder, int position) {
        // The running entry gets the in-use label at full alpha in the selected state; every other
        // entry shows its name dimmed to 0.6 alpha and unselected.
        if (items.get(position).isRunning()) {
            holder.text.setText(context.getResources().getText(R.string.model_setting_data_background_inuse));
            holder.text.setAlpha(1f);
            holder.itemView.setSelected(true);
        } else {
            holder.text.setText(items.get(position).getGameName());
            holder.text.setAlpha(0.6f);
            holder.itemView.setSelected(false);
        }
        Bitmap imageLoader = null;
        GameStatus gameStatus = items.get(position);
        try {
            // The preview name comes from getProgress: progress 3 reads "image/3_preview.png" from
            // assets, or bundlePath/bg_preview/3_preview.png from disk.
            String bundlePath = PreferenceHelper.getBundlePath(context);
            if (bundlePath.equals("")) {
                try (InputStream in = context.getAssets().open(
                        "image" + "/" + items.get(position).getProgress() + "_preview.png")) {
                    imageLoader = BitmapFactory.decodeStream(in);
                }
            } else {
                try (InputStream in = new FileInputStream(new File(bundlePath +
                        File.separator + "bg_preview" + File.separator +
                        gameStatus.getProgress() + "_preview.png"))) {
                    imageLoader = BitmapFactory.decodeStream(in);
                }
            }
        } catch (IOException e) {
            // A missing or unreadable file is only printed, leaving imageLoader null.
            e.printStackTrace();
        }
        // The check fails for null, including when decodeStream could not decode the data, so the
        // view keeps whatever background it already had.
        if (imageLoader instanceof Bitmap) {
            holder.itemView
                    .setBackground(
                            new BitmapDrawable(context.getResources(), imageLoader));
        }
        // The handler captures the position given at bind time and passes that to the listener.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onBackgroundItemClick(view, position);
                }
            }
        });
    }

    public PolygonViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.background_item, parent, false);
        return new PolygonViewHolder(view);
    }

    public interface OnBackgroundClickListener {
        void onBackgroundItemClick(View view, int position);
    }

    /**
     * Returns the index of the first running entry, or -1 when none is running.
     */
    public int findInUsePosition() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isRunning()) {
                return i;
            }
        }
        return -1;
    }
}
