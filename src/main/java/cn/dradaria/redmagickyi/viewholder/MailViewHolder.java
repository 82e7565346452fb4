/*
 * Holds a mail row's title, icon and unread marker, looked up once at creation, and applies the
 * application's title typeface to the title.
 */
package cn.dradaria.redmagickyi.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;

public class MailViewHolder extends RecyclerView.ViewHolder {

    public TextView titleView;
    public ImageView iconView;
    public ImageView unreadDot;

    public MailViewHolder(View itemView) {
        super(itemView);
        this.titleView = (TextView) itemView.findViewById(R.id.tv_mail_title);
        // The layout must contain tv_mail_title, or this call throws.
        this.titleView.setTypeface(RedmagickyiApplication.getTitleTypeface());
        this.iconView = (ImageView) itemView.findViewById(R.id.img_mail_icon);
        this.unreadDot = (ImageView) itemView.findViewById(R.id.img_mail_unread_dot);
    }
}
