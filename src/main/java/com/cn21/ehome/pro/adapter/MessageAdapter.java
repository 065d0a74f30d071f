/*
 * Lists push messages, each showing a read or unread icon, a title, the content and a formatted
 * send time. The list is held by reference and replaced wholesale through refreshMessages, which
 * redraws every row.
 */
package com.cn21.ehome.pro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.entity.PushMessage;
import com.cn21.ehome.pro.x_utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.PushMessageViewHolder> {
    private Context context;
    /**
     * The initial empty list is overwritten by the constructor argument, so passing null leaves a
     * null list, and getItemCount would then throw.
     */
    private List<PushMessage> messages = new ArrayList<>();

    class PushMessageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView selectIcon;
        private final ImageView readStateIcon;
        private final TextView titleText;
        private final TextView contentText;
        private final TextView timeText;

        PushMessageViewHolder(View itemView) {
            super(itemView);
            selectIcon = itemView.findViewById(R.id.iv_select_status);
            readStateIcon = itemView.findViewById(R.id.iv_read_state);
            titleText = itemView.findViewById(R.id.tv_msg_title);
            contentText = itemView.findViewById(R.id.tv_msg_content);
            timeText = itemView.findViewById(R.id.tv_send_time);
        }
    }

    @Override
    public PushMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MessageAdapter.PushMessageViewHolder holder, int position) {
        bindMessage(holder, position);
    }

    public MessageAdapter(Context context, List<PushMessage> pushMessageBeans){
        this.context = context;
        this.messages = pushMessageBeans;
    }

    public void refreshMessages(List<PushMessage> pushMessageBeans){
        this.messages = pushMessageBeans;
        // The new list is not copied, so the caller must not change it without notifying the
        // adapter again.
        notifyDataSetChanged();
    }

    public PushMessageViewHolder createMessageViewHolder(ViewGroup parent, int viewType) {
        return new PushMessageViewHolder(LayoutInflater.from(context).inflate(R.layout.item_push_message_layout,parent,false));
    }

    public void bindMessage(PushMessageViewHolder holder, int position) {
        // Both branches set the icon, so a recycled holder never keeps the previous message's read
        // state.
        if(messages.get(position).isRead()){
            holder.readStateIcon.setImageResource(R.drawable.icon_push_message_read);
        } else {
            holder.readStateIcon.setImageResource(R.drawable.icon_push_meaasge_unread);
        }
        holder.titleText.setText(messages.get(position).getTitle());
        holder.contentText.setText(messages.get(position).getContent());
        // The send time goes to DateUtils with a pattern giving year to seconds. How the timestamp
        // value is read is decided inside DateUtils.
        holder.timeText.setText(DateUtils.formatTimestamp("yyyy-MM-dd HH:mm:ss",messages.get(position).getSendTime()));
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }
}
