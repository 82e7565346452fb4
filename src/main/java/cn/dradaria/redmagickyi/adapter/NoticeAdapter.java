/*
 * Shows notice thumbnails as full-size, center-cropped images in a RecyclerView that loops when
 * there is more than one notice. setNotices keeps only notices with a non-empty thumbnail path.
 * bindItem maps any adapter position back onto that filtered list by taking the remainder. Clicks
 * report the notice and its real index to an optional listener.
 */
package cn.dradaria.redmagickyi.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.network.bean.NoticeBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NoticeAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<NoticeBean> notices;
    private OnNoticeClickListener listener;
    /**
     * The real number of kept notices, which differs from getItemCount once the list loops.
     */
    private int noticeCount = 0;

    public NoticeAdapter(Context c, List<NoticeBean> notices) {
        context = c;
        setNotices(notices);
    }

    // With more than one notice the list scrolls endlessly
    @Override
    public int getItemCount() {
        return notices.size() <= 1 ? notices.size() : Integer.MAX_VALUE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((NoticeViewHolder) holder, position);
    }

    public void setOnNoticeClickListener(OnNoticeClickListener listener) {
        this.listener = listener;
    }

    public void bindItem(NoticeViewHolder holder, int position) {
        // With 3 notices, position 7 maps to index 1. An empty list never reaches this line
        // because getItemCount returns 0 for it, which keeps the remainder from dividing by zero.
        final int currentPosition = position % notices.size();
        final NoticeBean payload = notices.get(currentPosition);
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        holder.imageView.setLayoutParams(layoutParams);
        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Reports the folded index, not the raw adapter position.
                    listener.onItemClick(v, payload, currentPosition);
                }
            }
        });
        // The thumbnail path is used as a local file path.
        holder.imageView.setImageURI(Uri.fromFile(new File(payload.getThumbPath())));
    }

    /**
     * Reuses the same list object and does not notify RecyclerView, so a caller replacing the
     * notices must refresh the list itself.
     */
    public void setNotices(List<NoticeBean> notices) {
        if (this.notices == null) {
            this.notices = new ArrayList<>();
        }
        this.notices.clear();
        for (NoticeBean notice : notices) {
            if (!TextUtils.isEmpty(notice.getThumbPath())) {
                this.notices.add(notice);
            }
        }
        noticeCount = this.notices.size();
    }

    public NoticeViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // The ImageView is built in code with no layout, so bindItem sets its size parameters on
        // every bind.
        ImageView view = new ImageView(context);
        return new NoticeViewHolder(view);
    }

    public interface OnNoticeClickListener {
        void onItemClick(View view, NoticeBean payload, int position);
    }

    public int getNoticeCount() {
        return noticeCount;
    }

    static class NoticeViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        public NoticeViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView;
        }
    }
}
