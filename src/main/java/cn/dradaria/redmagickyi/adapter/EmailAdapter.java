/*
 * Shows email titles in a RecyclerView and tracks one selected row by position. Clicking a row
 * records it as selected, redraws every row and then notifies an optional listener. The selected
 * row is drawn selected at full alpha without an unread dot. Other rows show read mail dimmed and
 * unread mail with a visible dot. setEmails copies the given list into a list the adapter owns.
 */
package cn.dradaria.redmagickyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.network.bean.EmailBean;
import cn.dradaria.redmagickyi.viewholder.MailViewHolder;

import java.util.ArrayList;
import java.util.List;

public class EmailAdapter extends RecyclerView.Adapter<MailViewHolder> {

    Context context;
    List<EmailBean> emails;
    /**
     * Starts at 0, the int default, so the first row is selected until setSelectFirst(false)
     * stores -1, which matches no row.
     */
    int selectedPosition;
    private OnEmailClickListener listener;

    public EmailAdapter(Context c, List<EmailBean> emails) {
        context = c;
        setEmails(emails);
    }

    @Override
    public int getItemCount() {
        return emails.size();
    }

    @Override
    public MailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MailViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void setListener(OnEmailClickListener listener) {
        this.listener = listener;
    }

    public void bindItem(MailViewHolder holder, int position) {
        final EmailBean email = emails.get(position);
        holder.titleView.setText(email.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = position;
                // Rebinding every row clears the highlight from the row selected before.
                notifyDataSetChanged();
                if (null != listener) {
                    listener.onItemClick(view, position);
                }
            }
        });
        // Selection takes precedence over read state: a selected unread email still hides its dot.
        if (selectedPosition == position) {
            holder.unreadDot.setVisibility(View.GONE);
            holder.itemView.setSelected(true);
            holder.itemView.setAlpha(1f);
        } else {
            if (email.isRead()) {
                holder.unreadDot.setVisibility(View.GONE);
                holder.itemView.setAlpha(0.4f);
            } else {
                holder.unreadDot.setVisibility(View.VISIBLE);
                holder.itemView.setAlpha(1f);
            }
            holder.itemView.setSelected(false);
        }
    }

    /**
     * Copies the entries, so later changes to the caller's list do not reach the adapter. It does
     * not notify RecyclerView, so after construction the caller must refresh the list. A null
     * argument makes addAll throw.
     */
    public void setEmails(List<EmailBean> emails) {
        if (this.emails == null) {
            this.emails = new ArrayList<>();
        } else {
            this.emails.clear();
        }
        this.emails.addAll(emails);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so an id follows the row, not the email.
        return position;
    }

    public MailViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.email_item, parent, false);
        return new MailViewHolder(view);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * True selects the first email, false none.
     */
    public void setSelectFirst(boolean selectFirst) {
        selectedPosition = selectFirst ? 0 : -1;
    }

    public interface OnEmailClickListener {
        void onItemClick(View view, int position);
    }
}
